/*
 * Reads, sets and steps the music stream volume, and saves or restores it through preferences.
 * saveOriginalVolume and restoreOriginalVolume share one key; saveVolume, saveMediaVolume and
 * restoreMediaVolume share the other. Every method does nothing, or returns 0, when no
 * AudioManager is available.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Static helpers on the music stream. Two levels are kept in one private preferences
 * file: the original volume and the app volume.
 */
public final class VolumeController
{
  /**
   * Filled from the first context passed to any method and reused afterwards, whatever context
   * later calls pass.
   */
  private static AudioManager cachedAudioManager = null;

  public static void saveOriginalVolume(Context context)
  {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null)
    {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.launcher_preferences_media_volume", Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("preferences_original_media_volume", volume);
      // commit writes synchronously, so the value is stored before the method returns.
      editor.commit();
    }
  }

  public static void saveVolume(Context context, int volume) {
	    AudioManager audioManager = getAudioManager( context);
	    // The audio manager is only checked, not used; without it nothing is saved.
	    if (audioManager != null)
	    {
	      SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.launcher_preferences_media_volume", Context.MODE_PRIVATE);

	      SharedPreferences.Editor editor = preferences.edit();
	      // Shares its key with saveMediaVolume, so whichever ran last decides what
	      // restoreMediaVolume applies.
	      editor.putInt("preferences_media_volume", volume);
	      editor.commit();
	    }
	  }


  public static void restoreOriginalVolume(Context context) {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null)
    {
      SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.launcher_preferences_media_volume", Context.MODE_PRIVATE);

      // With nothing saved this falls back to 0, so restoring before any save silences the stream.
      int volume = preferences.getInt("preferences_original_media_volume", 0);

      // Flag 0 changes the level without showing the volume panel or playing a sound.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
  }

  public static void setVolume( Context context, int volume) {
	    AudioManager audioManager = getAudioManager( context);
	    if (audioManager != null) {
	      // FLAG_PLAY_SOUND plays the system feedback tone at the new level.
	      audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
	    }
  }

  public static void saveMediaVolume(Context context) {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.launcher_preferences_media_volume", Context.MODE_PRIVATE);

      int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("preferences_media_volume", volume);
      editor.commit();
    }
  }

  public static void restoreMediaVolume(Context context) {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.launcher_preferences_media_volume", Context.MODE_PRIVATE);

      // With nothing saved the default is the stream maximum, so restoring before any save sets
      // full volume.
      int volume = preferences.getInt("preferences_media_volume", maxVolume);

      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
  }

  public static int getMaxVolume( Context context) {
    // Stays 0 when no AudioManager is available, as in getVolume.
    int max = 0;
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    return max;
  }

  public static int getVolume( Context context) {
    int current = 0;
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    return current;
  }

  public static void volumeUp( Context context) {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      // Moves one step.
      audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }
  }

  public static void volumeDown( Context context) {
    AudioManager audioManager = getAudioManager( context);
    if (audioManager != null) {
      // One step down, with the system volume panel shown and a tone played.
      audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
    }
  }

  private static AudioManager getAudioManager(Context context) {
    if (cachedAudioManager == null) {
      // Looked up once under the name audio, the AUDIO_SERVICE constant's value, then reused.
      cachedAudioManager = (AudioManager)context.getSystemService("audio");
    }
    return cachedAudioManager;
  }
 
}
