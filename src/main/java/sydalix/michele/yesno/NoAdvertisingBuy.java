/*
 * Runs the purchase screen for the single SKU yn_noadv on top of BillingActivity. onCreate shows
 * the wait label, hides the exit button and calls startSetup. When onInventoryReady is called, it
 * launches the purchase of that SKU. addItem marks the purchase and stores the flag under
 * pref_no_advertising. Exit returns RESULT_OK only if a purchase was recorded.
 */
package sydalix.michele.yesno;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sydalix.michele.yesno.billing.BillingActivity;

public class NoAdvertisingBuy extends BillingActivity {

    /**
     * Serves both as the only SKU id and as the item type.
     */
    private final String key = "yn_noadv";

    private boolean purchased = false;

    /**
     * Labels
     */
    private TextView waitLabel;

    private Button exitButton;

    @Override
    protected BillingConfig getConfig()
    {
        BillingConfig conf = new BillingConfig() {

            @Override
            public List<String> getSkuIds() {
                List<String> skusList = new ArrayList<>();
                skusList.add(key);
                return skusList;
            }

            @Override
            public boolean isTestMode() {
                return false;
            }

            @Override
            public String getPublicKey() {
                String pk = getString(R.string.key_app);
                // The key is rebuilt from eight 49-character slices of R.string.key_app, starting
                // at 294, 98, 245, 49, 343, 0, 147 and 196. The resource must hold at least 392
                // characters or substring throws StringIndexOutOfBoundsException, and the result
                // is exactly 392 characters long.
                return pk.substring(294, 343) +
                       pk.substring(98, 147)  +
                       pk.substring(245, 294) +
                       pk.substring(49, 98)   +
                       pk.substring(343, 392) +
                       pk.substring(0, 49)    +
                       pk.substring(147, 196) +
                       pk.substring(196, 245);
            }

            @Override
            public String getItemType() {
                return key;
            }
        };

        return conf;
    }

    @Override
    public void addItem(String sku, BillingItem item)
    {
        // The flag is set before readDeviceId runs, because that method writes the current value
        // of purchased.
        purchased = true;
        readDeviceId();
    }

    @Override
    public void onItemsLoaded(ArrayList<BillingItem> items)
    {

    }

    @Override
    public void showProgress(boolean show)
    {
        // Nothing happens until onCreate has assigned both views.
        if (waitLabel == null || exitButton == null)
            return;

        // Progress and exit are shown exclusively: while waiting, the exit button is hidden.
        if (show)
        {
            waitLabel.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            waitLabel.setVisibility(View.INVISIBLE);
            exitButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInventoryReady()
    {
        launchPurchase(key);
    }

    void readDeviceId()
    {
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref_file_name_shared),
                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A later screen can read this boolean from the shared file to tell whether a purchase was
        // recorded.
        editor.putBoolean(getString(R.string.pref_no_advertising), purchased);

        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.no_advertising_buy);

        /**
         * Labels
         */
        waitLabel = (TextView)findViewById(R.id.noadv_lblWait);
        // This starts in the same state that showProgress(true) produces.
        waitLabel.setVisibility(View.VISIBLE);

        /**
         * Buttons
         */
        exitButton = (Button)findViewById(R.id.noadv_btnExit);
        exitButton.setVisibility(View.INVISIBLE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If addItem was never called, purchased is still false and the caller gets
                // RESULT_CANCELED.
                setResult(purchased?Activity.RESULT_OK:Activity.RESULT_CANCELED);
                closeScreen();
            }
        });

        /**
         * Start the purchase service
         */
        startSetup();

    }

}
