/*
 * Process-wide static audio helper: a SoundPool plays short effects and a single MediaPlayer holds
 * the current background music. init must run before load, play or mute, because they use the pool
 * it creates. The mute flag gates both effects and music, and mMusicPaused records music held back
 * by muting so that unmute can restart it.
 */
package com.brarezo.myfirstpuzzlesnumbers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

public class SoundManager {

  private static SoundPool m_pool;
  private static AudioManager m_manager;

  private static boolean m_hasAudioFocus;
  private static boolean m_init = false;

  @TargetApi(Build.VERSION_CODES.FROYO)
  public static void init(Activity context) {
    context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The pool and the audio-focus request are set up only on the first call; later calls just
    // stop the music and clear the mute.
    if (m_init == false) {
      m_init = true;
      m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      m_manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      try {
        // requestAudioFocus is looked up first; if the lookup or the request throws, focus is
        // assumed so that music can still play.
        AudioManager.class.getMethod("requestAudioFocus", AudioManager.OnAudioFocusChangeListener.class, Integer.TYPE, Integer.TYPE);
        AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
          @Override
          public void onAudioFocusChange(int focusChange) {
            Log.d("AUDIOFOCUS", "Focus changed " + focusChange);
            // Positive codes are focus gains and negative ones are losses, so resumeMusic only
            // starts music while focus is held.
            m_hasAudioFocus = focusChange > 0;
          }
        };
        m_hasAudioFocus = m_manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.d("AUDIOFOCUS", "Request " + m_hasAudioFocus);
      } catch (Throwable e) {
        m_hasAudioFocus = true;
      }
    }
    stopMusic();

    mMute = false;
  }

  public static int load(Context context, int id) {
    return m_pool.load(context, id, 1);
  }

  public static void unload(int id) {
    m_pool.unload(id);
  }

  private static boolean mMute;

  private static int mLastStreamID;

  public static void play(int id) {
    if (!mMute) {
      // The stream id is kept so that mute can stop the last effect; earlier effects that are
      // still playing are not stopped.
      mLastStreamID = m_pool.play(id, 1, 1, 1, 0, 1f);
    }
  }

  private static MediaPlayer mCurMusic;
  private static boolean mMusicPaused;

  public static void prepareMusic(Context context, int id) {
    prepareMusic(context, id, false);
  }

  public static void prepareMusic(Context context, int id, boolean loop) {
    try {
      if (mCurMusic != null) {
        // The previous player is stopped and released before a new one replaces it, and any
        // failure while creating is logged rather than thrown.
        stopMusic();
      }
      mMusicPaused = false;
      mCurMusic = MediaPlayer.create(context, id);
      mCurMusic.setLooping(loop);
    } catch (Exception ex) {
      Log.e("SoundManager", "Error starting BGM", ex);
    }
  }

  public static void resumeMusic() {
    try {
      if (m_hasAudioFocus) {
        if (mCurMusic != null && !mCurMusic.isPlaying()) {
          // While muted, the music is not started but marked as paused, so unmute starts it.
          if (mMute) {
            mMusicPaused = true;
          } else {
            mCurMusic.start();
          }
        }
      }
    } catch (Exception ex) {
      Log.e("SoundManager", "Error starting BGM", ex);
    }
  }

  public static void playMusic(Context context, int id) {
    prepareMusic(context, id);
    resumeMusic();
  }

  public static void playMusic(Context context, int id, boolean loop) {
    prepareMusic(context, id, loop);
    resumeMusic();
  }

  public static boolean pauseMusic() {
    try {
      if (mCurMusic != null && mCurMusic.isPlaying()) {
        mCurMusic.pause();
        return true;
      }
    } catch (Exception ex) {
      Log.e("SoundManager", "Error pausing BGM", ex);
    }
    return false;
  }

  public static void stopMusic() {
    if (mCurMusic != null) {
      try {
        // Stop and release each have their own try, so release still runs if stop throws.
        mCurMusic.stop();
      } catch (Exception ex) {
        Log.e("SoundManager", "Error stopping BGM", ex);
      }
      try {
        mCurMusic.release();
      } catch (Exception ex) {
        Log.e("SoundManager", "Error releasing BGM", ex);
      }
      mCurMusic = null;
    }
  }

  public static boolean isMuted() {
    return mMute;
  }

  public static void mute() {
    // True only if music was actually playing and got paused.
    mMusicPaused = pauseMusic();
    m_pool.stop(mLastStreamID);
    mMute = true;
  }

  public static void unmute() {
    mMute = false;
    if (mMusicPaused) {
      resumeMusic();
      mMusicPaused = false;
    }
  }
}
