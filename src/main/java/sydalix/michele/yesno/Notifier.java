package sydalix.michele.yesno;

import android.content.Context;

import com.google.android.gms.a.f;
import com.google.android.gms.a.i;

public class Notifier
{
    Context context;
    i sink;

    public Notifier(Context context, i sink) {
        this.sink = sink;
        this.context = context;
    }



    public void showMessage(int idMessage) {

        sink.a(context.getString(idMessage));
        sink.a(new f.d_2().a());
    }

    public void showDialog(int idTitle, int idMessage, int idPosAction) {
        showDialog(context.getString(idTitle), context.getString(idMessage), context.getString(idPosAction), "", 0);

    }

    public void showDialog(int idTitle, int idMessage, int idPosAction, int idNegAction, long delay) {
        showDialog(context.getString(idTitle), context.getString(idMessage), context.getString(idPosAction), context.getString(idNegAction), delay);
    }


    public void showMessage(String message) {

        sink.a(message);
        sink.a(new f.d_2().a());

    }

    public void showDialog(String title, int idMessage, int idPosAction) {
        showDialog(title, context.getString(idMessage), context.getString(idPosAction), "", 0);

    }

    public void showDialog(String title, int idMessage, int idPosAction, int idNegAction) {
        showDialog(title, context.getString(idMessage), context.getString(idPosAction), context.getString(idNegAction), 0);
    }

    public void showDialog(String title, int idMessage, int idPosAction, int idNegAction, String searchNegAction, String replaceNegAction, long delay) {

        String sNegAction = context.getString(idNegAction);
        String newNegAction = sNegAction.replace(searchNegAction, replaceNegAction);

        showDialog(title, context.getString(idMessage), context.getString(idPosAction), newNegAction, delay);
    }

    public void showDialog(String title, String message, String buttonPositive, String buttonNegative, long delay) {

        sink.a(title);
        sink.a(new f.a_2()
                .a(message)
                .b(buttonPositive)
                .c(buttonNegative)
                .a(delay)
                .a());
    }
}
