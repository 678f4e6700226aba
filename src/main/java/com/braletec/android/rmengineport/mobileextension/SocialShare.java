/*
 * Shares images and text from script code through Android send intents, and reports results back
 * through native callbacks that fire only when polled. getAvailableTargets and share record a
 * callback id and type, do their work, and leave a result in the shared static status together
 * with enabledTargets or shareFinished. runOnRMEThread later hands those results to
 * onAvailableTargets or onShareDone and clears them. Shared images arrive as base64 data URIs,
 * which ShareCache writes to a folder under the app's external files dir and exposes through a
 * FileProvider content URI. ShareCache trims that folder by age and size, and its expiry timer
 * holds cleanup off while a share activity is open and rearms it once onActivityResult runs.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ScriptExposed
public class SocialShare {
    /**
     * Single result code written by both the targets query and share; runOnRMEThread passes its
     * current value to whichever callback it fires.
     */
    static int status = 0;
    
    final static private int STATUS_OK = 0;
    final static private int STATUS_MISSING_PERMISSION = 1;
    final static private int STATUS_UNSUPPORTED = 5;
    final static private int STATUS_FAILED = 6;

    /**
     * Matched by substring against package names in findActivity, but looked up by exact name in
     * getAvailableTargets.
     */
    static String facebookPackage = "com.facebook.katana";
    static String twitterPackage = "com.twitter.android";

    /**
     * Callback id 0 means no listener: runOnRMEThread still clears the pending result but calls
     * nothing, which is how cancel drops results.
     */
    private static int targetsCallbackId = 0;
    private static int targetsCallbackType = 0;
    private static int shareCallbackId = 0;
    private static int shareCallbackType = 0;

    /**
     * Non-null marks a targets result waiting for runOnRMEThread, which nulls it after delivery.
     */
    static String [] enabledTargets = null;
    /**
     * Set when a share ends (launched and returned, failed, unsupported or missing permission) and
     * cleared by runOnRMEThread after it reports.
     */
    static boolean shareFinished = false;

    /**
     * Returns the first activity that handles shareIntent, with its type and extras already set,
     * whose package name contains targetPackageName; null makes share report STATUS_UNSUPPORTED.
     */
    private static ActivityInfo findActivity(Intent shareIntent, String targetPackageName)
    {
        PackageManager packageManager = AppContext.engineHost.context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);

        ActivityInfo result = null;
        for (ResolveInfo info : activities) {
            if (info.activityInfo.packageName.contains(targetPackageName)) {
                result = info.activityInfo;
                break;
            }
        }
        
        return result;
    }

    /**
     * Runs when the share activity returns; the result is reported as STATUS_OK whatever
     * resultCode holds, and setKeepAlive(true) arms the one-hour timer after which checkExpiry
     * trims the cached files.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ShareCache.setKeepAlive(true);
        status = STATUS_OK;
        shareFinished = true;
    }

    @SuppressWarnings("unchecked")
    private static void copyToClipboard(String label, String text)
    {
        // Below Honeycomb nothing is copied; a reflection failure only prints its stack trace, and
        // the share continues.
        if (AppContext.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                // ClipData and ClipboardManager are reached by reflection
                Object clipboard = AppContext.engineHost.context.getSystemService(Context.CLIPBOARD_SERVICE);

                Class<?> clipDataClass = Class.forName("android.content.ClipData"); 
                Method newPlainTextMethod = clipDataClass.getMethod("newPlainText", new Class<?>[]{ CharSequence.class, CharSequence.class });
                Object clipData = newPlainTextMethod.invoke(null, label, text);

                Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager"); 
                Method setPrimaryClipMethod = clipboardManagerClass.getMethod("setPrimaryClip", new Class<?>[]{ clipDataClass });
                setPrimaryClipMethod.invoke(clipboard, clipData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checked only below KitKat; from KitKat on, the app-specific external files dir used by
     * ShareCache needs no storage permission, so true is returned.
     */
    private static boolean hasStoragePermission()
    {
        boolean ret = true;
        if (AppContext.sdkVersion < Build.VERSION_CODES.KITKAT) {
            String pkgName = AppContext.engineHost.context.getPackageName();
            if (AppContext.engineHost.context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, pkgName) != PackageManager.PERMISSION_GRANTED) {
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Zeroing the ids makes runOnRMEThread discard any pending targets or share result instead of
     * calling back.
     */
    @ScriptExposed
    static void cancel()
    {
        shareCallbackId = 0;
        shareCallbackType = 0;
        targetsCallbackId = 0;
        targetsCallbackType = 0;
    }

    /**
     * Runs synchronously: a package counts only if installed and enabled, and a missing one
     * (NameNotFoundException) is skipped. Example: only Twitter installed and enabled gives
     * ["twitter"], delivered on the next runOnRMEThread poll.
     */
    @ScriptExposed
    static void getAvailableTargets(int requestId, int callbackType)
    {
        targetsCallbackId = requestId;
        targetsCallbackType = callbackType;
        List<String> res = new ArrayList<String>();

        PackageManager packageManager = AppContext.engineHost.context.getPackageManager();
        try {
            PackageInfo pkinfo = packageManager.getPackageInfo(facebookPackage, PackageManager.GET_ACTIVITIES);
            if (pkinfo.applicationInfo.enabled) res.add("facebook");
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            PackageInfo pkinfo = packageManager.getPackageInfo(twitterPackage, PackageManager.GET_ACTIVITIES);
            if (pkinfo.applicationInfo.enabled) res.add("twitter");
        } catch (PackageManager.NameNotFoundException e) {
        }

        status = STATUS_OK;
        enabledTargets = res.toArray(new String[res.size()]);
    }

    public native static void onAvailableTargets(int id, int type, int status, String [] targets);

    public native static void onShareDone(int id, int type, int status);

    /**
     * Polled from the engine side; returns 1 when a targets or share result was pending, whether
     * delivered or dropped, else 0, and lets ShareCache run an expired cleanup.
     */
    @ScriptExposed
    static int runOnRMEThread()
    {
        int res = 0;
        if (enabledTargets != null) {
            res = 1;
            if (targetsCallbackId != 0) {
                onAvailableTargets(targetsCallbackId, targetsCallbackType, status, enabledTargets);
            }
            enabledTargets = null;
        }
        
        if (shareFinished) {
            res = 1;
            if (shareCallbackId != 0) {
                onShareDone(shareCallbackId, shareCallbackType, status);
            }
            shareFinished = false;
        }

        // Cleans the share cache once it has expired
        ShareCache.checkExpiry();

        return res;
    }

    @ScriptExposed
    static void share(int id, int type, String [] targets, String [] files, String caption, String message, boolean isCopyMessageToClipboard)
    {
        shareCallbackId = id;
        shareCallbackType = type;
        int nfiles = (files != null) ? files.length : 0;
        // Trims stale files before new ones are written, even for a text-only share.
        ShareCache.makeRoom(0);
        // Only file shares need storage, so a text share goes ahead without the check.
        if (files != null && nfiles != 0 && hasStoragePermission() == false) {
            status = STATUS_MISSING_PERMISSION;
            shareFinished = true;
            return;
        }

        // Only a single file is shared with Twitter
        if (targets != null && targets.length == 1 && targets[0].equalsIgnoreCase("twitter") && nfiles > 1)
        {
            // Example: targets ["twitter"] with three files sends only files[0], through
            // ACTION_SEND.
            nfiles = 1;
        }

        Intent shareIntent;
        boolean isMultiple = false;
        // Two or more files use ACTION_SEND_MULTIPLE with a list extra; one file, or none, uses
        // ACTION_SEND.
        if (files != null && nfiles > 1)
        {
            isMultiple = true;
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }
        else
        {
            shareIntent = new Intent(Intent.ACTION_SEND);
        }

        Uri fileUri = null;
        ArrayList<Uri> fileUris = null;
        if (files != null && nfiles != 0)
        {
            try {
                if (isMultiple) {
                    fileUris = new ArrayList<Uri>(nfiles);
                    for (int i = 0; i < nfiles; i++){
                        Uri uri = ShareCache.saveDataUri(files[i]);
                        // A null URI (not a base64 data URI, unknown MIME type, bad base64 or no
                        // external dir) ends the loop, and the null list then makes the share
                        // fail.
                        if (uri == null) {
                            fileUris = null;
                            break;
                        }
                        fileUris.add(uri);
                    }
                } else {
                    fileUri = ShareCache.saveDataUri(files[0]);
                }
            } catch (IOException e) {
                e.printStackTrace();
                
                // Files already written for this share are removed when a write fails partway.
                if (fileUris != null) {
                    ShareCache.deleteUris(fileUris);
                }
                
                fileUris = null;
                fileUri = null;
            }

            shareIntent.setType("image/*");

            if (fileUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } else if (fileUris != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris);
            } else {
                // Reached when no URI could be made; the failure is reported without opening any
                // activity.
                status = STATUS_FAILED;
                shareFinished = true;
                return;
            }
        }
        else
        {
            shareIntent.setType("text/plain");
        }

        // Caption and message are joined with one space; e.g. caption "Hi" and message "there"
        // give "Hi there", and either one alone is used as is.
        String text = null;
        if (caption != null)
        {
            text = caption;
        }

        if (message != null)
        {
            if (text != null)
            {
                text += " " + message;
            }
            else
            {
                text = message;
            }
        }

        // Text is attached only to single-item sends; with several files it is dropped.
        if (!isMultiple && text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // Only the caption is copied, under an empty label.
        if (isCopyMessageToClipboard && caption != null)
        {
            copyToClipboard("", caption);
        }
        
        // Keep the shared files until the sharing is resumed
        ShareCache.setKeepAlive(false);

        // A single named target is sent explicitly to that app's activity; a null list or several
        // names start the intent implicitly, leaving the system to pick a handler.
        if (targets != null && targets.length == 1)
        {
            ActivityInfo activity = null;
            // An unknown single target name leaves activity null and is reported as unsupported.
            if (targets[0].equalsIgnoreCase("facebook")) {
                activity = findActivity(shareIntent, facebookPackage);
            } else if (targets[0].equalsIgnoreCase("twitter")) {
                activity = findActivity(shareIntent, twitterPackage);
            }

            if (activity != null) {
                shareIntent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
                AppContext.engineHost.activity.startActivityForResult(shareIntent, 3);
            } else {
                status = STATUS_UNSUPPORTED;
                shareFinished = true;
            }
        }
        else
        {
            AppContext.engineHost.activity.startActivityForResult(shareIntent, 3);
        }
    }

    /**
     * Owns the folder of shared files: writes decoded data URIs, trims the folder by age and total
     * size, and keeps a one-hour deadline that triggers a later trim.
     */
    public static class ShareCache {
        /**
         * Deadline for the next cleanup, in ms; -1 means none is pending. It starts at 0, which
         * checkExpiry treats as already passed, so the first poll runs makeRoom(0).
         */
        private static long expiryTime = 0;

        // Deletes a file
        private static void deleteFile(File file) {
            file.delete();
        }

        // Saves data URI to file
        private static Uri saveDataUri(String dataUri) throws IOException { 
            // Parses data:<mime>;base64,<payload>; e.g. "data:image/png;base64,..." yields MIME
            // type image/png, and the extension MimeTypeMap gives for it ends the temp file name.
            // Returns null for any other form, an unknown MIME type, undecodable base64 or no
            // external files dir; write errors propagate as IOException.
            Uri result = null;
            if (dataUri.startsWith("data:")) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                int base64Index = dataUri.indexOf(";base64,");
                if (base64Index != -1) {
                    String mimeType = dataUri.substring("data:".length(), base64Index);
                    String extn = mimeTypeMap.getExtensionFromMimeType(mimeType);
                    if (extn != null) {
                        String dataPart = dataUri.substring(base64Index + ";base64,".length());
                        byte[] data = null;
                        try {
                            data = Base64.decode(dataPart, Base64.DEFAULT);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        // Frees room for the decoded size before writing, which may delete older
                        // cached files.
                        makeRoom(data.length);
                        File dir = getShareDir();
                        if (dir != null) {
                            dir.mkdirs();
                            File file = File.createTempFile("share", '.' + extn, dir);

                            FileOutputStream os = null;
                            try {
                                os = new FileOutputStream(file);
                                os.write(data);
                            } finally {
                                if (os != null) {
                                    os.close();
                                }
                            }

                            // The authority must match the app's declared FileProvider, whose
                            // paths must cover the shared folder; receiving apps read the file
                            // through this content URI.
                            result = FileProvider.getUriForFile(AppContext.engineHost.context, AppContext.engineHost.context.getPackageName() + ".fileprovider", file);
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Null when external storage is unavailable; then nothing is written or trimmed.
         */
        private static File getShareDir() {
            File result = null;
            File filesDir = AppContext.engineHost.context.getExternalFilesDir(null);
            if (filesDir != null) {
                result = new File(filesDir, "shared");
            }
            
            return result;
        }

        // Cleans the folder
        private static void makeRoom(int space) {
            // Deletes files older than an hour, then the oldest remaining ones until the folder
            // plus the requested space fits in 1% of the volume's total space, and arms expiry if
            // any file is left.
            File dir = getShareDir();
            if (dir != null) {
                dir.mkdirs();
                File[] listFiles = dir.listFiles();
                if (listFiles != null) {
                    CachedFile[] cachedFiles = new CachedFile[listFiles.length];
                    long totalSize = 0;
                    for (int i = 0; i < listFiles.length; i++) {
                        cachedFiles[i] = new CachedFile(listFiles[i]);
                        totalSize += cachedFiles[i].size;
                    }

                    // Sorted newest first, so files past the hour sit at the tail; removing from
                    // the end keeps the survivors in cachedFiles[0..numFiles-1].
                    Arrays.sort(cachedFiles);
                    long now = System.currentTimeMillis();
                    int numFiles = cachedFiles.length;
                    for (int i = numFiles - 1; i >= 0; i--) {
                        if (now - cachedFiles[i].lastModified >= DateUtils.HOUR_IN_MILLIS) {
                            deleteFile(cachedFiles[i].file);
                            totalSize -= cachedFiles[i].size;
                            cachedFiles[i] = null;
                            numFiles--;
                        }
                    }

                    // If there is still not enough room, let's delete the oldest files
                    long maxSize = (long)(dir.getTotalSpace() * 0.01);
                    int ptr = numFiles - 1;
                    // Example: a 10 GB volume gives maxSize 100 MB; with 90 MB cached and space 20
                    // MB, sizeToFree is 10 MB, so the oldest files go until at least 10 MB is
                    // freed. A value of zero or less deletes nothing.
                    long sizeToFree = totalSize - maxSize + space;
                    while (ptr >= 0 && sizeToFree > 0) {
                        deleteFile(cachedFiles[ptr].file);
                        totalSize -= cachedFiles[ptr].size;
                        sizeToFree -= cachedFiles[ptr].size;
                        cachedFiles[ptr] = null;
                        ptr--;
                        numFiles--;
                    }
                    
                    // startExpiry arms only when no deadline is pending, so leftover files get a
                    // later trim without pushing an existing deadline back.
                    if (numFiles > 0) {
                        startExpiry();
                    }
                }
            }
        }

        private static void deleteUris(ArrayList<Uri> fileUris)
        {
            // Each URI's last path segment is taken as the file name inside the share dir.
            for (Uri uri : fileUris) {
                // The provider's path names the file kept in the share dir.
                deleteFile(new File(getShareDir(), uri.getLastPathSegment()));
            }
        }

        /**
         * false disarms the timer, so no trim runs while the receiving app may still read the
         * files; true arms a one-hour deadline.
         */
        private static void setKeepAlive(boolean enabled) {
            if (enabled) {
                startExpiry();
            } else {
                expiryTime = -1;
            }
        }

        private static void startExpiry() {
            if (expiryTime == -1) {
                expiryTime = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
            }
        }

        /**
         * Called from runOnRMEThread; once the deadline passes it disarms and trims, and makeRoom
         * rearms it if any files remain.
         */
        private static void checkExpiry() {
            if (expiryTime != -1) {
                long now = System.currentTimeMillis();
                if (now > expiryTime) {
                    expiryTime = -1;
                    makeRoom(0);
                }
            }
        }

        /**
         * Snapshot of a file's modification time and length taken when built, so sorting and size
         * totals don't read the disk again.
         */
        static class CachedFile implements Comparable<Object> {
            public File file;
            public long lastModified;
            public long size;
            
            public CachedFile(File file) {
                this.file = file;
                lastModified = file.lastModified();
                size = file.length();
            }

            @Override
            public int compareTo(Object another) {
                int result = 0;
                long mine = this.lastModified;
                long other = ((CachedFile)another).lastModified;
                if (mine > other) {
                    result = -1;
                } else if (mine < other) {
                    result = 1;
                }
                
                return result ;
            }
        }
    }
}
