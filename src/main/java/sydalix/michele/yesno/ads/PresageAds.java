/*
 * Requests an ad from the Presage SDK a fixed delay after each scheduleAd call and passes the
 * SDK's callbacks on to an optional AdListener. The SDK is started on the first request, and the
 * delay runs on a Handler bound to the Looper of the thread that constructs this object.
 */
package sydalix.michele.yesno.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.presage.IADHandler;
import io.presage.Presage;

public class PresageAds {

    private Context context;
    private Handler handler=new Handler();
    private long delayMillis;
    private long lastRequestTime;
    private AdListener listener;
    /**
     * The delay in milliseconds between scheduleAd and the ad request. delayMillis starts from
     * this value and is never changed afterwards.
     */
    private final long minDelay=1700;
    private  boolean started=false;

    public PresageAds(Context context) {
        this.context = context;
        delayMillis=minDelay;
    }

    public void setListener(AdListener listener)
    {
        this.listener =listener;
    }
    private void startPresage() {
        // Initialize Presage
        Presage.getInstance().setContext(context);
        Presage.getInstance().start();
        started=true;

    }

    private void showAd() {
        // lastRequestTime is read only to log how long the delay actually took.
        long millis=System.currentTimeMillis()-lastRequestTime;
        Log.d("ADV","Show Adv Ogury "+millis+" milliseconds");
        // Each callback is passed on only when a listener is set. onAdLoaded is not passed on, and
        // the error code given to onAdError is dropped.
        Presage.getInstance().adToServe(new IADHandler() {
            @Override
            public void onAdLoaded() {
                // Ad has been loaded into the cache
            }

            @Override
            public void onAdNotAvailable() {

                Log.i("PRESAGE","ad not found");
                if(listener!=null)
                    listener.onAdNotAvailable();
            }

            @Override
            public void onAdAvailable() {
                Log.i("PRESAGE","ad found");
                if(listener!=null)
                    listener.onAdAvailable();
            }

            @Override
            public void onAdDisplayed() {
                Log.i("PRESAGE","ad displayed");
                if(listener!=null)
                    listener.onAdDisplayed();
            }

            @Override
            public void onAdClosed() {
                // Ad has been closed
                Log.i("PRESAGE","ad closed");
                if(listener!=null)
                    listener.onAdClosed();
            }

            @Override
            public void onAdError(int param) {
                Log.i("PRESAGE","ad error");
                if(listener!=null)
                    listener.onAdError();

            }
        });
    }

    /**
     * Every call posts its own delayed request, so two calls within the delay lead to two ad
     * requests.
     */
    public void scheduleAd()
    {
        if(!started) startPresage();
        lastRequestTime=System.currentTimeMillis();
        Log.d("ADV","Show Adv Ogury - Scheduled");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        }, delayMillis);
    }


    public interface AdListener
    {
        void onAdNotAvailable();
        void onAdAvailable();
        void onAdClosed();
        void onAdError();
        void onAdDisplayed();
    }

}
