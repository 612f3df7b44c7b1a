/*
 * Caches the launcher's appearance choices (theme, icon background drawable, wallpaper drawable,
 * and icon label text and shadow colors) in memory, loading each one from default shared
 * preferences on first read. Drawables are stored in preferences as a "package/resourceName"
 * string. That string is resolved through the package manager against that package's resources,
 * and falls back to the launcher's own built-in drawable when resolution fails. The set methods
 * change only the in-memory cache, while the save methods write preferences with a blocking
 * commit. A change made only through a set method is therefore lost after reset(), and one made
 * only through a save method is not seen until the cache is cleared or reloaded.
 */
package org.welmetra.android.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import org.welmetra.android.application.SmartApplication;
import org.welmetra.android.launcher.R;

public final class AppearanceSettings {

  private final SmartApplication application;

  private AppearanceListener listener;
  private Drawable iconBackgroundDrawable;
  private Drawable wallpaperDrawable;
  /**
   * 1 marks "not loaded yet" for getTextColor, so a stored color that really equals 1 is reread
   * from preferences on every call; textShadowColor uses the same sentinel.
   */
  private int textColor = 1;
  private int textShadowColor = 1;
  /**
   * Style used until setTheme maps an index; an index outside 0 to 3 leaves whatever style was set
   * last.
   */
  private int themeStyle = R.style.Theme_NoTitleBar;
  /**
   * -1 means not yet read; getTheme and getThemeStyle load "preferences_theme" only while this is
   * negative.
   */
  private int theme = -1;

  public AppearanceSettings(SmartApplication application) {
    this.application = application;
  }

  /**
   * Reads the "package/resource" string, splits it on '/', and resolves part 1 as a drawable
   * inside the package named by part 0. A failure falls back to bg_app_icon_1 from the launcher
   * package, and null is returned if that fails too. Failures include an unknown package, a string
   * without '/' (indexing part 1 throws), or a name getIdentifier cannot find (it gives 0, which
   * getDrawable rejects).
   */
  private Drawable loadIconBackground() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
    String iconBackgroundResource;
    Drawable wallpaper = null;

    try {
      iconBackgroundResource = sharedPreferences.getString("preferences_icon_background", "org.welmetra.android.launcher/bg_app_icon_1");
    } catch (Exception e) {
      iconBackgroundResource = "org.welmetra.android.launcher/bg_app_icon_1";
    }

    String[] res = iconBackgroundResource.split("/");

    try {
      Resources apkResources = application.getPackageManager().getResourcesForApplication(res[0]);
      wallpaper = apkResources.getDrawable(apkResources.getIdentifier(res[1], "drawable", res[0]));
    } catch (Exception ev) {
      try {
        Resources apkResources = application.getPackageManager().getResourcesForApplication("org.welmetra.android.launcher");
        wallpaper = apkResources.getDrawable(apkResources.getIdentifier("bg_app_icon_1", "drawable", "org.welmetra.android.launcher"));
      } catch (Exception e) {
      }
    }

