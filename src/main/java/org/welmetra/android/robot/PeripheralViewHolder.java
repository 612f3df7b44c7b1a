/*
 * Groups the four views of one peripheral list row in package-visible fields, with no behavior of
 * its own.
 */
package org.welmetra.android.robot;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class PeripheralViewHolder
{
    ImageView icon;
    TextView title;
    TextView subtitle;
    ImageButton button;
}
