/*
 * Tests, under Robolectric, the screen that records and plays the yes and no answer sounds, and
 * the main screen's playing of the recording that matches its answer. Sound files sit in the
 * external storage directory. They are made playable by creating them and registering media info
 * with ShadowMediaPlayer, and each MediaPlayer created is collected in played through the create
 * listener. Timed steps such as the start tone and the recording limit are passed with Device.run.
 * The recorder inside the screen is read through Device.field.
 */
package sydalix.michele.yesno.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sydalix.michele.yesno.Device;
import sydalix.michele.yesno.MainActivity;
import sydalix.michele.yesno.R;

@RunWith(RobolectricTestRunner.class)
public class SoundsConfigTest {
    /**
     * Shadows of every MediaPlayer created after setUp, in order, so its size counts the players
     * made, not the sounds heard.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
    private File storage;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        storage = Environment.getExternalStorageDirectory();
        // Registered before any screen is built so that players made during a screen's setup are
        // counted too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
    }

    private void playable(String name) throws Exception {
        File file = new File(storage, name);
        assertTrue(file.createNewFile());
        // The path gets a duration of 1000 ms and no preparation delay; ShadowMediaPlayer has no
        // media info for paths not registered this way, and createNewFile above returns false if
        // the file already exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static int visibility(SoundsConfig screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void recordStopsAfterThreeSecondsHidingTheOtherButtonsMeanwhile() throws Exception {
        SoundsConfig screen = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_yes_play));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_no_play));

        screen.findViewById(R.id.snd_yes_rec_stop).performClick();
        // After 300 ms the recorder exists, and while it records the other answer's record button
        // is hidden.
        Device.run(300);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_no_rec_stop));
        MediaRecorder recorder = (MediaRecorder) Device.field(Device.field(screen, "soundRecorder"), "recorder");
        assertEquals(new File(storage, "yes_audio.3gp").getAbsolutePath(),
                ((ShadowMediaRecorder) Shadow.extract(recorder)).getOutputPath());
        // 3000 ms more takes the recording past its limit, after which the other record button is
        // shown again without a second tap.
        Device.run(3000);
        assertEquals(View.VISIBLE, visibility(screen, R.id.snd_no_rec_stop));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_yes_play));
    }

    @Test
    public void leavingTheScreenWhileRecordingLeavesTheRecorderReady() throws Exception {
        ActivityController<SoundsConfig> controller = Robolectric.buildActivity(SoundsConfig.class).setup();
        SoundsConfig screen = controller.get();
        SoundRecorderPlayer sound = (SoundRecorderPlayer) Device.field(screen, "soundRecorder");
        // Set up and started directly, not through the button, so the screen is left the moment
        // recording begins, before any time passes.
        sound.setFilePath(new File(storage, "yes_audio.3gp").getAbsolutePath());
        assertTrue(sound.startRecording(R.id.snd_yes_rec_stop));
        // left during the start tone, then while recording
        controller.pause().stop();
        Device.run(300);
        // Twice: coming back, tapping record, letting 300 ms pass and leaving again must each
        // leave a recorder in place.
        for (int i = 0; i < 2; i++) {
            controller.restart().start().resume();
            screen.findViewById(R.id.snd_yes_rec_stop).performClick();
            Device.run(300);
            assertNotNull(Device.field(sound, "recorder"));
            controller.pause().stop();
        }
    }

    /** The device's recorder, failing where a test says. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Name of the method that should throw; any other value lets both calls through. Being
         * static, it keeps what the last test set.
         */
        static String failing = "";

        @Implementation
        protected void setAudioSource(int source) {
            // Throwing before the super call means the shadow records nothing from the failed
            // call.
            if (failing.equals("setAudioSource")) throw new RuntimeException("setAudioSource failed");
            super.setAudioSource(source);
        }

        @Implementation
        protected void stop() {
            if (failing.equals("stop")) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aFailedRecorderSetupOrStopGivesTheButtonsBack() throws Exception {
        SoundsConfig screen = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        SoundRecorderPlayer sound = (SoundRecorderPlayer) Device.field(screen, "soundRecorder");
        // The first round fails when recording is set up, the second when it is stopped; each must
        // end with the screen back at rest before the next begins.
        for (String failing : new String[] {"setAudioSource", "stop"}) {
            FailingRecorder.failing = failing;
            screen.findViewById(R.id.snd_yes_rec_stop).performClick();
            Device.run(300);
            // In the stop round the start succeeded, so a second tap is what calls the failing
            // stop.
            if (failing.equals("stop")) screen.findViewById(R.id.snd_yes_rec_stop).performClick();
            assertTrue(sound.isIdle());
            assertNull(Device.field(sound, "recorder"));
            assertEquals(View.VISIBLE, visibility(screen, R.id.snd_no_rec_stop));
            // The record button must show the record image again, not the stop image it had while
            // recording.
            assertEquals(R.drawable.button_record, shadowOf(((ImageButton) screen.findViewById(R.id.snd_yes_rec_stop)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void playButtonsShowForExistingFilesAndPlayThem() throws Exception {
        playable("no_audio.3gp");
        SoundsConfig screen = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_yes_play));
        assertEquals(View.VISIBLE, visibility(screen, R.id.snd_no_play));

        screen.findViewById(R.id.snd_no_play).performClick();
        // Tapping play creates one player; while it plays, the yes record button is hidden and the
        // play button shows the stop image; a second tap stops and gives the button back.
        assertEquals(1, played.size());
        assertEquals(View.INVISIBLE, visibility(screen, R.id.snd_yes_rec_stop));
        assertEquals(R.drawable.button_stop, shadowOf(((android.widget.ImageButton) screen.findViewById(R.id.snd_no_play)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.snd_no_play).performClick();
        assertEquals(View.VISIBLE, visibility(screen, R.id.snd_yes_rec_stop));
    }

    @Test
    public void helpShowsTheFiveLines() {
        SoundsConfig screen = Robolectric.buildActivity(SoundsConfig.class).setup().get();
        screen.findViewById(R.id.snd_btn_help).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // String.split drops trailing empty strings, so a trailing newline in the message would
        // not add a sixth line.
        assertEquals(5, message.split("\n").length);
        assertTrue(message.startsWith(screen.getString(R.string.snd_help_1)));
        screen.findViewById(R.id.snd_btn_completed).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAnswerPlaysItsRecordingWithSoundOn() throws Exception {
        // Both files exist so whichever answer is given has a recording to play.
        playable("yes_audio.3gp");
        playable("no_audio.3gp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.txtEditQuestion)).setText("Sound?");
        main.findViewById(R.id.imgQRG).performClick();
        Device.run(4000);
        // Waits until the first player also has a data source, not only until it exists.
        Device.waitFor(() -> played.size() > 0 && played.get(0).getDataSource() != null);
        assertEquals(1, played.size());
        // The test does not fix the answer; the visible yes label decides which file must have
        // been played.
        boolean yes = main.findViewById(R.id.lblYes).getVisibility() == View.VISIBLE;
        assertEquals(DataSource.toDataSource(new File(storage, yes ? "yes_audio.3gp" : "no_audio.3gp").getAbsolutePath()),
                played.get(0).getDataSource());
    }
}
