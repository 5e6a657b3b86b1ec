/*
 * Robolectric tests of the Unity providers, driven only through ProviderManager as the app drives
 * them. Each test registers the core provider and optionally the backfill, sets UnityAds placement
 * states or calls its callbacks, and compares the exact ordered list of listener events, written
 * as "event/providerId". Consent is checked through the "gdpr.consent" value in Unity's metadata
 * preferences, and initialization through the "onInitializationComplete" messages logged under the
 * tag "unity".
 */
package com.dorrelio.admanager.adapter.unity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.PlacementState;
import com.unity3d.ads.metadata.MetaData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorrelio.TestSupport.logs;
import static com.dorrelio.TestSupport.resetAdManager;
import static com.dorrelio.TestSupport.setMetaData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityProvidersTest
{
  private final List<String> m_events = new ArrayList<>();
  private Activity m_activity;
  private SharedPreferences m_metaData;

  @Before
  public void setUp()
  {
    // Clears the manager and Unity singletons and UnityAds' static listeners and states; without
    // it, providers and placements from an earlier test would still receive callbacks and add
    // events.
    resetAdManager();
    m_activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The preferences file named by MetaData.STORE; the consent tests read "gdpr.consent" from it
    // to see what was committed to Unity.
    m_metaData = m_activity.getSharedPreferences(MetaData.STORE, Context.MODE_PRIVATE);
  }

  // as the app does: registers the core provider (and the backfill), listens, and initializes
  private ProviderManager start(boolean backfill, String config) throws Exception
  {
    ProviderManager manager = ProviderManager.getInstance();
    // The core registers its own sub providers right after itself, so they precede the backfill
    // and the main rewarded placement is tried first when showing.
    manager.registerProvider(new UnityCoreProvider());
    if (backfill)
    {
      manager.registerProvider(new UnityBackfillRewardedAdProvider());
    }
    // Set before initialize so the initialized events are captured.
    manager.setListener((eventName, providerId) -> m_events.add(eventName + "/" + providerId));
    manager.initialize(m_activity, new JSONObject(config));
    return manager;
  }

  private void assertEvents(String... events)
  {
    // The whole sequence must match in order, and clearing afterwards makes the next call see only
    // newer events.
    assertEquals(Arrays.asList(events), m_events);
    m_events.clear();
  }

  @Test
  public void coreProviderRegistersItsSubProvidersInitializesUnityAndPassesConsent() throws Exception
  {
    ProviderManager manager = start(false, "{'unity': {'app_id': '1', 'interstitial_zone': 'video', 'rewarded_zone': 'rewarded'}}");
    // Both zones are present, so an interstitial and a rewarded provider each report under the id
    // "unity".
    assertEvents("interstitial_initialized/unity", "rewarded_ad_initialized/unity");
    UnityAds.setPlacementState("video", PlacementState.READY);
    // READY on the interstitial zone yields one loaded event; the rewarded zone was never set and
    // stays silent.
    assertEvents("interstitial_loaded/unity");

    manager.setUserConsent(m_activity, true);
    assertEquals("true", m_metaData.getString("gdpr.consent", null));
  }

  @Test
  public void interstitialEventsFollowItsPlacement() throws Exception
  {
    ProviderManager manager = start(false, "{'unity': {'app_id': '1', 'interstitial_zone': 'video'}}");
    assertEvents("interstitial_initialized/unity");

    // WAITING maps to loading and READY to loaded.
    UnityAds.setPlacementState("video", PlacementState.WAITING);
    UnityAds.setPlacementState("video", PlacementState.READY);
    assertTrue(manager.isInterstitialLoaded());
    // Showing is expected to emit opened, consumed, a fresh loading and closed, in that order.
    manager.showInterstitial(m_activity);
    UnityCommon.getInstance().onUnityAdsClick("video");
    // NO_FILL reports failed_to_load; with nothing loaded, showInterstitial falls back to the
    // first interstitial provider, which must report failed_to_show.
    UnityAds.setPlacementState("video", PlacementState.NO_FILL);
    assertFalse(manager.isInterstitialLoaded());
    manager.showInterstitial(m_activity);
    assertEvents("interstitial_loading/unity", "interstitial_loaded/unity",
        "interstitial_opened/unity", "interstitial_consumed/unity", "interstitial_loading/unity", "interstitial_closed/unity",
        "interstitial_tapped/unity", "interstitial_failed_to_load/unity", "interstitial_failed_to_show/unity");
  }

  @Test
  public void rewardedAdGrantsTheRewardOfACompletedView() throws Exception
  {
    ProviderManager manager = start(false, "{'unity': {'app_id': '1', 'rewarded_zone': 'rewarded'}}");
    assertEvents("rewarded_ad_initialized/unity");

    UnityAds.setPlacementState("rewarded", PlacementState.READY);
    assertTrue(manager.isRewardedAdLoaded());
    manager.showRewardedAd(m_activity);
    UnityCommon.getInstance().onUnityAdsClick("rewarded");
    // Unlike the interstitial, a rewarded show starts with show_request, and reward_granted comes
    // after the reload and before closed.
    assertEvents("rewarded_ad_loaded/unity", "rewarded_ad_show_request/unity", "rewarded_ad_opened/unity",
        "rewarded_ad_consumed/unity", "rewarded_ad_loading/unity", "reward_granted/unity", "rewarded_ad_closed/unity",
        "rewarded_ad_tapped/unity");
  }

  @Test
  public void backfillRewardedAdServesItsOwnPlacement() throws Exception
  {
    // The core's config has no zones, so only the backfill, configured under "unity_backfill"
    // without its own app id, initializes and reports under its own id.
    ProviderManager manager = start(true, "{'unity': {'app_id': '1'}, 'unity_backfill': {'rewarded_zone': 'backfill'}}");
    assertEvents("rewarded_ad_initialized/unity_backfill");

    UnityAds.setPlacementState("backfill", PlacementState.READY);
    assertTrue(manager.isRewardedAdLoaded());
    manager.showRewardedAd(m_activity);
    assertEvents("rewarded_ad_loaded/unity_backfill", "rewarded_ad_show_request/unity_backfill",
        "rewarded_ad_opened/unity_backfill", "rewarded_ad_consumed/unity_backfill", "rewarded_ad_loading/unity_backfill",
        "reward_granted/unity_backfill", "rewarded_ad_closed/unity_backfill");
  }

  @Test
  public void oneUnityInitializationServesSeveralProvidersAndMediationSkipsIt() throws Exception
  {
    String config = "{'unity': {'app_id': '1', 'rewarded_zone': 'rewarded'}, 'unity_backfill': {'rewarded_zone': 'backfill'}}";
    ProviderManager manager = start(true, config);
    m_events.clear();
    UnityAds.setPlacementState("backfill", PlacementState.READY);
    assertEvents("rewarded_ad_loaded/unity_backfill");
    // A second initialize with the same config must not initialize Unity again: exactly one
    // onInitializationComplete is logged.
    manager.initialize(m_activity, new JSONObject(config));
    assertEquals(1, Collections.frequency(logs("unity"), "onInitializationComplete"));

    resetAdManager();
    // With the "dg_ad_mediation" meta-data set to 1, the providers are expected to stay silent and
    // start no Unity initialization, even with both placements ready.
    setMetaData("dg_ad_mediation", 1);
    start(true, config);
    m_events.clear();
    UnityAds.setPlacementState("rewarded", PlacementState.READY);
    UnityAds.setPlacementState("backfill", PlacementState.READY);
    assertEvents();
    // still only the first start's
    assertEquals(1, Collections.frequency(logs("unity"), "onInitializationComplete"));
  }

  @Test
  public void gdprConsentIsCommittedAtFirstOnlyWhenGivenThenOnEveryChange() throws Exception
  {
    ProviderManager manager = start(false, "{'unity': {'app_id': '1'}}");
    // No consent has been set yet, so nothing is written.
    assertNull(m_metaData.getString("gdpr.consent", null));
    manager.setUserConsent(m_activity, true);
    assertEquals("true", m_metaData.getString("gdpr.consent", null));
    manager.setUserConsent(m_activity, false);
    assertEquals("false", m_metaData.getString("gdpr.consent", null));

    resetAdManager();
    // Clears the stored value so the later null shows that nothing was written for the new
    // manager.
    m_metaData.edit().clear().commit();
    manager = ProviderManager.getInstance();
    manager.registerProvider(new UnityCoreProvider());
    // Consent arrives before initialize here: it must be held and written only once Unity is
    // initialized.
    manager.setUserConsent(m_activity, true);
    assertNull(m_metaData.getString("gdpr.consent", null));
    manager.initialize(m_activity, new JSONObject("{'unity': {'app_id': '1'}}"));
    assertEquals("true", m_metaData.getString("gdpr.consent", null));
  }

  @Test
  public void callbacksOfOtherPlacementsAreIgnored() throws Exception
  {
    start(true, "{'unity': {'app_id': '1', 'interstitial_zone': 'video', 'rewarded_zone': 'rewarded'}, 'unity_backfill': {'rewarded_zone': 'backfill'}}");
    m_events.clear();
    // No provider is configured for this placement, so its ready, show and click callbacks must
    // produce no events.
    UnityAds.setPlacementState("other", PlacementState.READY);
    UnityAds.show(m_activity, "other");
    UnityCommon.getInstance().onUnityAdsClick("other");
    assertEvents();
  }

  @Test
  public void noRewardWithoutACompletedViewAndNoShowWithoutAnAd() throws Exception
  {
    ProviderManager manager = start(false, "{'unity': {'app_id': '1', 'rewarded_zone': 'rewarded'}}");
    m_events.clear();
    // No placement is ready, so the call falls back to the first rewarded provider, which reports
    // failed_to_show.
    manager.showRewardedAd(m_activity);
    // A SKIPPED finish closes without reward_granted.
    UnityCommon.getInstance().onUnityAdsFinish("rewarded", UnityAds.FinishState.SKIPPED);
    assertEvents("rewarded_ad_failed_to_show/unity", "rewarded_ad_closed/unity");
  }

  @Test
  public void backfillServesOnlyWhenTheMainRewardedProviderHasNoAd() throws Exception
  {
    ProviderManager manager = start(true, "{'unity': {'app_id': '1', 'rewarded_zone': 'main'}, 'unity_backfill': {'rewarded_zone': 'backfill'}}");
    // The backfill becomes ready first, yet the main placement still wins because it comes earlier
    // in registration order.
    UnityAds.setPlacementState("backfill", PlacementState.READY);
    UnityAds.setPlacementState("main", PlacementState.READY);
    m_events.clear();
    manager.showRewardedAd(m_activity);
    assertEquals("rewarded_ad_show_request/unity", m_events.get(0));
    m_events.clear();
    // The first show consumed the main ad, so the next one falls through to the backfill.
    manager.showRewardedAd(m_activity);
    assertEquals("rewarded_ad_show_request/unity_backfill", m_events.get(0));
  }
}
