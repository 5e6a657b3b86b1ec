package com.dorrelio;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.dorrelio.admanager.adapter.unity.UnityCommon;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.provider.ProviderManager;
import com.unity3d.ads.UnityAds;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class TestSupport
{
  public static List<String> logs(String tag)
  {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
    {
      messages.add(item.msg);
    }
    return messages;
  }

  // the engine's calls; they run on the GL thread, so this waits for at least count of them
  public static List<String> nativeCalls(int count) throws InterruptedException
  {
    for (int i = 0; i < 500 && logs("GrumpyNative").size() < count; i++)
    {
      Thread.sleep(10);
    }
    return logs("GrumpyNative");
  }

  // a manifest meta-data entry of the app, as the integrating app's manifest would hold it
  public static void setMetaData(String key, Object value)
  {
    Application app = RuntimeEnvironment.getApplication();
    ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    if (info.metaData == null)
    {
      info.metaData = new Bundle();
    }
    if (value instanceof Integer)
    {
      info.metaData.putInt(key, (Integer) value);
    }
    else
    {
      info.metaData.putString(key, (String) value);
    }
  }

  // Robolectric keeps static state between tests: the ad manager's singletons and the Unity stand-in
  public static void resetAdManager()
  {
    ReflectionHelpers.setStaticField(ProviderManager.class, "m_instance", null);
    ReflectionHelpers.setStaticField(UnityCommon.class, "m_instance", null);
    ReflectionHelpers.setStaticField(AttributionManager.class, "m_singleton", null);
    ReflectionHelpers.<List<?>>getStaticField(UnityAds.class, "s_listeners").clear();
    ReflectionHelpers.<Map<?, ?>>getStaticField(UnityAds.class, "s_states").clear();
  }
}
