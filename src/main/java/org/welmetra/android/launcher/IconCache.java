/*
 * Static helpers that render drawables into uniform square bitmaps and build the shared paints
 * used to tint icons. createIcon takes its slot size from the platform app_icon_size. It scales
 * larger drawables down with their ratio kept and centres the result on a canvas two pixels wider
 * and taller. The sizes, canvas, bounds rectangle, cached bitmaps and paints are all static, so
 * values set up from the first Context stay for the life of the process.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

public final class IconCache
{
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    private static int canvasWidth = -1;
    private static int canvasHeight = -1;
    private static final Rect tmpBounds;
    /**
     * One canvas for every createIcon call; the method synchronizes on it because the canvas and
     * tmpBounds are reused.
     */
    private static final Canvas iconCanvas;
    private static Bitmap folderLockIcon;
    private static Bitmap defaultIcon;
    private static Paint disabledFilter;
    private static Paint selectionFilter;

    static 
    {
        tmpBounds = new Rect();
        iconCanvas = new Canvas();
        // Clears Paint.DITHER_FLAG (4) and sets Paint.FILTER_BITMAP_FLAG (2) on everything drawn,
        // so scaled bitmaps are filtered.
        iconCanvas.setDrawFilter(new PaintFlagsDrawFilter(4, 2));
    }

    /**
     * Caches the first icon rendered, and later calls return it whatever resource they pass until
     * recycleDefaultIcon; a null Context while nothing is cached gives null.
     */
    static Bitmap loadResourceIcon(Context app, int resource)
    {
        if(defaultIcon == null)
            if(app == null)
                return null;
            else
                defaultIcon = createIcon(app.getResources().getDrawable(resource), app);
        return defaultIcon;
    }

    static Bitmap createIcon(Drawable icon, Context app)
    {
        synchronized(iconCanvas)
        {
            if(iconWidth == -1)
                initSizes(app);
            PaintDrawable paintDrawable;
            BitmapDrawable bmpDrawable;
            int bmpWidth;
            int bmpHeight;
            int iconWidth;
            int iconHeight;
            Bitmap.Config pConfig;
            Bitmap result;
            int destX;
            int destY;
            // The static fields hold the slot size; the locals with the same names hold the size
            // actually drawn.
            bmpWidth = IconCache.iconWidth;
            bmpHeight = IconCache.iconHeight;
            if(icon instanceof PaintDrawable)
            {
                paintDrawable = (PaintDrawable)icon;
                paintDrawable.setIntrinsicWidth(bmpWidth);
                paintDrawable.setIntrinsicHeight(bmpHeight);
            } else
            if(icon instanceof BitmapDrawable)
            {
                bmpDrawable = (BitmapDrawable)icon;
                // Density 0 means the bitmap carries none; giving it the display density makes its
                // intrinsic size follow the screen before it is read.
                if(bmpDrawable.getBitmap().getDensity() == 0)
                    bmpDrawable.setTargetDensity(app.getResources().getDisplayMetrics());
            }
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
            if(iconWidth > 0 && iconWidth > 0)
            {
                // Larger than the slot in either direction: fit inside it keeping the ratio.
                // Example with a 48-pixel slot: a 96×64 drawable has ratio 1.5 and becomes 48 wide
                // and 48/1.5 = 32 high.
                if(bmpWidth < iconWidth || bmpHeight < iconHeight)
                {
                    float ratio = (float)iconWidth / (float)iconHeight;
                    if(iconWidth > iconHeight)
                    {
                        iconWidth = bmpWidth;
                        iconHeight = (int)((float)bmpWidth / ratio);
                    } else
                    if(iconHeight > iconWidth)
                    {
                        iconHeight = bmpHeight;
                        iconWidth = (int)((float)iconHeight * ratio);
                    } else
                    {
                        iconWidth = bmpWidth;
                        iconHeight = bmpHeight;
                    }
                } else
                if(iconWidth >= bmpWidth || iconHeight >= bmpHeight)
                {
                    // icons strictly smaller than the slot keep their own size
                    iconWidth = bmpWidth;
                    iconHeight = bmpHeight;
                }
            } else
            {
                iconWidth = bmpWidth;
                iconHeight = bmpHeight;
            }
            pConfig = Bitmap.Config.ARGB_8888;
            // The bitmap is the canvas size, the slot plus 2. With a 48 slot and a 48×32 icon the
            // offsets are (50-48)/2 = 1 and (50-32)/2 = 9.
            result = Bitmap.createBitmap(canvasWidth, canvasHeight, pConfig);
            iconCanvas.setBitmap(result);
            destX = (canvasWidth - iconWidth) / 2;
            destY = (canvasHeight - iconHeight) / 2;
            // The drawable's own bounds are saved and restored around the draw, so the caller's
            // drawable is left as it was.
            tmpBounds.set(icon.getBounds());
            icon.setBounds(destX, destY, iconWidth + destX, iconHeight + destY);
            icon.draw(iconCanvas);
            icon.setBounds(tmpBounds);
            return result;
        }
    }

    static Paint getSelectionFilter(Context app)
    {
        int color = 0;
        if(selectionFilter == null)
        {
            selectionFilter = new Paint();
            color = app.getResources().getColor(R.color.app_selection_filter);
            selectionFilter.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        return selectionFilter;
    }

    /**
     * Wraps the icon with a SRC_ATOP tint. Without an id the tint is 1610612736, which is
     * 0x60000000 with zero low bits; with an id its hash picks the low bits and 0x60000000 is ORed
     * on. Example: hash 20000000 gives 20000000 % 10066329 = 9933671, then | 0x60000000; equal
     * hashes give equal tints.
     */
    static BitmapIconDrawable createFilteredDrawable(Context app, Drawable icon, Object id)
    {
        BitmapIconDrawable drawable;
        int color = 1610612736;
        if(app != null && icon != null)
        {
            drawable = new BitmapIconDrawable(icon);
            if(id != null)
            {
                color = id.hashCode();
                color = Math.abs(color);
                color %= 10066329;
                color |= 0x60000000;
            }
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            drawable.setPaint(paint);
        } else
        {
            drawable = null;
        }
        return drawable;
    }

    /**
     * The next loadResourceIcon call renders the default icon again.
     */
    public static void recycleDefaultIcon()
    {
        if(defaultIcon != null)
            defaultIcon.recycle();
        defaultIcon = null;
    }

    static Paint getDisabledFilter(Context context)
    {
        if(disabledFilter == null)
        {
            disabledFilter = new Paint();
            int color = context.getResources().getColor(R.color.app_disable_filter);
            disabledFilter.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        return disabledFilter;
    }

    /**
     * Same caching rule as loadResourceIcon, for the folder lock drawable.
     */
    static Bitmap getFolderLockIcon(Context context)
    {
        if(folderLockIcon == null)
            if(context == null)
                return null;
            else
                folderLockIcon = createIcon(context.getResources().getDrawable(R.drawable.ic_launcher_folder_lock), context);
        return folderLockIcon;
    }

    /**
     * The icon sizes are the platform dimension truncated to int; the canvas adds one pixel of
     * margin on each side.
     */
    private static void initSizes(Context app)
    {
        Resources res = app.getResources();
        int defaultSize = (int)res.getDimension(android.R.dimen.app_icon_size);
        iconWidth = defaultSize;
        iconHeight = defaultSize;
        canvasWidth = defaultSize + 2;
        canvasHeight = canvasWidth;
    }
}
