/*
 * Builds a list of apps to promote from the cross-promo JSON feed held by ProviderManager. Each
 * app is shown as a row with a downloaded icon, its title and an Install or Open button. The
 * constructor parses the feed's "apps" array once, skips incomplete entries and this app's own
 * package, and marks installed packages. It then shuffles and sorts the list, so uninstalled apps
 * come first, then lower priority numbers, with ties in random order. The adapter and onItemTapped
 * read that list by position, and row taps and button taps both end in the AppTapListener set by
 * the owner.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromoListView extends ListView {
    private static final String TAG = "CrossPromoListView";

    /**
     * Kept for package lookups, display metrics and Glide calls in the adapter, which runs long
     * after the constructor.
     */
    private Context m_context;
    /**
     * Null until setAppTapListener is called; taps that come before that are ignored.
     */
    private AppTapListener m_appTapListener;

    /**
     * Filled and ordered only in the constructor, so a position handed out by the adapter maps to
     * the same app on every tap.
     */
    private List<PromotedApp> m_promotedApps;
    private CrossPromoListAdapter m_listAdapter;



    public CrossPromoListView(Context context) {
        super(context);

        try {
            m_context = context;
            m_appTapListener = null;
            // load promoted app data
            JSONObject crossPromoFeed = ProviderManager.getInstance().getCrossPromoFeed();

            m_promotedApps = new ArrayList<>();
            String ownPackageName = m_context.getPackageName();
            // A null package name is replaced so the own-package comparison below can still run.
            if (ownPackageName == null) {
                ownPackageName = "";
            }
            // A null feed makes has() throw, which ends the constructor at the outer catch before
            // any adapter is set.
            if (crossPromoFeed.has("apps")) {
                JSONArray appsFeed = crossPromoFeed.getJSONArray("apps");
                if (appsFeed != null) {
                    PackageManager packageManager = m_context.getPackageManager();
                    for (int i = 0; i < appsFeed.length(); i++) {
                        JSONObject appObject = appsFeed.getJSONObject(i);
                        // Entries missing any of icon, title or package are skipped; a missing
                        // priority defaults to 1.
                        if (appObject != null && appObject.has("icon") && appObject.has("title") && appObject.has("package")) {
                            PromotedApp app = new PromotedApp();
                            app.iconURL = appObject.getString("icon");
                            app.title = appObject.getString("title");
                            app.packageName = appObject.getString("package");
                            if (appObject.has("priority")) {
                                // A priority that is not a number makes getInt throw, which also
                                // ends the constructor at the outer catch before the adapter is
                                // set.
                                app.nPriority = appObject.getInt("priority");
                            } else {
                                app.nPriority = 1;
                            }
                            // determine if app is on device
                            app.bInstalled = false;
                            // Also drops entries whose icon or package is an empty string; an
                            // empty title is still kept.
                            if (app.iconURL != null && app.iconURL.length() != 0 &&
                                app.title != null &&
                                app.packageName != null && app.packageName.length() != 0)
                            {
                                // The app never lists itself, and the comparison ignores letter
                                // case.
                                if (!app.packageName.equalsIgnoreCase(ownPackageName)) {
                                    try {
                                        // getPackageInfo throws when the package is absent from
                                        // the device, and the empty catch then leaves bInstalled
                                        // false.
                                        PackageInfo pkgInfo = packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA);
                                        if (pkgInfo != null) {
                                            app.bInstalled = true;
                                        }
                                    } catch (Throwable t) { }

                                    m_promotedApps.add(app);
                                }
                            }
                        }
                    }
                }
            }

            // The shuffle must come before the sort. Collections.sort is stable, so apps with the
            // same installed state and priority keep the shuffled order, which differs each time
            // the view is built.
            Collections.shuffle(m_promotedApps);
            // For example, A (uninstalled, priority 2), B (installed, priority 1) and C
            // (uninstalled, priority 1) end up in the order C, A, B.
            Collections.sort(m_promotedApps, new PromotedAppSortingComparator());
            // populate listview with promoted app data
            m_listAdapter = new CrossPromoListAdapter();
            this.setAdapter(m_listAdapter);
            // A tap on a row and a tap on that row's button both go through onItemTapped with the
            // same position.
            this.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemTapped(position);
                }
            });

        } catch (Throwable t) {
            Log.e(TAG, "error while initializing: " + t.toString(), t);
        }
    }



    public abstract static class AppTapListener {
        public abstract void onAppTapped(String packageName, boolean bInstalled);
    }



    public void setAppTapListener(AppTapListener listener) {
        m_appTapListener = listener;
    }



    private void onItemTapped(int position) {
        try {
            // Positions outside the list are ignored rather than indexed.
            if (m_promotedApps != null && position >= 0 && position < m_promotedApps.size()) {
                // get tapped app
                PromotedApp promotedApp = m_promotedApps.get(position);
                // fire w/e callback needs to be called
                if (m_appTapListener != null) {
                    m_appTapListener.onAppTapped(promotedApp.packageName, promotedApp.bInstalled);
                }
            }

        } catch (Throwable t) {
            Log.e(TAG, "error in onItemTapped: " + t.toString(), t);
        }
    }



    public class CrossPromoListAdapter extends BaseAdapter {
        /**
         * Reports zero rows if the list was never created.
         */
        public int getCount() {
            int nCount = 0;

            if (m_promotedApps != null) {
                nCount = m_promotedApps.size();
            }

            return nCount;
        }



        public Object getItem(int position) {
            return null;
        }



        public long getItemId(int position) {
            return position;
        }



        public View getView(int position, View convertView, ViewGroup parent) {
            float density = m_context.getResources().getDisplayMetrics().density;

            RelativeLayout listItemView = null;
            // A recycled view is reused only if it is a RelativeLayout, as every row built here
            // is; such a row already holds the children with ids 1, 2 and 3 that the binding code
            // looks up.
            if (convertView == null || convertView instanceof RelativeLayout == false) {
                // build a new list item view
                listItemView = new RelativeLayout(m_context);
                int itemPadding = (int)(10*density);
                listItemView.setPadding(0, itemPadding, 0, itemPadding);
                // prepare icon imageview (leftmost)
                ImageView iconImageView = new ImageView(m_context);
                // The fixed ids let findViewById find the children again in a recycled row, and
                // let the RelativeLayout rules place the title between the icon and the button.
                iconImageView.setId(1);
                iconImageView.setPadding(itemPadding, 0, itemPadding, 0);
                iconImageView.setBackgroundColor(Color.TRANSPARENT);
                iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // prepare app title textview
                TextView titleTextView = new TextView(m_context);
                titleTextView.setId(2);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                titleTextView.setPadding(itemPadding, 0, itemPadding, 0);
                titleTextView.setTextColor(Color.BLACK);
                // "install" button (to the right of the title)
                Button installButton = new Button(m_context);
                installButton.setId(3);
                installButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                installButton.setTextColor(Color.BLACK);
                // The button is kept non-focusable so it does not take focus from its row, which
                // keeps the ListView's item clicks working.
                installButton.setFocusable(false);
                // add iconImageView
                RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams((int)(96*density),(int)(96*density));
                iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                listItemView.addView(iconImageView, iconLayoutParams);
                // add textview
                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
                // Anchoring the title both right of the icon and left of the button makes a long
                // title wrap instead of running under the button.
                titleLayoutParams.addRule(RelativeLayout.LEFT_OF, installButton.getId());
                titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                listItemView.addView(titleTextView, titleLayoutParams);
                // add button
                RelativeLayout.LayoutParams installButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                installButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                installButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                installButtonLayoutParams.rightMargin = itemPadding;
                listItemView.addView(installButton, installButtonLayoutParams);

            } else {
                listItemView = (RelativeLayout)convertView;
            }
            // determine background color
            if ((position % 2) == 0) {
                listItemView.setBackgroundColor(0xffddddff);
            } else {
                listItemView.setBackgroundColor(0xffbbbbdd);
            }

            if (m_promotedApps != null && position >= 0 && position < m_promotedApps.size()) {
                // get app data for this item
                PromotedApp promotedApp = m_promotedApps.get(position);
                // data is available. set:
                // - icon
                ImageView iconImageView = listItemView.findViewById(1);
                // Clears the old bitmap first, so a recycled row does not show the previous app's
                // icon while Glide loads the new one.
                iconImageView.setImageBitmap(null);
                try {
                    Glide.with(m_context).load(promotedApp.iconURL).skipMemoryCache(true).into(iconImageView);
                } catch (Throwable t) {
                    Log.e(TAG, "error while downloading icon: " + t.toString(), t);
                }
                // - textview
                TextView titleTextView = listItemView.findViewById(2);
                titleTextView.setText(promotedApp.title);
                // - button
                Button installButton = listItemView.findViewById(3);
                if (promotedApp.bInstalled) {
                    installButton.setText("Open");
                } else {
                    installButton.setText("Install");
                }
                // The listener is set again on every bind, because a recycled button would
                // otherwise keep the position of the row it showed before.
                installButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemTapped(position);
                    }
                });
            }

            return listItemView;
        }
    }



    /**
     * Holds one feed entry; bInstalled is fixed when the view is built and is not checked again
     * while the list is shown.
     */
    private class PromotedApp {
        public String iconURL;
        public String packageName;
        public String title;
        public int nPriority;
        public boolean bInstalled;
    }



    private class PromotedAppSortingComparator implements Comparator<PromotedApp> {
        /**
         * Orders uninstalled apps before installed ones, then by ascending nPriority. Returning 0
         * for an equal pair is what lets the shuffled order survive the sort.
         */
        @Override
        public int compare(PromotedApp o1, PromotedApp o2) {
            // handle installed check first. apps that aren't installed come above apps that are
            if (!o1.bInstalled && o2.bInstalled) {
                return -1;
            } else if (o1.bInstalled && !o2.bInstalled) {
                return 1;
            }
            // both apps share the same installed state. compare priority
            if (o1.nPriority < o2.nPriority) {
                return -1;
            } else if (o1.nPriority == o2.nPriority) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
