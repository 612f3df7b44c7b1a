/*
 * Checks the three appearance pages opened from the setting tab: theme, wallpaper and icon
 * background. Setup stores a named Albert, starts MainActivity and opens its setting tab. pick
 * opens a page from a preference entry, moves its gallery, presses a button or back, then passes
 * the page's result code back to MainActivity by reflection. Tests then read the default shared
 * preferences and the main activity to see what was saved and repainted.
 */
package org.welmetra.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.welmetra.android.activity.MainActivity;
import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;
import org.welmetra.android.robot.NamedRobots;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

    private final SmartApplication app = (SmartApplication) RuntimeEnvironment.getApplication();
    /**
     * The default preferences the app reads, so the assertions see its writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity main;
    private SettingActivity setting;

    @Before
    public void startOnSettingTab() {
        NamedRobots.store(app, "kr.dalbevio.physical.albert", "Albert");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        setting = SettingTabTest.openSettingTab(main);
    }

    /** Opens the entry's page, moves its gallery to the position and presses the button. */
    private Activity pick(String key, Class<? extends Activity> page, int position, int button) {
        IntentForResult opened = SettingTabTest.click(setting, key);
        // The page is built from the exact intent the tab started, so any extras it carries reach
        // the page.
        Activity activity = Robolectric.buildActivity(page, opened.intent).setup().get();
        ((PageGallery) activity.findViewById(R.id.gallery)).setSelection(position);
        // A button id of 0 stands for the back key.
        if (button == 0) {
            activity.onBackPressed();
        } else {
            activity.findViewById(button).performClick();
        }
        // Every path, cancel and back included, must finish the page.
        assertTrue(activity.isFinishing());
        // The phone hands the result to the tab that asked for it, as ActivityThread does.
        ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", ClassParameter.from(String.class, "setting"),
                ClassParameter.from(int.class, opened.requestCode), ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                ClassParameter.from(Intent.class, null), ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "sendActivityResult"));
        return activity;
    }

    @Test
    public void themeIsSavedAndMainRestarts() {
        pick("preferences_theme", ThemeSettingActivity.class, 2, R.id.finish);

        // Theme 2 also writes its own wallpaper, wallpaper_9, and an opaque black icon text
        // colour.
        assertEquals(2, prefs.getInt("preferences_theme", 0));
        assertEquals(app.getPackageName() + "/wallpaper_9", prefs.getString("preferences_wallpaper", null));
        assertEquals(0xFF000000, prefs.getInt("preferences_icon_text_color", 0));
        // A theme change finishes main and starts a new MainActivity in its place.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.style.Theme_Toddler_NoTitleBar, app.getAppearanceSettings().getThemeStyle());
    }

    @Test
    public void wallpaperIsSavedAndTabsRepainted() {
        pick("preferences_wallpaper", WallpaperSettingActivity.class, 5, R.id.finish);

        // The wallpaper is stored both as a package-qualified resource name and as its gallery
        // index.
        assertEquals(app.getPackageName() + "/wallpaper_5", prefs.getString("preferences_wallpaper", null));
        assertEquals(5, prefs.getInt("preferences_wallpaper_index", 0));
        assertEquals(0xFFFFF59D, ((ColorDrawable) main.findViewById(android.R.id.tabhost).getBackground()).getColor());
        // After a wallpaper or icon pick the tab host is back on the contents tab, not on setting.
        assertEquals("contents", main.getTabs().getCurrentTabTag());
    }

    @Test
    public void iconBackgroundIsSavedAndLauncherRefreshed() {
        pick("preferences_icon_background", IconSettingActivity.class, 2, R.id.finish);

        assertEquals(app.getPackageName() + "/bg_app_icon_2", prefs.getString("preferences_icon_background", null));
        // Reading with a default of 1 shows that the 2 was actually written.
        assertEquals(2, prefs.getInt("preferences_icon_background_index", 1));
        assertEquals("contents", main.getTabs().getCurrentTabTag());
        Object launcher = main.getLocalActivityManager().getActivity("contents");
        // assertSame shows the launcher holds the very drawable the settings return, not an equal
        // copy.
        assertSame(app.getAppearanceSettings().getIconBackgroundDrawable(), ReflectionHelpers.getField(launcher, "defaultIcon"));
    }

    @Test
    public void choicesFromARemovedAppFallBackToTheDefaults() {
        // Values naming another package's resources are stored directly, as if the app that
        // provided them had been removed.
        prefs.edit().putString("preferences_wallpaper", "org.example.gone/wallpaper_3")
                .putString("preferences_icon_background", "org.example.gone/bg_app_icon_2").commit();
        app.getAppearanceSettings().reset(); // the next start reads them again
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The same colour as when no wallpaper was chosen, as the cancel test confirms.
        assertEquals(0xFF1A237E, ((ColorDrawable) main.findViewById(android.R.id.tabhost).getBackground()).getColor());
        Object launcher = main.getLocalActivityManager().getActivity("contents");
        // The fallback icon background is the bundled bg_app_icon_1.
        assertEquals(R.drawable.bg_app_icon_1, shadowOf((Drawable) ReflectionHelpers.getField(launcher, "defaultIcon")).getCreatedFromResId());
    }

    @Test
    public void cancelAndBackChangeNothing() {
        // Each page is left a different way, and the gallery is moved first to show that moving
        // alone saves nothing.
        pick("preferences_theme", ThemeSettingActivity.class, 3, R.id.cancel);
        pick("preferences_wallpaper", WallpaperSettingActivity.class, 7, 0);
        pick("preferences_icon_background", IconSettingActivity.class, 0, R.id.cancel);

        // None of the three keys may exist, so not even defaults were written.
        assertFalse(prefs.contains("preferences_theme") || prefs.contains("preferences_wallpaper") || prefs.contains("preferences_icon_background"));
        assertFalse(main.isFinishing());
        assertEquals(0xFF1A237E, ((ColorDrawable) main.findViewById(android.R.id.tabhost).getBackground()).getColor());
        // With nothing chosen, main is not restarted and the setting tab stays current.
        assertEquals("setting", main.getTabs().getCurrentTabTag());
    }
}
