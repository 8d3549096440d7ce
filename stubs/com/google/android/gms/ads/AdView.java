// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK (not served here):
// an empty banner view; there is no ad server, so loadAd loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
