/*
 * Decides whether ads are enabled for one ad network by asking a remote configuration endpoint,
 * and caches the answer per network in private preferences for ten hours. checkAds is the entry
 * point: it reports the cached value through the StateListener and returns false, unless the cache
 * has expired and the device is online. In that case a CheckTask fetches the flag in the
 * background and reports it afterwards with fromCache false. When the device is offline, or a
 * fetch outside polling fails, a poll Runnable runs every two seconds on the Handler until a fetch
 * succeeds. The state field marks a fetch in flight so that polls and checkAds don't start a
 * second one.
 */
package sydalix.michele.yesno.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class AdvertisingChecker {


    private final String prefName ="pref_advertising";
    public final int STATE_BUSY =10;
    public final int STATE_IDLE =20;

    private final  boolean retryEnabled=true;
    private final  boolean debug=false;




    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction must happen on a thread that has a Looper. Poll runs and the fetches they start
     * happen on that thread.
     */
    final Handler handler=new Handler();
    Context context;
    private StateListener stateListener;
    private CountryResolver countryResolver;

    private AdNetwork adNetwork;
    private String appId;
    private String country;
    private long lastCheck;
    private long cacheDuration;

    private boolean adsEnabled;
    private int state;
    private boolean polling ;
    private long pollIntervalMs;

    /**
     * Each network has its own preference keys, built as prefix plus suffix (for example
     * "pref_ogury_adv_enabled"), so checks for different networks don't overwrite each other.
     */
    public enum AdNetwork
    {
        OGURY("ogury", "pref_ogury_",0),
        ADWORDS("adwords", "pref_adwords_",1);


        private String displayName;
        private  String prefix;
        private  int index;
        private  final String enabledKey="adv_enabled";
        private  final String lastCheckKey="millis_last_check";


        public String getEnabledPrefKey() {
            return prefix+enabledKey;
        }

        public String getLastCheckPrefKey() {
            return prefix+lastCheckKey;
        }

        public String getName() {
            return displayName;
        }

        @Override
        public String toString() {
            return this.displayName;
        }

        AdNetwork(String displayName, String prefix, int index)
        {
            this.displayName=displayName;
            this.prefix=prefix;
            this.index=index;

        }
    }

    public interface StateListener {

        void onStateChanged(boolean adsEnabled, boolean fromCache);

    }
    public interface CountryResolver {

        String resolveCountry(String country);

    }

    /**
     * This country ignores any CountryResolver, because none can be set yet; requestAds computes
     * it again before every fetch. 10*60*60*1000 is ten hours, or 36,000,000 ms.
     */
    public AdvertisingChecker(Context context, String appId, AdNetwork network) {
        this.context=context;
        this.appId =appId;
        this.country=currentCountry();
        this.adNetwork =network;
        this.cacheDuration=10*60*60*1000;
        polling=false;
        pollIntervalMs=2000;
        state= STATE_IDLE;
        loadState();

    }




    /**
     * Returns the whole body with a newline after each line, or text starting with "ERR: " when
     * connecting or reading fails. handleResult treats that prefix as a failed fetch. Both
     * timeouts are five seconds.
     */
    private String fetch(String addr) {


        StringBuilder sb = new StringBuilder("");

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(addr);
            sb 	= new StringBuilder("");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(ir);
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }

        } catch (IOException e) {

            sb 	= new StringBuilder("");
            sb.append("ERR: (IO) ").append(e.getMessage());

        } catch (Exception e) {

            sb 	= new StringBuilder("");
            sb.append("ERR: (GEN) ").append(e.getMessage());
            e.printStackTrace();
        }  finally {

            urlConnection.disconnect();

        }

        return sb.toString();
    }

    class CheckTask extends AsyncTask {


        protected String fetchConfig(String... param) {

            state= STATE_BUSY;

            // The three parameters are app id, country and network name, joined with semicolons in
            // the order requestAds passes them.
            String addr="http://www.adv-config.example/test/RemoteRecordset.aspx?cmd=adv_pub&sql="+param[0]+";"+param[1]+";"+param[2];

            return fetch(addr);

        }

        @Override
        protected Object doInBackground(Object[] param) {
            return fetchConfig((String[])param);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String)result);
        }

        /**
         * For "enabled=1" the part after the first "=" starts with "1", so ads are enabled; any
         * other start disables them. A reply that begins with "ERR" or "400", or has no "=", is a
         * failure and leaves the cached flag unchanged.
         */
        protected void handleResult(String res) {
            String[] pairs = res.split("=");


            if(res.startsWith("ERR") || res.startsWith("400") || pairs.length<=1)
            {

                state= STATE_IDLE;

                // Outside polling, a failure starts polling and reports the cached flag at once.
                // During polling, a failure only queues the next attempt.
                if(retryEnabled && !polling)   // no data or error, retry later
                {
                    schedulePoll();
                    notifyCachedState();
                }
                else if(polling)   // a polled request failed: poll again
                    handler.postDelayed(pollTask,pollIntervalMs);

            }
            else
            {

                adsEnabled=pairs[1].startsWith("1");

                // Only a successful reply updates the timestamp, so the ten-hour cache restarts
                // from here.
                lastCheck= System.currentTimeMillis();
                saveState();
                if(polling) {

                        stopPolling();
                }
                state= STATE_IDLE;
                notifyCheckedState();
            }
        }



    }

    private boolean isExpired() {
        return  System.currentTimeMillis()-lastCheck> cacheDuration;
    }

    /**
     * Reposts itself every pollIntervalMs while the device is offline or a fetch is in flight.
     * Otherwise it marks the state busy and starts a fetch, and the result of that fetch decides
     * whether polling continues.
     */
    Runnable pollTask= new Runnable() {
        @Override
        public void run() {
            Log.d("HANDLER","Run "+System.currentTimeMillis());
            if(!isOnline()  || state!= STATE_IDLE )
                handler.postDelayed(this,pollIntervalMs);
            else
            {
                state= STATE_BUSY;
                requestAds();
            }
        }

    };

    /**
     * The polling flag stops a second call from posting a duplicate chain of runs.
     */
    private void schedulePoll()
    {
        if(!polling) {
            polling=true;
            handler.post(pollTask);
        }
    }


    public void setCountryResolver(CountryResolver countryResolver) {
        this.countryResolver = countryResolver;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void requestAds() {

        this.country=currentCountry();
        new AdvertisingChecker.CheckTask().execute(new String[]{appId, country, adNetwork.getName()});



    }

    /**
     * When a resolver is set, it receives the default locale's country code and may return a
     * different one.
     */
    private String currentCountry() {
        String res="";
        if(countryResolver!=null)
            res=countryResolver.resolveCountry(Locale.getDefault().getCountry());
        else
            res=Locale.getDefault().getCountry();

        return res;
    }

    private boolean isOnline() {
        boolean res=false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null)
            res= networkInfo.isConnectedOrConnecting();

        return res;

    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Reloads the cache first, so a value saved by another instance for the same network is seen.
     * Returns true only when a fetch is started; every other path has already notified the
     * listener with the cached flag. Because debug is false, a cache that has not expired always
     * returns early.
     */
    public boolean checkAds( ) {


        loadState();

        if(polling)  // se già in attesa procedere con i vecchi dati
        {
            notifyCachedState();
            return false;
        }else {

            if (state == STATE_BUSY) // troppi controlli
            {
                notifyCachedState();
                return false;
            } else {

                if(!isExpired() && !debug) // skip old request(state is idle)
                {
                    notifyCachedState();
                    return false;
                }else if (!isOnline()) // skip offline request
                {
                    schedulePoll();
                    notifyCachedState();
                    return false;
                }

                else
                {
                    requestAds();  // request for new ads
                    return  true;
                }


            }

        }

    }

    private void notifyCachedState() {
        if(stateListener!=null)
        {
            stateListener.onStateChanged(adsEnabled,true);
        }

    }
    private void notifyCheckedState() {
        if(stateListener!=null)
        {
            stateListener.onStateChanged(adsEnabled,false);
        }

    }

    /**
     * Removing the callbacks cancels the pending poll, but a fetch already in flight still
     * completes and reports.
     */
    public void stopPolling() {
        handler.removeCallbacks(pollTask);
        polling =false;

    }


    void loadState()
    {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        adsEnabled =prefs.getBoolean(adNetwork.getEnabledPrefKey(),false);
        lastCheck =prefs.getLong(adNetwork.getLastCheckPrefKey(),0);
    }
    void saveState()
    {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        editor.putBoolean(adNetwork.getEnabledPrefKey(), adsEnabled);
        editor.putLong(adNetwork.getLastCheckPrefKey(), lastCheck);
        editor.apply();
    }

}
