/*
 * Shows a full-screen help screen whose checkbox mirrors a stored show-help flag. onCreate loads
 * the flag from shared preferences into the checkbox, and onPause copies the checkbox back and
 * writes it. The choice is therefore saved whenever the screen leaves the foreground, including
 * when the OK button finishes it.
 */
package sydalix.michele.yesno;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

public class MainHelp extends Activity {

    private Button okButton;

    private CheckBox helpCheckBox;

    private boolean showHelp = true;

    View.OnClickListener finishListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };

    void loadShowHelp()
    {
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref_file_name_shared),
                        Context.MODE_PRIVATE);
        /**
         * Default is true: for first usage
         */
        showHelp = prefs.getBoolean(getString(R.string.pref_main_show_help), true);
    }

    void saveShowHelp()
    {
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref_file_name_shared),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(getString(R.string.pref_main_show_help), showHelp);
        // apply writes asynchronously, so onPause does not wait on disk.
        edit.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_help);

        // Load
        loadShowHelp();

        helpCheckBox = (CheckBox)findViewById(R.id.chkMhelpAgain);
        // A checked box means the help should be shown again; the box starts from the stored
        // value.
        helpCheckBox.setChecked(showHelp);

        okButton = (Button)findViewById(R.id.btnMhelpOk);
        okButton.setOnClickListener(finishListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // This relies on onCreate having assigned helpCheckBox, which the activity lifecycle
        // guarantees before onPause.
        showHelp = helpCheckBox.isChecked();

        saveShowHelp();
    }
}
