/*
 * Drives the main yes/no screen under Robolectric. Each test launches a fresh MainActivity and
 * acts on its views, menu and dialogs. It then checks what the screen shows, what lands in the
 * yesno_preferences file, which activities start and which analytics hits are logged. Tests call
 * Device.run with a span in milliseconds wherever an animation or delay must finish first. ask()
 * is the shared step that taps the sphere and waits for the answer; a second tap returns the
 * screen to the question, so tests that ask repeatedly tap again between answers.
 */
package sydalix.michele.yesno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import sydalix.michele.yesno.sound.SoundsConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by every launch(), so a test that launches twice checks only the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The log is cleared here so logged() only sees analytics hits written during this test.
        Device.setUp();
        ShadowLog.clear();
    }

    private void launch() {
        // setup() carries the activity through create, start and resume, so its views are ready
        // for clicks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences prefs() {
        // The settings file the assertions read; both tests and activity refer to it by this name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("yesno_preferences", Context.MODE_PRIVATE);
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private ImageView sphere() {
        return activity.findViewById(R.id.imgQRG);
    }

    /** Asks by tapping the sphere and runs the tick animation to the answer: true for yes. */
    private boolean ask() {
        sphere().performClick();
        // The first tap only starts the answer, so the label reads Thinking… until the animation
        // ends.
        assertEquals("Thinking…", text(R.id.lblIsthis).getText().toString());
        // The span has to cover the whole tick animation, or the label and level checks below
        // would see a half-finished answer.
        Device.run(4000);
        boolean yes = text(R.id.lblYes).getVisibility() == View.VISIBLE;
        // Exactly one of the two labels stays visible once an answer is shown.
        assertEquals(yes, text(R.id.lblNo).getVisibility() != View.VISIBLE);
        // Level 1 means yes and 2 means no; 0 is the idle sphere, as the reset checks in the first
        // test show.
        assertEquals(yes ? 1 : 2, sphere().getDrawable().getLevel());
        return yes;
    }

    /** Whether an analytics hit had this field, such as "&el=Label". */
    static boolean logged(String field) {
        // The field must be followed by a comma or closing brace, so "&cd=Initial Screen" does not
        // match a hit whose field is "&cd=Initial Screen - Sound".
        return ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(l -> l.msg.contains(field + ",") || l.msg.contains(field + "}"));
    }

    /** The next activity started of this class, passing over the others. */
    static Intent nextStarted(android.app.Activity from, Class<?> type) {
        Intent next;
        // Each intent passed over is taken off the queue, so a later call or
        // getNextStartedActivity cannot see it; null comes back once the queue is empty.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Implicit intents such as ACTION_VIEW have no component, hence the null check before
            // comparing class names.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void askingShowsOneAnswerWithItsVibrationThenAsksAgain() {
        launch();
        ((EditText) activity.findViewById(R.id.txtEditQuestion)).setText("Will it rain?");
        boolean yes = ask();
        long[] pattern = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        // A yes vibrates in three 200 ms pulses with 200 ms gaps; a no vibrates once for 800 ms.
        assertTrue(Arrays.toString(pattern), Arrays.equals(pattern, yes ? new long[] {0, 200, 200, 200, 200, 200} : new long[] {0, 800}));
        // "Will it rain?" is 13 characters, so it falls in the "< 15" bucket.
        assertTrue(logged("&el=Question Length < 15"));

        // Tapping after an answer resets the screen: prompt text back, level 0 and both labels
        // shown again.
        sphere().performClick();
        assertEquals("Is this a yes or a no?", text(R.id.lblIsthis).getText().toString());
        assertEquals(0, sphere().getDrawable().getLevel());
        assertEquals(View.VISIBLE, text(R.id.lblYes).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.lblNo).getVisibility());
    }

    @Test
    public void keyboardNextAsksAnEmptyQuestionToo() {
        launch();
        EditText question = activity.findViewById(R.id.txtEditQuestion);
        // The keyboard's Next action asks right away, even with an empty question, and hides the
        // text field while thinking.
        question.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Thinking…", text(R.id.lblIsthis).getText().toString());
        assertEquals(View.INVISIBLE, question.getVisibility());
        Device.run(4000);
        // Any level above 0 means an answer was given despite the empty question.
        assertTrue(sphere().getDrawable().getLevel() > 0);
        assertTrue(logged("&el=Question Length = 0"));
    }

    @Test
    public void questionLengthBuckets() {
        launch();
        EditText question = activity.findViewById(R.id.txtEditQuestion);
        // Each length sits on a boundary: 14 characters still counts as "< 15", while 15, 35 and
        // 50 each move into the next bucket.
        String[][] cases = {{"a".repeat(14), "< 15"}, {"a".repeat(15), "< 35"}, {"a".repeat(35), "< 50"}, {"a".repeat(50), ">= 50"}};
        for (String[] c : cases) {
            question.setText(c[0]);
            ask();
            // The reset tap is needed before the next case; otherwise the next ask() would not
            // find the Thinking… label.
            sphere().performClick();
            assertTrue(c[1], logged("&el=Question Length " + c[1]));
        }
    }

    @Test
    public void balanceWeightsMoveWithinBoundsAndPersist() {
        launch();
        // Choosing the balance item turns weighting on and opens its help dialog.
        shadowOf(activity).clickMenuItem(R.id.action_balance);
        assertTrue(prefs().getBoolean("pref_is_balance_enabled", false));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weighted answers", shadowOf(help).getTitle().toString());
        ((CheckBox) help.findViewById(R.id.checkbox)).setChecked(false);
        assertFalse(prefs().getBoolean("pref_alert_help_weight", true));

        ImageView green = activity.findViewById(R.id.imgGreen);
        // One green tap moves a point from red to green, giving 4 and 2; the two weights keep a
        // sum of 6.
        green.performClick();
        assertEquals(4, prefs().getInt("pref_weight_green", 0));
        assertEquals(2, prefs().getInt("pref_weight_red", 0));
        assertEquals(R.drawable.layout_main_img_green_w_4, shadowOf(green.getDrawable()).getCreatedFromResId());
        green.performClick();
        // Only the first of these two taps counts: green stops at 5 and red at 1.
        green.performClick();
        assertEquals(5, prefs().getInt("pref_weight_green", 0));
        assertEquals(1, prefs().getInt("pref_weight_red", 0));

        ImageView red = activity.findViewById(R.id.imgRed);
        // From 5 and 1, four red taps reach 1 and 5; the last two are held by the bounds.
        for (int i = 0; i < 6; i++) {
            red.performClick();
        }
        assertEquals(1, prefs().getInt("pref_weight_green", 0));
        assertEquals(5, prefs().getInt("pref_weight_red", 0));
        assertEquals(R.drawable.layout_main_img_red_w_5, shadowOf(red.getDrawable()).getCreatedFromResId());

        // Choosing the item again turns weighting off and returns the green image to its plain
        // drawable.
        shadowOf(activity).clickMenuItem(R.id.action_balance);
        assertFalse(prefs().getBoolean("pref_is_balance_enabled", true));
        assertEquals(R.drawable.layout_main_img_green, shadowOf(green.getDrawable()).getCreatedFromResId());
        // Taps are ignored while weighting is off, so green stays at 1.
        green.performClick();
        assertEquals(1, prefs().getInt("pref_weight_green", 0));
    }

    @Test
    public void optionsMenuItems() {
        launch();
        // clickMenuItem takes an item id; here id 0 turns vibration off and logs that.
        shadowOf(activity).clickMenuItem(0);
        assertFalse(prefs().getBoolean("pref_vibration", true));
        assertTrue(logged("&el=Vibration Off"));

        shadowOf(activity).clickMenuItem(R.id.action_volume);
        assertFalse(prefs().getBoolean("pref_is_sound_enabled", true));

        shadowOf(activity).clickMenuItem(3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        shadowOf(activity).clickMenuItem(5);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(6);
        // nextStarted passes over any other activity started along the way.
        assertNotNull(nextStarted(activity, MainHelp.class));
    }

    @Test
    public void helpOpensAfterFourSecondsAndSavesItsCheckbox() {
        launch();
        // Nothing starts after 3900 ms; another 200 ms crosses the four-second delay.
        Device.run(3900);
        assertEquals(null, nextStarted(activity, MainHelp.class));
        Device.run(200);
        Intent help = nextStarted(activity, MainHelp.class);
        assertNotNull(help);

        // The help screen is built from the very intent the main screen started.
        ActivityController<MainHelp> helpController = Robolectric.buildActivity(MainHelp.class, help).setup();
        MainHelp helpScreen = helpController.get();
        CheckBox again = helpScreen.findViewById(R.id.chkMhelpAgain);
        assertTrue(again.isChecked());
        again.setChecked(false);
        helpScreen.findViewById(R.id.btnMhelpOk).performClick();
        assertTrue(helpScreen.isFinishing());
        // The preference is checked only after the help screen is paused.
        helpController.pause();
        assertFalse(prefs().getBoolean("pref_main_show_help", true));

        launch();
        // A relaunch with five seconds of running and no help screen shows the saved choice is
        // honoured.
        Device.run(5000);
        assertEquals(null, nextStarted(activity, MainHelp.class));
    }

    @Test
    public void soundsMenuAsksBothPermissionsWithRationaleThenOpensSoundsScreen() {
        launch();
        PackageManager pm = activity.getPackageManager();
        // Setting the rationale flag for the microphone makes a denial show the explanation
        // dialog.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        shadowOf(activity).clickMenuItem(R.id.action_sounds_cfg);
        // Request code 10 is the microphone request.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("The microphone is needed to record your answer sounds.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shadow grant comes before the result call, so any permission check inside the
        // handler agrees with the granted result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The storage request, code 20, follows only once the microphone is granted.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(20, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(SoundsConfig.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Opening the sounds screen clears the never-used-sounds flag.
        assertFalse(prefs().getBoolean("pref_never_used_sounds", true));
    }

    @Test
    public void microphoneSuggestionEveryThirdAnswerUntilUnticked() {
        launch();
        for (int i = 1; i <= 3; i++) {
            ask();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may be an older one, so it must also be showing and carry the
            // Answer sounds title.
            boolean suggestion = latest != null && latest.isShowing() && "Answer sounds".equals(shadowOf(latest).getTitle().toString());
            assertEquals(i == 3, suggestion);
            // On the third answer the suggestion stays open for unticking, so no reset tap is
            // made.
            if (!suggestion) {
                sphere().performClick();
            }
        }
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox)).setChecked(false);
        assertFalse(prefs().getBoolean("pref_alert_use_sounds", true));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the dialog does not reset the sphere; this tap does.
        sphere().performClick();
        for (int i = 0; i < 3; i++) {
            ask();
            sphere().performClick();
        }
        // Three further answers, as many as brought the suggestion before, leave no dialog showing
        // after unticking.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void screenTextPlaceholders() throws Exception {
        launch();
        // At first vibration is on and neither recording exists, and the screen name says both.
        assertTrue(logged("&cd=Initial Screen - Vibration - Missing Sound"));
        File storage = Environment.getExternalStorageDirectory();
        // Creating both recording files drops the Missing Sound part from the screen name.
        assertTrue(new File(storage, "yes_audio.3gp").createNewFile());
        assertTrue(new File(storage, "no_audio.3gp").createNewFile());
        // Id 0 turns vibration off, as optionsMenuItems shows, so the Vibration part goes too.
        shadowOf(activity).clickMenuItem(0);
        assertTrue(logged("&cd=Initial Screen - Sound"));
        shadowOf(activity).clickMenuItem(R.id.action_volume);
        // With sound off the name is bare; logged() requires an exact field, so longer names
        // cannot satisfy this.
        assertTrue(logged("&cd=Initial Screen"));
    }

    @Test
    public void backWhileAskingConfirmsExitAndLogsRecordingsLeft() {
        launch();
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short run lets the steps that follow the Exit button take place before the checks.
        Device.run(10);
        assertTrue(activity.isFinishing());
        assertTrue(logged("&el=Left Recordings Never Used"));
    }
}
