/*
 * Checks GrumpyAudioTrack's playing state and its engine notifications under Robolectric.
 * audioSystemEvent feeds an event to the private AudioTrack inside a track, just as the audio
 * system would, and then runs the main looper so the track's listener gets it. One test drives a
 * streaming track through play, pause, resume, a periodic notification, stop and release. The
 * other checks that a one-shot static track reports not playing once its last frame is uploaded,
 * while the platform track plays on until the end-marker event.
 */
package com.dorrelio.grumpy;

import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Collections;

import static com.dorrelio.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrumpyAudioTrackTest
{
  // what the audio system reports of a track: 3 is its end marker, 4 a notification period
  private static void audioSystemEvent(GrumpyAudioTrack track, int event)
  {
    AudioTrack audioTrack = ReflectionHelpers.getField(track, "m_audioTrack");
    // postEventFromNative is AudioTrack's private static entry for audio system events; it gets a
    // weak reference to the track, then the event code and zeroes for the other arguments.
    ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
        ClassParameter.from(Object.class, new WeakReference<>(audioTrack)), ClassParameter.from(int.class, event),
        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void streamPlaysPausesResumesStopsAndNotifiesNative()
  {
    GrumpyAudioTrack track = GrumpyActivity.createAudioTrack();
    track.initialize(22050, 4096, true, true, true);
    track.uploadSampleData(new byte[4096]);
    track.setVolume(0.5f, 0.5f);
    track.play(true);
    assertTrue(track.isPlaying());
    track.pause();
    assertFalse(track.isPlaying());
    track.resume();
    assertTrue(track.isPlaying());

    // After a period of 441 frames is set, the period event reaches the engine with the tag
    // "music".
    track.enablePeriodicNotification(441, "music");
    audioSystemEvent(track, 4);
    assertEquals(Collections.singletonList("NativeOnPeriodicAudioTrackNotification music"), logs("GrumpyNative"));

    track.stop();
    assertFalse(track.isPlaying());
    // Calling resume after stop is allowed; release then leaves the track not playing.
    track.resume();
    track.release();
    assertFalse(track.isPlaying());
  }

  @Test
  public void oneShotStaticTrackEndsAtItsLastFrame()
  {
    // 4096 bytes of stereo 16-bit samples are 1024 frames
    GrumpyAudioTrack track = new GrumpyAudioTrack();
    track.initialize(22050, 4096, true, true, false);
    // 4092 of the 4096 bytes are uploaded, so the track can play before its buffer is full.
    track.uploadSampleData(new byte[4092]);
    track.play(false);
    assertTrue(track.isPlaying());
    // The last 4 bytes reach 4096 bytes, or frame 1024, and the track then reports not playing.
    track.uploadSampleData(new byte[4]);
    assertFalse(track.isPlaying());

    AudioTrack audioTrack = ReflectionHelpers.getField(track, "m_audioTrack");
    // The platform track is still playing, so the track's own state does not come from it.
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, audioTrack.getPlayState());
    // The end-marker event is what stops the platform track.
    audioSystemEvent(track, 3);
    assertEquals(AudioTrack.PLAYSTATE_STOPPED, audioTrack.getPlayState());
  }
}
