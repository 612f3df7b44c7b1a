/*
 * Each theme is one item, and position i indexes the per-theme tables of wallpapers, folder icons,
 * text colours and shadow colours, so all four need getCount entries. getView inflates
 * wallpaper_setting_layout and sets the theme's wallpaper on its background group. It then walks
 * that group's rows of icon cells, filling each cell with the icon background, a sample icon and a
 * label in the theme's colours.
 */
package org.welmetra.android.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.welmetra.android.launcher.BitmapIconDrawable;
import org.welmetra.android.launcher.R;

/**
 * Previews the four themes, each as its wallpaper with a grid of sample icons on the current icon
 * background, in the theme's folder icon and text colours. The tables agree with the ones
 * ThemeSettingActivity applies on finish.
 */
class ThemePickerAdapter extends BaseAdapter
{

    final ThemeSettingActivity activity;
    /**
     * Taken from the settings in the constructor, so a later change of icon background shows only
     * in a new adapter.
     */
    private final Drawable background;
    private final LayoutInflater inflater;
    private final int wallpapers[] = {
        R.drawable.wallpaper_0, R.drawable.wallpaper_4, R.drawable.wallpaper_9, R.drawable.wallpaper_10
    };
    private final int folderIcons[] = {
        R.drawable.ic_launcher_folder, R.drawable.ic_launcher_folder_white, R.drawable.ic_launcher_folder_toddler,
        R.drawable.ic_launcher_folder_kids
    };
    /**
     * Theme 0 has white labels with a black shadow; the other three have black labels with a white
     * shadow.
     */
    private final int textColors[] = {
        0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF000000
    };
    private final int shadowColors[] = {
        0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };
    /**
     * icons and labels share one running index. Each needs at least as many entries as
     * wallpaper_setting_layout has icon cells.
     */
    private final int icons[] = {
        R.drawable.ic_market, R.drawable.ic_launcher_folder, R.drawable.ic_setting_2, R.drawable.ic_setting_3,
        R.drawable.ic_setting_4, R.drawable.ic_setting_5, R.drawable.ic_setting_6, R.drawable.ic_setting_7,
        R.drawable.ic_setting_8, R.drawable.ic_setting_9, R.drawable.ic_setting_10, R.drawable.ic_setting_11
    };
    private final int labels[] = {
        R.string.preferences_icon_background_0, R.string.preferences_icon_background_1,
        R.string.preferences_icon_background_2, R.string.preferences_icon_background_3,
        R.string.preferences_icon_background_4, R.string.preferences_icon_background_5,
        R.string.preferences_icon_background_6, R.string.preferences_icon_background_7,
        R.string.preferences_icon_background_8, R.string.preferences_icon_background_9,
        R.string.preferences_icon_background_10, R.string.preferences_icon_background_11
    };

    ThemePickerAdapter(ThemeSettingActivity themesettingactivity, Context context)
    {
        super();
        activity = themesettingactivity;
        inflater = LayoutInflater.from(context);
        background = themesettingactivity.settings.getIconBackgroundDrawable();
    }

    @Override
    public int getCount()
    {
        return wallpapers.length;
    }

    @Override
    public Object getItem(int i)
    {
        // The item is the theme index itself, boxed as an Integer.
        return Integer.valueOf(i);
    }

    @Override
    public long getItemId(int i)
    {
        return (long)i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        // A fresh view is inflated on every call, and the recycled view passed in is not used.
        View view1 = inflater.inflate(R.layout.wallpaper_setting_layout, viewgroup, false);
        ViewGroup viewgroup1 = (ViewGroup)view1.findViewById(R.id.background);
        viewgroup1.setBackgroundResource(wallpapers[i]);
        // l counts cells across all rows, not per row; with two rows of six cells it runs from 0
        // to 11.
        int l = 0;
        for (int i1 = 0; i1 < viewgroup1.getChildCount(); i1++)
        {
            // Every child of the background group is taken as a row group, and every child of a
            // row as one cell with background, icon and title views.
            ViewGroup viewgroup2 = (ViewGroup)viewgroup1.getChildAt(i1);
            for (int k1 = 0; k1 < viewgroup2.getChildCount(); k1++, l++)
            {
                // Each cell wraps the shared background in its own BitmapIconDrawable.
                View view2 = viewgroup2.getChildAt(k1);
                ((ImageView)view2.findViewById(R.id.background)).setImageDrawable(new BitmapIconDrawable(background));
                // Cell 1 shows the theme's folder icon instead of icons[1].
                ((ImageView)view2.findViewById(R.id.icon)).setImageResource(l == 1 ? folderIcons[i] : icons[l]);
                TextView textview = (TextView)view2.findViewById(R.id.title);
                textview.setText(labels[l]);
                textview.setTextColor(textColors[i]);
                // A 2 pixel shadow radius with no offset outlines the label in the shadow colour
                // on all sides.
                textview.setShadowLayer(2F, 0F, 0F, shadowColors[i]);
            }
        }
        return view1;
    }
}
