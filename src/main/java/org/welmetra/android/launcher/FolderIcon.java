/*
 * Draws a folder on the desktop as a preview icon with a title and item count, and acts as a drop
 * target that merges dragged apps or folders into it. create inflates the layout and fills view
 * fields that this class does not declare. The order matters, because setTextColorAndShadow and
 * applyBackground need titleView and contentView already set. A touch tints the icon and greys the
 * title on press, and clears the tint on release, move or cancel. A drag entering the icon
 * enlarges the preview and shows the add badge, and leaving undoes it. prepareForDrag strips the
 * tint, badge image and background; restoreAfterDrag puts back the saved ones.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class FolderIcon extends EditableItemView implements Draggable, DropTarget {
    private TextView countView;

    private int iconResId;
    private int textColor;

    /**
     * The preview drawable built in create; onDragEnter and onDragExit change its scale, and
     * refreshPreview redraws it from the folder's contents.
     */
    private FolderPreviewIcon badgeDrawable;

    /**
     * The background last built by applyBackground, kept so restoreAfterDrag can reapply it after
     * prepareForDrag cleared it.
     */
    private BitmapIconDrawable backgroundDrawable;

    public FolderIcon(Context context, AttributeSet attr) {
        super(context, attr);

        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.FolderIcon, 0, 0);
        // ic_launcher_folder is the fallback.
        iconResId = a.getResourceId(R.styleable.FolderIcon_folderIcon, R.drawable.ic_launcher_folder);
        a.recycle();
    }

    static FolderIcon create(LauncherActivity launcher, ViewGroup group, FolderInfo info,
                             Drawable background, int black, int shadow) {
        // Inflation runs the constructor, so iconResId is already read from the style when the
        // preview icon is loaded below.
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(R.layout.folder_item, group, false);
        icon.launcher = launcher;
        icon.iconView = (ImageView) icon.findViewById(R.id.folder);
        icon.removeBadge = (ImageView) icon.findViewById(R.id.remove);
        icon.badgeView = (ImageView) icon.findViewById(R.id.add);

        icon.contentView = icon.findViewById(R.id.background);
        icon.titleView = (TextView) icon.findViewById(R.id.title);
        icon.countView = (TextView) icon.findViewById(R.id.count);
        icon.badgeDrawable = new FolderPreviewIcon(
                IconCache.loadResourceIcon(launcher, icon.iconResId),
                IconCache.getFolderLockIcon(launcher)
        );
        // The remove badge's current image is wrapped so that its paint can be switched together
        // with the preview's in onTouchEvent and prepareForDrag.
        icon.iconFilter = new BitmapIconDrawable(icon.removeBadge.getDrawable());
        icon.iconView.setImageDrawable(icon.badgeDrawable);
        icon.removeBadge.setImageDrawable(icon.iconFilter);
        icon.setTag(info);
        icon.setTitle(info.title);
        icon.setTextColorAndShadow(black, shadow);

        icon.applyBackground(info, background);

        icon.setOnClickListener(launcher);
        icon.updateCount();
        icon.refreshPreview();
        return icon;
    }

    @Override
    public void prepareForDrag() {
        // Returns quietly if create has not filled the views, for example on an icon inflated some
        // other way.
        if (iconView != null && removeBadge != null && titleView != null && badgeDrawable != null &&
                iconFilter != null) {
            iconView.clearAnimation();
            badgeDrawable.setPaint(null);
            iconFilter.setPaint(null);
            iconView.invalidate();
            removeBadge.invalidate();
            titleView.setTextColor(textColor);
            removeBadge.setImageDrawable(null);
            // Only the preview and title stay visible during the drag; restoreAfterDrag reverses
            // the last two steps.
            contentView.setBackgroundDrawable(null);
        }
    }

    void setTextColorAndShadow(int color, int shadow) {
        textColor = color;
        titleView.setTextColor(textColor);
        titleView.setShadowLayer(2.0f, 0.0f, 0.0f, shadow);
    }

    void updateBackground(Drawable d) {
        applyBackground((FolderInfo) getTag(), d);
    }

    void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
        if (badgeDrawable != null && iconView != null && badgeView != null) {
            // Scale 1 undoes the 1.2 enlargement applied in onDragEnter.
            badgeDrawable.setScaleX(1);
            badgeDrawable.setScaleY(1);
            iconView.invalidate();
            badgeView.setVisibility(View.GONE);
        }
    }

    void applyBackground(FolderInfo folderInfo, Drawable d) {
        if (folderInfo != null && contentView != null) {
            // The background is rebuilt from the given drawable and the folder title, so it is
            // recomputed on each call.
            backgroundDrawable = IconCache.createFilteredDrawable(getContext(), d, folderInfo.title);
            contentView.setBackgroundDrawable(backgroundDrawable);
        }
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        ItemInfo item = (ItemInfo) dragInfo;
        FolderInfo info = (FolderInfo) getTag();
        // A locked folder is refused, and so is anything already in this folder; with this
        // folder's id at 7, an app whose container is 7 is refused and one from container -100 is
        // accepted.
        if (item instanceof FolderInfo) {
            FolderInfo fi = (FolderInfo) item;
            return !fi.locked && item.container != info.id;
        } else {
            return item.container != info.id;
        }
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return true;
    }

    @Override
    public void restoreAfterDrag() {
        removeBadge.setImageDrawable(iconFilter);
        contentView.setBackgroundDrawable(backgroundDrawable);
        updateAnimation();
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
        if (dragInfo instanceof AppInfo) {
            AppInfo item = (AppInfo) dragInfo;
            FolderInfo fi = (FolderInfo) getTag();
            fi.addItem(item);
            fi.sortItems();
            LauncherModel.placeItem(item, fi.id, 0, 0, 0);
        } else if (dragInfo instanceof FolderInfo) {
            FolderInfo item = (FolderInfo) dragInfo;
            FolderInfo fi = (FolderInfo) getTag();
            //noinspection unchecked
            for (AppInfo child : (ArrayList<AppInfo>) item.contents) {
                fi.addItem(child);
                LauncherModel.placeItem(child, fi.id, 0, 0, 0);
            }
            fi.sortItems();
            LauncherModel.removeItem(item);
        }

        // These run for any drop, including infos of other types that changed nothing.
        updateCount();
        refreshPreview();
        refreshBadge();
    }

    void refreshPreview() {
        if (badgeDrawable != null && iconView != null) {
            badgeDrawable.drawPreview((FolderInfo) getTag());
            iconView.invalidate();
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
        if (dragInfo instanceof ItemInfo) {
            if (dragInfo instanceof FolderInfo) {
                FolderInfo folder = (FolderInfo) dragInfo;
                // A locked folder gets no highlight, which matches acceptDrop refusing it.
                if (folder.locked) {
                    return;
                }
            }

            if (badgeDrawable != null && iconView != null && badgeView != null) {
                badgeDrawable.setScaleX(1.2f);
                badgeDrawable.setScaleY(1.2f);
                iconView.invalidate();
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    void updateCount() {
        FolderInfo folder = (FolderInfo) getTag();
        if (folder != null) {
            // The count shown is the number of entries in the folder's contents, so an empty
            // folder shows 0.
            countView.setText(String.valueOf(folder.contents.size()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean res = super.onTouchEvent(motionEvent);

        // Until create has filled the views, the event is handled only by the superclass and its
        // result is returned.
        if (iconView == null || removeBadge == null || titleView == null || badgeDrawable == null ||
                iconFilter == null) {
            return res;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = IconCache.getSelectionFilter(getContext());
                badgeDrawable.setPaint(paint);
                iconFilter.setPaint(paint);
                iconView.invalidate();
                removeBadge.invalidate();
                // An opaque mid grey marks the title as pressed until a later event restores
                // textColor.
                titleView.setTextColor(0xFF888888);
                break;
            case MotionEvent.ACTION_UP:
            // A move clears the press tint as well, so the highlight disappears as soon as the
            // finger moves.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                badgeDrawable.setPaint(null);
                iconFilter.setPaint(null);
                iconView.invalidate();
                removeBadge.invalidate();
                titleView.setTextColor(textColor);
                break;
        }

        // Once the views exist the event is always reported as consumed, whatever the superclass
        // returned.
        return true;
    }
}
