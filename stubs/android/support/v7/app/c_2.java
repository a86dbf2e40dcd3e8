package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity, called here by its shrunk name: the
 * framework Activity does the work.
 */
public class c_2 extends Activity {

    /** Sets the toolbar as the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar. */
    public a_2 f() {
        return new a_2(getActionBar());
    }

    /** Invalidates the options menu. */
    public void c() {
        invalidateOptionsMenu();
    }

    /** Stand-in for the support ActionBar. */
    public static class a_2 {
        private final ActionBar bar;

        a_2(ActionBar bar) {
            this.bar = bar;
        }

        /** Shows or hides the title. */
        public void a(boolean show) {
            bar.setDisplayShowTitleEnabled(show);
        }
    }
}
