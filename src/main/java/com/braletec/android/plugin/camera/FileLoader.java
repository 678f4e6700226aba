/*
 * Loads a file: or content: URI into a byte array and hands it to one callback. File URIs are read
 * whole on an AsyncTask whose onPostExecute delivers the bytes. Content URIs are fetched from
 * InMemoryFileProvider; while its data is not ready, the read is retried every 50 ms through a
 * Handler until it arrives, fails, or cancel clears the callback. The callback, task, handler and
 * retry runnable are shared fields, so one load at a time is expected, and deliverResult runs
 * cancel before invoking the callback, clearing them all. Any other scheme gets null at once.
 */
package com.braletec.android.plugin.camera;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

// The class performing loading of the file in background thread and delivering result on UI thread
class FileLoader {
    interface LoadCallback {
        void onLoaded(byte[] contents);
    }

    private AsyncTask<File, Void, byte[]> loadTask;
    private Handler retryHandler;
    private Runnable retryTask;
    private LoadCallback callback;


    private void loadFile(File file, LoadCallback callback) {
        this.callback = callback;

        loadTask = new AsyncTask<File, Void, byte[]>() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                deliverResult(bytes);
            }

            @Override
            protected byte[] doInBackground(File... files) {
                byte[] data = null;
                RandomAccessFile raf = null;

                try {
                    // The buffer is sized from the file length, so an empty file yields a
                    // zero-length array rather than null.
                    data = new byte[(int) files[0].length()];
                    raf = new RandomAccessFile(files[0], "r");
                    raf.readFully(data);
                } catch (Exception ex) {
                    Log.e(this.getClass().getCanonicalName(), "Failed load file", ex);
                    // Any read failure is delivered to the callback as null.
                    data = null;
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            // Ignore close exception
                        }
                    }
                }

                return data;
            }
        };
        // Running loadTask
        loadTask.execute(file);
    }

    /**
     * The callback is copied before cancel nulls the field, so a second delivery for the same load
     * finds no callback and does nothing.
     */
    private void deliverResult(byte[] bytes) {
        // Saving callback for delivery
        FileLoader.LoadCallback callback = this.callback;
        // Cancelling each task
        cancel();
        if (callback != null) {
            // Result delivery is okay
            callback.onLoaded(bytes);
        }
    }

    private void loadFromProvider(final Context context, final Uri uri, final FileLoader.LoadCallback callback) {
        try {
            this.callback = callback;
            byte[] data = InMemoryFileProvider.readDetachedData(context, uri);
            if (data == null) {
                retryTask = new Runnable() {
                    @Override
                    public void run() {
                        // A retry runs only while a callback is still set, so cancel also stops
                        // the polling chain.
                        if (FileLoader.this.callback != null) {
                            loadFromProvider(context, uri, FileLoader.this.callback);
                        }
                    }
                };
                // The Handler binds to the calling thread's Looper, so load must be called on a
                // thread that has one, such as the UI thread.
                retryHandler = new Handler();
                // Schedule retry
                retryHandler.postDelayed(retryTask, 50);
            } else {
                deliverResult(data);
            }
        } catch (FileNotFoundException e) {
            // Thrown when the provider has no entry for the path, including after a failed
            // transfer; the callback gets null.
            deliverResult(null);
        }
    }

    void cancel() {
        callback = null;

        if (retryHandler != null) {
            if (retryTask != null) {
                retryHandler.removeCallbacks(retryTask);
                retryTask = null;
            }
            retryHandler = null;
        }

        if (loadTask != null) {
            // cancel(false) does not interrupt the read in progress, but a cancelled AsyncTask
            // calls onCancelled instead of onPostExecute, so no result is delivered.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    void load(Context context, Uri uri, LoadCallback callback) {
        String uriString = uri.toString();
        if (URLUtil.isFileUrl(uriString)) {
            loadFile(new File(uri.getPath()), callback);
        } else if (URLUtil.isContentUrl(uriString)) {
            loadFromProvider(context, uri, callback);
        } else {
            // Unsupported schemes are answered synchronously, before load returns.
            callback.onLoaded(null);
        }
    }
}
