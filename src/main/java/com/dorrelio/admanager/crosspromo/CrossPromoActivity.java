/*
 * Shows a full-screen "More Games" list: a black title bar with a close button sits above a
 * CrossPromoListView, all built in code without a layout resource. onCreate reads the screen
 * orientation and a ResultReceiver from the launching intent. finish reports result code 100 to
 * that receiver before the activity closes. Tapping a listed app launches it when the list reports
 * it installed. Otherwise the tap opens the app's store page, with the URL scheme chosen from this
 * app's own "dorrelio.store" meta-data.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrelio.admanager.utils.Log;

public class CrossPromoActivity extends AppCompatActivity {
    private static final String TAG = "CrossPromoActivity";

    /**
     * Taken from the "listener" extra; when it is null, finish closes the screen without notifying
     * anyone.
     */
    private ResultReceiver m_resultListener;

    /**
     * Guards the close button so that repeated taps call finish only once, and the receiver gets a
     * single result from that button.
     */
    private boolean m_closed;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // set activity from intent
            int orientation = getIntent().getExtras().getInt("orientation");
            // The orientation extra is passed straight to setRequestedOrientation. If the intent
            // carries no extras bundle, the read throws, the exception is caught below, and the
            // activity is left without content.
            setRequestedOrientation(orientation);
            m_resultListener = getIntent().getParcelableExtra("listener");
            m_closed = false;

            // Used to turn dp sizes into pixels below; at density 2.0 a 10 dp margin becomes 20 px
            // and the 40 dp close button becomes 80 px square.
            float density = getResources().getDisplayMetrics().density;

            // main vertical layout
            LinearLayout activityLayout = new LinearLayout(this);
            activityLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            activityLayout.setOrientation(LinearLayout.VERTICAL);
            activityLayout.setBackgroundColor(Color.BLACK);
            // title bar
            LinearLayout topBarLayout = new LinearLayout(this);
            topBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            topBarLayout.setOrientation(LinearLayout.VERTICAL);
            topBarLayout.setBackgroundColor(Color.BLACK);
            // contents of title bar
            RelativeLayout topBarContentsLayout = new RelativeLayout(this);
            topBarContentsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            // "More Games" label
            TextView titleLabel = new TextView(this);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            titleLabel.setText("More Games");
            titleLabel.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams titleLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            titleLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            titleLayoutLayoutParams.topMargin = (int)(10*density);
            titleLayoutLayoutParams.bottomMargin = (int)(10*density);
            titleLayoutLayoutParams.leftMargin = (int)(10*density);
            topBarContentsLayout.addView(titleLabel, titleLayoutLayoutParams);
            // close button
            ImageView closeButton = new ImageView(this);
            // The close icon is looked up by name in the host app's mipmap resources at run time;
            // getIdentifier returns 0 when no such resource exists.
            closeButton.setImageResource(getResources().getIdentifier("admanager_close_button", "mipmap", getPackageName()));
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setFocusable(true);
            closeButton.setFocusableInTouchMode(true);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!m_closed) {
                        m_closed = true;
                        // dismiss activity
                        finish();
                    }
                }
            });
            RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams((int)(40*density), (int)(40*density));
            closeButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeButtonLayoutParams.topMargin = (int)(5*density);
            closeButtonLayoutParams.bottomMargin = (int)(10*density);
            closeButtonLayoutParams.rightMargin = (int)(5*density);
            topBarContentsLayout.addView(closeButton, closeButtonLayoutParams);
            // add in title bar
            topBarLayout.addView(topBarContentsLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            // cross-promo apps listview
            CrossPromoListView listView = new CrossPromoListView(this);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listView.setBackgroundColor(Color.TRANSPARENT);
            listView.setDividerHeight(0);
            listView.setAppTapListener(new CrossPromoListView.AppTapListener() {
                @Override
                public void onAppTapped(String packageName, boolean bInstalled) {
                    Log.d(TAG, "onAppTapped: " + packageName + ", installed: " + bInstalled);
                    if (bInstalled) {
                        // getLaunchIntentForPackage returns null for a package with no launchable
                        // activity, and in that case the tap does nothing.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } else {
                        // Defaults to the market link. Only a "dorrelio.store" value equal to
                        // "amazon", in any letter case, switches to the amzn scheme, and any
                        // failure while reading meta-data keeps the default.
                        boolean bAmazonAppStore = false;
                        try {
                            ApplicationInfo appInformation = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                            String appStoreSetting = appInformation.metaData.getString("dorrelio.store");
                            if (appStoreSetting != null && appStoreSetting.equalsIgnoreCase("amazon")) {
                                bAmazonAppStore = true;
                            }
                        } catch (Exception e) {
                        }

                        String marketUrl = "market://details?id=" + packageName;
                        if (bAmazonAppStore) {
                            marketUrl = "amzn://apps/android?p=" + packageName;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(marketUrl));
                        startActivity(intent);
                    }
                }
            });
            // add views
            activityLayout.addView(topBarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            // With MATCH_PARENT height as the second child of the vertical layout, the list fills
            // the space left under the wrap-content title bar.
            activityLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

            setContentView(activityLayout);

        } catch (Throwable t) {
            // Any failure while building the UI is only logged, so the activity stays open with
            // whatever content was set, possibly none.
            Log.e(TAG, "error in " + TAG + ": " + t.toString(), t);
        }
    }



    @Override
    public void finish() {
        Log.d(TAG, "finish");

        if (m_resultListener != null) {
            // Every call to finish, including the one from the close button, sends code 100 with
            // an empty Bundle, so the launcher learns that the screen is closing.
            m_resultListener.send(100, new Bundle());
        }

        super.finish();
    }
}
