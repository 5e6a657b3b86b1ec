/*
 * Robolectric tests of CrossPromoActivity, the screen listing the cross-promo feed. The feed is
 * passed through ProviderManager.initialize under "crosspromo", and the activity is started with
 * an orientation and a ResultReceiver. The tests read its views by position and id to check the
 * title bar, icon loading, which entries are listed and in what order, what a row tap starts, and
 * that closing sends its result once.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelio.admanager.provider.ProviderManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorrelio.TestSupport.resetAdManager;
import static com.dorrelio.TestSupport.setMetaData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoActivityTest
{
  /**
   * A real image file from the module's resources, as a file URI, so the icon load can produce a
   * drawable with a size.
   */
  private static final String ICON = new File("src/main/res/mipmap/admanager_close_button.png").toURI().toString();

  /**
   * Result codes the activity sends to the ResultReceiver, in order.
   */
  private final List<Integer> m_results = new ArrayList<>();
  private CrossPromoActivity m_activity;
  private ViewGroup m_topBar;
  private CrossPromoListView m_list;

  @Before
  public void setUp()
  {
    resetAdManager();
  }

  private static String app(String title, String packageName, String more)
  {
    // One feed entry in single-quoted JSON, which org.json accepts; more is appended inside the
    // object as is, e.g. ", 'priority': 5".
    return "{'icon': '" + ICON + "', 'title': '" + title + "', 'package': '" + packageName + "'" + more + "}";
  }

  // the feed comes with the ad manager's config; the activity is opened as the app opens it
  private void open(String... apps) throws Exception
  {
    // After resetAdManager no providers are registered, so initialize only stores the feed and
    // never uses the null activity.
    ProviderManager.getInstance().initialize(null, new JSONObject("{'crosspromo': {'apps': [" + String.join(",", apps) + "]}}"));
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrossPromoActivity.class);
    intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // With a null handler, onReceiveResult runs on the thread that sends the result.
    intent.putExtra("listener", new ResultReceiver(null)
    {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData)
      {
        m_results.add(resultCode);
      }
    });
    m_activity = Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
    // These casts depend on the layout's structure: the top bar is the first child of the layout's
    // first child, and the list is the layout's second child.
    ViewGroup layout = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
    m_topBar = (ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
    m_list = (CrossPromoListView) layout.getChildAt(1);
  }

  private List<String> rows()
  {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < m_list.getAdapter().getCount(); i++)
    {
      View row = m_list.getAdapter().getView(i, null, m_list);
      // View id 2 holds the title and id 3 the button, so each row reads as the title followed by
      // Install or Open.
      rows.add(((TextView) row.findViewById(2)).getText() + " " + ((TextView) row.findViewById(3)).getText());
    }
    return rows;
  }

  private Intent tapRow(int position)
  {
    // Clicks the button of a freshly built row, then returns the intent the activity started, or
    // null when it started none.
    m_list.getAdapter().getView(position, null, m_list).findViewById(3).performClick();
    return shadowOf(m_activity).getNextStartedActivity();
  }

  private static void install(String packageName)
  {
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(packageManager).installPackage(info);
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    shadowOf(packageManager).addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(packageManager).addIntentFilterForActivity(main, filter);
  }

  @Test
  public void showsMoreGamesListsTheFeedOpensTheStoreAndCloses() throws Exception
  {
    open(app("Grumpy Golf", "com.example.golf", ""));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m_activity.getRequestedOrientation());
    assertEquals("More Games", ((TextView) m_topBar.getChildAt(0)).getText().toString());
    assertEquals(Collections.singletonList("Grumpy Golf Install"), rows());
    // Glide loads the icon on its own threads
    ImageView icon = m_list.getChildAt(0).findViewById(1);
    // Waits up to about five seconds for a drawable with a positive width, idling the main looper
    // so Glide's result is delivered.
    for (int i = 0; i < 500 && (icon.getDrawable() == null || icon.getDrawable().getIntrinsicWidth() <= 0); i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(icon.getDrawable().getIntrinsicWidth() > 0);

    assertEquals("market://details?id=com.example.golf", tapRow(0).getDataString());

    ImageView close = (ImageView) m_topBar.getChildAt(1);
    assertNotNull(close.getDrawable());
    close.performClick();
    // The close button sends result code 100 to the receiver.
    assertEquals(Collections.singletonList(100), m_results);
  }

  @Test
  public void feedLeavesOutOwnAndIncompleteAppsAndSortsNotInstalledFirstThenByPriority() throws Exception
  {
    install("com.example.kart");
    open(app("Grumpy Kart", "com.example.kart", ", 'priority': 0"),
        app("Grumpy Golf", "com.example.golf", ", 'priority': 5"),
        app("Grumpy Chess", "com.example.chess", ""),
        app("Grumpy Itself", "com.dorrelio.grumpy", ""),
        "{'icon': '" + ICON + "', 'package': 'com.example.untitled'}",
        app("Grumpy Pool", "", ""));
    // Left out are the entry with the grumpy package, the one without a title and the one with an
    // empty package. The installed app sorts last despite priority 0, and the entry without a
    // priority sorts before priority 5.
    assertEquals(Arrays.asList("Grumpy Chess Install", "Grumpy Golf Install", "Grumpy Kart Open"), rows());
  }

  @Test
  public void tapOpensAnInstalledAppElseItsStorePage() throws Exception
  {
    install("com.example.kart");
    // This store meta-data switches store links to the form checked below.
    setMetaData("dorrelio.store", "amazon");
    open(app("Grumpy Kart", "com.example.kart", ""), app("Grumpy Golf", "com.example.golf", ""));
    // The not-installed app sorts first, so the installed one sits at position 1 and opens its
    // launcher activity directly.
    assertEquals(new ComponentName("com.example.kart", "com.example.kart.Main"), tapRow(1).getComponent());
    assertEquals("amzn://apps/android?p=com.example.golf", tapRow(0).getDataString());
    // with no store app on the device the tap starts nothing, and the screen stays open
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With activity checks on, a start that no activity resolves is not recorded, so none is
    // returned.
    assertNull(tapRow(0));
    assertFalse(m_activity.isFinishing());
  }

  @Test
  public void closingTwiceSendsTheResultOnce() throws Exception
  {
    open();
    m_topBar.getChildAt(1).performClick();
    m_topBar.getChildAt(1).performClick();
    // A second tap on close must not send the result again; the feed here is empty.
    assertEquals(Collections.singletonList(100), m_results);
  }
}
