/*
 * Runs the game and the ad manager end to end under Robolectric, printing log lines instead of
 * asserting anything. All later steps share the launched GrumpyActivity. The ad manager's listener
 * forwards each provider event to its enqueueUserEvent, the providers are initialized against it,
 * and the cross-promo screen opens on top of it. The steps keep the order an app would use:
 * meta-data before attribution, and providers and listener before initialize.
 */
package com.dorrelio.grumpy;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorrelio.admanager.adapter.unity.UnityBackfillRewardedAdProvider;
import com.dorrelio.admanager.adapter.unity.UnityCoreProvider;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the game as Android does and runs the ad manager as an app would.
 * Every log line, the engine's ("GrumpyNative") among them, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  @Test
  public void run() throws Exception
  {
    // Sending ShadowLog to standard output makes every step visible when the test runs, including
    // each GrumpyNative call.
    ShadowLog.stream = System.out;

    System.out.println("== launch, pause, resume");
    // setup() takes the activity through create, start and resume, so the launch's own resume
    // reaches the engine before the explicit pause and resume.
    ActivityController<GrumpyActivity> game = Robolectric.buildActivity(GrumpyActivity.class).setup();
    final GrumpyActivity activity = game.get();
    game.pause().resume();
    // Waits 200 ms before the next heading; nothing here checks a result, so the wait only spaces
    // the steps apart.
    Thread.sleep(200);

    System.out.println("== ad manager: the app's part");
    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = new Bundle();
    metaData.putString("appsflyer_api_key", "example-key");
    // Puts the key into the application's meta-data as the shadow package manager reports it; it
    // has to be in place before onApplicationCreate runs on the next line.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    AttributionManager.onApplicationCreate(app);

    ProviderManager.getInstance().registerProvider(new UnityCoreProvider());
    ProviderManager.getInstance().registerProvider(new UnityBackfillRewardedAdProvider());
    // Each event name and provider id goes to enqueueUserEvent; GrumpyActivityTest shows that call
    // reaching NativeOnUserEvent with both values.
    ProviderManager.getInstance().setListener(new ProviderManager.Listener()
    {
      @Override
      public void onEvent(String eventName, String providerId)
      {
        activity.enqueueUserEvent(eventName, providerId);
      }
    });
    // icons from this machine, so that nothing is fetched from outside
    String icon = new File("src/main/res/mipmap/admanager_close_button.png").toURI().toString();
    // org.json accepts the single-quoted strings. The 'unity' rewarded_zone names the placement
    // that the step below makes ready. Both cross-promo apps use the local icon, and only the
    // first has a priority.
    ProviderManager.getInstance().initialize(activity, new JSONObject(
        "{'unity': {'app_id': '1234567', 'interstitial_zone': 'video', 'rewarded_zone': 'rewardedVideo'},"
        + " 'unity_backfill': {'rewarded_zone': 'backfillVideo'},"
        + " 'crosspromo': {'apps': ["
        + "  {'icon': '" + icon + "', 'title': 'Grumpy Golf', 'package': 'com.example.golf', 'priority': 2},"
        + "  {'icon': '" + icon + "', 'title': 'Grumpy Kart', 'package': 'com.example.kart'}]}}"));
    ProviderManager.getInstance().setUserConsent(activity, true);

    System.out.println("== the ad network has a rewarded ad; show it");
    // Setting READY tells every listener added to UnityAds, calling onUnityAdsReady as well;
    // UnityAds.show of a READY placement reports a start, moves the placement to WAITING and
    // finishes it as COMPLETED.
    UnityAds.setPlacementState("rewardedVideo", UnityAds.PlacementState.READY);
    ProviderManager.getInstance().showRewardedAd(activity);
    Thread.sleep(200);

    System.out.println("== cross-promo: open and close");
    Intent intent = new Intent(activity, CrossPromoActivity.class);
    intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // With a null handler, ResultReceiver runs onReceiveResult on the sending thread, so the close
    // message prints without a looper step.
    intent.putExtra("listener", new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        System.out.println("cross-promo closed with code " + resultCode);
      }
    });
    ActivityController<CrossPromoActivity> crossPromo = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup();
    crossPromo.get().finish();

    System.out.println("== quit");
    // The game's lifecycle ends last because, as GrumpyActivityTest shows, destroy kills the
    // process.
    game.pause().stop().destroy();
  }
}
