/*
 * Streams 16-bit PCM into one static AudioTrack shared by every caller, so initAudioChannel must
 * run before any method that touches the track. write caps each call to the frames that still fit,
 * tracking framesWritten against the track's playback head, and isUnderflow compares the same two
 * counters. On SDK 19 and up, writes are copied and handed to a background thread through
 * pendingSamples, twice the buffer frames may be in flight, and only one such write can be pending
 * at a time. flush and stop reset the frame counter.
 */
package com.braletec.android.rmengineport.avengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

@ScriptExposed
public class AudioChannel {

    private static AudioTrack audioTrack;
    private static int sampleRate;
    private static int channelCount;
    private static int bufferSizeInBytes;
    /**
     * Frames per channel that the track buffer holds; write uses it as its capacity.
     */
    private static int bufferFrames;
    /**
     * Frames accepted since the last init, flush or stop; its difference from the playback head is
     * the number of frames still queued.
     */
    private static int framesWritten;

    /**
     * Handoff between queueWrite and its writer thread; a nonzero count means a write is still
     * running.
     */
    public static volatile short[] pendingSamples = null;
    public static volatile Integer pendingSampleCount = 0;

    // Copies the samples and writes them on a background thread; refuses while a previous write is pending
    public static int queueWrite(short[] audioData, final int offsetInShorts, int sizeInShorts) {
        // While an earlier write is pending nothing is accepted, and the 0 returned stops write
        // from counting any frames.
        if (pendingSampleCount != 0) {
            sizeInShorts = 0;
        } else {
            pendingSampleCount = sizeInShorts;
            pendingSamples = new short[sizeInShorts];
            // The copy lets the caller reuse its array while the thread writes.
            System.arraycopy(audioData, offsetInShorts, pendingSamples, 0, sizeInShorts);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    audioTrack.write(pendingSamples, 0, pendingSampleCount);
                    pendingSamples = null;
                    pendingSampleCount = 0;
                }
            });
            t.start();
        }
        return sizeInShorts;
    }

    @ScriptExposed
    public static void flush() {
        audioTrack.flush();
        framesWritten = 0;
    }

    @ScriptExposed
    public static int getPlaybackHeadPosition() {
        return audioTrack.getPlaybackHeadPosition();
    }

    @ScriptExposed
    public static boolean initAudioChannel(int sampleRate, int channelCount) {
        AudioChannel.sampleRate = sampleRate;
        AudioChannel.channelCount = channelCount;
        int channels = (1 == channelCount) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        // Buffer sized for about 512 ms of audio
        bufferFrames = (AudioChannel.sampleRate * 512) / 1000;
        // At 44100 Hz stereo, 44100 * 512 / 1000 = 22579 frames, which is 2 * 2 * 22579 = 90316
        // bytes.
        bufferSizeInBytes = 2 * channelCount * bufferFrames;
        int minBufferSizeInBytes = AudioTrack.getMinBufferSize(AudioChannel.sampleRate,
                channels,
                AudioFormat.ENCODING_PCM_16BIT);
        // Only a valid minimum can raise the size; on an error code the 512 ms size is kept.
        if (AudioTrack.ERROR_BAD_VALUE != minBufferSizeInBytes && AudioTrack.ERROR != minBufferSizeInBytes) {
            if (bufferSizeInBytes < minBufferSizeInBytes) {
                bufferSizeInBytes = minBufferSizeInBytes;
                // Frames are recomputed from the raised byte size so that write's capacity matches
                // the real buffer.
                bufferFrames = minBufferSizeInBytes / (2 * channelCount);
            }
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioChannel.sampleRate,
                channels,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM);
        try {
            // The volume setter is found by reflection: setVolume from SDK 21, setStereoVolume
            // before it. Any failure leaves the track's default volume.
            if (AppContext.sdkVersion >= 21) {
                AudioTrack.class.getMethod("setVolume", Float.TYPE).invoke(audioTrack, 1f);
            } else {
                AudioTrack.class.getMethod("setStereoVolume", Float.TYPE, Float.TYPE).invoke(audioTrack, 1f, 1f);
            }
        } catch (Exception e) {
        }
        framesWritten = 0;
        // The track is assigned even when it fails to initialise, so this result is the caller's
        // only sign of failure.
        return AudioTrack.STATE_INITIALIZED == audioTrack.getState();
    }

    @ScriptExposed
    public static boolean isUnderflow() {
        // True once the head has reached every frame written, meaning nothing is left queued.
        return (framesWritten <= audioTrack.getPlaybackHeadPosition());
    }

    @ScriptExposed
    public static void pause() {
        audioTrack.pause();
    }

    @ScriptExposed
    public static void play() {
        audioTrack.play();
    }

    @ScriptExposed
    public static void release() {
        audioTrack.release();
    }

    @ScriptExposed
    public static void setVolume(int internalVolume) {

        // internalVolume is in tenths of the stream maximum: with maxVolume 15 and internalVolume
        // 7, the index is 105 / 10 = 10.
        AppContext.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (AppContext.maxVolume * internalVolume) / 10, 0);
    }

    @ScriptExposed
    public static void stop() {
        audioTrack.stop();
        framesWritten = 0;
    }

    @ScriptExposed
    public static int write(short audioData[], int offsetInShorts, int sizeInShorts) {
        int frameCapacity = bufferFrames;
        if (AppContext.sdkVersion >= 19) {
            // On SDK 19 and up, twice the buffer frames may be outstanding.
            frameCapacity *= 2;
        }
        // Shorts are turned into whole frames, so a trailing partial frame is dropped.
        int frames = sizeInShorts / channelCount;
        // Only write as many frames as still fit in the track's buffer
        int availableFrames = frameCapacity - (framesWritten - audioTrack.getPlaybackHeadPosition());
        // With a capacity of 22579, 30000 frames written and the head at 20000, 12579 frames are
        // free, so a 16000-frame request is cut to 12579.
        if (availableFrames < frames) {
            frames = availableFrames;
        }
        sizeInShorts = frames * channelCount;
        if (0 != sizeInShorts) {
            if (AppContext.sdkVersion >= 19) {
                // queueWrite returns 0 while its previous write is still running, so no frames are
                // counted for this call.
                sizeInShorts = queueWrite(audioData, offsetInShorts, sizeInShorts);
            } else {
                sizeInShorts = audioTrack.write(audioData, offsetInShorts, sizeInShorts);
            }
            // A zero or negative result from either path leaves the counter unchanged.
            if (sizeInShorts > 0) {
                framesWritten += frames;
            }
        }
        return sizeInShorts;
    }
}
