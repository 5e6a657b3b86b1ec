package com.dorrelio.grumpy;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL view. Its renderer hands each surface and frame call to native, and every queued
 * event runs on the GL thread.
 */
public class GrumpyGLView extends GLSurfaceView
{
  public GrumpyGLView(Context context)
  {
    super(context);

    // the soft keyboard is shown for this view, so it must be able to take focus
    setFocusableInTouchMode(true);

    setRenderer(new Renderer()
    {
      @Override
      public void onSurfaceCreated(GL10 gl, EGLConfig config)
      {
        GrumpyNative.NativeOnSurfaceCreated();
      }

      @Override
      public void onSurfaceChanged(GL10 gl, int width, int height)
      {
        GrumpyNative.NativeOnSurfaceChanged(width, height);
      }

      @Override
      public void onDrawFrame(GL10 gl)
      {
        GrumpyNative.NativeOnDrawFrame();
      }
    });
  }

  // run a user event in the GL thread
  public void queueUserEvent(Runnable event)
  {
    queueEvent(event);
  }
}
