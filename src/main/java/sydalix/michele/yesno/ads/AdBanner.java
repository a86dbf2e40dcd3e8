package sydalix.michele.yesno.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

public class AdBanner {
    com.google.android.gms.ads.c_2 adRequest;
    AdView adView;
    private int adViewId;
    private Activity activity;
    private boolean viewCreated=false;
    private boolean adLoaded=false;

    public AdBanner( Activity activity,  int adViewId) {
        this.adViewId=adViewId;
        this.activity=activity;
    }

    private void initView() {
        adView = (AdView) activity.findViewById(adViewId);
        adRequest = new com.google.android.gms.ads.c_2.a_2()
                .b("B3EEABB8EE11C2BE770B684D95219ECB")
                .b("F27BCBCF35869D90C1623A5BC3B95143")
                .b("E5677E0E6AEA016BAA36597876674CAC")
                .b("B683581064A9A4CBDE402E346A3316A9")

                .a();
        viewCreated=true;
        adLoaded=false;

    }
    private void loadAd()
    {
        adView.a(adRequest);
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
