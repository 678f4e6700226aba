/*
 * Drives one shared Android MediaPlayer for a script engine; every field is static, so all
 * instances share the player, its state and its event queue. Script calls such as openURL, playAt,
 * pause, stop, allSuspend and allResume change playerStatus or raise pending flags. The engine's
 * periodic run() call then delivers the queued (type, param) events to AndroidAVEngine.onEvent,
 * attaches the display, starts prepareAsync, applies volume and carries out any pending stop,
 * pause or play. MediaPlayer and SurfaceHolder callbacks update the same fields. playerStatus is
 * the internal phase: 1 after setDataSource, 2 after prepareAsync, 3 when prepared or a seek
 * completes, 4 after start, 5 after stop, 6 after pause, 7 on completion, 8 on error. state is the
 * value last reported to the engine.
 */
package com.braletec.android.rmengineport.avengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.VideoArea;
import com.braletec.shared.ScriptExposed;

import java.io.IOException;

public class AndroidVideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * Set by construct and passed with every event that run() delivers to AndroidAVEngine.onEvent.
	 */
	private static int engineId;

	private static boolean videoAreaReady = false;

	/**
	 * Pending flags are set by the script-facing methods and consumed by run(). They let an action
	 * wait until the surface is attached or preparation has finished.
	 */
	private static boolean displayPending = false;
	private static boolean prepareNeeded = false;
	private static boolean playPending = false;
	private static boolean stopPending = false;
	private static boolean pausePending = false;
	private static AndroidVideoPlayer instance;
	public static boolean surfaceReady = false;
	/**
	 * Replaced by a fresh MediaPlayer in resetPlayer after release, so callbacks must be
	 * registered again through setupPlayer once playerStatus is back to 0.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();
	private static int volumeLevel = 5;
	private static boolean muted = false;
	private static boolean volumeDirty = true;
	private static boolean videoSizeKnown = false;
	private static int videoWidth = -1;
	private static int videoHeight = -1;
	private static String mediaUrl;
	/**
	 * Playback position saved by allSuspend for allResume; -1 means no position is saved.
	 */
	private static int savedPosition = -1;

	private static boolean isLocalSource;
	private static boolean resumeOnResume = false;

	/**
	 * While true, openURL, the prepare step in run() and stop() raise no state events, so a
	 * suspend/resume reload is not reported to the engine. onPrepared clears it again.
	 */
	private static boolean suppressStateEvents = false;


	private static int playerStatus = 0;
	private static int state = 0;

	private static int bufferPercent = 0;

	/**
	 * eventCount counts ints, not events, because each event takes two slots (type, then param).
	 * The queue grows by 8 ints (four events) at a time.
	 */
	private static int eventCount = 0;
	private static int eventQueueCapacity = 8;
	private static int[] eventQueue = new int[eventQueueCapacity];
	private static Object eventLock = new Object();

	private static int pendingSeekPosition;

	// Queues an event (type, param) for delivery to the engine from run()
    private static void enqueueEvent(int type, int param) {
		// eventCount is always even and the capacity is a multiple of 8, so a full queue only
		// happens when eventCount equals the capacity. For example, with capacity 8 and count 8,
		// the queue grows to 16 and the first 8 ints (capacity − 8) are copied, which leaves room
		// for the new pair.
		synchronized (AndroidVideoPlayer.eventLock) {
            if (eventCount + 1 > eventQueueCapacity) {
                int[] oldQueue = eventQueue;
                eventQueueCapacity += 8;
                eventQueue = new int[eventQueueCapacity];
                System.arraycopy(oldQueue, 0, eventQueue, 0, eventQueueCapacity - 8);
            }
    		eventQueue[eventCount++] = type;
    		eventQueue[eventCount++] = param;
    	}
	}

	public static int[] getVideoSize()
	{
		// Null until onVideoSizeChanged fires for the current source; openURL clears the known
		// size when it loads a new source.
		return videoSizeKnown? (new int[] {videoWidth, videoHeight}) : null;
	}
	
	/**
	 * A pending seek is done first and playPending is left set. onSeekComplete then sets status 3,
	 * and a later run() starts playback from the sought position. Without a seek, start is
	 * deferred while a video area exists but its surface is not ready.
	 */
	private void startPlayback() {
		if (-1 == pendingSeekPosition) {
			if (!videoAreaReady || surfaceReady) {
				mediaPlayer.start();
				state = 5;
				enqueueEvent(0, 5);
				playerStatus = 4;
				playPending = false;
			} else {
				playPending = true;
			}
		} else {
			mediaPlayer.seekTo(pendingSeekPosition);
			pendingSeekPosition = -1;
			playPending = true;
		}
	}

	/**
	 * Sets the device-wide STREAM_MUSIC volume, not the player's own volume, which setupPlayer
	 * fixes at 1.0. Muting writes 0, and unmuting restores volumeLevel.
	 */
	private static void applyVolume() {
        if (AndroidVideoPlayer.muted) {
            AppContext.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            AppContext.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AndroidVideoPlayer.volumeLevel, 0);
        }

		volumeDirty = false;
	}

	/**
	 * Registers the single shared instance as the listener for every MediaPlayer callback. openURL
	 * calls it only when playerStatus is 0, which includes the state right after resetPlayer.
	 */
	private void setupPlayer() {
		if (instance == null) instance = new AndroidVideoPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(instance);
		mediaPlayer.setOnPreparedListener(instance);
		mediaPlayer.setOnCompletionListener(instance);
		mediaPlayer.setOnSeekCompleteListener(instance);
		mediaPlayer.setOnBufferingUpdateListener(instance);
		mediaPlayer.setOnVideoSizeChangedListener(instance);
		mediaPlayer.setVolume(1.0f, 1.0f);
	}

	/**
	 * Releases the old player and forgets any suspend state. volumeDirty makes the next run() push
	 * the volume again, and the 0 state event is queued for the engine.
	 */
	private void resetPlayer() {
		mediaPlayer.release();
		resumeOnResume = false;
		savedPosition = -1;
		suppressStateEvents = false;
		mediaPlayer = new MediaPlayer();
		volumeDirty = true;

		playerStatus = 0;
		state = 0;
		enqueueEvent(0, 0);
	}

	private void setupVideoArea() {
		if (instance == null) instance = new AndroidVideoPlayer();
		// surfaceReady is set as soon as the video area is finalized; surfaceDestroyed and close
		// later clear it.
		videoAreaReady = VideoArea.finalizeVideoArea((byte) 2);
		if (videoAreaReady) {
			surfaceReady = true;
			AppContext.surfaceHolder.addCallback(instance);
		}
	}

	@ScriptExposed
	public void allResume() {
		// There are three resume paths. A local clip that was playing restarts at its saved
		// position. A local clip that was paused reloads, seeks there and pauses again through
		// pausePending. A stopped player silently reloads the stored URL.
		if (resumeOnResume) {
			resumeOnResume = false;
			playAt(savedPosition);
			savedPosition = -1;
		} else if (savedPosition != -1) {
			pendingSeekPosition = savedPosition;
			savedPosition = -1;
			pausePending = true;
			openURL(mediaUrl);
		} else if (playerStatus == 5) {
			suppressStateEvents = true;
			openURL(mediaUrl);
		}
	}

	@ScriptExposed
	public void allSuspend() {
		// Only local sources remember their position; rtsp and http streams are just stopped.
		// stop() runs in every case.
		if (isLocalSource) {
			if (playerStatus == 6) {
				savedPosition = mediaPlayer.getCurrentPosition();
				suppressStateEvents = true;
			} else if (mediaPlayer.isPlaying()){
				resumeOnResume = true;
				savedPosition = mediaPlayer.getCurrentPosition();
				suppressStateEvents = true;
			}
		}
		stop();
	}

	@ScriptExposed
	public void close() {
		// resetPlayer also puts playerStatus back to 0, so the next openURL registers the
		// callbacks again through setupPlayer.
		resetPlayer();
		if (videoAreaReady) {
			AppContext.surfaceHolder.removeCallback(AndroidVideoPlayer.instance);
			VideoArea.onVideoOutputStop((byte) 2);
		}
		videoAreaReady = false;
		surfaceReady = false;
	}

	@ScriptExposed
	public void construct(int id)
	{
		engineId = id;
	}

	@ScriptExposed
	public void destroy() {
		// Undelivered events are discarded, not passed to the engine.
		if (playerStatus != 0) {
			close();
		}
		synchronized (eventLock) {
	        eventCount = 0;
	    }
	}

	@ScriptExposed
	public int getCurrentTime() {
		// Returns -2 when the player is neither playing nor at status 5, or when the player
		// throws. Returns 0 when stopped.
		int result = -2;
		try {
			if (mediaPlayer.isPlaying())
				result = mediaPlayer.getCurrentPosition();
			else if (playerStatus == 5)
				result = 0;
		} catch (Exception e) {}
		return result;
	}

	@ScriptExposed
	public int getDuration() {
		// Returns -1 until a data source has passed status 1, so getDuration is never asked of a
		// player that has not started preparing.
		if (playerStatus != 0 && playerStatus != 1) {
			return mediaPlayer.getDuration();

		} else {
			return -1;
		}
	}

	@ScriptExposed
	public int[] getLevel(int code) {
		int[] result = null;
		// Only code 1 is handled, giving {100, bufferPercent}; every other code returns null.
		switch (code) {
			case 1:
				result = new int[] {100, bufferPercent};
			break;
		}
		return result;
	}

	@ScriptExposed
	public String getMediaParamValue(String name) {
		return null;
	}

	@ScriptExposed
	public int getState() {
		return state;
	}

	@ScriptExposed
	public int[] getVideoFrameSize() {
		return AndroidVideoPlayer.getVideoSize();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercent = percent;
		// Buffering progress while not playing and with no stop pending is reported as state 4.
		if (!stopPending && !mediaPlayer.isPlaying()) {
			state = 4;
			enqueueEvent(0, 4);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Event (5, 0) is queued first. stop() then moves the status from 7 to 5 and, unless
		// suppressed, adds events (6, 0) and (0, 1).
		playerStatus = 7;
		enqueueEvent(5, 0);
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Status 8 makes stop() skip mediaPlayer.stop(), and resetPlayer then replaces the player.
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		playerStatus = 8;
		enqueueEvent(1, 4);
		stop();
		resetPlayer();
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playerStatus = 3;
		// A prepare that finishes during a suppressed reload or a pending stop sends no event but
		// consumes the suppress flag.
		if (!suppressStateEvents && !stopPending) {
			state = 3;
			enqueueEvent(0, 3);
		}
		else {
			suppressStateEvents = false;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		playerStatus = 3;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;
	}

	@ScriptExposed
	public int openURL(String url) {
		int errorCode = 0;

		// Runs after any earlier reset, because resetPlayer returns playerStatus to 0.
		if (playerStatus == 0) {
			setupPlayer();
		}
		
		if (!videoAreaReady) {
			setupVideoArea();
		}

		try {
			mediaUrl = url;
			if ((url.startsWith("rtsp://")) || (url.startsWith("http://"))) {
				isLocalSource = false;
			} else {
				isLocalSource = true;
			}

			// The reset lets setDataSource follow any earlier state. The video size, buffering
			// level and status belong to the old source, so they are cleared.
			mediaPlayer.reset();
			playerStatus = 0;
			videoSizeKnown = false;
			bufferPercent = 0;
			mediaPlayer.setDataSource(url);

			playerStatus = 1;
			if (!suppressStateEvents) {
				state = 1;
				enqueueEvent(0, 1);
			}
			// If the surface is not ready yet, run() attaches the display later and holds back
			// prepareAsync until it has done so.
			if (videoAreaReady) {
				if (surfaceReady) {
					mediaPlayer.setDisplay(AppContext.surfaceHolder);
				} else {
					displayPending = true;
				}
			}

			// Preparation itself happens in the next run(), after any pending display has been
			// attached.
			prepareNeeded = true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			errorCode = 9;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			errorCode = 9;
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = 9;
		}

		return errorCode;
	}

	@ScriptExposed
	public int pause()
	{
		pausePending = false;
		// Pausing is allowed only when prepared (3) or playing (4); any other status returns 6 and
		// changes nothing. A pending pause is cleared either way.
		if (playerStatus == 3 || playerStatus == 4) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			playerStatus = 6;
			state = 6;
			enqueueEvent(0, 6);
			return 0;
		}
		else
			return 6;
	}

	@ScriptExposed
	public int playAt(int position) {

		// Passing -1 leaves any earlier pending seek in place.
		if (position != -1) {
			pendingSeekPosition = position;
		}

		// A stopped or empty player reloads mediaUrl, and run() then prepares it and starts
		// playback once it reaches status 3.
		if (playerStatus == 5 || playerStatus == 0) {
			openURL(mediaUrl);
			playPending = true;
		} else if (playerStatus == 6 || playerStatus == 4 || playerStatus == 3) {
			startPlayback();
		} else {
			// While a source is set, preparing, completed or in error, the play request waits for
			// run().
			playPending = true;
		}
		return 0;
	}

	/**
	 * Events are delivered while eventLock is held, so callbacks that enqueue on other threads
	 * wait until delivery ends. After the events, each pending step is tried in order: display,
	 * prepare, volume, stop, pause, play.
	 */
	@ScriptExposed
    public void run() {
		try {
		// Manage events
		    synchronized (eventLock) {
		    	for (int i = 0; i < eventCount / 2; i++)
				{
			
					AndroidAVEngine.onEvent(engineId, eventQueue[i*2], eventQueue[i*2+1] );
				}
		        eventCount = 0;
		    }
	
		// Attach video drawer
		    if (displayPending && surfaceReady) {
		    	mediaPlayer.setDisplay(AppContext.surfaceHolder);
		    	displayPending = false;
		    }
	
		// Prepare
			if (prepareNeeded && !displayPending) {
				mediaPlayer.prepareAsync();
				playerStatus = 2;
				prepareNeeded = false;
				if (!suppressStateEvents) {
					state = 2;
					enqueueEvent(0, 2);
				}
			}
	
		// Update volume
			if (volumeDirty) {
				applyVolume();
			}
	
		// Stop
			if (stopPending) {
				// A stop requested while the status is 1 or 2 keeps being deferred by stop()
				// itself until onPrepared moves the status to 3.
				stop();
			}
	
		// Pause
			if (pausePending) {
				if (playerStatus == 3 || playerStatus == 4) {
					pause();
				} else if (playerStatus == 6 || playerStatus == 5) {
					pausePending = false;
				}
			}
		
		// Play
			if (playPending && (!videoAreaReady || surfaceReady)) {
				if (playerStatus == 6 || playerStatus == 3) {
					startPlayback();
				} else if (playerStatus == 4) {
					playPending = false;
				}
			}
			
		} catch(Exception e)
		{ 	e.printStackTrace(); }
    }

	@ScriptExposed
	public void setAudioVolume(int level) {
		// Maps a 0–10 level onto the device maximum with integer division. For example, with
		// maxVolume 15, level 5 gives 75 / 10 = 7.
		volumeLevel = AppContext.maxVolume * level / 10;
		volumeDirty = true;
	}

	@ScriptExposed
	public void setMute(boolean mute) {
		muted = mute;
		volumeDirty = true;
	}

	@ScriptExposed
	public boolean setParamValue(String paramName, String paramValue) {
		return false;
	}

	@ScriptExposed
	public int setVideoOutputParams(int x, int y, int width, int height,
			int zWidth, int zHeight, int orientation) {
		VideoArea.onVideoDisplayUpdate((byte) 2, y, x, width, height, orientation, zWidth, zHeight);
		return 0;
	}

	@ScriptExposed
	public int stop()
	{
		// stop() cannot be issued while the data source is only set or still preparing, so it is
		// deferred through stopPending. Status 0 returns 0 without doing anything.
		if (playerStatus == 2 || playerStatus == 1) {
			stopPending = true;
			return 0;
		}
		else if (playerStatus != 0){
			stopPending = false;
			if (playerStatus != 8) {
				mediaPlayer.stop();
			}
			playerStatus = 5;
			if (!suppressStateEvents) {
				enqueueEvent(6, 0);
				state = 1;
				enqueueEvent(0, 1);
			}
			// A stop cancels every deferred display, prepare, play and pause step.
			displayPending = false;
			prepareNeeded = false;
			playPending = false;
			pausePending = false;
			return 0;
		}
		else
			return 0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// With a new surface, playback is restarted at the current position. stop() sets status 5,
		// so playAt reopens the URL with a pending seek to savedPos.
		if (videoAreaReady && mediaPlayer.isPlaying()) {
			int savedPos = mediaPlayer.getCurrentPosition();
			stop();
			playAt(savedPos);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Deferred play steps in run() and startPlayback wait while a video area exists but this
		// flag is false.
		surfaceReady = false;
	}
}
