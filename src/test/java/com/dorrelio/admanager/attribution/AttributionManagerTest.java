/*
 * Robolectric tests of AttributionManager's handling of AppsFlyer: it starts only when the
 * "appsflyer_api_key" meta-data is set, follows the user's consent, stops on resume without
 * consent, and sends reported events. Results are read from AppsFlyer's stopped flag, which each
 * test presets so that a change by the manager shows, and from AppsFlyer's debug log as captured
 * by ShadowLog.
 */
package com.dorrelio.admanager.attribution;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.dorrelio.admanager.provider.ProviderManager;
import com.michaelflisar.gdprdialog.GDPRDefinitions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.dorrelio.TestSupport.resetAdManager;
import static com.dorrelio.TestSupport.setMetaData;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttributionManagerTest
{
  private final AppsFlyerLib m_appsFlyer = AppsFlyerLib.getInstance();
  private Application m_app;
  private Activity m_activity;

  @Before
  public void setUp()
  {
    resetAdManager();
    m_app = RuntimeEnvironment.getApplication();
    m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Debug logging makes AppsFlyer write the messages that appsFlyerLog searches.
    m_appsFlyer.setDebugLog(true);
    // Start each test in the running state, since the AppsFlyer instance outlives resetAdManager.
    m_appsFlyer.stop(false, m_app);
  }

  private String appsFlyerLog()
  {
    StringBuilder log = new StringBuilder();
    // Joins the messages of every tag starting with "AppsFlyer", one per line, so a test can
    // search them as one string.
    for (ShadowLog.LogItem item : ShadowLog.getLogs())
    {
      if (item.tag.startsWith("AppsFlyer"))
      {
        log.append(item.msg).append('\n');
      }
    }
    return log.toString();
  }

  @Test
  public void appsFlyerFollowsTheKeyAndConsentAndLogsEvents() throws Exception
  {
    setMetaData("appsflyer_api_key", "dev-key");
    AttributionManager.onApplicationCreate(m_app);
    assertTrue(appsFlyerLog().contains("Starting AppsFlyer"));

    AttributionManager attribution = AttributionManager.getInstance();
    // Resuming without consent stops AppsFlyer; consent given through ProviderManager reaches
    // AttributionManager and starts it again.
    attribution.onActivityResume(m_activity);
    assertTrue(m_appsFlyer.isStopped());
    ProviderManager.getInstance().setUserConsent(m_activity, true);
    assertFalse(m_appsFlyer.isStopped());
    assertSame(GDPRDefinitions.APPSFLYER, attribution.getAttributionProviderNetwork(m_activity));

    attribution.reportPurchaseForAttribution(m_activity, "coins", "USD", 4.99);
    attribution.reportEventForAttribution(m_activity, "tutorial_done");
    attribution.reportEventWithDataForAttribution(m_activity, "level_up", 12);
    // AppsFlyer sends them from its own threads
    String events = appsFlyerLog();
    // Three occurrences split the text into four parts; this waits up to about five seconds,
    // idling the main looper so posted work runs.
    for (int i = 0; i < 500 && events.split("sendTrackingWithEvent").length < 4; i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      events = appsFlyerLog();
    }
    // The purchase is expected to be sent as af_purchase, not under its item name.
    assertTrue(events, events.contains("sendTrackingWithEvent: af_purchase"));
    assertTrue(events, events.contains("sendTrackingWithEvent: tutorial_done"));
    assertTrue(events, events.contains("sendTrackingWithEvent: level_up"));
  }

  @Test
  public void withoutAKeyNothingStarts()
  {
    // Preset to stopped, so a start without a key would show as a cleared flag.
    m_appsFlyer.stop(true, m_app);
    AttributionManager.onApplicationCreate(m_app);
    AttributionManager.getInstance().setUserConsent(m_activity, true);
    assertTrue(m_appsFlyer.isStopped());
    assertFalse(appsFlyerLog().contains("Starting AppsFlyer"));
    assertNull(AttributionManager.getInstance().getAttributionProviderNetwork(m_activity));
  }

  @Test
  public void resumeWithoutConsentStopsOnce()
  {
    setMetaData("appsflyer_api_key", "dev-key");
    AttributionManager.onApplicationCreate(m_app);
    AttributionManager.getInstance().onActivityResume(m_activity);
    assertTrue(m_appsFlyer.isStopped());

    // The flag is reset to running: a second resume with the same missing consent must leave it
    // alone.
    m_appsFlyer.stop(false, m_app);
    AttributionManager.getInstance().onActivityResume(m_activity);
    assertFalse(m_appsFlyer.isStopped());
  }

  @Test
  public void consentStartsAndStopsOncePerChange()
  {
    setMetaData("appsflyer_api_key", "dev-key");
    AttributionManager.onApplicationCreate(m_app);
    AttributionManager attribution = AttributionManager.getInstance();

    attribution.setUserConsent(m_activity, false);
    assertTrue(m_appsFlyer.isStopped());
    // Repeating the same consent is no change, so the reset flag must stay as set; the same holds
    // for true below.
    m_appsFlyer.stop(false, m_app);
    attribution.setUserConsent(m_activity, false);
    assertFalse(m_appsFlyer.isStopped());

    // Preset to stopped so the switch to consent shows as a start.
    m_appsFlyer.stop(true, m_app);
    attribution.setUserConsent(m_activity, true);
    assertFalse(m_appsFlyer.isStopped());
    m_appsFlyer.stop(true, m_app);
    attribution.setUserConsent(m_activity, true);
    assertTrue(m_appsFlyer.isStopped());
  }
}
