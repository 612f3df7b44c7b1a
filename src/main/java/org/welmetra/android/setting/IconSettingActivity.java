/*
 * Picks the background drawn behind app icons from a paged gallery. onCreate resets the shared
 * AppearanceSettings and opens the gallery at the stored index. Finish turns the selected position
 * into a resource name, applies it, saves it together with the index, and returns result 1.
 * SettingActivity treats a positive result as a cue to refresh the launcher. Cancel and Back close
 * with no result set.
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

public final class IconSettingActivity extends BasePlainActivity implements View.OnClickListener {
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
			String packageName = getPackageName();
			// The name is built from the position, so position 2 gives "bg_app_icon_2".
			String name = "bg_app_icon_" + index;
			// The name is applied to the live settings first and then persisted, and the index is
			// stored separately so the gallery can reopen on it.
			settings.setIconBackground(packageName, name);
			settings.saveIconBackground(packageName, name);
			settings.saveIconBackgroundIndex(index);
			// A positive result makes SettingActivity refresh the launcher and switch to its tab.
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
		settings.reset();

        setContentView(R.layout.icon_setting_page);
        
        gallery = (PageGallery) findViewById(R.id.gallery);
        finishButton = (Button) findViewById(R.id.finish);
        cancelButton = (Button) findViewById(R.id.cancel);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        gallery.setAdapter(new IconSettingAdapter(this, this));
        // Opens on the last saved choice.
        gallery.setSelection(settings.getIconBackgroundIndex());
	}
	
}
