/*
 * Supplies three preview pages for choosing an icon background. Each page is a fresh inflation of
 * a grid laid over the current wallpaper, and every cell shows that page's icon-background
 * drawable tinted with the cell's own color, under an icon and a label. The page position picks
 * the drawable by resource name, while the tint, icon and label depend only on the cell's place in
 * the grid, so all pages show the same cells. Text color, shadow color and the folder icon are
 * read from the launcher settings once, when the adapter is built.
 */
package org.welmetra.android.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.welmetra.android.launcher.R;
import org.welmetra.android.launcher.BitmapIconDrawable;

class IconSettingAdapter extends BaseAdapter
{

    final IconSettingActivity activity;
    private final Drawable background;
    /**
     * One tint per cell, in cell order. The icons and labels arrays follow the same order, so all
     * three keep the same length, and the layout may hold no more cells than that.
     */
    private final int colors[] = {
        1617197264, 1611109046, 1619806446, 1619673571, 1611566213, 1618020628, 1620425708, 1620309784, 1612568274
    };
    private final int folderIcon;
    private final LayoutInflater inflater;
    private final int icons[] = {
        R.drawable.ic_market, R.drawable.ic_launcher_folder, R.drawable.ic_setting_2, R.drawable.ic_setting_4,
        R.drawable.ic_setting_5, R.drawable.ic_setting_6, R.drawable.ic_setting_8, R.drawable.ic_setting_9,
        R.drawable.ic_setting_10
    };
    private final int labels[] = {
        R.string.preferences_icon_background_0, R.string.preferences_icon_background_1,
        R.string.preferences_icon_background_2, R.string.preferences_icon_background_4,
        R.string.preferences_icon_background_5, R.string.preferences_icon_background_6,
        R.string.preferences_icon_background_8, R.string.preferences_icon_background_9,
        R.string.preferences_icon_background_10
    };
    private final int shadowColor;
    private final int textColor;

    IconSettingAdapter(IconSettingActivity iconsettingactivity, Context context)
    {
        super();
        activity = iconsettingactivity;
        inflater = LayoutInflater.from(context);
        background = iconsettingactivity.settings.getWallpaperDrawable(false);
        textColor = iconsettingactivity.settings.getTextColor();
        shadowColor = iconsettingactivity.settings.getTextShadowColor();
        int i = iconsettingactivity.settings.getTheme();
        // Themes 1, 2 and 3 pick their own folder icon, and any other theme value uses the default
        // folder.
        if (i == 1)
            folderIcon = R.drawable.ic_launcher_folder_white;
        else
        if (i == 2)
            folderIcon = R.drawable.ic_launcher_folder_toddler;
        else
        if (i == 3)
            folderIcon = R.drawable.ic_launcher_folder_kids;
        else
            folderIcon = R.drawable.ic_launcher_folder;
    }

    @Override
    public int getCount()
    {
        // Pages 0 to 2, each looked up in getView as bg_app_icon_<position>.
        return 3;
    }

    @Override
    public Object getItem(int i)
    {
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
        Resources resources = activity.getResources();
        // The recycled view passed in is not reused, so every call inflates a new page.
        View view1 = inflater.inflate(R.layout.icon_setting_layout, viewgroup, false);
        ViewGroup viewgroup1 = (ViewGroup)view1.findViewById(R.id.background);
        viewgroup1.setBackgroundDrawable(background);
        // Position 2 looks up "bg_app_icon_2". A missing name gives identifier 0, getDrawable then
        // throws NotFoundException, and the cells are built with a null drawable.
        int j = resources.getIdentifier((new StringBuilder()).append("bg_app_icon_").append(i).toString(), "drawable", activity.getPackageName());
        Drawable drawable;
        try
        {
            drawable = resources.getDrawable(j);
        }
        catch (android.content.res.Resources.NotFoundException notfoundexception)
        {
            drawable = null;
        }
        int k = viewgroup1.getChildCount();
        // Index into the icon, color and label arrays across all rows
        int l = 0;
        int i1 = 0;
        while(i1 < k) 
        {
            ViewGroup viewgroup2 = (ViewGroup)viewgroup1.getChildAt(i1);
            int j1 = viewgroup2.getChildCount();
            int k1 = 0;
            while(k1 < j1) 
            {
                View view2 = viewgroup2.getChildAt(k1);
                ImageView imageview = (ImageView)view2.findViewById(R.id.background);
                ImageView imageview1 = (ImageView)view2.findViewById(R.id.icon);
                TextView textview = (TextView)view2.findViewById(R.id.title);
                BitmapIconDrawable bitmapicondrawable = new BitmapIconDrawable(drawable);
                Paint paint = new Paint();
                // SRC_ATOP paints the color only where the drawable has pixels, so the background
                // keeps its shape and takes the cell's tint.
                paint.setColorFilter(new PorterDuffColorFilter(colors[l], android.graphics.PorterDuff.Mode.SRC_ATOP));
                bitmapicondrawable.setPaint(paint);
                imageview.setImageDrawable(bitmapicondrawable);
                // The second cell shows the theme's folder icon rather than icons[1].
                if (l == 1)
                    imageview1.setImageResource(folderIcon);
                else
                    imageview1.setImageResource(icons[l]);
                textview.setText(labels[l]);
                textview.setTextColor(textColor);
                // Shadow radius 2 with no offset draws an even glow around the label.
                textview.setShadowLayer(2F, 0F, 0F, shadowColor);
                k1++;
                l++;
            }
            i1++;
        }
        return view1;
    }
}
