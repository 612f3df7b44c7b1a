/*
 * A Preference that shows an extra line of text in the view with id extra, beside the usual
 * preference views.
 */
package org.welmetra.android.widget;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.welmetra.android.launcher.R;

public final class ExtraPreference extends Preference
{

    private CharSequence extraText;

    public ExtraPreference(Context context)
    {
        super(context);
    }

    public ExtraPreference(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public ExtraPreference(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
    }

    public CharSequence getExtraText()
    {
        return extraText;
    }

    public void setExtraText(CharSequence charsequence)
    {
        // Notifies only on a real change. Null to null and equal text are ignored, while setting
        // or clearing text calls notifyChanged so the preference is drawn again.
        if (charsequence == null && extraText != null || charsequence != null && !charsequence.equals(extraText))
        {
            extraText = charsequence;
            notifyChanged();
        }
    }

    @Override
    protected void onBindView(View view)
    {
        TextView textview = (TextView)view.findViewById(R.id.extra);
        if (textview != null)
        {
            CharSequence charsequence = getExtraText();
            // Non-empty text is shown; null or empty text makes the view gone.
            if (!TextUtils.isEmpty(charsequence))
            {
                // Visibility is changed only when it differs from the wanted state.
                if (textview.getVisibility() != View.VISIBLE)
                    textview.setVisibility(View.VISIBLE);
                textview.setText(charsequence);
            } else
            if (textview.getVisibility() != View.GONE)
                textview.setVisibility(View.GONE);
        }
        // The base binding runs after the extra text has been set.
        super.onBindView(view);
    }
}
