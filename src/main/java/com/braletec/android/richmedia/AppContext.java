/*
 * Holds process-wide mutable state as public static fields with no accessors, so any class reads
 * and writes them directly and each value lives as long as the class is loaded. The three lock
 * objects are the only final members, and the code that uses the flags decides which threads touch
 * them.
 */
package com.braletec.android.richmedia;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.view.SurfaceHolder;

import com.braletec.shared.multilanguage.LanguageStrings;

/** The state that the application's parts share. */
public class AppContext {

    public static EngineHost engineHost;
    /**
     * Read once when the class initialises, so it stays fixed for the life of the process.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static LanguageStrings strings;
    public static AssetManager assets;
    public static AudioManager audioManager;
    public static int maxVolume;

    // Settings from the resources
    public static int mainLayoutId;
    public static int productType;
    public static boolean screenHeightGreaterThanWidth;
    /**
     * The string settings start as empty strings rather than null, so reading one before it is set
     * gives an empty value.
     */
    public static String hideStatusBarValue = "";
    public static String proxyHost = "";
    public static String musicDir = "";
    public static String videosDir = "";
    public static String picturesDir = "";
    public static String homeDir = "";
    public static String fontSmallHeight = "";
    public static String fontMediumHeight = "";
    public static String fontLargeHeight = "";
    public static boolean verifyCertificates = true;

    // Locks and the frame handshake between the engine thread and the views
    public static final Object lock = new Object();
    public static final Object sizeLock = new Object();
    public static final Object appLock = new Object();
    public static boolean awaitingFrame;
    public static boolean renderRequested;
    public static boolean fullRedraw;
    public static boolean frameReady;
    public static boolean drawPending;
    public static boolean frameSyncEnabled;
    public static boolean resumed;
    public static boolean hostSuspended;

    // Views and drawing
    public static SurfaceHolder surfaceHolder;
    public static Canvas canvas;
    public static boolean overlayVisible;
    /**
     * A Boolean object with no initial value, so it is null until set, a third state apart from
     * true and false.
     */
    public static Boolean portrait;
    public static boolean orientationEnabled = true;
    public static boolean splashEnabled = true;
    public static boolean splashDismissed;
}