    return wallpaper;
  }

  /**
   * Same resolution as loadIconBackground, but for "preferences_wallpaper", with wallpaper_0 as
   * the fallback.
   */
  private Drawable loadWallpaper() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
    String wallpaperResource;
    Drawable wallpaper = null;

    try {
      wallpaperResource = sharedPreferences.getString("preferences_wallpaper", "org.welmetra.android.launcher/wallpaper_0");
    } catch (Exception e) {
      wallpaperResource = "org.welmetra.android.launcher/wallpaper_0";
    }

    String[] res = wallpaperResource.split("/");

    try {
      Resources apkResources = application.getPackageManager().getResourcesForApplication(res[0]);
      wallpaper = apkResources.getDrawable(apkResources.getIdentifier(res[1], "drawable", res[0]));
    } catch (Exception ev) {
      try {
        Resources apkResources = application.getPackageManager().getResourcesForApplication("org.welmetra.android.launcher");
        wallpaper = apkResources.getDrawable(apkResources.getIdentifier("wallpaper_0", "drawable", "org.welmetra.android.launcher"));
      } catch (Exception e) {
      }
    }

    return wallpaper;
  }

  /**
   * A failed load leaves null cached, so each later call tries again even without forceLoad.
   */
  public Drawable getWallpaperDrawable(boolean forceLoad) {
    if (wallpaperDrawable == null || forceLoad) {
      wallpaperDrawable = loadWallpaper();
    }

    return wallpaperDrawable;
  }

  /**
   * Returns every cached value to its sentinel so the next getter rereads preferences; themeStyle
   * stays until getThemeStyle reloads the theme.
   */
  public void reset() {
    theme = -1;
    textColor = 1;
    textShadowColor = 1;
    iconBackgroundDrawable = null;
    wallpaperDrawable = null;
  }

  /**
   * Any value is stored in theme, so a negative one keeps the theme marked unloaded, but only 0 to
   * 3 change themeStyle.
   */
  public void setTheme(int theme) {
    this.theme = theme;
    switch (theme) {
    case 0:
      themeStyle = R.style.Theme_NoTitleBar;
      break;
    case 1:
      themeStyle = R.style.Theme_White_NoTitleBar;
      break;
    case 2:
      themeStyle = R.style.Theme_Toddler_NoTitleBar;
      break;
    case 3:
      themeStyle = R.style.Theme_Kids_NoTitleBar;
      break;
    default:
      break;
    }
  }

  /**
   * Puts the drawable straight into the cache without saving it; null arguments or a failed lookup
   * leave the current drawable in place.
   */
  public void setIconBackground(String caller, String bitmap) {
    if (caller == null || bitmap == null) {
      return;
    }

    try {
      Resources apkResources = application.getPackageManager().getResourcesForApplication(caller);
      iconBackgroundDrawable = apkResources.getDrawable(apkResources.getIdentifier(bitmap, "drawable", caller));
    } catch (Exception e) {
    }
  }

  public void setListener(AppearanceListener listener) {
    this.listener = listener;
  }

  /**
   * First use loads the saved index (default 0) through setTheme, which also sets themeStyle.
   */
  public int getThemeStyle() {
    if (theme < 0) {
      int theme = PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_theme", 0);
      setTheme(theme);
    }
    return themeStyle;
  }

  public void saveTheme(int theme) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putInt("preferences_theme", theme);
    editor.commit();
  }

  public void saveIconBackground(String caller, String bitmap) {
    if (caller == null || bitmap == null) {
      return;
    }

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    // Writes the same "package/name" form that loadIconBackground splits, e.g. caller "a.b" and
    // bitmap "bg_x" store "a.b/bg_x".
    editor.putString("preferences_icon_background", new StringBuilder(caller).append("/").append(bitmap).toString());
    editor.commit();
  }

  public int getTheme() {
    if (theme < 0) {
      int theme = PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_theme", 0);
      setTheme(theme);
    }
    return theme;
  }

  /**
   * This index is only stored here and read back by getIconBackgroundIndex; it does not select the
   * drawable.
   */
  public void saveIconBackgroundIndex(int index) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putInt("preferences_icon_background_index", index);
    editor.commit();
  }

  public void setWallpaper(String caller, String bitmap) {
    if (caller == null || bitmap == null) {
      return;
    }

    try {
      Resources apkResources = application.getPackageManager().getResourcesForApplication(caller);
      wallpaperDrawable = apkResources.getDrawable(apkResources.getIdentifier(bitmap, "drawable", caller));
    } catch (Exception e) {
    }
  }

  /**
   * There is no force option here; a null result simply makes the next call retry.
   */
  public Drawable getIconBackgroundDrawable() {
    if (iconBackgroundDrawable == null) {
      iconBackgroundDrawable = loadIconBackground();
    }

    return iconBackgroundDrawable;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public void saveWallpaper(String caller, String bitmap) {
    if (caller == null || bitmap == null) {
      return;
    }

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putString("preferences_wallpaper", new StringBuilder(caller).append("/").append(bitmap).toString());
    editor.commit();
  }

  public int getIconBackgroundIndex() {
    return PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_icon_background_index", 1);
  }

  public void saveIconTextColor(int textColor) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putInt("preferences_icon_text_color", textColor);
    editor.commit();
  }

  /**
   * The first read uses default opaque white 0xFFFFFFFF; a value given to setTextColor is returned
   * without touching preferences.
   */
  public int getTextColor() {
    if (textColor == 1) {
      textColor = PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_icon_text_color", 0xFFFFFFFF);
    }

    return textColor;
  }

  public void setTextShadowColor(int textShadowColor) {
    this.textShadowColor = textShadowColor;
  }

  /**
   * The default when nothing is saved is opaque black 0xFF000000.
   */
  public int getTextShadowColor() {
    if (textShadowColor == 1) {
      textShadowColor = PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_icon_text_shadow_color", 0xFF000000);
    }

    return textShadowColor;
  }

  public void saveIconTextShadowColor(int textShadowColor) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putInt("preferences_icon_text_shadow_color", textShadowColor);
    editor.commit();
  }

  /**
   * Default is 0, whereas the icon background index defaults to 1.
   */
  public int getWallpaperIndex() {
    return PreferenceManager.getDefaultSharedPreferences(application).getInt("preferences_wallpaper_index", 0);
  }

  public void saveWallpaperIndex(int index) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
    editor.putInt("preferences_wallpaper_index", index);
    editor.commit();
  }

}
