/*
 * Wraps one AudioTrack whose format and mode, static buffer or stream, are set by initialize,
 * which can be called again to replace the track. The playback methods check that a track exists
 * and is initialized, and log or swallow errors rather than throwing. A frame count derived from
 * the buffer size sets the loop end, the end marker for one-shot static sounds, and the point at
 * which isPlaying treats a static sound as finished.
 */
package com.dorrelio.grumpy;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class GrumpyAudioTrack
{
  private final static String TAG = "GrumpyAudioTrack";

  /**
   * Null before initialize and after release; every method checks it before use.
   */
  private AudioTrack m_audioTrack;
  private int m_frameCount;
  /**
   * Stream tracks get no end marker and count as playing for as long as the play state says so.
   */
  private boolean m_isStream;

  // initialize the track
  public void initialize(int sampleRate, int bufferSizeInBytes, boolean stereo, boolean sixteenBits, boolean isStream)
  {
    // release the old one
    release();

    // create a new track
    m_isStream = isStream;
    // The previous track was released above, so repeat calls swap tracks; API 26 and above use the
    // attribute and format builders, older levels the stream-type constructor with the same
    // settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      m_audioTrack = new AudioTrack(
          new AudioAttributes.Builder()
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .build(),
          new AudioFormat.Builder()
              .setChannelMask(stereo? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
              .setEncoding(sixteenBits? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT)
              .setSampleRate(sampleRate)
              .build(),
          bufferSizeInBytes,
          m_isStream? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC,
          AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
    else
    {
      m_audioTrack = new AudioTrack(
          AudioManager.STREAM_MUSIC, sampleRate,
          stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
          sixteenBits ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
          bufferSizeInBytes, m_isStream? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC);
    }

    // remember the frame count. it is used for loop points and the end marker
    if (stereo)
    {
      // Divide by channels, then by bytes per sample; for example 44100 bytes of 16-bit stereo
      // give 44100 / 2 = 22050, then 22050 / 2 = 11025 frames.
      m_frameCount = bufferSizeInBytes / 2;
    }
    else
    {
      m_frameCount = bufferSizeInBytes;
    }

    if (sixteenBits)
    {
      m_frameCount = m_frameCount / 2;
    }
  }

  // upload sample data
  public void uploadSampleData(byte[] sampleDataInBytes)
  {
    try
    {
      if (m_audioTrack != null &&
          m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED &&
          sampleDataInBytes != null)
      {
        // Writes the whole array from offset 0; in static mode this fills the track's buffer, in
        // stream mode it queues the data for playback.
        m_audioTrack.write(sampleDataInBytes, 0, sampleDataInBytes.length);
      }
    }
    catch (Throwable ignored)
    {
    }
  }

  // play the sound from the start
  public void play(boolean bLoop)
  {
    try
    {
      if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
      {
        // Stopping first lets the loop points and head position be reset so playback restarts from
        // the beginning.
        m_audioTrack.stop();

        if (bLoop)
        {
          // A loop count of -1 repeats frames 0 to the end without limit; 0 plays them once.
          m_audioTrack.setLoopPoints(0, m_frameCount, -1);
        }
        else
        {
          m_audioTrack.setLoopPoints(0, m_frameCount, 0);
        }

        m_audioTrack.setPlaybackHeadPosition(0);

        if (!bLoop && !m_isStream)
        {
          // One-shot static sounds get a marker at the last frame whose listener stops the track
          // and removes itself; this replaces any listener set by enablePeriodicNotification.
          m_audioTrack.setNotificationMarkerPosition(m_frameCount);
          m_audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
          {
            @Override
            public void onPeriodicNotification(AudioTrack track)
            {
            }

            @Override
            public void onMarkerReached(AudioTrack track)
            {
              try
              {
                if (m_audioTrack != null)
                {
                  m_audioTrack.stop();
                  m_audioTrack.setPlaybackPositionUpdateListener(null);
                }
              }
              catch (Throwable ignored)
              {
              }
            }
          });
        }

        m_audioTrack.play();
      }
      else
      {
        Log.e(TAG, "track is uninitialized, ignore play");
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in play: " + t.toString());
    }
  }

  // stop the sound
  public void stop()
  {
    try
    {
      if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
      {
        m_audioTrack.stop();
        m_audioTrack.setPlaybackPositionUpdateListener(null);
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in stop: " + t.toString());
    }
  }

  // pause the sound
  public void pause()
  {
    try
    {
      if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
      {
        m_audioTrack.pause();
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in pause: " + t.toString());
    }
  }

  // resume the sound
  public void resume()
  {
    try
    {
      if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
      {
        m_audioTrack.play();
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in resume: " + t.toString());
    }
  }

  // query if this track is playing
  public boolean isPlaying()
  {
    boolean playing = false;
    try
    {
      if (m_audioTrack != null && m_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
      {
        // A static track must also have its head before the last frame, so a one-shot sound that
        // reached its end reads as not playing even while its state is still playing.
        if (m_audioTrack.getPlaybackHeadPosition() < m_frameCount || m_isStream)
        {
          playing = true;
        }
      }
    }
    catch (Throwable ignored)
    {
    }
    return playing;
  }

  // unbind the AudioTrack instance
  public void release()
  {
    // stop playing first
    stop();

    try
    {
      // release the track
      if (m_audioTrack != null)
      {
        // stop() above has already cleared the listener; nulling the field turns later calls into
        // no-ops until initialize runs again.
        m_audioTrack.release();
        m_audioTrack = null;
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in release: " + t.toString(), t);
    }
  }

  // set stereo volume
  public void setVolume(float leftVolume, float rightVolume)
  {
    try
    {
      if (m_audioTrack != null && m_audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
      {
        m_audioTrack.setStereoVolume(leftVolume, rightVolume);
      }
    }
    catch (Throwable ignored)
    {
    }
  }

  // enable periodic notification
  public void enablePeriodicNotification(final int interval, final String tag)
  {
    try
    {
      Log.d(TAG, "enablePeriodicNotification, period: " + interval + ", tag: " + tag);
      if (m_audioTrack != null)
      {
        // Replaces any end-marker listener set by play, and is itself removed by stop, release or
        // a later one-shot play.
        m_audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
        {
          @Override
          public void onPeriodicNotification(AudioTrack track)
          {
            // call to native on periodic notification of audio track
            GrumpyNative.NativeOnPeriodicAudioTrackNotification(tag);
          }

          @Override
          public void onMarkerReached(AudioTrack track)
          {
          }
        });
        // The interval is in frames; each period calls the native side with the given tag.
        m_audioTrack.setPositionNotificationPeriod(interval);
      }
    }
    catch (Throwable ignored)
    {
    }
  }

}
