/*
 * Applies one of four preset themes picked from a paged gallery. Finish maps the gallery position
 * to a wallpaper number and a text and shadow colour pair. It then applies and saves the theme,
 * the wallpaper name and index, and both colours, and returns result 1. Because it writes the same
 * wallpaper and colour settings as WallpaperSettingActivity, choosing a theme replaces the earlier
 * wallpaper choice.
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

public final class ThemeSettingActivity extends BasePlainActivity implements View.OnClickListener {
	AppearanceSettings settings;
	private PageGallery gallery;
	private Button finishButton;
	private Button cancelButton;
	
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
			// These defaults apply to any position outside 0 to 3; the position itself is still
			// saved as the theme.
			int background = 0;
			int textColor = 0xFFFFFFFF;
			int textShadowColor = 0xFF000000;
			// Position 2 selects wallpaper 9 with black text and a white shadow. That is the same
			// pair WallpaperSettingActivity's tables give for position 9, and the same holds for
			// 0, 4 and 10.
			switch (index) {
			case 0:
				background = 0;
				textColor = 0xFFFFFFFF;
				textShadowColor = 0xFF000000;
				break;
			case 1:
				background = 4;
				textColor = 0xFF000000;
				textShadowColor = 0xFFFFFFFF;
				break;
			case 2:
				background = 9;
				textColor = 0xFF000000;
				textShadowColor = 0xFFFFFFFF;
				break;
			case 3:
				background = 10;
				textColor = 0xFF000000;
				textShadowColor = 0xFFFFFFFF;
				break;
			}
			settings.setTheme(index);
			settings.saveTheme(index);
			
			String packageName = getPackageName();
			String wallpaper = "wallpaper_" + background;
			settings.setWallpaper(packageName, wallpaper);
			settings.saveWallpaper(packageName, wallpaper);
			// Saving the wallpaper number as the index makes the wallpaper gallery open on the
			// wallpaper this theme chose.
			settings.saveWallpaperIndex(background);
			
			settings.setTextColor(textColor);
			settings.saveIconTextColor(textColor);
			settings.setTextShadowColor(textShadowColor);
			settings.saveIconTextShadowColor(textShadowColor);
			
			// A positive result makes SettingActivity restart the main screen.
			setResult(1);
			break;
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

        setContentView(R.layout.theme_setting_page);
        
        gallery = (PageGallery) findViewById(R.id.gallery);
        finishButton = (Button) findViewById(R.id.finish);
        cancelButton = (Button) findViewById(R.id.cancel);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        gallery.setAdapter(new ThemePickerAdapter(this, this));
        // Opens on the stored theme.
        gallery.setSelection(settings.getTheme());
	}
	
}
