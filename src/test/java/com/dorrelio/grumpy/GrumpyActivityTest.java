/*
 * Checks that GrumpyActivity passes lifecycle, keyboard, permission, browser and display work
 * between Android and the engine under Robolectric. setUp launches a fresh activity for each test
 * and clears the log, so each test sees only the engine calls that its own steps cause. The static
 * entry points (showKeyboard, hideKeyboard, requestPermissions, launchExternalBrowser and the
 * factories) take no activity, yet they act on the launched one. Keyboard tests drive layout
 * passes by resizing the display. Permission tests read the request and its code from the
 * activity's shadow.
 */
package com.dorrelio.grumpy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Looper;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import static com.dorrelio.TestSupport.logs;
import static com.dorrelio.TestSupport.nativeCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrumpyActivityTest
{
  private static final String CAMERA = Manifest.permission.CAMERA;
  private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

  private ActivityController<GrumpyActivity> m_controller;
  private GrumpyActivity m_activity;

  @Before
  public void setUp() throws Exception
  {
    // setup() runs create, start and resume, and the resume is the one native call that the next
    // line consumes.
    m_controller = Robolectric.buildActivity(GrumpyActivity.class).setup();
    m_activity = m_controller.get();
    // the resume of the launch
    assertEquals(Collections.singletonList("NativeOnResume"), nativeCalls(1));
    // Clearing the log is what lets tests compare logs("GrumpyNative") with exact lists, such as
    // the two keyboard entries further down.
    ShadowLog.clear();
  }

  private void keyboardLayoutPass(int visibleHeight)
  {
    // the keyboard covers what the visible frame (here the display) leaves of the 470 px root
    shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
    // Runs the activity's global layout listeners. For example, 200 leaves 270 of the 470 px
    // covered and counts as shown, while 470 leaves nothing covered and counts as hidden.
    m_activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
  }

  private InputMethodManager inputMethodManager()
  {
    return (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Test
  public void launchGivesFullscreenImmersiveWindowHoldingTheGLView()
  {
    // The fullscreen flag is set at launch, but the immersive flags below are checked only after
    // focus is gained.
    assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    ViewGroup content = m_activity.findViewById(android.R.id.content);
    assertSame(m_activity.getRootLayout(), content.getChildAt(0));
    assertTrue(m_activity.getRootLayout().getChildAt(0) instanceof GrumpyGLView);

    // Gaining focus is what applies the sticky immersive and hidden navigation flags to the decor
    // view.
    m_activity.onWindowFocusChanged(true);
    int flags = m_activity.getWindow().getDecorView().getSystemUiVisibility();
    assertTrue((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    assertTrue((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
  }

  @Test
  public void lifecycleReachesNativeInOrderAndDestroyEndsTheProcess() throws Exception
  {
    // The pause must arrive before the resume, in that order, as two separate engine calls.
    m_controller.pause().resume();
    assertEquals(Arrays.asList("NativeOnPause", "NativeOnResume"), nativeCalls(2));

    // Destroying the activity ends the app's own process, not just the screen.
    m_controller.pause().stop().destroy();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void userEventReachesNative() throws Exception
  {
    m_activity.enqueueUserEvent("reward_granted", "unity");
    assertEquals(Collections.singletonList("NativeOnUserEvent reward_granted unity"), nativeCalls(1));
  }

  @Test
  public void keyboardShownAndDismissedReachNative()
  {
    // showKeyboard is static, yet it opens the input method for the launched activity and gives
    // focus to the GL view at the root layout's first position.
    GrumpyActivity.showKeyboard();
    assertTrue(shadowOf(inputMethodManager()).isSoftInputVisible());
    assertTrue(m_activity.getRootLayout().getChildAt(0).hasFocus());

    // The shown pass and then the hidden pass produce exactly one engine call each, in that order.
    keyboardLayoutPass(200);
    keyboardLayoutPass(470);
    assertEquals(Arrays.asList("NativeOnKeyboardShown", "NativeOnKeyboardHidden"), logs("GrumpyNative"));

    // hideKeyboard right after showKeyboard leaves the input method hidden.
    GrumpyActivity.showKeyboard();
    GrumpyActivity.hideKeyboard();
    assertFalse(shadowOf(inputMethodManager()).isSoftInputVisible());
  }

  @Test
  public void keyboardHiddenReachesNativeOnlyAfterAShownPassWhileShown()
  {
    // shown by showKeyboard, but no shown pass yet
    GrumpyActivity.showKeyboard();
    // A hidden pass with no shown pass before it tells the engine nothing.
    keyboardLayoutPass(470);
    assertEquals(Collections.emptyList(), logs("GrumpyNative"));

    // hideKeyboard's own hide clears the shown state first
    keyboardLayoutPass(200);
    GrumpyActivity.hideKeyboard();
    // The shown pass at 200 logged once, and after hideKeyboard the hidden pass adds nothing.
    keyboardLayoutPass(470);
    assertEquals(Collections.singletonList("NativeOnKeyboardShown"), logs("GrumpyNative"));

    // a keyboard that showKeyboard did not show
    keyboardLayoutPass(200);
    // Without showKeyboard, the shown pass is logged again but the hidden pass still is not, so a
    // hidden call needs both showKeyboard and a shown pass.
    keyboardLayoutPass(470);
    assertEquals(Arrays.asList("NativeOnKeyboardShown", "NativeOnKeyboardShown"), logs("GrumpyNative"));
  }

  @Test
  public void permissionsGrantedAtOnceElseRequestedWithTheResultToNative() throws Exception
  {
    shadowOf(m_activity.getApplication()).grantPermissions(CAMERA);
    // A permission that is already granted answers the engine with true at once and asks Android
    // for nothing.
    GrumpyActivity.requestPermissions(CAMERA, "needed", "OK");
    assertEquals(Collections.singletonList("NativeOnRequestPermissionsResult true"), nativeCalls(1));
    assertNull(shadowOf(m_activity).getLastRequestedPermission());

    // Permissions are joined by ';' and requested in the order given, under request code 100. No
    // dialog appears while no rationale is due.
    GrumpyActivity.requestPermissions(CAMERA + ";" + AUDIO, "needed", "OK");
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(100, shadowOf(m_activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{CAMERA, AUDIO}, shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);

    m_activity.onRequestPermissionsResult(100, new String[]{CAMERA, AUDIO},
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // The entry at index 1 is the result of the request; index 0 is the immediate grant from the
    // first call.
    assertEquals("NativeOnRequestPermissionsResult true", nativeCalls(2).get(1));
  }

  @Test
  public void permissionResultIsDeniedByOneDenialAndOtherRequestCodesAreIgnored() throws Exception
  {
    String[] permissions = {CAMERA, AUDIO};
    // Code 7 is not the activity's request code, so this result reaches nothing.
    m_activity.onRequestPermissionsResult(7, permissions,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // One denial among two permissions makes the whole answer false, and the ignored code-7 result
    // leaves this as the only engine call.
    m_activity.onRequestPermissionsResult(100, permissions,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals(Collections.singletonList("NativeOnRequestPermissionsResult false"), nativeCalls(1));
  }

  @Test
  public void rationaleDialogLeadsToTheRequestWhetherConfirmedOrCancelled()
  {
    PackageManager packageManager = m_activity.getPackageManager();
    shadowOf(packageManager).setShouldShowRequestPermissionRationale(CAMERA, true);
    shadowOf(packageManager).setShouldShowRequestPermissionRationale(AUDIO, true);

    // With a rationale due, a dialog comes first and no request is made yet.
    GrumpyActivity.requestPermissions(CAMERA, "needed", "OK");
    assertNull(shadowOf(m_activity).getLastRequestedPermission());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // Runs the work queued on the main looper, so the request that follows from the dialog has
    // happened before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[]{CAMERA}, shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);

    GrumpyActivity.requestPermissions(AUDIO, "needed", "OK");
    // Cancelling the dialog still leads to the request, just as the button does.
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[]{AUDIO}, shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void displayCutoutHeightsAreTheSafeInsets()
  {
    // Reaches the view root through the decor view's attach info, so the insets set below are the
    // ones the window reports.
    Object viewRoot = ReflectionHelpers.getField(ReflectionHelpers.getField(m_activity.getWindow().getDecorView(), "mAttachInfo"), "mViewRootImpl");
    ReflectionHelpers.setField(viewRoot, "mLastWindowInsets", new WindowInsets.Builder()
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 40), null, null, null, null)).build());
    // The cutout's safe insets, 80 at the top and 40 at the bottom, come back as {top, bottom}.
    assertArrayEquals(new int[]{80, 40}, m_activity.getDisplayCutoutHeights());
  }

  @Test
  public void factoriesHandNativeItsObjects()
  {
    assertNotNull(GrumpyActivity.createAudioTrack());
    assertNotNull(GrumpyActivity.createMediaPlayer());
    assertNotNull(GrumpyActivity.createURLConnection());
  }

  @Test
  public void browserInAppShowsTheUrlInAWebViewElseAViewIntent()
  {
    // In-app mode starts WebBrowserActivity, which on creation puts a WebView as the content's
    // first child, loads the URL there and sets a WebViewClient.
    GrumpyActivity.launchExternalBrowser("https://example.com/help", true);
    Intent intent = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
    WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getWebViewClient());

    // Otherwise a plain ACTION_VIEW intent carries the URL as its data.
    GrumpyActivity.launchExternalBrowser("https://example.com/news", false);
    intent = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.com/news", intent.getDataString());
  }

  @Test
  public void timezoneNameIsTheDefaultZonesId()
  {
    TimeZone before = TimeZone.getDefault();
    try
    {
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
      assertEquals("Asia/Tokyo", GrumpyActivity.getLocalTimezoneName());
    }
    finally
    {
      // Restores the default zone, since it is global to the JVM and other tests would see Tokyo.
      TimeZone.setDefault(before);
    }
  }
}
