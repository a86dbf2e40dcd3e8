package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/** Stand-in for the Mobile Ads banner view: no ad service, a plain placeholder once loaded. */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a banner for the request. */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loaded for test devices " + request.testDevices);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Advertisement");
    }
}
