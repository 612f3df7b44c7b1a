/*
 * Redraws a folder icon as its background plus either an overlay when the folder is locked or up
 * to nine content icons in a 3 by 3 grid, then replaces the drawable's bitmap with the result.
 */
package org.welmetra.android.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;

final class FolderPreviewIcon extends ScaledBitmapDrawable {
	private Bitmap baseBitmap;
	private Bitmap overlayBitmap;

	FolderPreviewIcon(Bitmap backgroundBitmap, Bitmap foreground) {
		super(backgroundBitmap);
		baseBitmap = backgroundBitmap;
		overlayBitmap = foreground;
	}

	void drawPreview(FolderInfo folderInfo) {
		if (folderInfo != null) {

			final Bitmap newBitmap = Bitmap.createBitmap(getBitmap());
			final Canvas canvas = new Canvas(newBitmap);
			canvas.drawBitmap(baseBitmap, 0, 0, null);
			if (folderInfo.locked) {
				canvas.drawBitmap(overlayBitmap, 0, 0, null);
			} else {
				// Cell origins per column and row; for width 72 they are 8, 28 and 48, icons are
				// scaled to 14 pixels and shifted by 1, so they start at 9, 29 and 49.
				final int[] offsets = {intrinsicWidth / 9, intrinsicWidth * 7 / 18, intrinsicWidth * 2/ 3};

				int size = folderInfo.contents.size();
				int count = 0;

				final int w = intrinsicWidth * 7 / 36;
				final int h = intrinsicHeight * 7 / 36;

		    	final int offsetX = intrinsicWidth / 72;
		    	final int offsetY = intrinsicHeight / 72;

				for (int i = 0; i < size; i++) {
					AppInfo appInfo = (AppInfo)folderInfo.contents.get(i);
					// Items without an icon take no cell.
					if (appInfo != null && appInfo.icon != null) {
						int x = offsets[count % 3];
						int y = offsets[count / 3];
						canvas.drawBitmap(Bitmap.createScaledBitmap(appInfo.icon, w, h, true),
								x + offsetX, y + offsetY, null);

						count++;

						if (count >= 9) {
							break;
						}
					}
				}
			}
			setBitmap(newBitmap);
		}
	}
}
