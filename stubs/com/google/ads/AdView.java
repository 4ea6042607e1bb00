/*
 * Stand-in for the ad service's banner view, which can't be had here. It is a plain, empty view
 * that can be added to a FrameLayout; it loads and shows nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
