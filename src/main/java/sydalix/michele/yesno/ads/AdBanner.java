/*
 * Binds, on first use, an AdView that already exists in the activity layout, and loads one ad
 * request into it. The first call to ensureLoaded finds the view, builds the request and loads it.
 * Later calls do nothing, because both flags stay true.
 */
package sydalix.michele.yesno.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBanner {
    AdRequest adRequest;
    AdView adView;
    private int adViewId;
    private Activity activity;
    private boolean viewCreated=false;
    private boolean adLoaded=false;

    public AdBanner( Activity activity,  int adViewId) {
        this.adViewId=adViewId;
        this.activity=activity;
    }

    /**
     * findViewById needs the activity's content view to be set already and the id to refer to an
     * AdView. Otherwise the cast or loadAd fails.
     */
    private void initView() {
        adView = (AdView) activity.findViewById(adViewId);
        adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("F21CDB60B3318DB1E5AAF09AC19FD731")
                .addTestDevice("E5217BC2700B58185C4675924233F3B4")
                .addTestDevice("B62A18E95B69A631FD07D932430F298B")

                .build();
        viewCreated=true;
        adLoaded=false;

    }
    private void loadAd()
    {
        adView.loadAd(adRequest);
        adLoaded=true;
    }

    public void ensureLoaded()
    {
        if(!viewCreated)
            initView();

        if(!adLoaded)
            loadAd();

    }


}
