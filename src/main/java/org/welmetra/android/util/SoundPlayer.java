/*
 * Process-wide holder of MediaPlayer instances keyed by caller-chosen ids. loadPlayer replaces
 * whatever player the id held, startPlayer plays it at the current music-stream volume, and
 * releasePlayer or releaseAll free them. The first Context passed to getInstance is kept for all
 * later calls.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.SparseArray;

public final class SoundPlayer
{
  private static SoundPlayer instance = null;
  private Context context;
  private SparseArray players;

  private SoundPlayer( Context context)
  {
    this.context = context;
    this.players = new SparseArray();
  }

  public int getStreamVolume() {
    int volume = 0;
    AudioManager audio = (AudioManager)this.context.getSystemService("audio");
    if (audio != null) {
      volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    return volume;
  }

  public void startPlayer( int playerId) {
    MediaPlayer player = (MediaPlayer)this.players.get(playerId);
    // Unknown or released ids do nothing.
    if (player != null) {
      int volume = getStreamVolume();
      player.setVolume(volume, volume);
      player.start();
    }
  }

  public static SoundPlayer getInstance(Context context) {
    if (instance == null) {
      instance = new SoundPlayer(context);
    }
    return instance;
  }

  public void releasePlayer( int playerId) {
    MediaPlayer player = (MediaPlayer)this.players.get(playerId);
    if (player != null) {
      player.reset();
      player.release();
      this.players.remove(playerId);
    }
  }

  public void playResource( int playerId, int resId)
  {
    // Loads a non-looping player only; nothing plays until startPlayer is called with the same id.
    loadPlayer(playerId, resId, false);
  }

  public void loadPlayer(int playerId, int resId, boolean loop) {
    releasePlayer(playerId);
    MediaPlayer player = MediaPlayer.create( this.context, resId);
    // MediaPlayer.create returns null if the resource cannot be opened; the id then stays empty
    // because releasePlayer already cleared it.
    if (player != null) {
       // The same stream whose volume startPlayer reads.
       player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setLooping(loop);
      this.players.put(playerId, player);
    }
  }

  public void releaseAll() {
    // iterate backwards, releasePlayer removes entries from the array
    int count = this.players.size(); for (int i = count - 1; i >= 0; i--)
    {
      releasePlayer(this.players.keyAt(i));
    }
    this.players.clear();
  }
}
