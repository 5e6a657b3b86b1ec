package com.dorrelio.grumpy;

import android.media.MediaPlayer;

/**
 * The media player handed to native by GrumpyActivity.createMediaPlayer.
 */
public class GrumpyMediaPlayer extends MediaPlayer
{
  public GrumpyMediaPlayer(GrumpyActivity activity)
  {
  }
}
