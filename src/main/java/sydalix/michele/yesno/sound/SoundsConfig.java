/*
 * Screen where the user records and replays two short clips, one for yes and one for no, each kept
 * as a .3gp file at the root of external storage. onCreate prepares the window, network and ad
 * monitors, analytics, volume, file paths and views, and finally a SoundRecorderPlayer subclass
 * whose callbacks swap icons and hide the other three sound buttons while something runs. All four
 * sound buttons share soundClickListener, which points the recorder at the yes or no file and
 * toggles start or stop by its state. The done, help and buy buttons share another listener. After
 * a confirmation dialog and with the network flag set, buying opens NoAdvertisingBuy for a result.
 * onStop mutes any volume it raised and releases the recorder.
 */
package sydalix.michele.yesno.sound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.analytics.Tracker;

import java.io.File;

import sydalix.michele.yesno.NetworkMonitor;
import sydalix.michele.yesno.NoAdvertisingBuy;
import sydalix.michele.yesno.Notifier;
import sydalix.michele.yesno.R;
import sydalix.michele.yesno.ZM0;
import sydalix.michele.yesno.ads.AdBanner;
import sydalix.michele.yesno.ads.AdvertisingChecker;

public class SoundsConfig extends Activity{
    /**
     * Set to this activity in onCreate; startBuyActivity casts it back to Activity.
     */
    Context context;
    
    private AdvertisingChecker adManager;
    private AdBanner adBanner;
    private NetworkMonitor networkMonitor;
	private Notifier analyticsTracker;
	private Tracker appTracker;
	private AudioManager audioManager;
	private boolean volumeRaised;
    
	/**
	 * Static, so every instance shares them; initSoundPaths recomputes them on each onCreate.
	 */
	private static String storageDir = null;
	private static String yesAudioPath = null;
	private static String noAudioPath = null;
	
	ImageButton yesRecButton;
	ImageButton yesPlayButton;
	ImageButton noRecButton;
	ImageButton noPlayButton;
	Button completedButton;
	Button helpButton;
	Button buyButton;
	
	
	private AlertDialog.Builder dialogBuilder;
	private Intent buyIntent;
	/**
	 * Matched in onActivityResult. As a constant it can serve as a switch case.
	 */
	private final int buyRequestCode = 20;
	
	/**
	 * The four sound buttons; the listener setup, hide and refresh loops all walk this array.
	 */
	private int[] soundButtonIds = {
			R.id.snd_yes_rec_stop,
			R.id.snd_yes_play,
			R.id.snd_no_rec_stop,
			R.id.snd_no_play
			};
	
	private SoundRecorderPlayer soundRecorder = null;
	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case buyRequestCode:
                // RESULT_OK is logged as a purchase; any other code, including backing out, is
                // logged as a cancel.
                if(resultCode == RESULT_OK) {
                    analyticsTracker.sendScreen(R.string.screen_no_advertising_bought);
                }
                else {
                    analyticsTracker.sendScreen(R.string.screen_user_cancels_buying);
                }
                break;
                
