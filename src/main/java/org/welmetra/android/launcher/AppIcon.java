package org.welmetra.android.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Workspace icon for an app: the app's icon over the icon background, with its title and, in edit
 * mode, the uninstall badge. An app dropped on it is combined with it into a new folder.
 */
final class AppIcon extends EditableItemView implements Draggable, DropTarget {

    public AppIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static AppIcon create(LauncherActivity launcher, ViewGroup group, AppInfo info,
                          Drawable background, int textColor, int shadow) {
        AppIcon icon = (AppIcon) LayoutInflater.from(launcher).inflate(R.layout.app_item, group, false);
        icon.launcher = launcher;
        icon.iconView = (ImageView) icon.findViewById(R.id.icon);
        icon.removeBadge = (ImageView) icon.findViewById(R.id.remove);
        icon.contentView = icon.findViewById(R.id.background);
        icon.titleView = (TextView) icon.findViewById(R.id.title);
        icon.setTag(info);
        icon.bindInfo(info);
        icon.setTextColorAndShadow(textColor, shadow);
        icon.setIconBackground(background);
        icon.setOnClickListener(launcher);
        return icon;
    }

    /**
     * Shows the icon and title the item holds now; also used after the app was updated.
     */
    void bindInfo(AppInfo info) {
        iconFilter = new BitmapIconDrawable(info.icon);
        iconView.setImageDrawable(iconFilter);
        titleView.setText(info.title);
    }

    void setIconBackground(Drawable d) {
        contentView.setBackgroundDrawable(d);
    }

    void setTextColorAndShadow(int color, int shadow) {
        titleView.setTextColor(color);
        titleView.setShadowLayer(2.0f, 0.0f, 0.0f, shadow);
    }

    @Override
    public void prepareForDrag() {
        // The badge and the wobble stay out of the drag image; restoreAfterDrag brings them back.
        iconView.clearAnimation();
        removeBadge.setVisibility(GONE);
    }

    @Override
    public void restoreAfterDrag() {
        refreshBadge();
        updateAnimation();
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        return dragInfo instanceof AppInfo && dragInfo != getTag();
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
        launcher.combineIntoFolder((AppInfo) dragInfo, this);
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return true;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
        // An app that can be combined with this one highlights the icon while it hovers.
        if (acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo)) {
            iconFilter.setPaint(IconCache.getSelectionFilter(getContext()));
            iconView.invalidate();
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
        iconFilter.setPaint(null);
        iconView.invalidate();
    }
}
