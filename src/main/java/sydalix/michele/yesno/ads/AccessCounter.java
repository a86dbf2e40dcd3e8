/*
 * Counts distinct app visits and keeps the count and the time of the last counted visit in a
 * private preferences file. A visit counts only when at least minHours have passed since the
 * previous counted visit. shouldShow combines that count with a Condition supplied by the caller.
 * Thresholds can replace the defaults of 3 visits and 10 hours, but only if setThresholds is
 * called after construction.
 */
package sydalix.michele.yesno.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AccessCounter {



    private int accessCount;
    private long lastAccess;


     private  int minAccessCount;
     private  int minHours;

    private Thresholds thresholds;

    private final String prefName ="pref_file_rules";
    private final String keyLastAccess ="pref_last_access";
    private final String keyAccessCount ="pref_nr_access";

    private Context context;
     private   Condition condition;

     private   RuleListener ruleListener;



    public interface Condition {
    
        boolean check();
    }

    public interface Thresholds {
        int adjustMinAccessCount(int defaultMinAccessCount);

        int adjustMinHours(int defaultMinHours);
    }

    public interface RuleListener {

    }

    /**
     * Preferences are loaded first, and then both thresholds are set to their defaults.
     */
    public AccessCounter(Context context)
    {
        this.context=context;
        loadPrefs();
        minAccessCount = 3;
        minHours= 10;
    }


    /**
     * Hours are truncated by integer division, so 9 h 59 min gives 9, which is below the default
     * of 10 and records nothing. With no saved time, lastAccess is 0, so the first call always
     * counts.
     */
    public void recordAccess()
    {
        long now = System.currentTimeMillis();
        long elapsed = (now - lastAccess);
        long elapsedHours=elapsed /1000 /60 /60;

        Log.d("ACCESS", "Elapsed seconds=" + elapsed /1000 + ", "+
                "Elapsed minutes=" + elapsed /1000 /60 + ", " +
                "Elaplsed hours=" + elapsed /1000 /60 /60 + ", " +

                "lastEffectiveAccess=" + lastAccess );


        if(elapsedHours >=minHours)
        {
            accessCount++;
            lastAccess = now;
            savePrefs();
            Log.d("ACCESS", "new Access added, nrAccess=" + accessCount );
        }
    }


    public void setRuleListener(RuleListener ruleListener) {
        this.ruleListener = ruleListener;
    }

    /**
     * If either adjust method returns a negative value, the current threshold is kept; a value of
     * 0 or more replaces it.
     */
    public void setThresholds(Thresholds thresholds) {
        this.thresholds = thresholds;

        if(thresholds!=null) {
            int adjustedMinAccessCount = thresholds.adjustMinAccessCount(minAccessCount);
            if (adjustedMinAccessCount >= 0)
                minAccessCount = adjustedMinAccessCount;

            int adjustedMinHours = thresholds.adjustMinHours(minHours);
            if (adjustedMinHours >= 0)
                minHours = adjustedMinHours;
        }
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Returns false whenever no Condition has been set, whatever the count.
     */
    public boolean shouldShow()
    {
        return (accessCount >= minAccessCount) &&
                condition!=null && condition.check();
    }

    public int getAccessCount()
    {
        return  accessCount;
    }

    private void loadPrefs() {
        SharedPreferences prefs  =  context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        this.lastAccess =prefs.getLong(keyLastAccess,0);
        this.accessCount =prefs.getInt(keyAccessCount,0);

    }
    private void savePrefs() {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();

        editor.putInt(keyAccessCount, accessCount);
        editor.putLong(keyLastAccess, lastAccess);
        editor.apply();
    }
}
