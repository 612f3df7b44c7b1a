/*
 * Picks a wallpaper from a paged gallery. Finish stores the wallpaper name built from the selected
 * position along with that position. It also stores the text colour and shadow colour at the same
 * position in two parallel tables, then returns result 1. With no selection it stays open and
 * saves nothing. The stored index is read back to position the gallery when the screen opens.
 */
package org.welmetra.android.setting;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.welmetra.android.activity.BasePlainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.util.AppearanceSettings;
import org.welmetra.android.launcher.R;

public final class WallpaperSettingActivity extends BasePlainActivity implements View.OnClickListener {
	AppearanceSettings settings;
	private PageGallery gallery;
	private Button finishButton;
	private Button cancelButton;
	/**
	 * Text colour per gallery position, 11 entries. At every position it is the opposite of the
	 * entry in iconColors, so light text gets a dark shadow and dark text a light one.
	 */
	final int[] textColors = new int[] {
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFF000000,
			0xFF000000,
			0xFF000000,
			0xFF000000,
			0xFFFFFFFF,
			0xFF000000,
			0xFF000000,
	};
	/**
	 * Despite its name, this table is stored as the text shadow colour.
	 */
	final int[] iconColors = new int[] {
			0xFF000000,
			0xFF000000,
			0xFF000000,
			0xFF000000,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFF000000,
			0xFFFFFFFF,
			0xFFFFFFFF,
	};
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			break;
		case R.id.finish:			
			int index = gallery.getSelectedItemPosition();
			// With no selection the position is -1, so the method returns before saving and the
			// screen stays open.
			if (index >= 0) {
				String packageName = getPackageName();
				// Position 3 stores "wallpaper_3" and index 3, with white text and a black shadow.
				String wallpaper = "wallpaper_" + index;
				settings.setWallpaper(packageName, wallpaper);
				settings.saveWallpaper(packageName, wallpaper);
				settings.saveWallpaperIndex(index);
				
				// Positions past the end of a table still save the wallpaper, but the colours stay
				// as they were.
				if (index < textColors.length) {
					settings.setTextColor(textColors[index]);
					settings.saveIconTextColor(textColors[index]);
				}
				if (index < iconColors.length) {
					settings.setTextShadowColor(iconColors[index]);
					settings.saveIconTextShadowColor(iconColors[index]);
				}
				setResult(1);
				break;
			}
			return;
		default:
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		SmartApplication application = (SmartApplication) getApplication();
		settings = application.getAppearanceSettings();

        setContentView(R.layout.wallpaper_setting_page);
        
        gallery = (PageGallery) findViewById(R.id.gallery);
        finishButton = (Button) findViewById(R.id.finish);
        cancelButton = (Button) findViewById(R.id.cancel);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        gallery.setAdapter(new WallpaperSettingAdapter(this, this));
        // Opens on the stored index, which ThemeSettingActivity also writes.
        gallery.setSelection(settings.getWallpaperIndex());
	}
	
}
