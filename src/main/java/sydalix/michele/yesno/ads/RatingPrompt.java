/*
 * Counts visits that are at least ten hours apart and, as the count reaches rising thresholds,
 * shows a dialog asking the user to rate the app in the store. The visit count, the last visit
 * time, the number of asks left and whether the user has rated are kept in a private preferences
 * file. checkRating updates the count and decides whether showPrompt opens the dialog, and the
 * dialog's buttons update those fields and notify the RatingListener.
 */
package sydalix.michele.yesno.ads;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class RatingPrompt {

    private  String message;
    /**
     * Both constants feed the threshold in checkRating: defaultAsks is the starting number of
     * asks, and initialAsks is the number of visits between one ask and the next.
     */
    private  final int  initialAsks =5;
    private  final int  defaultAsks =3;
    /**
     * "#1" is replaced by the visit count when the dialog is shown. A text passed to setMessage
     * can use the same placeholder.
     */
    private  final String ratingMessage ="Congratulations! You have been using this app for #1 times.\n" +
            "We would be pleased if you could give us a Rating.\n" +
            "Thanks in advance.";

    private final String prefName ="pref_file_rating";
    private final String keyLastAccess ="pref_last_access";
    private final String keyAccessCount ="pref_nr_access";
    private final String keyHasGivenRating ="pref_has_given_rating";
    private final String keyRemainingAsks ="pref_nr_can_ask_rating";


    private Context context;
    private String packageName;
    private int accessCount;
    private boolean hasGivenRating;
    private RatingListener listener;

    public interface RatingListener
    {
        void onRated();

        void onLater();

        void onFailed();
    }
    private  int remainingAsks;

    private long lastAccess;

    public RatingPrompt(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.message=ratingMessage;
        loadPrefs();
    }

    private boolean tryStart(Intent goToMarket)
    {
        boolean res=false;
        try {
            context.startActivity(goToMarket);
            res=true;
        } catch (ActivityNotFoundException e) {
        }
        return res;
    }


    /**
     * Hours are truncated by integer division, so a visit counts only after ten full hours since
     * the last counted one.
     */
    private void updateAccess()
    {
        long now = System.currentTimeMillis();
        long elapsed = (now - lastAccess);
        long elapsedHours=elapsed /1000 /60 /60;

        Log.d("ADV", "Elapsed seconds=" + elapsed /1000 + ", "+
                "Elapsed minutes=" + elapsed /1000 /60 + ", " +
                "Elaplsed hours=" + elapsed /1000 /60 /60 + ", " +

                "lastEffetciveAccess=" + lastAccess );


        if(elapsedHours >=10)
        {
            Log.d("ADV", "onStart, nrAccess=" + accessCount );
            accessCount++;
            lastAccess = now;

            savePrefs();
        }
    }

    private void loadPrefs()
    {
        SharedPreferences prefs  =  context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        this.lastAccess =prefs.getLong(keyLastAccess,0);
        // On the first run the current time is stored as the last visit, so no visit counts until
        // ten hours after that first run.
        if( this.lastAccess ==0)
        {
            this.lastAccess = System.currentTimeMillis();
            SharedPreferences.Editor editor=prefs.edit();
            editor.putLong(keyLastAccess, this.lastAccess);
            editor.apply();
        }

        this.accessCount =prefs.getInt(keyAccessCount,0);
        this.hasGivenRating=prefs.getBoolean(keyHasGivenRating,false);
        this.remainingAsks =prefs.getInt(keyRemainingAsks,defaultAsks);

    }
    private void savePrefs() {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        editor.putInt(keyAccessCount, accessCount);
        editor.putLong(keyLastAccess, lastAccess);
        editor.putBoolean(keyHasGivenRating,hasGivenRating);
        editor.putInt(keyRemainingAsks, remainingAsks);
        editor.apply();
    }


    private void showPrompt() {

        // The dialog can't be dismissed with Back or by touching outside it, so one of the two
        // buttons always decides the outcome.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(message.replace("#1",""+accessCount))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleRatingResult();
                        savePrefs();
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel uses up one ask, and OK ends asking, so with the default three
                        // asks the prompt appears at most three times.
                        if(listener!=null)
                            listener.onLater();
                        remainingAsks--;
                        savePrefs();
                    }
                }).create();


        alertDialog.show();

    }

    /**
     * Success sets hasGivenRating and zero asks; failure sets the asks to -1. Either way, the
     * remainingAsks > 0 test in checkRating blocks further prompts.
     */
    private void handleRatingResult() {
        if(openStorePage()){
            if(listener!=null)
                listener.onRated();
            hasGivenRating=true;
            remainingAsks =0;
        }else
        {
            if(listener!=null)
                listener.onFailed();
            remainingAsks =-1;
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the store's web page. Only when
     * neither can be started does it show a Toast and return false.
     */
    private boolean openStorePage()
    {
        boolean res=true;

        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse("market://details?id=" + packageName));
        if (!tryStart(goToMarket))
        {
            goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!tryStart(goToMarket))
            {
                Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_LONG).show();
                res=false;
            }
        }

        return  res;

    }

    public void checkRating()
    {

        updateAccess();
        Log.d("ADV", "nrEffectiveAccess = " + accessCount );
        Log.d("ADV", "nrRemainingAskRating = " + remainingAsks );
        Log.d("ADV", "hasGivenRating = " + hasGivenRating );

        // The threshold is |remainingAsks - 4| * 5 visits: with 3 asks left it needs 5 visits,
        // with 2 it needs 10, and with 1 it needs 15.
        if(!hasGivenRating && remainingAsks >0 && accessCount >= Math.abs(remainingAsks -defaultAsks -1)* initialAsks )
        {
            showPrompt();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }
}
