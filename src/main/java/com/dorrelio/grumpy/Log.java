/*
 * Static wrappers that pass tag and message unchanged to android.util.Log at verbose, debug or
 * error level, the error one optionally with a throwable.
 */
package com.dorrelio.grumpy;

/**
 * The game's log calls, handed to android.util.Log.
 */
public class Log
{
  public static void v(String tag, String msg)
  {
    android.util.Log.v(tag, msg);
  }

  public static void d(String tag, String msg)
  {
    android.util.Log.d(tag, msg);
  }

  public static void e(String tag, String msg)
  {
    android.util.Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable t)
  {
    android.util.Log.e(tag, msg, t);
  }
}
