package io.presage;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Presage interstitial ad SDK: there is no ad service, so no ad is available. */
public class Presage {
    private static final Presage instance = new Presage();
    private Context context;

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void start() {
        Log.i("Presage", "started for " + context.getPackageName());
    }

    public void adToServe(IADHandler handler) {
        handler.onAdNotAvailable();
    }
}
