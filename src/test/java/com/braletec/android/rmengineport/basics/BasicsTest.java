/*
 * Runs the engine's helper classes as the engine calls them: AssetFile reading, seeking, copying,
 * listing and describing packaged assets, and FileIO mapping MIME types to settings folders,
 * sizing free space, writing and listing files. It also covers AndroidThread, AndroidDate,
 * AndroidMath, UnicodeString, SecureRandom and DrainableByteArrayOutputStream. Shadows stand in
 * for the engine's callbacks and record what they receive, sometimes with the calling thread's
 * name, so the tests can check both the data and which thread delivered it. A fifth shadow lists
 * asset directories one level deep, as the platform does.
 */
package com.braletec.android.rmengineport.basics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.rmengineport.ShadowSettings;
import com.braletec.android.rmengineport.tool.SecureRandom;
import com.braletec.shared.io.DrainableByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowStatFs;

import tdp.app.col.R;

/**
 * Assets (src/test/assets: data/hello.txt, data/sub/inner.txt), files, and the basics (thread,
 * date, math, strings, random bytes, drainable buffer), called as the engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, ShadowSettings.class, BasicsTest.ShadowAssetNatives.class,
        BasicsTest.ShadowAssetDirs.class, BasicsTest.ShadowFileIO.class, BasicsTest.ShadowAndroidThread.class})
public class BasicsTest {

    /** The engine's side of AssetFile's callbacks. */
    @Implements(AssetFile.class)
    public static class ShadowAssetNatives {
        /**
         * Each entry reads "userData/taskId name dir|file size date".
         */
        static final List<String> found = new ArrayList<>();
        /**
         * This is a countdown: shoudAbort answers false while the value is still positive and true
         * once it reaches zero.
         */
        static int abortAfter = Integer.MAX_VALUE;

        /**
         * With abortAfter at 1, the first call compares 1 and returns false, leaving 0. The second
         * call compares 0 and returns true, so exactly one entry is handled.
         */
        @Implementation protected static boolean shoudAbort(int userData, int taskId) { return abortAfter-- <= 0; }
        @Implementation protected static void onFoundFile(int userData, int taskId, boolean isDir, String name, long size, long date) {
            found.add(userData + "/" + taskId + " " + name + (isDir ? " dir " : " file ") + size + " " + date);
        }
    }

    /** Lists an asset directory as Android does (Robolectric lists every file below it): each entry once, by its own name. */
    @Implements(AssetManager.class)
    public static class ShadowAssetDirs extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            // Only the first path segment is kept, so "sub/inner.txt" becomes "sub". The
            // LinkedHashSet keeps the first order and drops repeats.
            for (String n : ShadowArscAssetManager10.nativeList(ptr, path)) names.add(n.split("/")[0]);
            return names.toArray(new String[0]);
        }
    }

    /** The engine's side of FileIO's read callback: the descriptor and the thread it ran on. */
    @Implements(FileIO.class)
    public static class ShadowFileIO {
        /**
         * The field is volatile because the reader thread writes it while the test thread polls
         * it.
         */
        static volatile String read;

        @Implementation protected static void onStartRead(int descriptor) { read = descriptor + " " + Thread.currentThread().getName(); }
    }

    /** The engine's thread body: waits until the thread is interrupted. */
    @Implements(AndroidThread.class)
    public static class ShadowAndroidThread {
        static volatile String ran;

        @Implementation
        protected static void onThreadMainT(int param) {
            ran = param + " " + Thread.currentThread().getName();
            try {
                // The long sleep keeps the thread alive until terminate interrupts it, and the
                // interrupt is what appends " terminated".
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                ran += " terminated";
            }
        }
    }

    @Test
    public void readsSeeksCopiesAndDescribesAssets() throws Exception {
        AppHarness.startApp();
        AssetFile f = AssetFile.openFileS("/android_asset/data/hello.txt");
        // hello.txt holds the 20 bytes "0123456789abcdefghij".
        assertEquals(20, f.getFileSize());
        byte[] b = new byte[10];
        // Origin 0 seeks from the start to offset 12. The next seek, with origin 1, moves back 10
        // from there to position 2.
        assertTrue(f.seek(0, 12));
        assertTrue(f.seek(1, -10)); // backwards: the asset is reopened
        // Reading three bytes from position 2 gives "234" and leaves the position at 5.
        assertEquals(3, f.read(b, 3));
        assertEquals("234", new String(b, 0, 3));
        // Origin 2 counts from the end, so 20 - 3 gives 17, and a 10-byte read then returns only
        // the 3 bytes left.
        assertTrue(f.seek(2, -3));
        assertEquals(17, f.tell());
        assertEquals(3, f.read(b, 10));
        assertEquals("hij", new String(b, 0, 3));
        // At the end of the asset a read returns 0, and after closeFile it returns -1.
        assertEquals(0, f.read(b, 10));
        f.closeFile();
        assertEquals(-1, f.read(b, 1));
        assertNull(AssetFile.openFileS("/android_asset/data/none.txt"));

        // A file gives 0x0001, a directory 0x0003, and a path that does not exist 0xFFFF.
        assertEquals(0x0001, AssetFile.getAttributes("/android_asset/data/hello.txt"));
        assertEquals(0x0003, AssetFile.getAttributes("/android_asset/data/sub/"));
        assertEquals(0xFFFF, AssetFile.getAttributes("/android_asset/data/none"));
        long apkDate = new File(AppContext.engineHost.context.getPackageResourcePath()).lastModified();
        // All three dates are the modification time of the installed package file.
        assertArrayEquals(new long[]{apkDate, apkDate, apkDate}, AssetFile.getDates("/android_asset/data/hello.txt"));

        File dest = Files.createTempDirectory("assets").toFile();
        // The copy keeps the asset's own name inside the target directory and returns 0. A missing
        // source returns 3.
        assertEquals(0, AssetFile.copyFile("/android_asset/data/hello.txt", dest.getPath()));
        assertEquals("0123456789abcdefghij", new String(Files.readAllBytes(new File(dest, "hello.txt").toPath())));
        assertEquals(3, AssetFile.copyFile("/android_asset/data/none.txt", dest.getPath()));

        // userData 1 and taskId 2 are passed through to the callbacks, and the subdirectory is
        // copied with its contents.
        assertEquals(0, AssetFile.copyDir("/android_asset/data", dest.getPath() + "/tree", 1, 2));
        assertEquals("inner", new String(Files.readAllBytes(new File(dest, "tree/sub/inner.txt").toPath())));
        ShadowAssetNatives.abortAfter = 1; // the engine cancels after the first entry
        // An aborted copy returns 9 and keeps what was already copied: hello.txt exists but sub
        // does not.
        assertEquals(9, AssetFile.copyDir("/android_asset/data", dest.getPath() + "/cut", 1, 3));
        assertTrue(new File(dest, "cut/hello.txt").exists());
        assertFalse(new File(dest, "cut/sub").exists());
    }

    @Test
    public void listsADirectoryWithItsFilesAndSubdirectories() throws Exception {
        AppHarness.startApp();
        ShadowAssetNatives.found.clear();
        assertTrue(AssetFile.listFiles(4, 5, "/android_asset/data"));
        long date = AssetFile.getDates("")[0];
        // The file is listed with its 20 bytes and the directory with size 0, and both carry the
        // given 4/5 and the same date.
        assertEquals(List.of("4/5 hello.txt file 20 " + date, "4/5 sub dir 0 " + date), ShadowAssetNatives.found);
        // A path outside the packaged assets is refused.
        assertFalse(AssetFile.listFiles(4, 5, "/sdcard/"));
    }

    @Test
    public void filesGoToTheSettingsDirectories() throws Exception {
        // The settings are put in place before startApp so they are present when the app starts.
        ShadowSettings.values.put(R.string.stz_music_dir, "/m/");
        ShadowSettings.values.put(R.string.stz_videos_dir, "/v/");
        ShadowSettings.values.put(R.string.stz_pictures_dir, "/p/");
        ShadowSettings.values.put(R.string.stz_home_dir, "/h/");
        AppHarness.startApp();
        assertEquals("/m/", FileIO.getLocationFromType("audio/mpeg"));
        assertEquals("/v/", FileIO.getLocationFromType("video/mp4"));
        assertEquals("/p/", FileIO.getLocationFromType("image/png"));
        // Any MIME type that is not audio, video or image falls back to the home folder.
        assertEquals("/h/", FileIO.getLocationFromType("text/plain"));

        ShadowStatFs.registerStats("/m/", 2000000, 1000000, 1000000);
        ShadowStatFs.registerStats("/p/", 100, 10, 10);
        // 1,000,000 available blocks times the block size exceed Integer.MAX_VALUE, so the result
        // is capped at 2147483647.
        assertEquals(2147483647L, FileIO.getMemoryForLocation("/m/"));
        // Ten available blocks are small enough to come back exactly, as 10 times the block size.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, FileIO.getMemoryForLocation("/p/"));

        File dir = Files.createTempDirectory("fileio").toFile();
        assertTrue(FileIO.writeFile(dir + "/notes.txt", "abc".getBytes()));
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "notes.txt").toPath())));
        new File(dir, "in").mkdir();
        new File(dir, "out").mkdir();
        List<String> names = Collections.list(FileIO.listDirectory(dir.getPath() + "/"));
        Collections.sort(names);
        // Directory entries end with "/" and files do not.
        assertEquals(List.of("in/", "notes.txt", "out/"), names);
        names = Collections.list(FileIO.listDirectory("/"));
        // A listing of the root leaves out sys/, etc/, proc/ and dev/ but keeps other folders such
        // as usr/.
        assertTrue(names.contains("usr/") && Collections.disjoint(names, List.of("sys/", "etc/", "proc/", "dev/")));

        // The shadow records 42 together with the name of the thread that called it.
        FileIO.startReadThread(42);
        AppHarness.waitFor(() -> ShadowFileIO.read != null);
        assertTrue(ShadowFileIO.read.startsWith("42 Thread-")); // on a thread of its own
    }

    @Test
    public void basicsAnswerTheEngine() throws Exception {
        AppHarness.startApp();
        AndroidThread.terminate(); // none started yet: nothing to stop
        // The shadow's thread body receives 7 and records its thread name.
        AndroidThread.start(7);
        AppHarness.waitFor(() -> ShadowAndroidThread.ran != null);
        // terminate interrupts the running body, which appends " terminated" before it returns.
        AndroidThread.terminate();
        AppHarness.waitFor(() -> ShadowAndroidThread.ran.endsWith(" terminated"));
        assertTrue(ShadowAndroidThread.ran.startsWith("7 Thread-"));

        // In summer Paris is UTC+2, so 1000000000 seconds (01:46:40 UTC) reads as 03:46:40 local
        // time, and the offset is 7200 seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // The month comes back as 8 for September, so months count from 0. The reverse call turns
        // the same array back into 1000000000.
        assertArrayEquals(new int[]{2001, 8, 9, 3, 46, 40, 0}, AndroidDate.getLocaleDateFromTimeSinceEpoch(1000000000L));
        assertEquals(1000000000L, AndroidDate.getTimeSinceEpochFromLocaleDate(new int[]{2001, 8, 9, 3, 46, 40, 0}));
        assertEquals(7200, AndroidDate.getLocalTimeOffset(1000000000));

        // Points one degree apart give about 111319.5 metres, within 1 metre.
        assertEquals(111319.5f, AndroidMath.distanceBetween(0, 0, 0, 1), 1f);
        // The comparison ignores case, so "abc" against "ABD" comes down to c against d and is
        // negative.
        assertTrue(UnicodeString.icmp("abc", "ABD") < 0);
        assertEquals(16, SecureRandom.genBytes(16).length);

        // drain returns the bytes written so far and empties the buffer, so size is 0 and later
        // writes start from an empty buffer.
        DrainableByteArrayOutputStream out = new DrainableByteArrayOutputStream(3);
        out.write("abc".getBytes());
        assertArrayEquals("abc".getBytes(), out.drain());
        assertEquals(0, out.size());
        out.write('d');
        assertArrayEquals(new byte[]{'d'}, out.toByteArray());
        // The constructor with no argument must also work for write and drain.
        out = new DrainableByteArrayOutputStream();
        out.write('e');
        assertArrayEquals(new byte[]{'e'}, out.drain());
    }

    @Test
    public void dayAndMonthNamesAreTodays() throws Exception {
        AppHarness.startApp();
        // a date 100 days ago: another weekday and another month than today
        AndroidDate.getLocaleDateFromTimeSinceEpoch(System.currentTimeMillis() / 1000 - 100 * 86400);
        // The names must follow today's date, not the date the engine converted last.
        Date now = new Date();
        assertEquals(String.format("%tA", now), AndroidDate.getDayName(false));
        assertEquals(String.format("%ta", now), AndroidDate.getDayName(true));
        assertEquals(String.format("%tB", now), AndroidDate.getMonthName(false));
        assertEquals(String.format("%tb", now), AndroidDate.getMonthName(true));
    }
}
