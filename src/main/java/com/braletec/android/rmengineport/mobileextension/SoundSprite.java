/*
 * Plays short sounds for script code through one shared SoundPool of up to eight streams on the
 * music stream. construct must run before any other call, and destroy releases the pool. addSound
 * loads a file and returns the sample id that play takes, while play returns a stream id for stop.
 * From Froyo on, suspending and resuming all sounds uses SoundPool's autoPause and autoResume;
 * below Froyo it walks the set of stream ids that play recorded.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.lang.reflect.Method;
import java.util.HashSet;

@ScriptExposed
public class SoundSprite
{
    private static SoundPool soundPool = null;
    private static AudioManager audioManager = null;
    /**
     * Created only below Froyo; holds stream ids from successful play calls so allSuspend and
     * allResume can address each one.
     */
    private static HashSet<Integer> loadedStreams = null;

    @ScriptExposed
    static int addSound(String fileName) {
        // SoundPool returns 0 when the load fails, which is mapped to -1 for the script.
        int res = soundPool.load(fileName, 1);
        return (res == 0) ? -1 : res;
    }
    
    @ScriptExposed
    static void allResume() {
        if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO) {
            for (Integer stream : loadedStreams) {
                soundPool.resume(stream);
            }
        } else {
            try {
                Class<?> soundPoolClass = Class.forName("android.media.SoundPool");
                Method autoResumeMethod = soundPoolClass.getMethod("autoResume", new Class<?>[]{});
                autoResumeMethod.invoke(soundPool, new Object[]{});
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    @ScriptExposed
    static void allSuspend() {
        if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO) {
            for (Integer stream : loadedStreams) {
                soundPool.pause(stream);
            }
        } else {
            try {
                Class<?> soundPoolClass = Class.forName("android.media.SoundPool");
                Method autoPauseMethod = soundPoolClass.getMethod("autoPause", new Class<?>[]{});
                autoPauseMethod.invoke(soundPool, new Object[]{});
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    @ScriptExposed
    static boolean construct() {
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO) {
            loadedStreams = new HashSet<Integer>();
        }
        return true;
    }

    @ScriptExposed
    static void destroy() {
        soundPool.release();
        soundPool = null;
        if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO) {
            loadedStreams.clear();
            loadedStreams = null;
        }
    }

    @ScriptExposed
    static int play(int id, int loop) {
        if (audioManager == null) {
            audioManager = (AudioManager)AppContext.engineHost.context.getSystemService(Context.AUDIO_SERVICE);
        }

        int res = 0;
        // The current music volume index is passed as both the left and right volume.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // play returns 0 while the sample is still loading, so it is retried; e.g. a sample ready
        // after 30 ms plays on about the fourth try, and after 50 failures -1 is returned.
        for (int i = 0; res == 0 && i < 50; i++){
            res = soundPool.play(id, volume, volume, 1, loop, 1);
            // Retries up to 50 times, 10 ms apart
            SystemClock.sleep(10);
        }

        if (res == 0) {
            res = -1;
        } else {
            if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO) {
                loadedStreams.add(new Integer(res));
            }
        }
        
        return res;
    }
    
    @ScriptExposed
    static void removeSound(int id) {
        soundPool.unload(id);
    }    
    
    @ScriptExposed
    static void stop(int stream) {
        // -1, the value play returns on failure, was never added to the set.
        if (AppContext.sdkVersion < Build.VERSION_CODES.FROYO && stream != -1) {
            loadedStreams.remove(new Integer(stream));
        }
        soundPool.stop(stream);
    }
}
