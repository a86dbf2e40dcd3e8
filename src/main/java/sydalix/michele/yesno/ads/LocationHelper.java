/*
 * Keeps a two-letter country code for the device, starting from the last saved value or the device
 * locale, and refines it from the device location when the callback reports permission. start
 * picks the first enabled provider in the order network, GPS, passive, registers a
 * LocationListener and also tries the last known fix. Each fix is reverse-geocoded, saved to
 * private preferences and passed to the LocationCallback. When permission, the location service or
 * every provider is missing, the callback receives the current code at once.
 */
package sydalix.michele.yesno.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    /**
     * Stops listening after the first update, so at most one live fix arrives through this
     * listener per start.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            countryCode = countryFromLocation(location);
            Log.d("LOCATION", "Listener call back = " + countryCode);
            stop();
            if (listener != null)
                listener.onLocationResolved(countryCode);

        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
    };

    private final String prefName ="pref_location";
    private final String prefKeyIso ="pref_location_iso2";

    private Context context;
    private Activity activity;
    private LocationManager locationManager;
    private String countryCode;
    private LocationCallback listener;
    private boolean listening;


    public interface LocationCallback
    {
        void onLocationResolved(String iso2);
        boolean hasPermission();
    }

    /**
     * The context must be an Activity, because it is cast here. loadCountry runs now, so
     * getCountry has a value before start is ever called.
     */
    public LocationHelper(Context context) {
        this.context = context;
        listening=false;
        activity = (Activity)context;
        loadCountry();

    }

    /**
     * Starts from the current code, so the country stays unchanged when the geocoder finds no
     * address or throws IOException. Only a found address is saved.
     */
    private String countryFromLocation(Location location)
    {
        String res=countryCode;

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses != null && !addresses.isEmpty()){
                Address address = addresses.get(0);

                res=address.getCountryCode();
                countryCode=res;
                saveCountry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;

    }

    /**
     * A minimum time and distance of zero ask for updates as often as possible. A last known fix
     * resolves the country at once, and the callback may be called again when the first live
     * update arrives. A SecurityException is ignored: no callback is sent and listening stays
     * true.
     */
    private void startListening(String provider) {
        listening=true;
        Log.d("LOCATION","Started Listener = "+ countryCode);
        try {

            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            Location loc = locationManager.getLastKnownLocation(provider);
            if(loc!=null)
            {
                countryCode=countryFromLocation(loc);
                if (listener != null)
                    listener.onLocationResolved(countryCode);
            }
        } catch (SecurityException ex)
        {

        }

    }
    /**
     * From API 24 the first entry of the configuration's locale list is used; earlier versions
     * read the single locale field.
     */
    private   String defaultCountry() {
        String res="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            res= context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else{
            res=  context.getResources().getConfiguration().locale.getCountry();
        }
        return res;
    }


    /**
     * Without a callback nothing happens, and a call to start while already listening is ignored.
     */
    public void start() {
        if(listening)
        {
            Log.d("LOCATION","Listener Already Started, avoided new request to Start Listener");
            return;
        }
        if(listener!=null) {
            if (listener.hasPermission()) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Log.d("LOCATION","Trying to Start Listener = "+ countryCode);
                if (locationManager == null) {
                    Log.d("LOCATION","Location Manager NOT ACTIVE, keep location by Language");
                    listener.onLocationResolved(countryCode);
                } else {

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        startListening(LocationManager.NETWORK_PROVIDER);
                    else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        startListening(LocationManager.GPS_PROVIDER);
                    else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                        startListening(LocationManager.PASSIVE_PROVIDER);
                    else {
                        Log.d("LOCATION","No Location Provider Enabled, keep location by Language");
                        listener.onLocationResolved(countryCode);
                    }

                }
            }else
            {
                Log.d("LOCATION","Locating Permission NOT GIVEN, keep location by Language");
                listener.onLocationResolved(countryCode);
            }
        }

    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * Updates are removed only while listening is set. A SecurityException from removeUpdates
     * leaves the flag set.
     */
    public void stop() {
        if(listening)
        {
            try {
                locationManager.removeUpdates(locationListener);
                listening = false;
                Log.d("LOCATION", "Stopped Listener = " + countryCode);

            } catch (SecurityException ex) {

            }
        }else
        {
            Log.d("LOCATION","Stop Listener: Can't Stop Listener as Already Stopped");
        }

    }
    public String getCountry() {
        return  countryCode;
    }


    void loadCountry()
    {
         SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // The default locale's country is used only when nothing has been saved yet.
        countryCode=prefs.getString(prefKeyIso, defaultCountry());
    }
    void saveCountry()
    {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        editor.putString(prefKeyIso, countryCode);
        editor.apply();

    }
}
