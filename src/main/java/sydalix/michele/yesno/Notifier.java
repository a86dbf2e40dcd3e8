package sydalix.michele.yesno;

import android.content.Context;

import com.google.android.gms.a.f;
import com.google.android.gms.a.i;

public class Notifier
{
    Context context;
    i tracker;

    public Notifier(Context context, i tracker) {
        this.tracker = tracker;
        this.context = context;
    }



    public void sendScreen(int idScreen) {

        tracker.a(context.getString(idScreen));
        tracker.a(new f.d_2().a());
    }

    public void sendEvent(int idScreen, int idCategory, int idAction) {
        sendEvent(context.getString(idScreen), context.getString(idCategory), context.getString(idAction), "", 0);

    }

    public void sendEvent(int idScreen, int idCategory, int idAction, int idLabel, long value) {
        sendEvent(context.getString(idScreen), context.getString(idCategory), context.getString(idAction), context.getString(idLabel), value);
    }


    public void sendScreen(String screen) {

        tracker.a(screen);
        tracker.a(new f.d_2().a());

    }

    public void sendEvent(String screen, int idCategory, int idAction) {
        sendEvent(screen, context.getString(idCategory), context.getString(idAction), "", 0);

    }

    public void sendEvent(String screen, int idCategory, int idAction, int idLabel) {
        sendEvent(screen, context.getString(idCategory), context.getString(idAction), context.getString(idLabel), 0);
    }

    public void sendEvent(String screen, int idCategory, int idAction, int idLabel, String search, String replacement, long value) {

        String label = context.getString(idLabel);
        String newLabel = label.replace(search, replacement);

        sendEvent(screen, context.getString(idCategory), context.getString(idAction), newLabel, value);
    }

    public void sendEvent(String screen, String category, String action, String label, long value) {

        tracker.a(screen);
        tracker.a(new f.a_2()
                .a(category)
                .b(action)
                .c(label)
                .a(value)
                .a());
    }
}
