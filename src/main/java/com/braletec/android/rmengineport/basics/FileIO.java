/*
 * Provides static file-system helpers for script and native callers: listing a directory, writing
 * bytes to a file, choosing a storage directory from a media type, and reporting free space. The
 * four storage paths start as "/sdcard/", and applyStoragePaths replaces each one with its
 * AppContext value when that value is non-empty, so getLocationFromType returns those directories
 * only after that call. startReadThread passes a descriptor to the native onStartRead on a new
 * thread.
 */
package com.braletec.android.rmengineport.basics;

import android.os.StatFs;

import com.braletec.android.richmedia.AppContext;
import com.braletec.shared.ScriptExposed;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * FileIO.java
 * Default android file system helper functions.
 * Android file system is application/file system wide
 */
@ScriptExposed
public class FileIO
{
	//Starts a new thread to inform on read over
	@ScriptExposed
	public static void startReadThread(final int descriptor) {
		// Each call starts its own thread, so the caller returns before the native onStartRead
		// runs.
		new Thread(new Runnable () {
			@Override
			public void run() {
				FileIO.onStartRead(descriptor);
			}
		}).start();
	}

    //receives storage values from AppContext
    private static String defaultPath = "/sdcard/", videoPath = "/sdcard/", audioPath = "/sdcard/", imagePath = "/sdcard/";

    //parse the "root" directory using the special path "/"
    public static Enumeration<String> listDirectory(String path) {
        Vector<String> vector = new Vector<String>();
        // A null or empty path does no file access and yields an empty enumeration.
        if (null != path && !path.equals("")) {
            // Root "/" is used as given. Any other path gets a leading slash and loses one
            // trailing slash, so "sdcard/" becomes "/sdcard".
            if (!path.equals("/")) {
                if (!path.startsWith("/"))
                    path = "/" + path;
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
            }
            // Any exception ends the listing, and the entries gathered so far are still returned.
            try {
                final File[] pFiles = new File(path).listFiles();
                if (pFiles != null) {
                    for (int i = 0; i < pFiles.length; i++) {
                        String name = pFiles[i].toString();
                        // Strips the parent prefix so only the child name remains, e.g.
                        // "/sdcard/Music" becomes "Music". For root, the prefix is just "/".
                        if (name.startsWith(path))
                            name = name.substring(path.length());
                        if (name.startsWith("/"))
                            name = name.substring(1);
                        // The trailing slash marks directories for the caller and is what the
                        // exclusion test below needs: "sys" becomes "sys/", and "/sys/" is found
                        // in the list, so it is skipped. Plain files are never excluded.
                        if (pFiles[i].isDirectory())
                            name += "/";
                        // Exclude some system folder, matched by its whole name
                        if (!name.endsWith("/") || "/sys/etc/init/system/sbin/root/proc/dev/".indexOf("/" + name) == -1)
                            vector.addElement(name);
                    }
                }
            } catch (Exception e) {
            }
        }
        return vector.elements();
    }

    /**
     * Each AppContext value replaces its path only when non-empty, so an empty value keeps the
     * earlier path.
     */
    public static void applyStoragePaths() {
        if (!AppContext.musicDir.equals("")) audioPath = AppContext.musicDir;
        if (!AppContext.videosDir.equals("")) videoPath = AppContext.videosDir;
        if (!AppContext.picturesDir.equals("")) imagePath = AppContext.picturesDir;
        if (!AppContext.homeDir.equals("")) defaultPath = AppContext.homeDir;
    }

    public static boolean writeFile(String path, byte[] bytes) {
        boolean bResult = false;
        try {
            File pFile = new File(path);
            // An existing file is opened in FileOutputStream's default mode, which overwrites it
            // from the start, and a missing file is created first. The result is true only when
            // the write and the close both succeed. Any exception yields false.
            if (pFile.exists() || pFile.createNewFile()) {
                final FileOutputStream pOutStream = new FileOutputStream(pFile);
                try {
                    pOutStream.write(bytes);
                } finally {
                    pOutStream.close();
                }
                bResult = true;
            }
        } catch (Exception e) {
        }
        return bResult;
    }


    @ScriptExposed
    public static String getLocationFromType(String type) {
        // Matches on prefix only: "video/mp4" gives videoPath, "audio/..." gives audioPath,
        // "image/..." gives imagePath, and any other type gives defaultPath.
        return type.startsWith("video") ? videoPath : (type.startsWith("audio") ? audioPath : type.startsWith("image") ? imagePath : defaultPath);
    }

    @ScriptExposed
    public static long getMemoryForLocation(String location) {
        StatFs stat = new StatFs(location);
        // Multiplies in long so large volumes do not overflow int. The result is capped, e.g. 4
        // GiB free reports 2147483647.
        long availablebytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        if (availablebytes > Integer.MAX_VALUE)
            availablebytes = Integer.MAX_VALUE;
        return availablebytes;
    }

    public static native void onStartRead(int descriptor);

}
