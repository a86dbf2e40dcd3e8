/*
 * Wraps one MediaRecorder or MediaPlayer behind a small state machine, so a single file is either
 * recorded to or played back, one operation at a time. state moves from idle to busy to active,
 * then back through busy to idle. Every start call is refused unless state is idle. mode records
 * whether the last start was play or record and is passed to the abstract callbacks, which a
 * subclass uses to update its UI. Recording is framed by short beep tones, and the real
 * recorder.start() and the optional auto-stop run later on the Handler, so after startRecording
 * returns true the object reports busy for about 200 ms. release() frees whichever native object
 * is still held and is meant for when the owner stops.
 */
package sydalix.michele.yesno.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public abstract class SoundRecorderPlayer 
{
	/**
	 * Used as recorder output and player source and read at each start, so setFilePath must come
	 * before startRecording or startPlayback to switch files.
	 */
	private String filePath = "";
	/**
	 * Not reset when an operation ends, so it only means something together with state.
	 */
	private int mode;
	/**
	 * Public instance constants, so a subclass can compare the soundMode its callbacks receive.
	 */
	public final int modeNone = 0;
	public final int modePlay = 1;
	public final int modeRecord = 2;
	/**
	 * idle: nothing runs; busy: a start or stop is in progress, including the 200 ms start-tone
	 * window; active: recording or playing. Starts happen only from idle, stops only from active.
	 */
	private int state;
	private final int stateIdle = 0;
	private final int stateActive = 1;
	private final int stateBusy = 2;
	/**
	 * -1 means no automatic stop; otherwise the recording limit in seconds.
	 */
	private int maxSeconds = -1;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	/**
	 * Caller-supplied id, echoed back in the callbacks so the owner knows which button to update.
	 */
	private int currentSoundId;
	/**
	 * Bound to the looper of the constructing thread, so the delayed start, the auto-stop and the
	 * tone releases all run on that thread.
	 */
	private Handler handler = new Handler();
	
	protected abstract void onSoundReset(int soundMode);
	protected abstract void onRecordStarted(int soundMode, int soundButtonId);
	protected abstract void onRecordStopped(int soundMode, int soundButtonId);
	protected abstract void onPlayStarted(int soundMode, int soundButtonId);
	protected abstract void onPlayStopped(int soundMode, int soundButtonId);
	
	/**
	 * Handles the natural end of the file. Afterwards state is idle, so a later stopPlayback
	 * returns false.
	 */
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
	    public void onCompletion(MediaPlayer player) 
	    {
	        SoundRecorderPlayer.this.player.release();
	        SoundRecorderPlayer.this.player = null;
	        SoundRecorderPlayer.this.onPlayStopped(SoundRecorderPlayer.this.mode, SoundRecorderPlayer.this.currentSoundId);
	    	SoundRecorderPlayer.this.state = stateIdle;
	    }
	};
	
	// Stops the recording automatically once the maximum duration has elapsed
	private Runnable autoStopTask = new Runnable()
	{
		public void run()
		{
			// Only a recording still in progress is stopped; any other state leaves the task
			// without effect.
			if(state == stateActive && mode == modeRecord)
				stopRecording();
		}
	};
	
	private void scheduleAutoStop() {
		// Example: setMaxSeconds(3) posts the task 3000 ms after recording really starts; the -1
		// default posts nothing.
		if(this.maxSeconds == -1) return;
		handler.postDelayed(autoStopTask, this.maxSeconds * 1000);
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public boolean stopPlayback() {
		// Returns false when idle or during a transition; true only if stop, release and the
		// callback all complete without throwing.
		if(state == stateIdle || state == stateBusy) return false;
		if(mode != modePlay || player == null) return false;
		boolean result = true;
    	try {
    		state = stateBusy;
	   		player.stop();
            player.release();
            player = null;
            onPlayStopped(mode, currentSoundId);
            state = stateIdle;
    	}
        catch(Exception e) {
        	result = false;
        }
        return result;
	}
	
	public boolean stopRecording() {
		if(state == stateIdle || state == stateBusy) return false;
		if(mode != modeRecord || recorder == null) return false;
		boolean result = true;
        state = stateBusy;
		try {
			// The pending timer is removed first, so it cannot fire for this recording later.
			handler.removeCallbacks(autoStopTask);
			recorder.stop();
	        recorder.release();
	        recorder = null;
	        // The stop beep plays for 600 ms on the music stream, and its generator is freed on
	        // the handler after the same 600 ms.
	        final ToneGenerator stopTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
	        stopTone.startTone(ToneGenerator.TONE_PROP_BEEP2, 600);
	        handler.postDelayed(new Runnable()
	        {
	        	public void run()
	        	{
	        		stopTone.release();
	        	}
	        }, 600);
	        onRecordStopped(mode, currentSoundId);
	        state = stateIdle;
		}
		catch(Exception e) {
			// A failed stop, e.g. with no audio captured yet, frees the recorder all the same.
			if(recorder != null) {
				recorder.release();
				recorder = null;
			}
			onSoundReset(mode);
			state = stateIdle;
        	result = false;
        }
		return result;
	}
	
	public boolean startRecording(int soundButtonId)
	{
		if(state == stateActive || state == stateBusy) return false;
		mode = modeRecord;
		state = stateBusy;
		recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder requires this order: source, format, file, encoder, then prepare.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        	recorder.prepare();
        }
        catch (IOException e) {
            Log.e("ZMSound", "prepare() failed");
            recorder.release();
            recorder = null;
            state = stateIdle;
            return false;
        }
        catch (IllegalStateException e) {
            Log.e("ZMSound", "prepare() failed");
            recorder.release();
            recorder = null;
            state = stateIdle;
            return false;
        }
        catch (Exception e) {
            Log.e("ZMSound", "generic exception");
            recorder.release();
            recorder = null;
            onSoundReset(mode);
            state = stateIdle;
            return false;
        }     	
    	// Only after prepare succeeds is the id stored and onRecordStarted called, so the stop
    	// icon shows while the tone plays and state is still busy.
    	this.currentSoundId = soundButtonId;
    	onRecordStarted(mode, currentSoundId);
    	final ToneGenerator startTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    	startTone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    	// Start recording only after the start tone has played
    	handler.postDelayed(new Runnable()
		{
			public void run()
			{
				startTone.release();
				// A release during the start tone has freed the recorder: nothing is started.
				if(recorder == null) {
					state = stateIdle;
					return;
				}
				state = stateActive;
				recorder.start();
				scheduleAutoStop();
			}
		}, 200);
    	// true means the recording is prepared and scheduled, not yet capturing.
    	return true;
	}
	
	public boolean startPlayback(int soundButtonId)
	{
		if(state == stateActive || state == stateBusy) return false;
		state = stateBusy;
		mode = modePlay;
    	player = new MediaPlayer();
    	player.setVolume(1, 1);
        // The completion listener ends a playback that runs to the end; stopPlayback ends one the
        // user interrupts.
        player.setOnCompletionListener(completionListener);    
        boolean result = true;
        try { 
        	player.setDataSource(filePath);
            player.prepare();
            player.start();            
            state = stateActive;
           	this.currentSoundId = soundButtonId;
            onPlayStarted(mode, soundButtonId);
        }   
        catch (IOException e){
        	Log.e("ZMSound", "prepare() failed");
        	player.release();
        	player = null;
        	onSoundReset(mode);
            state = stateIdle;
            result = false;
        }
        catch (Exception e) {
        	Log.e("ZMSound", "generic exception");
        	player.release();
        	player = null;
        	onSoundReset(mode);
            state = stateIdle;
            result = false;
        }
        return result;
	}
	
	/**
	 * Stops only an active operation, then frees any recorder or player still held. That includes
	 * one prepared during the 200 ms start window, whose delayed runnable then finds recorder
	 * null. No stopped callbacks are fired.
	 */
	public void release()
	{
		if(mode == modePlay && state == stateActive) {
			player.stop();
			state = stateIdle;
		}
		if(mode == modeRecord && state == stateActive) {
			handler.removeCallbacks(autoStopTask);
			try {
				recorder.stop();
			}
			catch(RuntimeException e) {
				// Stopped with no audio captured yet: the recorder is released below all the same.
			}
			state = stateIdle;
		}
		if(recorder != null) {
        	recorder.release();
        	recorder = null;
        }
		if(player != null) {
        	player.release();
        	player = null;
        }
	}
	
	public boolean isIdle() {
		return state == stateIdle;
	}
	
	public boolean isBusy() {
		return state == stateBusy;
	}
	
	public void setMaxSeconds(int seconds) {
		// Zero or negative turns the limit off: setMaxSeconds(0) stores -1.
		if(seconds > 0) this.maxSeconds = seconds;
		else this.maxSeconds = -1;
	}
	public SoundRecorderPlayer(String filePath) {
        this.filePath = filePath;
        mode = modeNone;
        state = stateIdle;
        maxSeconds = -1;
    }
	
	/**
	 * Leaves filePath null, so setFilePath must be called before any start.
	 */
	public SoundRecorderPlayer() {
		this(null);
    }
        
}
