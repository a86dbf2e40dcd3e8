/*
 * Sends screen-view and event hits to a Google Analytics Tracker and resolves Android string
 * resource ids through the stored Context. Every int or mixed overload turns its ids into strings
 * and then calls sendScreen(String) or the five-argument string sendEvent, so those two methods
 * are where hits are built.
 */
package sydalix.michele.yesno;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Notifier
{
    Context context;
    Tracker tracker;

    public Notifier(Context context, Tracker tracker) {
        this.tracker = tracker;
        this.context = context;
    }



    /**
     * Resolves the resource id to text and then does the same as sendScreen(String).
     */
    public void sendScreen(int idScreen) {

        tracker.setScreenName(context.getString(idScreen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Overloads without a label send an empty label and a value of 0.
     */
    public void sendEvent(int idScreen, int idCategory, int idAction) {
        sendEvent(context.getString(idScreen), context.getString(idCategory), context.getString(idAction), "", 0);

    }

    public void sendEvent(int idScreen, int idCategory, int idAction, int idLabel, long value) {
        sendEvent(context.getString(idScreen), context.getString(idCategory), context.getString(idAction), context.getString(idLabel), value);
    }


    public void sendScreen(String screen) {

        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public void sendEvent(String screen, int idCategory, int idAction) {
        sendEvent(screen, context.getString(idCategory), context.getString(idAction), "", 0);

    }

    public void sendEvent(String screen, int idCategory, int idAction, int idLabel) {
        sendEvent(screen, context.getString(idCategory), context.getString(idAction), context.getString(idLabel), 0);
    }

    /**
     * Replaces every occurrence of search in the resolved label before sending, so a label "Answer
     * %s" with search "%s" and replacement "yes" is sent as "Answer yes".
     */
    public void sendEvent(String screen, int idCategory, int idAction, int idLabel, String search, String replacement, long value) {

        String label = context.getString(idLabel);
        String newLabel = label.replace(search, replacement);

        sendEvent(screen, context.getString(idCategory), context.getString(idAction), newLabel, value);
    }

    /**
     * The screen name is set on the shared tracker before the event is built, and it stays set for
     * later hits sent through that tracker.
     */
    public void sendEvent(String screen, String category, String action, String label, long value) {

        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
