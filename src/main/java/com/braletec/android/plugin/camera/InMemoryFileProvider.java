/*
 * A content provider, not exported, that lets a client granted URI permission write a file into
 * memory instead of storage, and lets this app take the bytes back through a provider call.
 * openFile in "w" mode registers a PendingFile under the URI path and returns the write end of a
 * pipe, while a DataWriterThread drains the read end into a buffer and stores the bytes on the
 * PendingFile. readDetachedData calls the "detachData" method, which returns the bytes and drops
 * the entry once ready, or reports not ready so FileLoader polls again. The pendingFiles table is
 * shared between provider calls and writer threads, hence the Hashtable and the synchronized
 * accessors.
 */
package com.braletec.android.plugin.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.braletec.shared.io.DrainableByteArrayOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class InMemoryFileProvider extends ContentProvider {
    /**
     * An entry moves from IDLE on creation to TRANSFER when its writer thread starts, then to
     * READY once setData stores the bytes.
     */
    private class PendingFile {
        int state;
        byte[] data;

        public PendingFile() {
            state = STATE_IDLE;
        }
        synchronized int getState() {
            return state;
        }
        synchronized void setState(int state) {
          this.state = state;
        }
        synchronized void setData(byte[] data) {
            this.data = data;
            // The data and the READY state change under the same lock, so a reader never sees
            // READY together with missing data.
            this.setState(STATE_READY);
        }
        synchronized byte[] getData() {
            // Returns null unless the transfer has finished.
            return state == STATE_READY? data : null;
        }
    }

    private class DataWriterThread extends Thread {
        private InputStream source;
        private DrainableByteArrayOutputStream buffer;
        private String path;

        DataWriterThread(InputStream source, String filePath) {
            buffer = new DrainableByteArrayOutputStream();
            this.source = source;
            this.path = filePath;
        }

        public void run() {
            // If the entry was deleted before the thread runs, no transfer takes place.
            PendingFile pending = pendingFiles.get(path);
            if (pending != null) {
                pending.setState(STATE_TRANSFER);
                try {
                    byte[] chunk = new byte[10240];
                    int bytes = 0;
                    // The loop ends only at end of stream, which comes when the writer closes the
                    // pipe's write end, so data becomes ready only after the writer closes its
                    // descriptor.
                    while ((bytes = source.read(chunk)) > 0) {
                        buffer.write(chunk, 0, bytes);
                    }
                    pending.setData(buffer.toByteArray());
                } catch (Throwable e) {
                    Log.e(this.getClass().getCanonicalName(), "Failed do perform data transfer", e);
                    // Something went wrong with transfer - removing pending entry
                    pendingFiles.remove(path);
                } finally {
                    try {
                        source.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
    };

    private static final String METHOD_DETACH_DATA = "detachData";
    private static final String BUNDLE_STATE = "state";
    private static final String BUNDLE_DATA = "data";

    // States of a pending file
    private static final int STATE_IDLE = 0;
    private static final int STATE_TRANSFER = 1;
    private static final int STATE_READY = 2;

    // States reported back in the result bundle
    private static final int RESULT_NOT_READY = 0;
    private static final int RESULT_READY = 1;

    private Hashtable<String, PendingFile> pendingFiles = new Hashtable<String, PendingFile>();

    public static Uri buildUri(Context context, String path) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".inmemoryfileprovider").encodedPath(path).build();
    }

    public static byte[] readDetachedData(Context context, Uri uri) throws FileNotFoundException {
        byte[] data = null;
        // The URI selects the provider, and its path is passed as the key into pendingFiles.
        Bundle result = context.getContentResolver().call(uri, METHOD_DETACH_DATA, uri.getPath(), null);
        if (result == null) {
            throw new FileNotFoundException();
        }
        switch (result.getInt(BUNDLE_STATE)) {
            // Returns null here as well, and FileLoader tells this apart from a missing entry
            // because only the missing entry throws.
            case RESULT_NOT_READY:
                // Data not ready yet, caller should try again
                break;
            case RESULT_READY:
                // The data is transferred
                data = result.getByteArray(BUNDLE_DATA);
                break;
        }
        return data;
    }

    public InMemoryFileProvider() {
    }

    /*************************************************************************
     * ContentProvider methods
     ************************************************************************/
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // This provider is not meant to be exported
        if (info.exported) {
            // Throwing here stops the provider from starting, so its declaration must have
            // exported set to false and grantUriPermissions set to true.
            throw new SecurityException("Exporting provided is not allowed");
        }
        if (!info.grantUriPermissions) {
            throw new SecurityException("Grant uri permissions is missing");
        }
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, String path, Bundle extras) {
        // Unknown methods and unknown paths both return null.
        if (METHOD_DETACH_DATA.equals(method)) {
            PendingFile pending = pendingFiles.get(path);
            if (pending != null) {
                Bundle result = new Bundle();
                if (pending.getState() == STATE_READY) {
                    result.putByteArray(BUNDLE_DATA, pending.getData());
                    result.putInt(BUNDLE_STATE, RESULT_READY);
                    // The entry is removed on hand-out, so each file's bytes can be detached only
                    // once; a second call for the same path returns null.
                    pendingFiles.remove(path);
                } else {
                    result.putInt(BUNDLE_STATE, RESULT_NOT_READY);
                }
                return result;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String mimeType = null;
        // Trying to resolve mime type by examining file extension
        String filename = uri.getLastPathSegment();
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot != -1) {
                String extension = filename.substring(dot + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        // Default MIME type if resolution failed
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Only the exact mode "w" is accepted; "rw" or "wt" are refused.
        if (!mode.equals("w")) {
            throw new FileNotFoundException("Only write mode is supported");
        }

        ParcelFileDescriptor result = null;
        String path = uri.getPath();

        // put replaces any earlier entry for the same path, so opening the path again starts a
        // fresh transfer.
        pendingFiles.put(path, new PendingFile());
        try {
            // data source -[write]-> pipe -[read]-> buffer -[fill]-> pending
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            (new DataWriterThread(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]), path)).start();
            // The caller gets the write end; closing it is what lets the writer thread finish.
            result = pipe[1];
        } catch (IOException ex) {
            ex.printStackTrace();
            // If the pipe cannot be created, the entry is dropped and null is returned.
            pendingFiles.remove(path);
        }
        return result;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No queries supported
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Reports how many entries were removed, 0 or 1; a writer thread still running keeps
        // filling its own PendingFile object, which is no longer reachable through pendingFiles.
        return pendingFiles.remove(uri.getPath()) == null ? 0 : 1;
    }
}
