/*
 * Lazily resolves and keeps three cache directories for downloads, icons and previews. Each goes
 * under WelmeTra/cache on external storage when it is mounted, otherwise to the app's own cache
 * directory, is created if missing and gets an empty .nomedia file. Exceptions are swallowed, so a
 * getter returns null if resolution fails before the field is set, and tries again on the next
 * call.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class CacheDirectories {

	private static File downloadDir = null;
	private static File iconDir = null;
	private static File previewDir = null;

	public static File getDownloadDir(Context context) {
		if (downloadDir == null) {
			try {
				String state = Environment.getExternalStorageState();
				// Checked only until the field is set; later mount changes are not seen by this
				// getter.
				if (state.equals(Environment.MEDIA_MOUNTED))
					downloadDir = new File(Environment
							.getExternalStorageDirectory(),
							"WelmeTra/cache/download");
				else
					downloadDir = context.getCacheDir();

				if (!downloadDir.exists())
					downloadDir.mkdirs();

				// Keeps media scanners away from the directory; an existing file is left as it is.
				new File(downloadDir, ".nomedia").createNewFile();
			} catch (Exception e) {
			}
		}

		return downloadDir;
	}

	public static File getIconDir(Context context) {
		if (iconDir == null) {
			try {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED))
					iconDir = new File(Environment.getExternalStorageDirectory(),
							"WelmeTra/cache/icon");
				else
					iconDir = context.getCacheDir();

				if (!iconDir.exists())
					iconDir.mkdirs();

				new File(iconDir, ".nomedia").createNewFile();
			} catch (Exception e) {
			}
		}

		return iconDir;
	}

	public static File getPreviewDir(Context context) {
		if (previewDir == null) {
			try {
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED))
					previewDir = new File(Environment
							.getExternalStorageDirectory(),
							"WelmeTra/cache/preview");
				else
					previewDir = context.getCacheDir();

				if (!previewDir.exists())
					previewDir.mkdirs();

				new File(previewDir, ".nomedia").createNewFile();
			} catch (Exception e) {
			}
		}

		return previewDir;
	}

}
