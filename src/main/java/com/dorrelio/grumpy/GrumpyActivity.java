/*
 * Hosts a full-screen GL view inside a relative layout and bridges Android lifecycle, input and
 * system services to the native side through GrumpyNative. Lifecycle changes, permission results
 * and user events are queued through the GL view, while keyboard and permission UI work is posted
 * to the UI thread. The static methods reach the running activity through m_singleton, which
 * onCreate sets, so they depend on onCreate having run first. Keyboard state is kept in two flags:
 * m_keyboardShown tracks requests made through showKeyboard and hideKeyboard, and
 * m_keyboardDidShow tracks what the last layout pass observed.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class GrumpyActivity extends AppCompatActivity
{
  // as a singleton
  private static GrumpyActivity m_singleton;

  private static final String TAG = "GrumpyActivity";

  /**
   * Surface that queued native callbacks go through; also the view the soft keyboard targets and
   * focuses.
   */
  private GrumpyGLView m_glView;
  /**
   * Root of the content view; getRootLayout hands it out and the global layout listener measures
   * the keyboard gap from it.
   */
  private RelativeLayout m_rootLayout;

  /**
   * True only on API 19 and above; applyImmersiveMode does nothing while it is false.
   */
  private boolean m_immersiveModeEnabled;

  /**
   * Set when the layout listener last saw a keyboard-sized gap, cleared by the next pass that sees
   * none.
   */
  private boolean m_keyboardDidShow;
  /**
   * Set by showKeyboard and cleared by hideKeyboard or when a shown keyboard is seen to close; it
   * gates the native hidden callback.
   */
  private boolean m_keyboardShown;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before anything else so the static bridge methods can reach this instance; a later
    // onCreate replaces it.
    m_singleton = this;

    // Window features must be requested before content is added, so this comes before
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // allow the content to extend into the display cutout area
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      getWindow().getAttributes().layoutInDisplayCutoutMode
          = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    // immersive mode is not supported in API level < 19.
    // the system bars may come back, so immersive mode is re-applied
    // whenever the system ui visibility changes.
    m_immersiveModeEnabled = false;
    try
    {
      // API 19 is the first level with the sticky immersive flag that applyImmersiveMode sets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        m_immersiveModeEnabled = true;
      }

      if (m_immersiveModeEnabled)
      {
        Log.v(TAG, "Enable immersive mode");
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener()
            {
              @Override
              public void onSystemUiVisibilityChange(int visibility)
              {
                // A cleared fullscreen bit means the system bars are showing again, so the
                // immersive flags are reapplied.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                  applyImmersiveMode();
                }
              }
            });
      }
    }
    catch (Throwable ignored)
    {
    }

    // create the root relative layout
    m_rootLayout = new RelativeLayout(this);

    // create the glview
    m_glView = new GrumpyGLView(this);

    // add glview as a layer in the relative layout
    m_rootLayout.addView(m_glView);

    // set the relative layout to be our view
    setContentView(m_rootLayout, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    // attach a global listener to notice visibility change of the root view (thus, the keyboard)
    m_rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        Rect rect = new Rect();
        m_rootLayout.getWindowVisibleDisplayFrame(rect);
        int screenHeight = m_rootLayout.getRootView().getHeight();
        // For example, a 2000 px tall root with a visible frame from 0 to 1200 gives 800, read as
        // keyboard shown; a gap under 100 px is read as hidden.
        int heightDiff = screenHeight - (rect.bottom - rect.top);
        if (heightDiff < 100)
        {
          /* The keyboard is hidden */
          onKeyboardHidden();
        }
        else
        {
          // Runs on every layout pass with a large gap, so the native shown callback may fire more
          // than once while the keyboard stays up.
          onKeyboardShown();
        }
      }
    });
  }

  @Override
  protected void onStart()
  {
    Log.d(TAG, "onStart");
    super.onStart();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Log.v(TAG, "Exit");
    // Ends the process, and any native state in it, once the activity is destroyed.
    Process.killProcess(Process.myPid());
  }

  @Override
  protected void onStop()
  {
    Log.d(TAG, "onStop");
    super.onStop();
  }

  @Override
  protected void onPause()
  {
    Log.d(TAG, "onPause");

    // The native pause is queued before the GL view itself is paused; onResume uses the reverse
    // order, resuming the view before queueing the native resume.
    m_glView.queueEvent(new Runnable()
    {
      @Override
      public void run()
      {
        GrumpyNative.NativeOnPause();
      }
    });

    m_glView.onPause();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    Log.d(TAG, "onResume");
    super.onResume();

    m_glView.onResume();
    m_glView.queueEvent(new Runnable()
    {
      @Override
      public void run()
      {
        GrumpyNative.NativeOnResume();
      }
    });
  }

  // pass the relative layout to native side
  public RelativeLayout getRootLayout()
  {
    return m_rootLayout;
  }

  // enqueue user events from Java world to native side
  // all events are processed in GL thread
  public void enqueueUserEvent(final String eventName, final String param)
  {
    // Goes through queueUserEvent, a separate path from the lifecycle and permission events queued
    // with queueEvent.
    m_glView.queueUserEvent(new Runnable()
    {
      @Override
      public void run()
      {
        GrumpyNative.NativeOnUserEvent(eventName, param);
      }
    });
  }

  // make sure navigation bar is always hidden
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Only gaining focus reapplies the flags; losing focus leaves them as they are.
    if (hasFocus)
    {
      applyImmersiveMode();
    }
    super.onWindowFocusChanged(hasFocus);
  }

  // process callback from requesting permissions
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
    // 100 is the request code every ActivityCompat.requestPermissions call in requestPermissions
    // uses, so results for other codes are ignored.
    if (requestCode == 100)
    {
      // An empty result array counts as denied; otherwise every entry must be granted.
      boolean bGranted = grantResults.length > 0;
      for (int i = 0; i < grantResults.length; i++)
      {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
        {
          Log.d(TAG, "permission not granted: " + permissions[i]);
          bGranted = false;
        }
      }

      Log.d(TAG, "permission grant result: " + bGranted);
      final boolean bFinalGranted = bGranted;
      m_glView.queueEvent(new Runnable()
      {
        @Override
        public void run()
        {
          GrumpyNative.NativeOnRequestPermissionsResult(bFinalGranted);
        }
      });
    }
  }

  // callback when the keyboard is shown
  private void onKeyboardShown()
  {
    Log.d(TAG, "keyboard shown");

    // Recorded so the next pass without a gap can tell a real shown-to-hidden transition from a
    // repeated hidden report.
    m_keyboardDidShow = true;
    try
    {
      // Called directly from the layout callback rather than queued; native errors are logged
      // instead of breaking layout.
      GrumpyNative.NativeOnKeyboardShown();
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in onKeyboardShown: " + t.toString(), t);
    }
  }

  // callback when the keyboard is hidden
  private void onKeyboardHidden()
  {
    // Read and clear: only the first hidden pass after a shown pass sees shown as true.
    boolean shown = m_keyboardDidShow;
    m_keyboardDidShow = false;

    if (shown)
    {
      Log.v(TAG, "keyboard hidden");
    }

    // only initiate the callback when the visibility of keyboard was changed from shown to hidden.
    // ignore reports of onKeyboardHidden() if the keyboard has not been shown before
    if (m_keyboardShown)
    {
      // The native callback needs both an outstanding showKeyboard request and a layout pass that
      // actually saw the keyboard; a keyboard closed through hideKeyboard already has
      // m_keyboardShown false and is not reported.
      if (shown)
      {
        Log.v(TAG, "keyboard dismissed");
        m_keyboardShown = false;

        try
        {
          GrumpyNative.NativeOnKeyboardHidden();
        }
        catch (Throwable t)
        {
          Log.e(TAG, "error in onKeyboardHidden: " + t.toString(), t);
        }
      }
    }
  }

  // enable the immersive mode
  private void applyImmersiveMode()
  {
    try
    {
      if (m_immersiveModeEnabled)
      {
        // Starts from the current flags so bits set elsewhere are kept; the added flags hide both
        // bars, lay content out beneath them and make swiped-in bars hide again.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in applyImmersiveMode: " + t.toString(), t);
    }
  }

  // query display cutout heights from system
  public int[] getDisplayCutoutHeights()
  {
    // Index 0 is the top safe inset and index 1 the bottom, in pixels; both stay 0 below API 28,
    // when the decor view has no insets yet, when there is no cutout, or on error.
    int[] resultInsets = new int[]{0, 0};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      try
      {
        WindowInsets rootWindowInsets = getWindow().getDecorView().getRootWindowInsets();
        if (rootWindowInsets != null)
        {
          DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
          if (displayCutout != null)
          {
            resultInsets[0] = displayCutout.getSafeInsetTop();
            resultInsets[1] = displayCutout.getSafeInsetBottom();
          }
        }
      }
      catch (Throwable t)
      {
        Log.e(TAG, "error in getDisplayCutoutHeights: " + t.toString());
      }
    }
    return resultInsets;
  }

  // reflector to create a media player instance
  public static GrumpyMediaPlayer createMediaPlayer()
  {
    return new GrumpyMediaPlayer(m_singleton);
  }

  // reflector to create a audio track instance
  public static GrumpyAudioTrack createAudioTrack()
  {
    return new GrumpyAudioTrack();
  }

  // reflector to create a url connection
  public static GrumpyURLConnection createURLConnection()
  {
    // Dereferences m_singleton, so this throws a NullPointerException if onCreate has not run.
    return new GrumpyURLConnection(m_singleton.m_glView);
  }

  // reflector to launch external browser
  public static void launchExternalBrowser(final String url, final boolean bInApp)
  {
    try
    {
      // In-app mode opens WebBrowserActivity with the address in the "url" extra; otherwise an app
      // handling ACTION_VIEW for the URI opens it, and a failure such as no matching activity is
      // logged.
      if (bInApp)
      {
        Intent intent = new Intent(m_singleton, WebBrowserActivity.class);
        intent.putExtra("url", url);
        m_singleton.startActivity(intent);
      }
      else
      {
        Uri webPage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        m_singleton.startActivity(intent);
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in launchExternalBrowser: " + t.toString(), t);
    }
  }

  // get local timezone name
  public static String getLocalTimezoneName()
  {
    Calendar calendar = Calendar.getInstance();
    java.util.TimeZone tz = calendar.getTimeZone();
    // Returns the ID of the default time zone, which Calendar.getInstance uses.
    return tz.getID();
  }

  // reflector to show the keyboard
  public static void showKeyboard()
  {
    try
    {
      // The service is looked up on the calling thread, while the flag check and the show run on
      // the UI thread.
      final InputMethodManager mgr = (InputMethodManager)
          m_singleton.getSystemService(Context.INPUT_METHOD_SERVICE);

      m_singleton.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // Ignores repeat requests while one is outstanding, and does nothing without a GL view.
          if (!m_singleton.m_keyboardShown && m_singleton.m_glView != null)
          {
            Log.d(TAG, "show keyboard");
            m_singleton.m_keyboardShown = true;
            mgr.showSoftInput(m_singleton.m_glView, 0);
            m_singleton.m_glView.requestFocus();
          }
        }
      });
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in showKeyboard: " + t.toString(), t);
    }
  }

  // reflector to hide the keyboard
  public static void hideKeyboard()
  {
    try
    {
      final InputMethodManager mgr = (InputMethodManager)
          m_singleton.getSystemService(Context.INPUT_METHOD_SERVICE);

      m_singleton.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // Only acts after a showKeyboard request; clearing the flag here means the layout
          // listener's later hidden pass does not call the native hidden callback.
          if (m_singleton.m_keyboardShown && m_singleton.m_glView != null)
          {
            Log.d(TAG, "hide keyboard");
            m_singleton.m_keyboardShown = false;
            mgr.showSoftInput(m_singleton.m_glView, 0);
            mgr.hideSoftInputFromWindow(m_singleton.m_glView.getWindowToken(), 0);
          }
        }
      });
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in hideKeyboard: " + t.toString(), t);
    }
  }

  // reflector to request permissions
  public static void requestPermissions(String semicolonSeparatedList,
                                        final String rationaleText,
                                        final String rationaleButton)
  {
    // parse the permission name list
    final String[] permissions;
    if (semicolonSeparatedList != null)
    {
      // A null list yields no names, so the result is reported as granted at once.
      permissions = semicolonSeparatedList.split(";");
    }
    else
    {
      permissions = new String[0];
    }

    // calc permissions which need to be requested
    int iIndexOfFirstPermissionToRequest = -1;
    // Stops at the first permission not yet granted; its index only picks which rationale check is
    // made, while the whole list is still requested below.
    for (int i = 0; i < permissions.length; i++)
    {
      int permissionStatus = ContextCompat.checkSelfPermission(m_singleton, permissions[i]);
      if (permissionStatus != PackageManager.PERMISSION_GRANTED)
      {
        iIndexOfFirstPermissionToRequest = i;
        break;
      }
    }

    // if no permissions need to be requested, reply the result
    if (iIndexOfFirstPermissionToRequest < 0)
    {
      // Everything is already granted, so true is queued without a system prompt and
      // onRequestPermissionsResult is never involved.
      m_singleton.m_glView.queueEvent(new Runnable()
      {
        @Override
        public void run()
        {
          GrumpyNative.NativeOnRequestPermissionsResult(true);
        }
      });
    }
    else
    {
      // Only the first missing permission decides whether the rationale dialog comes first.
      boolean bRationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(
          m_singleton, permissions[iIndexOfFirstPermissionToRequest]);

      if (bRationaleRequired)
      {
        Log.d(TAG, "show permissions rationale");

        m_singleton.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_singleton);
            builder.setMessage(rationaleText);
            // Both pressing the button and cancelling with back go on to the system request, so
            // the dialog only delays it; a touch outside cannot dismiss it.
            builder.setNeutralButton(rationaleButton, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                Log.d(TAG, "request permissions now");
                ActivityCompat.requestPermissions(m_singleton, permissions, 100);
              }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                Log.d(TAG, "request permissions now");
                ActivityCompat.requestPermissions(m_singleton, permissions, 100);
              }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
          }
        });
      }
      else
      {
        m_singleton.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Log.d(TAG, "request permissions directly");
            ActivityCompat.requestPermissions(m_singleton, permissions, 100);
          }
        });
      }
    }
  }

}
