/*
 * Runs the main screen of a yes/no answer game: the user may type a question, taps the central
 * image, and after a timed flicker of green and red images the screen shows yes or no, with
 * optional sound and vibration. setState applies most visual changes. currentState decides which
 * taps, touches and back presses take effect. Settings live in one shared preferences file, read
 * by loadPreferences and written by savePreferences and two narrower savers. Around this core the
 * activity chains runtime permission requests for microphone, storage and location, sends
 * analytics events, prompts for ratings, and schedules interstitial ads through
 * shouldShowAdvertising and AccessCounter.
 */
package sydalix.michele.yesno;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Random;

import sydalix.michele.yesno.ads.AccessCounter;
import sydalix.michele.yesno.ads.AdvertisingChecker;
import sydalix.michele.yesno.ads.LocationHelper;
import sydalix.michele.yesno.ads.PresageAds;
import sydalix.michele.yesno.ads.RatingPrompt;
import sydalix.michele.yesno.sound.SoundRecorderPlayer;
import sydalix.michele.yesno.sound.SoundsConfig;
import sydalix.michele.yesno.star.StarTableActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Consts for states handling
     */
    private final int stateAsk = 10;
    private final int stateEdit = 20;
    private final int stateThinking = 30;
    private final int stateResult = 40;
    private final int stateResultAd = 45;
    private final int stateSettings = 50;
    private final int stateTouch = 60;
    /**
     * The tap, touch and back-press handlers switch on this value. setState assigns it in every
     * handled case except stateResultAd, which at once re-enters setState(stateAsk), so
     * currentState never stays at stateResultAd. A value setState does not handle leaves it
     * unchanged.
     */
    private int currentState = stateAsk;

    private final int initialGreenWeight = 10;
    private final int initialRedWeight = 20;

    private final int stateNone = 0;
    private final int stateAnswerYes = 1;
    private final int stateAnswerNo = 2;

    /**
     * Base limit for the number of animation ticks
     */
    private final int stateLimit = 7;
    /**
     * Static paths built in onCreate from the external storage root. buildScreenText checks that
     * both files exist, and tickRunnable hands one of them to SoundTask. They must be set before
     * buildScreenText first runs, because new File(null) throws NullPointerException.
     */
    private static String storageDir;
    private static String yesAudioPath;
    private static String noAudioPath;

    ImageView qrgImage;
    ImageView greenImage;
    ImageView redImage;
    TextView isThisLabel;
    TextView yesLabel;
    TextView noLabel;
    EditText questionEdit;
    LinearLayout mainLayout;
    LinearLayout questionLayout;
    LinearLayout sphereLayout;
    LinearLayout redGreenLayout;
    LinearLayout.LayoutParams yesLayoutParams;
    LinearLayout.LayoutParams noLayoutParams;
    /**
     * Four separate handlers, each created on the thread that constructs the activity, so each
     * kind of delayed work can be cancelled alone. Ticks run on mainHandler, the delayed help
     * screen on introHandler, ad scheduling on adHandler and the pulsing image on flashHandler;
     * stopFlash and onDestroy clear only their own handler.
     */
    private Handler mainHandler = new Handler();
    private Handler introHandler = new Handler();
    private Handler adHandler = new Handler();
    private Handler flashHandler = new Handler();
    /**
     * Counts tickRunnable frames for the current question. askQuestion resets it to 0 before
     * posting, and the runnable resets it to 0 again when it produces the answer.
     */
    int tickCount = 0;
    /**
     * Static so that the static nested ResultView can read them in onDraw without a reference to
     * the activity. They grow only in updateTickAnimation while scoreEnabled is true, and
     * setState(stateAsk) compares them and then clears them.
     */
    static private int yesCount = 0;
    static private int noCount = 0;
    /**
     * Mark which row of ResultView gets brighter inner dots. tickRunnable sets one of them with
     * the answer, and they are cleared together with the counts.
     */
    static boolean noResultShown;
    static boolean yesResultShown;
    boolean vibrationEnabled;
    boolean scoreEnabled;
    boolean complimentsEnabled = true;
    boolean starVisible = false;
    boolean menuItemsVisible = false;
    /**
     * onCreate replaces this initial true through loadPreferences, whose default is false, and
     * through the instance state when the activity is recreated.
     */
    boolean alreadyBought = true;
    boolean soundAlertEnabled = true;
    boolean weightHelpEnabled = true;
    boolean neverUsedSounds = true;
    boolean unusedFlag = false;
    boolean mainShowHelp = true;
    private int adCounter = 0;

    boolean unusedTrueFlag = true;

    /**
     * Number of results displayed
     */
    private int resultCount = 0;

    /**
     * Kept in step with balanceEnabled: onCreate and the balance menu item call
     * enableWeighting(weightGreen) or disableWeighting, the weight images call raiseBias or
     * lowerBias, and tickRunnable asks runSession for each answer.
     */
    private WeightedRandomEngine randomEngine;
    private ResultView sphereView;
    Vibrator vibrator;
    Random random;
    private NetworkMonitor networkMonitor;
    private RatingPrompt ratingManager;

    private Notifier analytics;

    /**
     * onCreate gives AccessCounter its thresholds, condition and listener before the first
     * recordAccess. The menu and stateResultAd consult shouldShow() before offering or scheduling
     * an ad.
     */
    private AccessCounter accessCounter;
    private LocationHelper locationHelper;
    private AdvertisingChecker advertisingChecker;
    private PresageAds interstitialAd;

    private Tracker tracker;

    /**
     * Built once in onCreate and reused by the menu handlers and the delayed help runnable.
     */
    private Intent starTableIntent;
    private Intent soundsConfigIntent;
    private Intent noAdvertisingIntent;
    private Intent helpIntent;
    private AlertDialog.Builder permissionDialog;
    private AlertDialog.Builder noAdvertisingDialog;

    /**
     * Timestamp of the activity creation
     */
    private long startTime;
    private long adScheduledTime;

    /**
     * State of the pulse: flashAlpha is qrgImage's current alpha, flashStep the change applied per
     * frame, and flashRunning lets startFlash keep a single chain of flashRunnable posts.
     */
    private int flashAlpha;
    private int flashStep;
    private boolean flashRunning;

    /**
     * Last value passed to setState, including stateResultAd for the moment before it switches to
     * stateAsk. onResume reads it to decide whether to restart the flash.
     */
    private int state;

    /**
     * locationCanAsk is persisted and turns false once the user refuses and no rationale is to be
     * shown. locationAsked is per instance and stops hasPermission from issuing a second request
     * while one is still unanswered.
     */
    private boolean locationCanAsk;
    private boolean locationAsked;

    private Context context;

    /**
     * Weight for "yes"
     */
    private int weightGreen;

    /**
     * Weight for "no"
     */
    private int weightRed;

    /**
     * Flag that controls weights: they work only when enabled
     */
    private boolean balanceEnabled;
    /**
     * Loaded and saved with the other preferences. shouldShowAdvertising reads the same key from
     * the file rather than this field.
     */
    private boolean noAdvertising = false;

    /**
     * Flag that controls the sound functionality: it works only if enabled
     */
    private boolean soundEnabled = false;

    private SoundRecorderPlayer soundPlayer;

    /**
     * Indexed by weight minus one, so weightGreen and weightRed must stay within 1..5 for
     * updateWeightImages. A weight of 3 selects the third drawable.
     */
    private final int[] greenImages = {
            R.drawable.layout_main_img_green_w_1,
            R.drawable.layout_main_img_green_w_2,
            R.drawable.layout_main_img_green_w_3,
            R.drawable.layout_main_img_green_w_4,
            R.drawable.layout_main_img_green_w_5 };

    private final int[] redImages = {
            R.drawable.layout_main_img_red_w_1,
            R.drawable.layout_main_img_red_w_2,
            R.drawable.layout_main_img_red_w_3,
            R.drawable.layout_main_img_red_w_4,
            R.drawable.layout_main_img_red_w_5 };

    /**
     * Shows a non-cancelable dialog that only OK closes. Each toggle of its checkbox writes
     * complimentsEnabled and saves all preferences. setState(stateAsk) calls it when yes
     * outnumbered no and compliments are enabled, so unchecking the box stops later calls.
     */
    void showCheckboxDialog(int aTitle, int aMessage, int aCheckboxText) {
        View checkboxLayout = View.inflate(this,
                R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkboxLayout
                .findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new
                                                CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        complimentsEnabled = isChecked;
                                                        savePreferences();
                                                    }
                                                });
        checkBox.setText(getResources().getString(aCheckboxText));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage).setView(checkboxLayout).setCancelable(false)
                .setNeutralButton("OK", null).show();
    }

    /**
     * Same layout as showCheckboxDialog, but the checkbox drives weightHelpEnabled. The balance
     * menu item checks that flag before showing this help again.
     */
    void showWeightHelpDialog(int aTitle, int aMessage, int aCheckboxText) {
        View checkboxLayout = View.inflate(this,
                R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkboxLayout
                .findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new
                                                CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        weightHelpEnabled = isChecked;
                                                        savePreferences();
                                                    }
                                                });
        checkBox.setText(getResources().getString(aCheckboxText));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage).setView(checkboxLayout).setCancelable(false)
                .setNeutralButton("OK", null).show();
    }

    /**
     * On a device without a microphone nothing happens, not even the analytics screen. Otherwise
     * the checkbox drives soundAlertEnabled, which tickRunnable checks before suggesting again,
     * and Yes starts the permission chain in requestSoundsPermission.
     */
    void showMicrophoneDialog(int aTitle, int aMessage, int aCheckboxText) {
        AlertDialog.Builder builder;

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            analytics.sendScreen(R.string.screen_initial_suggest_sounds);
            View checkboxLayout = View.inflate(this, R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    soundAlertEnabled = isChecked;
                    savePreferences();
                }
            });
            checkBox.setText(getResources().getString(aCheckboxText));

            builder = new AlertDialog.Builder(this);
            builder.setTitle(aTitle);
            builder.setMessage(aMessage)
                    .setView(checkboxLayout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            analytics.sendEvent(buildScreenText(),
                                    R.string.category_initial_alert,
                                    R.string.action_alert_access_sounds);
                            // Go to access sounds
                            requestSoundsPermission();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Removing the pending flashRunnable posts ends the pulse. Clearing flashRunning lets the next
     * startFlash restart it from alpha 0. qrgImage keeps whatever alpha the last frame set until a
     * caller changes it.
     */
    public void stopFlash() {
        flashHandler.removeCallbacks(flashRunnable);
        flashRunning = false;
    }

    /**
     * Reads every setting into fields; a missing key takes the default given in each call. It runs
     * in onCreate and again in every onResume, so values that other screens changed in the same
     * preferences file are picked up when this screen returns.
     */
    void loadPreferences() {
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        vibrationEnabled = preferences.getBoolean(
                getString(R.string.pref_vibration), true);
        scoreEnabled = preferences.getBoolean(getString(R.string.pref_score),
                false);
        scoreEnabled = false;
        complimentsEnabled = preferences.getBoolean(
                getString(R.string.pref_alert_use_star), true);
        starVisible = preferences.getBoolean(
                getString(R.string.pref_is_star_visible), false);
        alreadyBought = preferences.getBoolean(
                getString(R.string.pref_has_already_bought), false);

        soundEnabled = preferences.getBoolean(getString(R.string.pref_is_sound_enabled),true);
        soundAlertEnabled = preferences.getBoolean(getString(R.string.pref_alert_use_sounds),true);
        weightHelpEnabled = preferences.getBoolean(getString(R.string.pref_alert_help_weight),true);
        neverUsedSounds = preferences.getBoolean(getString(R.string.pref_never_used_sounds),true);
        noAdvertising = preferences.getBoolean(getString(R.string.pref_no_advertising),false);
        mainShowHelp = preferences.getBoolean(getString(R.string.pref_main_show_help),true);
        locationCanAsk = preferences.getBoolean(getString(R.string.pref_permission_locating_can_ask),true);

        // Parameters related to balance
        weightGreen = preferences.getInt(getString(R.string.pref_weight_green),3);
        // Both weights default to 3, the middle of the 1..5 range that updateWeightImages indexes
        // with.
        weightRed = preferences.getInt(getString(R.string.pref_weight_red),3);
        balanceEnabled = preferences.getBoolean(getString(R.string.pref_is_balance_enabled),false);
    }

    /**
     * Writes every persisted field back through one editor. mainShowHelp is read by
     * loadPreferences but not written here.
     */
    void savePreferences() {
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        SharedPreferences.Editor editorPreferences = preferences.edit();
        editorPreferences.putBoolean(getString(R.string.pref_vibration),
                vibrationEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_score),
                scoreEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_alert_use_star),
                complimentsEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_is_star_visible),
                starVisible);
        editorPreferences.putBoolean(getString(R.string.pref_has_already_bought),
                alreadyBought);

        editorPreferences.putBoolean(getString(R.string.pref_is_sound_enabled),
                soundEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_alert_use_sounds),
                soundAlertEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_alert_help_weight),
                weightHelpEnabled);
        editorPreferences.putBoolean(getString(R.string.pref_never_used_sounds),
                neverUsedSounds);
        editorPreferences.putBoolean(getString(R.string.pref_no_advertising),
                noAdvertising);
        editorPreferences.putBoolean(getString(R.string.pref_permission_locating_can_ask),
                locationCanAsk);

        editorPreferences.putInt(getString(R.string.pref_weight_green),
                weightGreen);
        editorPreferences.putInt(getString(R.string.pref_weight_red),
                weightRed);
        editorPreferences.putBoolean(getString(R.string.pref_is_balance_enabled),
                balanceEnabled);

        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // later getSharedPreferences read in this process, as in shouldShowAdvertising, therefore
        // already sees these values.
        editorPreferences.apply();
    }

    /**
     * Writes only the two weights and balanceEnabled, so the balance menu item and each weight tap
     * leave the other keys untouched.
     */
    void saveWeightPreferences() {
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        SharedPreferences.Editor editorPreferences = preferences.edit();

        editorPreferences.putInt(getString(R.string.pref_weight_green),
                weightGreen);
        editorPreferences.putInt(getString(R.string.pref_weight_red),
                weightRed);
        editorPreferences.putBoolean(getString(R.string.pref_is_balance_enabled),
                balanceEnabled);

        editorPreferences.apply();
    }

    /**
     * Persists only locationCanAsk, for use by the location permission flow.
     */
    void saveLocationPreference() {
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.pref_file_name_shared), MODE_PRIVATE);
        SharedPreferences.Editor editorPreferences = preferences.edit();
        editorPreferences.putBoolean(getString(R.string.pref_permission_locating_can_ask),
                locationCanAsk);
        editorPreferences.apply();
    }

    /**
     * Request code 10 comes from requestSoundsPermission opening SoundsConfig; the screen text is
     * rebuilt because the recorded audio files may now exist. Code 20 comes from
     * startNoAdvertisingBuy, and resultCode tells a purchase from a cancellation. Other codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 10:
                analytics.sendScreen(buildScreenText());
                break;
            case 20:
                if (resultCode == RESULT_OK) {
                    analytics.sendScreen(R.string.screen_no_advertising_bought);
                } else {
                    analytics.sendScreen(R.string.screen_user_cancels_buying);
                }
                break;
        }
    }

    /**
     * Back leaves editing for the ask state and does nothing while the answer is being computed.
     * From a result it goes through stateResultAd, which may schedule an ad and then returns to
     * asking. In any other state, stateAsk included, it asks before exiting.
     */
    @Override
    public void onBackPressed() {
        switch (currentState) {
            case stateEdit:
                setState(stateAsk);
                break;

            case stateThinking:
                // Do nothing
                break;
            case stateResult:
                setState(stateResultAd);
                break;
            default:
                confirmExit();
                break;
        }
    }

    /**
     * Raw AsyncTask that plays one recorded answer. doInBackground passes its parameters to
     * playSound, which loads the path into soundPlayer and starts playback. The post-execute and
     * progress hooks only delegate to the superclass.
     */
    private class SoundTask extends AsyncTask {

        protected String playSound(String... values){

            soundPlayer.setFilePath(values[0]);
            soundPlayer.startPlayback(0);

            return values[0];
        }

        protected void finishSound(String resultURL) {
            super.onPostExecute(resultURL);
        }

        protected void onPlayProgress(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because callers pass a String[] to execute, and with the raw type
            // that array becomes the varargs array itself. execute("path") would build an
            // Object[], and this cast would throw ClassCastException.
            return playSound((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSound((String)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onPlayProgress((Integer[])values);
        }
    }

    /**
     * First method that is called when the activity is started
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets a full screen view
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.main);

        // Kept so that anonymous listeners and helpers can reach the activity as a Context.
        this.context = this;

        // Read saved states
        loadPreferences();

        // Saves current state (or make physically a first saves)
        savePreferences();

        // Created after loadPreferences so that balanceEnabled and weightGreen already hold the
        // stored values used to configure it.
        randomEngine = new WeightedRandomEngine();

        if (balanceEnabled) {
            randomEngine.enableWeighting(weightGreen);
        } else {
            randomEngine.disableWeighting();
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Portrait orientation is fixed, and the volume keys adjust the music stream while this
        // activity is in front.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The callback is registered before onResume first calls start. ZM0.country is seeded with
        // the helper's current country and later overwritten by onLocationResolved;
        // countryResolver passes it to the advertising checker.
        locationHelper = new LocationHelper(context);
        locationHelper.setListener(locationCallback);
        ZM0.country = locationHelper.getCountry();
        locationAsked = false;

        // Initialize accessCounter
        accessCounter = new AccessCounter(this);
        // Thresholds, condition and listener are attached before recordAccess below, so the first
        // recorded access already uses them.
        accessCounter.setThresholds(accessThresholds);
        accessCounter.setCondition(accessCondition);
        accessCounter.setRuleListener(accessRuleListener);

        ratingManager = new RatingPrompt(this);
        ratingManager.setListener(ratingListener);
        ratingManager.setMessage(getString(R.string.rating_request));

        // ZM0.interstitialAdsEnabled starts from the checker's current answer and is then updated
        // by adStateListener. shouldShowAdvertising reads it as its final case.
        advertisingChecker = new AdvertisingChecker(this,
                "yesno",
                AdvertisingChecker.AdNetwork.OGURY);
        advertisingChecker.setStateListener(adStateListener);
        advertisingChecker.setCountryResolver(countryResolver);
        ZM0.interstitialAdsEnabled = advertisingChecker.isAdsEnabled();

        interstitialAd = new PresageAds(context);
        interstitialAd.setListener(adListener);

        // Both answer recordings live in the external storage root. These paths must be set before
        // buildScreenText runs a few lines below.
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        yesAudioPath = storageDir + "/yes_audio.3gp";
        noAudioPath = storageDir + "/no_audio.3gp";

        // Every callback is empty: this screen only plays files through SoundTask and reacts to no
        // recording or playback event.
        soundPlayer = new SoundRecorderPlayer() {
            @Override
            protected void onSoundReset(int soundMode) {
            }

            @Override
            protected void onRecordStarted(int soundMode, int soundButtonId) {
            }

            @Override
            protected void onRecordStopped(int soundMode, int soundButtonId) {
            }

            @Override
            protected void onPlayStarted(int soundMode, int soundButtonId) {
            }

            @Override
            protected void onPlayStopped(int soundMode, int soundButtonId) {
            }
        };

        // Tracker for Analytics
        tracker = ((ZM0) getApplication())
                .getTracker(ZM0.TrackerId.APP_TRACKER);

        // The cast above requires the application object to be a ZM0. Every screen and event
        // report in this activity goes through Notifier, so it must exist before the first
        // sendScreen.
        analytics = new Notifier(this, tracker);

        // Counted on each creation and again in every onResume.
        accessCounter.recordAccess();

        // On recreation the purchase flag and the result counter come from the bundle written by
        // onSaveInstanceState; on a fresh start the counter begins at 0. onResume runs later and
        // reloads alreadyBought from preferences.
        if (savedInstanceState != null) {
            // Retrieve every data from instance state
            alreadyBought = savedInstanceState.getBoolean(
                    getString(R.string.pref_has_already_bought), true);

            resultCount = savedInstanceState.getInt(getString(R.string.bundle_nr_results), 0);
        } else {
            // Reset counter for results displayed
            resultCount = 0;
        }

        // The initial screen text needs the audio paths set above.
        analytics.sendScreen(buildScreenText());

        // Treated as offline until the monitor's first result reaches connectionListener.
        ZM0.isNetworkConnected = false;
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.setListener(connectionListener);
        networkMonitor.startCheck();

        startTime = System.currentTimeMillis();

        // Get reference to the GUI components
        isThisLabel = (TextView) findViewById(R.id.lblIsthis);
        yesLabel = (TextView) findViewById(R.id.lblYes);
        noLabel = (TextView) findViewById(R.id.lblNo);

        qrgImage = (ImageView) findViewById(R.id.imgQRG);
        greenImage = (ImageView) findViewById(R.id.imgGreen);
        redImage = (ImageView) findViewById(R.id.imgRed);

        mainLayout = (LinearLayout) findViewById(R.id.MainLinearLayout);
        questionLayout = (LinearLayout) findViewById(R.id.llEditQuestion);
        sphereLayout = (LinearLayout) findViewById(R.id.laySphere);
        redGreenLayout = (LinearLayout) findViewById(R.id.layRedGreen);

        questionEdit = (EditText) findViewById(R.id.txtEditQuestion);

        // Shared layout params: setState(stateAsk) gives yes a right margin of 20 and no a left
        // margin of 20, and showResult zeroes the margin of the label it keeps.
        yesLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        noLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        questionEdit.setOnFocusChangeListener(focusListener);
        questionEdit.setOnTouchListener(touchListener);

        // The keyboard's Next action leaves edit mode through setState(stateAsk), which hides the
        // keyboard and resets the screen, and then asks the question. Returning false leaves the
        // default handling of the action in place.
        questionEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            setState(stateAsk);
                            askQuestion();
                        }
                        return false;
                    }
                });

        // Attaches listeners
        qrgImage.setOnClickListener(questionClickListener);
        // Needs greenImage and redImage found above. The weight drawables and their tap handlers
        // are shown only when balance is enabled.
        updateBalanceListeners();

        // Needs the views found above. It does not touch sphereView, which is created only below.
        setState(stateAsk);

        // Initializes other views on the screen
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // The dot view takes its radius, gap and height from the display width in pixels and is
        // then added to sphereLayout. setState decides whether that layout is visible.
        sphereView = new ResultView(this);
        int width = getWindowManager().getDefaultDisplay().getWidth();

        sphereView.setViewWidth(width);

        sphereLayout.addView(sphereView);

        scoreEnabled = false;

        randomEngine.startDefault();

        // We do not want to have focus in the editable question area
        questionEdit.clearFocus();

        starTableIntent = new Intent(this, StarTableActivity.class);
        soundsConfigIntent = new Intent(this, SoundsConfig.class);
        noAdvertisingIntent = new Intent(this, NoAdvertisingBuy.class);
        helpIntent = new Intent(this, MainHelp.class);

        // While the stored mainShowHelp is true, the help screen opens 4000 ms after creation.
        // onDestroy cancels it if the activity goes first.
        if(mainShowHelp){
            introHandler.postDelayed(
                    new Runnable() {
                        public void run() {
                            startActivity(helpIntent);
                        }
                    },
                    4000
            );
        }

    }

    /**
     * Items are built in onPrepareOptionsMenu each time the menu is invalidated, so nothing is
     * added here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Ids 0, 3, 4, 5 and 6 are the numeric items added in onPrepareOptionsMenu; the R.id items
     * come from menu_main. Every branch returns true, the default included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case 0:
                vibrationEnabled = !vibrationEnabled;
                savePreferences();
                // After the toggle, the icon and title describe the next action: when vibration is
                // now on, the item offers to turn it off.
                if (vibrationEnabled) {
                    item.setIcon(R.drawable.menu_vibra_off7);
                    item.setTitle(R.string.menu_vibration_off);
                    analytics.sendEvent(buildScreenText(),
                            R.string.category_menu,
                            R.string.action_vibration,
                            R.string.label_vibration_on);
                    analytics.sendScreen(buildScreenText());
                } else {
                    item.setIcon(R.drawable.menu_vibra_on7);
                    item.setTitle(R.string.menu_vibration_on);
                    analytics.sendEvent(buildScreenText(),
                            R.string.category_menu,
                            R.string.action_vibration,
                            R.string.label_vibration_off);
                    analytics.sendScreen(buildScreenText());
                }
                break;

            case 3:
                // Sends a suggestion mail
                analytics.sendEvent(buildScreenText(),
                        R.string.category_menu,
                        R.string.action_mail_to);

                // ACTION_SENDTO with a mailto Uri is handled only by mail apps, and the chooser
                // lets the user pick one.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                        "help@apps.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                startActivity(Intent.createChooser(intent, getString(R.string.mail_chooser_text)));
                break;

            case 5:
                analytics.sendEvent(buildScreenText(),
                        R.string.category_menu,
                        R.string.action_view_privacy);
                openPrivacyPolicy();
                break;

            // This item exists only when onPrepareOptionsMenu found that ads would show, the
            // network was connected and the access counter agreed.
            case 4:
                analytics.sendScreen(R.string.screen_no_advertising_menu);
                showNoAdvertisingDialog();
                break;

            case 6:
                startActivity(helpIntent);
                break;

            // Toggles whether tickRunnable plays the recorded answer. The icon mirrors the new
            // value, and the screen text is resent because it encodes the sound setting.
            case R.id.action_volume:
                soundEnabled = !soundEnabled;
                savePreferences();

                if (soundEnabled) {
                    item.setIcon(R.mipmap.ic_volume_up_white_24dp);
                    analytics.sendScreen(buildScreenText());
                } else {
                    item.setIcon(R.mipmap.ic_volume_off_white_24dp);
                    analytics.sendScreen(buildScreenText());
                }
                break;

            // Marks sounds as used, which stops the microphone suggestion made every third result,
            // then starts the permission chain that ends in SoundsConfig.
            case R.id.action_sounds_cfg:
                analytics.sendEvent(buildScreenText(),
                        R.string.category_menu,
                        R.string.action_sounds);
                neverUsedSounds = false;
                savePreferences();

                requestSoundsPermission();
                break;

            case R.id.action_star:
                startActivity(starTableIntent);
                break;

            case R.id.action_help:
                startActivity(helpIntent);
                break;

            // Toggles weighting and keeps randomEngine, the images and the tap handlers in line
            // with the new flag. The help dialog appears each time balance is switched on while
            // weightHelpEnabled is true.
            case R.id.action_balance:
                balanceEnabled = !balanceEnabled;
                saveWeightPreferences();

                if (balanceEnabled) {
                    item.setIcon(R.drawable.menu_balance);
                    randomEngine.enableWeighting(weightGreen);
                } else {
                    item.setIcon(R.drawable.menu_no_balance);
                    randomEngine.disableWeighting();
                }

                updateBalanceListeners();

                if (weightHelpEnabled && balanceEnabled) {
                    showWeightHelpDialog(R.string.msg_help_weight_title,
                            R.string.msg_help_weight_description, R.string.result_check);
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Sends pending analytics hits and stops ad polling, the flash and location updates. onResume
     * starts location again, restarts the flash in the ask state and runs checkAds.
     */
    @Override
    protected void onPause() {
        GoogleAnalytics.getInstance(
                getBaseContext()).dispatchLocalHits();
        advertisingChecker.stopPolling();
        stopFlash();

        locationHelper.stop();

        super.onPause();
    }

    /**
     * The menu is rebuilt from scratch on each call, and clearing it first avoids duplicate
     * numeric items. supportInvalidateOptionsMenu in setMenuItemsVisible triggers this method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        if (vibrationEnabled) {
            menu.add(0, 0, 0, R.string.menu_vibration_off);
        } else {
            menu.add(0, 0, 0, R.string.menu_vibration_on);
        }
        menu.add(0, 3, 0, R.string.menu_my_suggestions);
        // & is evaluated before &&, so this is (shouldShowAdvertising() & isNetworkConnected) &&
        // shouldShow(). The single & always runs shouldShowAdvertising() and its logging.
        // shouldShow() runs only when both are true.
        if (shouldShowAdvertising() & ZM0.isNetworkConnected
                && accessCounter.shouldShow()) {
            menu.add(0, 4, 0, R.string.menu_no_adv);
        }

        menu.add(0, 5, 0, R.string.menu_privacy);

        menu.add(0, 6, 0, R.string.menu_main_help);

        MenuInflater inflater = getMenuInflater();
        // menu_main is inflated after the numeric items. Its action items are then shown only
        // while menuItemsVisible is true, and setState turns that flag on only in the ask state.
        inflater.inflate(R.menu.menu_main, menu);

        // Checks for microphone, for listing that option
        if (this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE)) {
            // The sound items are changed only on devices with a microphone. There they follow
            // menuItemsVisible, and the volume icon mirrors soundEnabled.
            MenuItem item = menu.findItem(R.id.action_sounds_cfg);
            item.setVisible(menuItemsVisible);

            item = menu.findItem(R.id.action_volume);
            item.setVisible(menuItemsVisible);

            if (soundEnabled) {
                item.setIcon(R.mipmap.ic_volume_up_white_24dp);
            } else {
                item.setIcon(R.mipmap.ic_volume_off_white_24dp);
            }
        }

        // The star item stays hidden until starVisible is set. setState(stateAsk) sets it after a
        // yes-leaning score that earns compliments.
        if (starVisible) {
            MenuItem item = menu.findItem(R.id.action_star);
            item.setVisible(menuItemsVisible);
        } else {
            MenuItem item = menu.findItem(R.id.action_star);
            item.setVisible(false);
        }

        if (balanceEnabled) {
            MenuItem item = menu.findItem(R.id.action_balance);
            item.setIcon(R.drawable.menu_balance);
        } else {
            MenuItem item = menu.findItem(R.id.action_balance);
            item.setIcon(R.drawable.menu_no_balance);
        }
        // The balance icon reflects balanceEnabled, and the item's visibility follows
        // menuItemsVisible in either case.
        MenuItem item = menu.findItem(R.id.action_balance);
        item.setVisible(menuItemsVisible);

        // Help item
        item = menu.findItem(R.id.action_help);
        item.setVisible(menuItemsVisible);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty result array, as when the request is interrupted, is ignored. The codes match the
     * requests: 10 for the microphone and 20 for storage from requestSoundsPermission, 30 for
     * location from requestLocationPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                // A grant re-enters requestSoundsPermission, which now finds this permission held
                // and moves on to storage or to SoundsConfig. A denial shows the rationale only
                // when the system says one should be shown; otherwise the chain stops without a
                // message.
                case 10:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted, requests other perms
                        requestSoundsPermission();
                    } else {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);

                        if (showRationale) {
                            showRecordRationale();
                        }
                    }
                    break;
                case 20:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted, requests other perms
                        requestSoundsPermission();
                    } else {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (showRationale) {
                            showWriteStorageRationale();
                        }
                    }
                    break;
                // A grant keeps asking enabled. A denial with a rationale to show opens the
                // rationale dialog; a denial without one turns asking off and saves that.
                // locationAsked is cleared once the answer is final, so a later hasPermission may
                // ask again if allowed.
                case 30:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        locationCanAsk = true;
                        saveLocationPreference();
                        locationAsked = false;
                    } else {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

                        if (showRationale) {
                            showLocationRationale();
                        } else {
                            locationCanAsk = false;
                            saveLocationPreference();
                            locationAsked = false;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * On recreation this runs after onCreate and reads the same two bundle keys again. onResume
     * runs later still and reloads alreadyBought from preferences.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        alreadyBought = savedInstanceState.getBoolean(
                getString(R.string.pref_has_already_bought), true);

        resultCount = savedInstanceState.getInt(getString(R.string.bundle_nr_results), 0);
    }

    /**
     * Reloads preferences, reapplies the balance images, counts another access, and checks the
     * network and ads again. The rating prompt is checked only once the stored help flag says the
     * help screen is no longer shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        locationHelper.start();

        if(state == stateAsk){
            startFlash();
        }

        loadPreferences();

        updateBalanceListeners();

        accessCounter.recordAccess();

        networkMonitor.startCheck();

        advertisingChecker.checkAds();
        if (!mainShowHelp){
            ratingManager.checkRating();
        }
    }

    /**
     * Only the purchase flag and the result counter survive recreation through the bundle. The
     * screen state does not, and onCreate starts again in the ask state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the user's current state
        outState.putBoolean(getString(R.string.pref_has_already_bought),
                alreadyBought);
        outState.putInt(getString(R.string.bundle_nr_results), resultCount);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * All fields are written to preferences each time the activity stops.
     */
    @Override
    protected void onStop() {
        savePreferences();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The help screen is not opened once the activity is gone.
        introHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles one permission per call. A missing microphone permission is requested with code 10;
     * otherwise a missing storage permission is requested with code 20; otherwise SoundsConfig
     * opens for a result with code 10. onRequestPermissionsResult calls back here after each
     * grant. Before Android M, permissions are granted at install time, so SoundsConfig opens
     * directly.
     */
    private void requestSoundsPermission() {
        // Asks to RECORD_AUDIO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            } else {
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20);
                } else {
                    startActivityForResult(soundsConfigIntent, 10);
                }
            }
        } else {
            // If pre Marshmallow, goes
            startActivityForResult(soundsConfigIntent, 10);
        }
    }

    /**
     * Opens the privacy policy page in whichever app handles ACTION_VIEW for that Uri.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://apps.example/privacy"));
        startActivity(intent);
    }

    /**
     * Yes goes on to startNoAdvertisingBuy, which still needs a connection. No reports the
     * cancellation and shows a message. Each call creates a new builder.
     */
    private void showNoAdvertisingDialog() {
        analytics.sendScreen(
                R.string.screen_no_advertising_offer);

        // No Advertising offer
        noAdvertisingDialog = new AlertDialog.Builder(
                this);
        noAdvertisingDialog
                .setMessage(getString(R.string.no_adv_alert_content));
        noAdvertisingDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // User agrees to buy
                        analytics
                                .sendScreen(R.string.screen_no_advertising_start_buying);
                        startNoAdvertisingBuy();
                    }
                });
        noAdvertisingDialog.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // User declines the offer
                        analytics
                                .sendScreen(R.string.screen_user_cancels_buying);
                        showMessageRes(R.string.operation_cancelled);
                    }
                });
        noAdvertisingDialog.show();
    }

    /**
     * Shown after a microphone denial for which the system says a rationale should be shown. OK
     * restarts the whole chain, and no shows a cancellation message.
     */
    private void showRecordRationale() {
        permissionDialog = new AlertDialog.Builder(this);
        permissionDialog
                .setMessage(getString(R.string.perm_record_rationale));
        permissionDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        requestSoundsPermission();
                    }
                });
        permissionDialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showMessageRes(R.string.perm_record_canceled);
                    }
                });
        // Show dialog
        permissionDialog.show();
    }

    /**
     * Same as showRecordRationale, for the storage step of the chain.
     */
    private void showWriteStorageRationale() {
        permissionDialog = new AlertDialog.Builder(this);
        permissionDialog
                .setMessage(getString(R.string.perm_write_sound_rationale));
        permissionDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        requestSoundsPermission();
                    }
                });
        permissionDialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showMessageRes(R.string.perm_write_sound_canceled);
                    }
                });
        // Show dialog
        permissionDialog.show();
    }

    /**
     * OK enables asking again and requests location directly. No turns asking off, persists that,
     * clears locationAsked and shows a message.
     */
    private void showLocationRationale() {
        permissionDialog = new AlertDialog.Builder(context);
        permissionDialog
                .setMessage(getString(R.string.perm_location_rationale));
        permissionDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Ask for another time
                        locationCanAsk = true;
                        saveLocationPreference();
                        requestLocationPermission();
                    }
                });
        permissionDialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        locationCanAsk = false;
                        saveLocationPreference();
                        locationAsked = false;
                        showMessageRes(R.string.perm_location_canceled);
                    }
                });
        // Show dialog
        permissionDialog.show();
    }

    /**
     * Opens the purchase screen with request code 20 only when the last network check reported a
     * connection. Otherwise it tells the user that an internet connection is needed.
     */
    private void startNoAdvertisingBuy() {
        if (ZM0.isNetworkConnected) {
            ((Activity) context).startActivityForResult(noAdvertisingIntent, 20);
        } else {
            showMessageRes(R.string.internet_for_stars);
        }
    }

    /**
     * Yes reports how many recordings remain, saves preferences and finishes the activity; No only
     * closes the dialog.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences preferences = getSharedPreferences(
                        getString(R.string.pref_file_name_shared), MODE_PRIVATE);
                int leftRecordings = preferences.getInt(
                        getString(R.string.pref_nr_free_recordings), -1);
                boolean hasInfiniteRecordings = preferences.getBoolean(
                        getString(R.string.pref_has_unlimited_recordings), false);

                // Unlimited takes precedence over the count. A missing count key reads -1 and
                // becomes "Never Used"; otherwise the number is sent as text, so 4 becomes "4".
                String leftCount = hasInfiniteRecordings ? "Unlimited"
                        : (leftRecordings == -1 ? "Never Used" : (leftRecordings + ""));
                analytics.sendEvent(buildScreenText(),
                        R.string.category_sounds,
                        R.string.action_left_recordings,
                        R.string.label_left_recordings,
                        "{0}", leftCount, 0);
                savePreferences();
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.setMessage("");
        builder.setTitle("Exit");
        builder.show();
    }

    private void requestLocationPermission() {
        // Asks for ACCESS_FINE_LOCATION
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 30);
    }

    /**
     * Below Android M the permission counts as held, because runtime permissions do not exist
     * there.
     */
    private boolean hasLocationPermission() {
        // Checks ACCESS_FINE_LOCATION
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Plain dialog with only an OK button, used for short messages through showMessageRes.
     */
    private void showMessage(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setNeutralButton("OK", null);
        alert.create().show();
    }

    /**
     * Stores the flag that onPrepareOptionsMenu reads and asks for the menu to be rebuilt.
     */
    private void setMenuItemsVisible(boolean visible) {
        menuItemsVisible = visible;
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the screen for the given state. Each case sets only the properties it lists, and
     * anything it skips keeps the value the previous state left. stateEdit, for example, changes
     * alphas and colours but leaves visibility as stateAsk set it.
     */
    private void setState(int state) {
        this.state = state;

        switch (state) {
            // Restores everything the other states changed: images and labels visible, alphas,
            // margins, colours, an enabled editor and the pulsing image.
            case stateAsk:

                questionLayout.requestFocus();

                qrgImage.setVisibility(View.VISIBLE);
                startFlash();
                greenImage.setVisibility(View.VISIBLE);
                greenImage.setAlpha(150);
                redImage.setVisibility(View.VISIBLE);
                redImage.setAlpha(150);
                qrgImage.setImageLevel(0);

                isThisLabel.setText(R.string.isthis);
                isThisLabel.setVisibility(View.VISIBLE);
                isThisLabel.setTextColor(Color.rgb(100, 100, 255));

                yesLabel.setVisibility(View.VISIBLE);
                yesLayoutParams.setMargins(0, 0, 20, 0);
                yesLayoutParams.setMargins(0, 0, 20, 0);
                yesLabel.setLayoutParams(yesLayoutParams);

                noLayoutParams.setMargins(20, 0, 0, 0);
                noLabel.setLayoutParams(noLayoutParams);
                noLabel.setVisibility(View.VISIBLE);
                noLayoutParams.setMargins(20, 0, 0, 0);
                yesLabel.setTextColor(Color.argb(255, 100, 255, 100));
                noLabel.setTextColor(Color.argb(255, 255, 0, 0));

                qrgImage.setVisibility(View.VISIBLE);
                qrgImage.setImageLevel(0);
                qrgImage.setAlpha(255);
                greenImage.setVisibility(View.VISIBLE);
                greenImage.setAlpha(150);
                redImage.setVisibility(View.VISIBLE);
                redImage.setAlpha(150);

                questionEdit.setEnabled(true);
                questionEdit.setBackgroundResource(R.drawable.layout_main_ask_initial);
                questionEdit.setTextColor(getResources().getColor(R.color.text_edit_question));
                questionEdit.setVisibility(View.VISIBLE);

                // Hides the soft keyboard when a view holds focus. With nothing focused there is
                // no window token to use.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View view = this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Compares the counts from the finished question before they are cleared below, so
                // the clearing must stay after this check. A yes win also makes the star menu item
                // visible from then on and saves that.
                if (yesCount > noCount && complimentsEnabled) {
                    showCheckboxDialog(R.string.msg_compliments_title, R.string.msg_compliments_description, R.string.result_check);
                    starVisible = true;
                    savePreferences();
                }

                // Because the counts are cleared here, every path back to asking, stateResultAd
                // included, starts the next question with empty dot rows.
                yesCount = 0;
                noCount = 0;
                noResultShown = false;
                yesResultShown = false;

                sphereLayout.setVisibility(View.GONE);

                setMenuItemsVisible(true);

                currentState = stateAsk;

                break;
            // Dims the images and labels while the user types. The flash stops so that it does not
            // overwrite qrgImage's alpha.
            case stateEdit:

                stopFlash();
                analytics.sendEvent(buildScreenText(),
                        R.string.category_question_operations,
                        R.string.action_question_write_text);

                qrgImage.setAlpha(75);
                redImage.setAlpha(45);
                greenImage.setAlpha(45);

                isThisLabel.setTextColor(Color.argb(75, 100, 100, 255));
                yesLabel.setTextColor(Color.argb(75, 100, 255, 100));
                noLabel.setTextColor(Color.argb(75, 255, 0, 0));

                questionEdit.setBackgroundResource(R.drawable.layout_main_ask_edit);

                setMenuItemsVisible(false);

                currentState = stateEdit;

                break;
            // The editor stays locked while tickRunnable runs, and an empty question is hidden
            // rather than shown as an empty box.
            case stateThinking:

                stopFlash();
                qrgImage.setAlpha(150);

                isThisLabel.setVisibility(View.VISIBLE);
                isThisLabel.setText(R.string.thinking);
                isThisLabel.setTextColor(Color.rgb(100, 100, 255));

                yesLabel.setTextColor(Color.argb(80, 100, 255, 100));
                noLabel.setTextColor(Color.argb(150, 255, 0, 0));

                questionEdit.setEnabled(false);
                questionEdit.setBackgroundResource(R.drawable.layout_main_ask_running);
                questionEdit.setTextColor(getResources().getColor(R.color.text_edit_question_running));
                if (questionEdit.getText().toString().length() <= 0) {
                    questionEdit.setVisibility(View.INVISIBLE);
                }

                if (scoreEnabled) {
                    sphereLayout.setVisibility(View.VISIBLE);
                } else {
                    sphereLayout.setVisibility(View.GONE);
                }

                setMenuItemsVisible(false);

                currentState = stateThinking;

                break;
            // Only hides the menu and records the state; touchListener moves it on to stateEdit.
            case stateTouch:
                setMenuItemsVisible(false);
                currentState = stateTouch;
                break;
            // Hides the weight images and the label so that only the answer remains. In
            // tickRunnable, showResult runs right after this call.
            case stateResult:
                stopFlash();

                greenImage.setVisibility(View.INVISIBLE);
                redImage.setVisibility(View.INVISIBLE);

                isThisLabel.setVisibility(View.INVISIBLE);

                yesLabel.setTextColor(Color.argb(255, 100, 255, 100));
                noLabel.setTextColor(Color.argb(255, 255, 0, 0));

                questionEdit.setEnabled(false);
                questionEdit.setTextColor(getResources().getColor(R.color.text_edit_question));

                if (scoreEnabled) {
                    sphereLayout.setVisibility(View.VISIBLE);
                } else {
                    sphereLayout.setVisibility(View.GONE);
                }

                setMenuItemsVisible(false);

                currentState = stateResult;

                break;

            // Not a resting state: it may schedule an ad and then passes straight to stateAsk, so
            // currentState never keeps this value.
            case stateResultAd:
                if (shouldShowAdvertising() && accessCounter.shouldShow()) {

                    adScheduledTime = System.currentTimeMillis();

                    Log.d("ADV", "Show Adv Ogury - Scheduled");

                    // adHandler requests the ad 1700 ms later, when the screen is already back in
                    // the ask state.
                    adHandler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    interstitialAd.scheduleAd();
                                }
                            },
                            1700
                    );
                }

                setMenuItemsVisible(false);

                // Goes back to the question
                setState(stateAsk);
                break;

            // Only hides the menu and records the state.
            case stateSettings:
                setMenuItemsVisible(false);

                currentState = stateSettings;
                break;

            default:
                break;
        }
    }

    /**
     * Result code 10 shows yes and 20 shows no. The other label is removed, the kept label's
     * margin is zeroed, the central image switches to image level 1 or 2, and the editor
     * background shows the answer colour. Other codes change nothing.
     */
    private void showResult(int result) {
        switch (result) {
            case 10:
                yesLabel.setVisibility(View.VISIBLE);
                yesLayoutParams.setMargins(0, 0, 0, 0);
                noLabel.setVisibility(View.GONE);
                qrgImage.setImageLevel(1);

                questionEdit
                        .setBackgroundResource(R.drawable.layout_main_ask_result_yes);
                break;
            case 20:
                noLabel.setVisibility(View.VISIBLE);
                noLayoutParams.setMargins(0, 0, 0, 0);
                yesLabel.setVisibility(View.GONE);
                qrgImage.setImageLevel(2);

                questionEdit.setBackgroundResource(R.drawable.layout_main_ask_result_no);
                break;
            default:
                break;
        }
    }

    private void showMessageRes(int resId) {
        showMessage(getString(resId));
    }

    private String buildScreenText() {
        // Fills the placeholders of the screen_initial template. With vibration on, both
        // recordings present and sound off, it gives the vibration text and an empty sound part.
        // If either recording file is missing, the missing-sound text is used whatever
        // soundEnabled holds.
        String text = getString(R.string.screen_initial);

        // Inserts vibration string
        if (vibrationEnabled) {
            text = text.replace("{vibra}",
                    getString(R.string.screen_initial_replace_vibra));
        } else {
            text = text.replace("{vibra}", "");
        }

        // Inserts sound string
        if (new File(noAudioPath).exists() && new File(yesAudioPath).exists()) {
            if (soundEnabled) {
                text = text
                        .replace("{sound}",
                                getString(R.string.screen_initial_replace_sound));
            } else {
                text = text.replace("{sound}", "");
            }
        } else {
            text = text
                    .replace("{sound}",
                            getString(R.string.screen_initial_replace_missingsound));
        }

        return text;
    }

    /**
     * Drives the thinking animation by reposting itself on mainHandler with a growing delay, then
     * showing the answer on its final run. askQuestion posts it after resetting tickCount.
     */
    private Runnable tickRunnable = new Runnable() {
        long delay;

        @Override
        public void run() {

            // stateLimit + 4 is 11, so frames run for tickCount 0 to 10 and the twelfth run
            // produces the answer.
            if (tickCount < stateLimit + 4) {
                updateTickAnimation();

                // The delay grows quadratically and is capped at 500 ms. Tick 0 waits 150, tick 5
                // waits 275 and tick 8 waits 470; tick 9 (555) and tick 10 (650) are capped to
                // 500. With the initial 26 ms, the answer appears about 3.4 seconds after the tap.
                delay = (tickCount * tickCount * 5) + 150;
                if (delay > 500) {
                    delay = 500;
                }

                mainHandler.postDelayed(this, delay);
                ++tickCount;
            } else {
                tickCount = 0;
                // The result state is set first so that its property changes do not overwrite what
                // showResult applies next.
                setState(stateResult);

                // With scoring on, the answer follows the counted ticks and a tie counts as yes.
                // Otherwise only a session result equal to randomEngine.DOWN_RESULT gives no.
                boolean answerYes = scoreEnabled ? noCount <= yesCount : randomEngine.runSession() != randomEngine.DOWN_RESULT;

                if(answerYes){
                    showResult(10);

                    if(soundEnabled){
                        new SoundTask().execute(new String[]{yesAudioPath});
                    }

                    if(vibrationEnabled){
                        // The pattern starts at once: three 200 ms pulses separated by 200 ms
                        // pauses; -1 means no repeat.
                        vibrator.vibrate(new long[] { 0, 200, 200, 200, 200, 200 }, -1);
                    }

                    yesResultShown = true;
                } else {
                    showResult(20);

                    if(soundEnabled){
                        new SoundTask().execute(new String[]{noAudioPath});
                    }

                    if (vibrationEnabled) {
                        // A single 800 ms pulse for no, not repeated.
                        vibrator.vibrate(new long[]{0, 800}, -1);
                    }

                    noResultShown = true;
                }

                sphereView.invalidate();
                qrgImage.setAlpha(255);

                // Counted after every answer. The sound suggestion fires on the 3rd, 6th and 9th
                // result and so on, while its flags allow it. accessCondition also compares
                // against this counter.
                ++ resultCount;

                // Maybe we have to suggest the use of sounds!
                if (neverUsedSounds && resultCount % 3 == 0 && soundAlertEnabled) {
                    showMicrophoneDialog(R.string.snd_title, R.string.snd_description, R.string.result_check);
                }
            }
        }
    };

    /**
     * Alternates which weight image is bright: even ticks make red 220 and green 60, odd ticks the
     * reverse. With scoring on, each frame adds one session result to the yes or no count that
     * ResultView draws.
     */
    private void updateTickAnimation() {
        if (tickCount % 2 == 0) {
            greenImage.setAlpha(60);
            redImage.setAlpha(220);
        } else {
            greenImage.setAlpha(220);
            redImage.setAlpha(60);
        }

        if(scoreEnabled){
            if(randomEngine.runSession() == randomEngine.DOWN_RESULT ) {
                noCount++;
            } else {
                yesCount++;
            }
        }

        sphereView.invalidate();
    }

    /**
     * Both weights must lie in 1..5; a stored value outside that range would index past the
     * arrays.
     */
    private void updateWeightImages(){
        greenImage.setImageResource(greenImages[weightGreen -1 ]);
        redImage.setImageResource(redImages[weightRed -1 ]);
    }

    /**
     * Shows the weighted images and attaches their listeners when balance is enabled
     */
    private void updateBalanceListeners() {
        if (balanceEnabled) {
            updateWeightImages();
            greenImage.setOnClickListener(weightGreenClickListener);
            redImage.setOnClickListener(weightRedClickListener);
        } else {
            greenImage.setImageResource(R.drawable.layout_main_img_green);
            redImage.setImageResource(R.drawable.layout_main_img_red);
            // With the listeners cleared, taps on the plain images do nothing while balance is
            // off, including the return from edit mode that those listeners offer.
            greenImage.setOnClickListener(null);
            redImage.setOnClickListener(null);
        }
    }

    /**
     * Reports the question-length bucket, switches to the thinking state and starts the tick
     * animation 26 ms later. tickCount is reset before posting, so the delays start from 150 ms.
     */
    private void askQuestion() {
        analytics
                .sendEvent(buildScreenText(),
                        R.string.category_question_operations,
                        R.string.action_question_click,
                        R.string.label_question_click, "{0}",
                        getQuestionLengthBucket(), 0);
        setState(stateThinking);
        tickCount = 0;
        mainHandler.postDelayed(tickRunnable, 26);
    }

    /**
     * Maps the typed length to a coarse bucket for analytics: empty gives "= 0", 14 characters "<
     * 15", 20 characters "< 35", 49 characters "< 50", and 50 or more ">= 50".
     */
    private String getQuestionLengthBucket() {
        String bucket;

        int length = questionEdit.getText().toString().length();

        if (length <= 0) {
            bucket = "= 0";
        } else if (length < 15) {
            bucket = "< 15";
        } else if (length < 35) {
            bucket = "< 35";
        } else if (length < 50) {
            bucket = "< 50";
        } else {
            bucket = ">= 50";
        }

        return bucket;
    }

    /**
     * Reads the stored file rather than the fields, so a value stored after loadPreferences ran
     * still counts. The checks go in order: no-advertising purchase and infinite stars hide ads.
     * When alreadyBought is set, ads show only once free stars reach 0 or less (a missing key
     * counts as 1). Otherwise ads show only when ZM0.interstitialAdsEnabled is true.
     */
    private boolean shouldShowAdvertising() {
        boolean isShowing;

        // Stays false when no branch applies, for example with no purchase flags set,
        // alreadyBought false and ads disabled by the checker.
        isShowing = false;

        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_file_name_shared),
                MODE_PRIVATE);

        if (preferences.getBoolean(getString(R.string.pref_no_advertising), false)) {
            Log.d("ADV", "evaluate: pref_no_advertising=" + preferences.getBoolean(getString(R.string.pref_no_advertising), false));
            // Do not display
            isShowing = false;
        } else if (preferences.getBoolean(getString(R.string.pref_has_infinite_stars), false)) {
            Log.d("ADV", "evaluate: pref_has_infinite_stars=" + preferences.getBoolean(getString(R.string.pref_has_infinite_stars), false));
            // Do not display
            isShowing = false;
        } else if (alreadyBought) {
            Log.d("ADV", "evaluate: pref_nr_free_stars=" + preferences.getInt(getString(R.string.pref_nr_free_stars), 1));
            if (preferences.getInt(getString(R.string.pref_nr_free_stars), 1) <= 0) {
                // Display
                isShowing = true;
            } else {
                // Do not display
                isShowing = false;
            }
        } else if (ZM0.interstitialAdsEnabled) {
            // ZM0.interstitialAdsEnabled holds advertisingChecker.isAdsEnabled() from onCreate,
            // and later updates from adStateListener.
            Log.d("ADV", "evaluate: finally show ADV");
            isShowing = true;
        }

        return isShowing;
    }

    /**
     * Handles clicks on the question image
     */
    View.OnClickListener questionClickListener = new View.OnClickListener() {
        // A tap asks the question in the ask state, leaves edit mode in the edit state and
        // dismisses a shown result. Taps while thinking or in other states are ignored.
        public void onClick(View view) {
            switch (currentState) {
                case stateAsk:
                    askQuestion();
                    break;
                case stateEdit:
                    setState(stateAsk);
                    break;
                // stateResultAd already returns to stateAsk and clears the counts there. The
                // clearing and redraw here repeat that after the compliments check has run.
                case stateResult:
                    setState(stateResultAd);
                    yesCount = 0;
                    noCount = 0;
                    noResultShown = false;
                    yesResultShown = false;
                    sphereView.invalidate();
                    break;
            }
        }
    };

    /**
     * In the ask state with balance on, each tap moves one step toward yes: green rises to at most
     * 5 and red falls to at least 1. From 3/3 a tap gives 4/2, then 5/1, and further taps stay at
     * 5/1 while raiseBias is still called each time.
     */
    View.OnClickListener weightGreenClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (currentState) {
                case stateAsk:
                    if (balanceEnabled) {
                        weightGreen = ((weightGreen + 1) < 5 ? (weightGreen + 1): 5);
                        weightRed = ((weightRed - 1) > 1 ? (weightRed - 1) :1);

                        updateWeightImages();
                        randomEngine.raiseBias();
                        saveWeightPreferences();
                    }
                    break;
                case stateEdit:
                    setState(stateAsk);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Mirror of the green handler: from 3/3 a tap gives green 2 and red 4, then 1/5, and it stays
     * there while lowerBias is still called each time.
     */
    View.OnClickListener weightRedClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (currentState) {
                case stateAsk:
                    if (balanceEnabled) {
                        weightRed = ((weightRed + 1) < 5 ? (weightRed + 1): 5);
                        weightGreen = ((weightGreen - 1) > 1 ? (weightGreen - 1) :1);

                        updateWeightImages();
                        randomEngine.lowerBias();
                        saveWeightPreferences();
                    }
                    break;
                case stateEdit:
                    setState(stateAsk);
                    break;
                default:
                    break;
            }
        }
    };

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean focused) {
        }
    };

    /**
     * Touching the editor in the ask or touch state enters edit mode. Returning false lets the
     * editor still process the touch, so focus and the keyboard work as usual.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (currentState) {
                case stateAsk:
                    setState(stateEdit);
                    break;
                case stateTouch:
                    setState(stateEdit);
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Pulses qrgImage every 125 ms. From the start values the alpha climbs by 10 to 250; after
     * that, steps of -5 take it down to 135 and steps of +10 take it back up, so it stays between
     * 135 and 255. At 250, for example, the next value would be 260, so flashStep becomes -5 and
     * the alpha becomes 245.
     */
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("HANDLER", "Run Flash " + System.currentTimeMillis());

            int newAlpha = flashAlpha + flashStep;
            if (newAlpha > 255) {
                flashStep = -5;
            }

            if (newAlpha < 135) {
                flashStep = 10;
            }

            flashAlpha = flashAlpha + flashStep;

            qrgImage.setAlpha(flashAlpha);
            flashHandler.postDelayed(this, 125);
        }
    };

    /**
     * Starts the pulse from alpha 0 with step 15 only when no chain is running, so repeated calls
     * from setState and onResume do not stack extra posts.
     */
    private void startFlash() {
        if (!flashRunning) {
            flashAlpha = 0;
            flashStep = 15;
            flashRunning = true;
            flashHandler.post(flashRunnable);
        }
    }

    /**
     * Draws a row of green dots for yesCount and, below it, a row of red dots for noCount, reading
     * the activity's static counters. The row of the answer shown gets smaller, brighter dots on
     * top.
     */
    private static class ResultView extends View {
        Paint paint;
        int radius;
        int gap;

        public ResultView(Context context) {
            super(context);

            setFocusable(true);

            paint = new Paint();
        }

        final float baseSize = 11.0f;

        /**
         * Six radii tall, enough for both rows: the red row's centre sits at 3 radii plus half a
         * gap, so its bottom is at about 4.35 radii.
         */
        public int computeHeight() {
            return (radius * 2) * 3;
        }

        final float spacingRatio = 0.7f;

        /**
         * The radius is width/29 truncated and the gap is 0.7 radius truncated. A width of 1080
         * pixels gives radius 37, gap 25, height 222, and dot i centred at x = 37 + 99i.
         */
        public void setViewWidth(int width) {
            radius = (int) (width / 29.0f);
            gap = (int) (spacingRatio * radius);
            setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, computeHeight()));
        }

        int measuredWidth = 0;

        /**
         * Dot i in each row is centred at radius + i·(gap + 2·radius). The yes row is at y =
         * radius and the no row at y = 3·radius + gap/2. Dots beyond the view's edge fall outside
         * the drawn area.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            paint.setColor(Color.GREEN);
            paint.setAlpha(150);
            for (int i = 0; i < yesCount; i++) {
                canvas.drawCircle(radius + i * (gap + 2 * radius), radius,
                        radius, paint);
            }
            if(yesResultShown){
                paint.setAlpha(240);
                for (int i = 0; i < yesCount; i++) {
                    canvas.drawCircle(radius + i * (gap + 2 * radius), radius,
                            radius / 2, paint);
                }
            }

            paint.setColor(Color.RED);
            paint.setAlpha(150);
            for (int i = 0; i < noCount; i++) {
                canvas.drawCircle(radius + i * (gap + 2 * radius), radius * 3
                        + (gap / 2), radius, paint);
            }
            if(noResultShown){
                paint.setAlpha(240);
                for (int i = 0; i < noCount; i++) {
                    canvas.drawCircle(radius + i * (gap + 2 * radius), radius * 3
                            + (gap / 2), radius / 2, paint);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * ZM0.isNetworkConnected holds the last NetworkMonitor result. onCreate sets it false before the
     * first check. startNoAdvertisingBuy and the no-ads menu item require it.
     */
    NetworkMonitor.ConnectionListener connectionListener = new NetworkMonitor.ConnectionListener() {
        @Override
        public void onConnectionResult(boolean value) {
            ZM0.isNetworkConnected = value;

        }
    };

    /**
     * To prompt user for a rating
     */
    RatingPrompt.RatingListener ratingListener = new RatingPrompt.RatingListener() {
        // Each answer to the rating prompt is reported against the plain initial screen name, and
        // a failed prompt is recorded as skipped.
        @Override
        public void onRated() {
            analytics
                    .sendEvent(R.string.screen_initial,
                            R.string.category_rating,
                            R.string.action_rating_done);
        }

        @Override
        public void onLater() {
            analytics
                    .sendEvent(R.string.screen_initial,
                            R.string.category_rating,
                            R.string.action_rating_skipped);
        }

        @Override
        public void onFailed() {
            analytics
                    .sendEvent(R.string.screen_initial,
                            R.string.category_rating,
                            R.string.action_rating_skipped);

        }
    };

    /**
     * To get notified when advertising is ready and displayed
     */
    PresageAds.AdListener adListener = new PresageAds.AdListener() {
        // Each callback of the interstitial ad reports one analytics event under the advertising
        // category, with its own label.
        @Override
        public void onAdNotAvailable() {
            analytics
                    .sendEvent(buildScreenText(),
                            R.string.category_advertising,
                            R.string.action_adv_activate,
                            R.string.label_adv_not_found);
        }

        @Override
        public void onAdAvailable() {
            analytics
                    .sendEvent(buildScreenText(),
                            R.string.category_advertising,
                            R.string.action_adv_activate,
                            R.string.label_adv_found);
        }

        @Override
        public void onAdClosed() {
            analytics
                    .sendEvent(buildScreenText(),
                            R.string.category_advertising,
                            R.string.action_adv_activate,
                            R.string.label_adv_closed);
        }

        @Override
        public void onAdError() {
            analytics
                    .sendEvent(buildScreenText(),
                            R.string.category_advertising,
                            R.string.action_adv_activate,
                            R.string.label_adv_error);
        }

        @Override
        public void onAdDisplayed() {
            analytics
                    .sendEvent(buildScreenText(),
                            R.string.category_advertising,
                            R.string.action_adv_activate,
                            R.string.label_adv_displayed);
        }
    };

    /**
     * Only stores the latest flag for shouldShowAdvertising; the fromCache argument is not used.
     */
    AdvertisingChecker.StateListener adStateListener = new AdvertisingChecker.StateListener() {
        @Override
        public void onStateChanged(boolean adsEnabled, boolean fromCache) {
            ZM0.interstitialAdsEnabled = adsEnabled;
        }
    };

    /**
     * Ignores the value passed in and always answers with the last value stored in
     * ZM0.country.
     */
    AdvertisingChecker.CountryResolver countryResolver = new AdvertisingChecker.CountryResolver() {
        @Override
        public String resolveCountry(final String country) {
            return ZM0.country;
        }
    };

    /**
     * Keeps the access counter thresholds unchanged
     */
    AccessCounter.Thresholds accessThresholds = new AccessCounter.Thresholds() {

        @Override
        public int adjustMinHours(int minHours) {
            return minHours;
        }

        @Override
        public int adjustMinAccessCount(int minAccessCount) {
            return minAccessCount;
        }
    };

    /**
     * Ads are allowed once the answers shown by this activity reach a threshold that falls as the
     * number of recorded accesses grows.
     */
    AccessCounter.Condition accessCondition = new AccessCounter.Condition() {

        /**
         * Makes the calculation of the threshold depending on number of previous accesses
         *
         * @return how many results we wait for before displaying an ad
         */
        private int requiredAccessCount() {
            // locFraction = 20 / count²: 1 access gives 20, 2 give 5, 5 give 0.8 and 10 give 0.2.
            // A random 0 or 1 is added and the sum rounded, so 2 accesses need 5 or 6 answers and
            // 10 accesses need 0 or 1. With a count of 0, the float division yields infinity and
            // Math.round returns Integer.MAX_VALUE. The random field is replaced by a new Random
            // on each call.
            float locFraction = 20.0f / (accessCounter.getAccessCount() * accessCounter.getAccessCount());
            random = new Random();
            int randomStep = random.nextInt(2);
            Log.d("ADV", "calculate: nrAccess=" + accessCounter.getAccessCount()
                    + ", locFraction=" + locFraction + ", random=" + randomStep + ", answersOnQuestions=" + resultCount
                    + ", result=" + Math.round(randomStep + locFraction));
            return Math.round(locFraction + randomStep);
        }

        @Override
        public boolean check() {
            // resultCount is restored on recreation but starts at 0 in each new activity, so this
            // condition counts answers since the screen was first opened.
            return resultCount >= requiredAccessCount();
        }
    };

    /**
     * Overrides no callback and keeps only the interface's default behaviour.
     */
    AccessCounter.RuleListener accessRuleListener = new AccessCounter.RuleListener() {};

    /**
     * Connects LocationHelper to the activity: a resolved country is stored in ZM0.country, and
     * the permission check may trigger the runtime request.
     */
    LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {

        @Override
        public void onLocationResolved(final String country) {
            ZM0.country = country;
        }

        @Override
        public boolean hasPermission() {
            // Answers false while the permission is missing and, if asking is still allowed and no
            // request is pending, issues one request. When the permission is held, every call
            // enables asking again and persists that.
            boolean hasPermission = true;

            if (!hasLocationPermission()) {
                hasPermission = false;
                if (locationCanAsk && !locationAsked) {
                    locationAsked = true;
                    requestLocationPermission();
                }
            } else {
                locationCanAsk = true;
                saveLocationPreference();
            }

            return hasPermission;
        }
    };
}
