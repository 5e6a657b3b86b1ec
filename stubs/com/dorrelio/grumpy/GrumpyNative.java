package com.dorrelio.grumpy;

/**
 * Stand-in for the native game engine, which is not part of this project. Each call the Java side
 * makes is only logged, with its arguments, under the tag "GrumpyNative".
 */
public class GrumpyNative
{
  private static final String TAG = "GrumpyNative";

  public static void NativeOnPause()
  {
    android.util.Log.i(TAG, "NativeOnPause");
  }

  public static void NativeOnResume()
  {
    android.util.Log.i(TAG, "NativeOnResume");
  }

  public static void NativeOnUserEvent(String eventName, String param)
  {
    android.util.Log.i(TAG, "NativeOnUserEvent " + eventName + " " + param);
  }

  public static void NativeOnRequestPermissionsResult(boolean granted)
  {
    android.util.Log.i(TAG, "NativeOnRequestPermissionsResult " + granted);
  }

  public static void NativeOnKeyboardShown()
  {
    android.util.Log.i(TAG, "NativeOnKeyboardShown");
  }

  public static void NativeOnKeyboardHidden()
  {
    android.util.Log.i(TAG, "NativeOnKeyboardHidden");
  }

  public static void NativeOnPeriodicAudioTrackNotification(String tag)
  {
    android.util.Log.i(TAG, "NativeOnPeriodicAudioTrackNotification " + tag);
  }

  public static void NativeOnSurfaceCreated()
  {
    android.util.Log.i(TAG, "NativeOnSurfaceCreated");
  }

  public static void NativeOnSurfaceChanged(int width, int height)
  {
    android.util.Log.i(TAG, "NativeOnSurfaceChanged " + width + " " + height);
  }

  public static void NativeOnDrawFrame()
  {
    android.util.Log.i(TAG, "NativeOnDrawFrame");
  }
}
