package com.dorrelio.grumpy;

/**
 * The url connection handed to native by GrumpyActivity.createURLConnection. It keeps the GL view
 * it was created for.
 */
public class GrumpyURLConnection
{
  private GrumpyGLView m_glView;

  public GrumpyURLConnection(GrumpyGLView glView)
  {
    m_glView = glView;
  }
}