            default:
                break;

        }
    }
	
    /**
     * INVISIBLE rather than GONE keeps the remaining button in place, since the layout does not
     * shift.
     */
    private void hideOtherSoundButtons(int exceptId)
	{
		for (int i = 0; i < soundButtonIds.length; i++) 
		{
			if (soundButtonIds[i] != exceptId)
				SoundsConfig.this.<ImageButton> findViewById(soundButtonIds[i]).setVisibility(View.INVISIBLE);
		}
	}
    
    private void showMessage(final String content)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(content);
		dialog.setNeutralButton("OK", null);
		dialog.create().show();
	}
    
    private void showMessageResource(int messageId)
	{
		showMessage(getString(messageId));
	}
    
    /**
     * Raises the music stream only when it is muted, to two thirds of its maximum: a maximum of 15
     * gives 15 * 2 / 3 = 10. volumeRaised tells onStop to mute it again; onRestart raises it back.
     */
    private void setupVolume()
    {
    	// Hardware volume keys now change the music stream, the one the beep tones use.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) SoundsConfig.this.getSystemService(AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (current == 0)
		{
			volumeRaised = true;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (max * 2 / 3), 0);
		}
    }
    	
    
    /**
     * Must run before bindViews, whose refreshSoundButtons builds File objects from these paths.
     */
    private void initSoundPaths()
    {
    	storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		yesAudioPath = storageDir + "/yes_audio.3gp";
		noAudioPath = storageDir + "/no_audio.3gp";
    }
    
    private void bindViews()
    {
    	yesRecButton = (ImageButton) findViewById(R.id.snd_yes_rec_stop);
		yesPlayButton = (ImageButton) findViewById(R.id.snd_yes_play);
		noRecButton = (ImageButton) findViewById(R.id.snd_no_rec_stop);
		noPlayButton = (ImageButton) findViewById(R.id.snd_no_play);
		completedButton = (Button) findViewById(R.id.snd_btn_completed);
		completedButton.setOnClickListener(helpBuyClickListener);
		helpButton = (Button) findViewById(R.id.snd_btn_help);
		helpButton.setOnClickListener(helpBuyClickListener);
		buyButton = (Button) findViewById(R.id.snd_btn_buy);
		buyButton.setOnClickListener(helpBuyClickListener);


		// Correzioni grafiche varie
		noRecButton.setImageResource(R.drawable.button_record);

		// Associo il metodo presso onClickListener a tutti i pulsanti audio
		for (int i = 0; i < soundButtonIds.length; i++)
			SoundsConfig.this.<ImageButton> findViewById(soundButtonIds[i]).setOnClickListener(soundClickListener);

		// Sets the initial visibility: a play button stays hidden until its file has been
		// recorded.
		refreshSoundButtons();
		updateBuyButton();
    }
    
    /**
     * Also called on each onResume, so changed purchase flags or ad state show when the screen
     * returns.
     */
    private void updateBuyButton() {
    	if(shouldShowAds()) buyButton.setVisibility(View.VISIBLE);
    	else buyButton.setVisibility(View.GONE);
    }
    
    private void createRecorder()
    {
    	// Built after bindViews because every callback below uses the button fields.
    	soundRecorder = new SoundRecorderPlayer()
		{
			// Called after a failed start or stop. It restores the icons of the failed mode, play or
			// record.
			@Override
			protected void onSoundReset(int soundMode)
			{
				refreshSoundButtons();
				if (soundMode == modePlay)
				{
					// Su play correggo in caso di errore grafico
					yesPlayButton.setImageResource(R.drawable.button_play);
					noPlayButton.setImageResource(R.drawable.button_play);
				} else if (soundMode == modeRecord)
				{
					// Su rec correggo in caso di errore grafico
					yesRecButton.setImageResource(R.drawable.button_record);
					noRecButton.setImageResource(R.drawable.button_record);
				} // Non c'è il none in questo metodo..
			}

			@Override
			protected void onRecordStarted(int soundMode, int soundButtonId)
			{
				// soundButtonId is the button that started, so its own icon turns into stop while
				// the rest are hidden.
				SoundsConfig.this.<ImageButton> findViewById(soundButtonId).setImageResource(R.drawable.button_stop);
				hideOtherSoundButtons(soundButtonId);
			}

			@Override
			protected void onRecordStopped(int soundMode, int soundButtonId) 
			{
				// The record icon comes back, and refreshSoundButtons now shows the play button
				// for the file just written.
				SoundsConfig.this.<ImageButton> findViewById(soundButtonId).setImageResource(R.drawable.button_record);
				refreshSoundButtons();
			}

			@Override
			protected void onPlayStarted(int soundMode, int soundButtonId)
			{
				SoundsConfig.this.<ImageButton> findViewById(soundButtonId).setImageResource(R.drawable.button_stop);
				hideOtherSoundButtons(soundButtonId);
			}

			@Override
			protected void  onPlayStopped(int soundMode, int soundButtonId)
			{
				// Called both from stopPlayback and when the file ends on its own.
				SoundsConfig.this.<ImageButton> findViewById(soundButtonId).setImageResource(R.drawable.button_play);
				refreshSoundButtons();
			}

		};
		// Recordings end by themselves 3000 ms after capture starts, which comes after the 200 ms
		// start tone.
		soundRecorder.setMaxSeconds(3);
    }
    
    private void refreshSoundButtons() 
    {
		// All four are made visible before the play buttons are rechecked, so buttons hidden
		// during an operation come back.
		for (int i = 0; i < soundButtonIds.length; i++)
		{
			ImageButton btn = SoundsConfig.this.<ImageButton> findViewById(soundButtonIds[i]);
			if (btn.getVisibility() == View.INVISIBLE)
				btn.setVisibility(View.VISIBLE);
		}
		// Example: after recording only yes, the no play button stays hidden because no_audio.3gp
		// is absent.
		if (!(new File(yesAudioPath).exists())) 
			yesPlayButton.setVisibility(View.INVISIBLE);
		if (!(new File(noAudioPath).exists()))
			noPlayButton.setVisibility(View.INVISIBLE);
	}
    
	/**
	 * Any of the three purchase flags, checked in this order, turns ads off. Without them, ads
	 * follow ZM0.bannerAdsEnabled, which adManager updates.
	 */
	private boolean shouldShowAds() {
		boolean flagResult = false;
		SharedPreferences sharedPref = getSharedPreferences(
				getString(R.string.pref_file_name_shared), Context.MODE_PRIVATE);
		// Se l'utente ha già acquistato la rimozione della pubblicità, aka
		// "nessunanoia" - optout - no advertising, ritorno false (non faccio
		// provvedere l'adBanner a mostrarla) e mi fermo qui
		if (sharedPref.getBoolean(
				getString(R.string.pref_no_advertising), false)) {
			Log.d("ADV", "evaluate: pref_no_advertising="
					+ sharedPref.getBoolean(
							getString(R.string.pref_no_advertising), false));
			return flagResult;
		}// Fine if ha già acquistato la rimozione pubblicità
			// Se l'utente ha acquistato le stelline infinite, ritorno false
			// (non lo faccio provvedere l'adBanner a mostrarla) e mi fermo qui
		else if (sharedPref.getBoolean(
				getString(R.string.pref_has_infinite_stars), false)) {
			Log.d("ADV", "evaluate: pref_has_infinite_stars="
					+ sharedPref.getBoolean(
							getString(R.string.pref_has_infinite_stars), false));
			return flagResult;
		}// Fine if ha già acquistato stelle infinite
			// Se l'utente ha acquistato le stelline, ritorno false (non lo faccio provvedere l'adBanner a mostrarla)
							// e mi fermo qui
		else if (sharedPref.getBoolean(
						getString(R.string.pref_has_already_bought), false)) {
					Log.d("ADV", "evaluate: has_already_bought="
									+ sharedPref
											.getBoolean(getString(R.string.pref_has_already_bought),
													false));
					return flagResult;
		}
		else if (ZM0.bannerAdsEnabled)
		{
				Log.d("ADV", "evaluate: finally show ADV");
				flagResult = true;
		}
		return flagResult;
	}
    
    private void showBuyDialog()
    {
    	// The offer is logged before the dialog appears, whatever the user then chooses.
    	analyticsTracker.sendScreen(R.string.screen_no_advertising_offer);
		// Dialog
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(getString(R.string.no_adv_alert_content));
		// Add the buttons
		dialogBuilder.setPositiveButton(R.string.yes /* OK */, new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id) 
		           {
		               // User clicked OK button
		        	   analyticsTracker.sendScreen(R.string.screen_no_advertising_start_buying);
			 		   startBuyActivity();
		           }
		       });
		dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
		           public void onClick(DialogInterface dialog, int id) 
		           {
		               // User cancelled the dialog
		        	   analyticsTracker.sendScreen(R.string.screen_user_cancels_buying);
			 		   showMessageResource(R.string.operation_cancelled);
		           }
		       });
		dialogBuilder.show();
    }
    
    private void startBuyActivity()
	{
    	// ZM0.isNetworkConnected holds the last result from the NetworkMonitor listener. When that
    	// result is false, the buy screen is not opened and a message is shown instead.
    	if(ZM0.isNetworkConnected)
    	((Activity) context).startActivityForResult(buyIntent, buyRequestCode);
    	else showMessageResource(R.string.internet_for_stars);
	}
	
	
	void loadPreferences() {
		SharedPreferences settings = getSharedPreferences(getString(R.string.pref_file_name_shared), MODE_PRIVATE);
	}
	
	void commitPreferences() {
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.pref_file_name_shared), MODE_PRIVATE).edit();
		editor.apply();
	}
	
	Button.OnClickListener helpBuyClickListener = new Button.OnClickListener() 
	{
		public void onClick(final View v)
		{
			switch(v.getId()) {
			case R.id.snd_btn_completed: {
				analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_exit_ok);
				// finish() leads to onStop, which releases the recorder.
				finish();
			}//Fine case
			break;
			case R.id.snd_btn_help: {
				analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_help);
				final StringBuilder message = new StringBuilder();
				// Five help strings joined by newlines, with none after the last.
				message.append(getString(R.string.snd_help_1)).append("\n")
						.append(getString(R.string.snd_help_2)).append("\n")
						.append(getString(R.string.snd_help_3)).append("\n")
						.append(getString(R.string.snd_help_4)).append("\n")
						.append(getString(R.string.snd_help_5));
				showMessage(message.toString());
	   		}//Fine case
			break;
			case R.id.snd_btn_buy: {
				// The offer appears only while ads would be shown, the same rule that sets the buy
				// button's visibility.
				if(shouldShowAds())
					showBuyDialog();
			}//Fine case
			break;
			}//Fine switch
		}//Fine onClick
	};//Fine View.OnClickListener

	View.OnClickListener soundClickListener = new View.OnClickListener() 
	{
		public void onClick(final View v)
		{
			// Clicks during a transition, such as the 200 ms start tone or a stop, are dropped, so
			// a double tap cannot start a second operation.
			if (soundRecorder.isBusy()) return;
			switch (v.getId()) 
			{
			case R.id.snd_yes_rec_stop:
			case R.id.snd_yes_play:
				// The path matters only for a start; a stop acts on the recorder or player already
				// open.
				soundRecorder.setFilePath(yesAudioPath);
				break;
			case R.id.snd_no_rec_stop:
			case R.id.snd_no_play:
				soundRecorder.setFilePath(noAudioPath);
				break;
			}
			switch (v.getId())
			{
			case R.id.snd_yes_rec_stop:
				// Idle means nothing runs, so the click starts; otherwise the same button stops.
				// Only the stop is sent to analytics.
				if (soundRecorder.isIdle())
					soundRecorder.startRecording(R.id.snd_yes_rec_stop);
				else
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_stop_recording, R.string.label_yes, 0);
					soundRecorder.stopRecording();
				}
				break;
			case R.id.snd_yes_play:
				if (soundRecorder.isIdle())
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_play, R.string.label_yes, 0);
					soundRecorder.startPlayback(R.id.snd_yes_play);
				} else 
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_stop_playing, R.string.label_yes, 0);
					soundRecorder.stopPlayback();
				}
				break;
			case R.id.snd_no_rec_stop:
				if (soundRecorder.isIdle())
					soundRecorder.startRecording(R.id.snd_no_rec_stop);
				else 
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_stop_recording, R.string.label_no, 0);
					noRecButton.setImageResource(R.drawable.button_record);// Correggo in caso di velocità eccessiva
					soundRecorder.stopRecording();
				}
				break;
			case R.id.snd_no_play:
				if (soundRecorder.isIdle())
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_play, R.string.label_no, 0);
					soundRecorder.startPlayback(R.id.snd_no_play);
				} else 
				{
					analyticsTracker.sendEvent(R.string.screen_sounds, R.string.category_sounds, R.string.action_stop_playing, R.string.label_no, 0);
					soundRecorder.stopPlayback();
				}
				break;
			}
			// After a start the recorder is busy while the tone plays or active during playback,
			// so the other buttons stay hidden. After a stop or a failed start it is idle, and the
			// buttons are refreshed.
			if (soundRecorder.isIdle())
				refreshSoundButtons();
			else
				hideOtherSoundButtons(v.getId());
		}
	};//Fine View.OnClickListener
	
	
	private final boolean isPaused = false;
		
		/**
		 * Dei Callback droid
		 */

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      setContentView(R.layout.sounds_buttons);
		      // Kept for startBuyActivity, which calls startActivityForResult through it.
		      context = this;
		      buyIntent = new Intent(this, NoAdvertisingBuy.class);
		      networkMonitor = new NetworkMonitor(this);
		      networkMonitor.setListener(connectionListener);
		      adManager = new AdvertisingChecker(this, "yesno", AdvertisingChecker.AdNetwork.ADWORDS);
		    	adManager.setStateListener(adStateListener);
		    	adManager.setCountryResolver(countryResolver);
		    	// Seeds the shared flag before any listener update, so shouldShowAds has a value
		    	// from the first call.
		    	ZM0.bannerAdsEnabled = adManager.isAdsEnabled();
		      adBanner = new AdBanner(this, R.id.adView);
		      loadPreferences();
		      appTracker = ((ZM0) getApplication()).getTracker(ZM0.TrackerId.APP_TRACKER);
		      analyticsTracker = new Notifier(this, appTracker);
		      analyticsTracker.sendScreen(R.string.screen_sounds);
		    // Order matters: initSoundPaths before bindViews, because refreshSoundButtons reads
		    // the paths, and createRecorder last.
		    setupVolume();
			initSoundPaths();
			bindViews();
			createRecorder();//usa bindviews
		}
		
		NetworkMonitor.ConnectionListener connectionListener = new NetworkMonitor.ConnectionListener() {

			@Override
			public void onConnectionResult(boolean status) {
				// Stores the last result for startBuyActivity, which checks it before opening the
				// buy screen.
				ZM0.isNetworkConnected = status;
			}

		};
		AdvertisingChecker.StateListener adStateListener = new AdvertisingChecker.StateListener() {

			@Override
			public void onStateChanged(boolean adsEnabled, boolean fromCache) {
				// Keeps the shared flag read by shouldShowAds in step with the checker; fromCache
				// is not used.
				ZM0.bannerAdsEnabled = adsEnabled;
			}

		};
		/**
		 * Returns ZM0.country whatever country is passed in.
		 */
		AdvertisingChecker.CountryResolver countryResolver = new AdvertisingChecker.CountryResolver() {

			@Override
			public String resolveCountry(String country) {
				return ZM0.country;
			}

		};
		@Override
		protected void onResume() {
				super.onResume();
				networkMonitor.startCheck(); 
				adManager.checkAds();
				// The banner is loaded only while ads would be shown. updateBuyButton then reads
				// the flags as they stand after checkAds returns.
				if(shouldShowAds())
		        adBanner.ensureLoaded();
				updateBuyButton();
		}

		@Override
		protected void onRestart() {
				super.onRestart();
				// After onStop has muted a raised stream, the volume is 0 again, so setupVolume
				// raises it back to two thirds.
				setupVolume();
		}

		@Override
		protected void onStop() {
				Log.d("ZMLog", "Sounds Settings - OnStop");
				if(volumeRaised)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				commitPreferences();
				// Frees the microphone or file. The same object is reused after onRestart, since
				// onCreate does not run again.
				soundRecorder.release();
				super.onStop();
		}
    
    
}
