/*
 * Hosts the engine in a full-window activity: onCreate loads configuration into AppContext, builds
 * a video surface with an OverlayView on top, shows a splash screen and either rebinds a running
 * EngineHost or creates a new one. Key, activity-result, configuration and permission events are
 * forwarded to the engine or the PermissionManager. The lifecycle keeps AppContext.resumed and
 * awaitingFrame in step under AppContext.lock. A global layout listener reports content and
 * visible bounds to the overlay, tracks the soft keyboard and runs a callback queued by
 * setStatusBarMode. Launch intents are stored and handled once in onResume, as scripted launches
 * or plugin commands.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.braletec.android.plugin.PluginDispatcher;
import com.braletec.android.rmengineport.permissions.PermissionManager;
import com.braletec.android.rmengineport.permissions.PermissionRequester;
import com.braletec.android.rmengineport.permissions.PermissionResultCallback;

import java.lang.reflect.Field;
import java.util.HashMap;

import tdp.app.col.R;

public class RichMedia extends Activity implements PermissionRequester {
    private SplashScreen splashScreen = null;
    protected EngineHost engine;
    /**
     * Static, so refreshFrame and updateOverlayVisibility can reach the overlay without an
     * instance; each onCreate replaces it with the newest view, and both methods do nothing while
     * it is null.
     */
    private static OverlayView engineView;

    protected static ContentLayoutListener layoutListener = null;
    /**
     * Set by setStatusBarMode and run once, then cleared, by the layout listener on its next pass
     * that does not clear FLAG_LAYOUT_NO_LIMITS.
     */
    private LayoutCallback pendingCallback = null;
    private VideoArea videoArea;
    /**
     * Intent waiting for onResume: a copy of the launch intent from onCreate, or the latest one
     * from onNewIntent; onResume handles it and sets this back to null.
     */
    private Intent pendingIntent = null;

    private PermissionManager permissionHandler = new PermissionManager();
    /**
     * Taken when the class is loaded, and handed to a newly created EngineHost as its createTime.
     */
    static long startTime = System.currentTimeMillis();

    interface LayoutCallback {
        void execute();
    }

    public static void updateOverlayVisibility() {
        if (engineView != null) engineView.updateVisibility();
    }

    /**
     * Fills AppContext before any view is built: productType, the asset manager, then the
     * resource-driven settings in applyConfig, and finally obtains the ScriptedLaunchManager
     * instance for this context.
     */
    public static void initialize(ContextWrapper context) {
        // the product type is 1 if the product properties class is present, 0 otherwise
        AppContext.productType = 0;
        try {
            Class.forName("oms.product.ProductProperties");
            AppContext.productType = 1;
        } catch ( Exception e ) {
        	// do nothing
        }

        AppContext.assets = context.getAssets();
        applyConfig(context);
        ScriptedLaunchManager.getInstance(context);
    }

    private void handleViewIntent(Intent target) {
        if (Intent.ACTION_VIEW.equals(target.getAction())) {
            Uri data = Uri.parse(target.getDataString());
            if (data != null) {
                String launchParams = data.getQueryParameter("sl");
                if (!TextUtils.isEmpty(launchParams)) {
                    ScriptedLaunchManager.getInstance(this).handleScriptedLaunch(this, launchParams);
                }
            }
        }
    }

    /**
     * Any failure reading the setting is reported as auto-rotate being on.
     */
    protected static boolean isAutoRotateOff(Context context) {
        // return true if the accelerometer_rotation setting is off
        try {
            return Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION) == 0;
        } catch ( Exception e ) {
        	return false;
        }
    }

    /**
     * Asks for a new frame: sets renderRequested, then invalidates the whole overlay once when
     * fullRedraw is set, clearing that flag, or only OverlayView.bounds otherwise.
     */
    public static void refreshFrame() {
        if (engineView != null) {
            AppContext.renderRequested = true;
            // A view that is not visible does not draw, so the thread waiting on AppContext.lock
            // is released here instead of waiting for a frame that would not come.
            if (engineView.getVisibility() != View.VISIBLE) {
                synchronized(AppContext.lock) {
                    AppContext.awaitingFrame = false;
                    AppContext.lock.notify();
                }
            }

            if (AppContext.fullRedraw) {
                engineView.invalidate();
                AppContext.fullRedraw = false;
            } else {
                engineView.invalidate(OverlayView.bounds);
            }
        }
    }

    /**
     * Copies string resources into AppContext; for an Activity, which must be a RichMedia because
     * of the cast below, it also sets the initial status bar mode with no callback.
     */
    private static void applyConfig(ContextWrapper context) {
        String sb = context.getString(R.string.stz_screen_height_greater_than_width);
        // Only the exact strings TRUE and FALSE change the flag; any other value leaves its
        // earlier value.
        if (sb.equals("TRUE")) {
            AppContext.screenHeightGreaterThanWidth = true;
        } else if (sb.equals("FALSE")) {
            AppContext.screenHeightGreaterThanWidth = false;
        }

        boolean statusBarVisible = false;
        if (context instanceof Activity) {
            Activity a = (Activity)context;
            a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

            // Any value other than the exact string TRUE keeps the status bar visible.
            statusBarVisible = !a.getString(R.string.stz_hide_status_bar).equals("TRUE");
            String statusBarBackground = a.getString(R.string.stz_status_bar_backgroundcolor);
            // A color written as 0xFF336699 loses its first four characters and becomes 336699,
            // the bare hex form setStatusBarMode parses.
            if (statusBarBackground.toLowerCase().startsWith("0xff")) {
                statusBarBackground = statusBarBackground.substring(4);
            }
            ((RichMedia)a).setStatusBarMode(statusBarVisible, null, a.getString(R.string.stz_status_bar_style), statusBarBackground);
        }

        AppContext.mainLayoutId = R.id.mainLayout;
        AppContext.musicDir = context.getString(R.string.stz_music_dir);
        AppContext.videosDir = context.getString(R.string.stz_videos_dir);
        AppContext.picturesDir = context.getString(R.string.stz_pictures_dir);
        AppContext.homeDir = context.getString(R.string.stz_home_dir);
        AppContext.proxyHost = context.getString(R.string.stz_proxy_host);
        AppContext.fontSmallHeight =  context.getString(R.string.stz_font_small_height);
        AppContext.fontMediumHeight =  context.getString(R.string.stz_font_medium_height);
        AppContext.fontLargeHeight =  context.getString(R.string.stz_font_large_height);
        AppContext.hideStatusBarValue = context.getString(R.string.stz_hide_status_bar);
    }


    /**
     * An id of 0, the default when the extra is absent, means no plugin command; otherwise the
     * serializable data extra is cast to a string map and dispatched with that id.
     */
    private void handlePluginNotification(Intent intent) {
        int cmdIndex = intent.getIntExtra("pluginNotificationId", 0);
        if (cmdIndex != 0) {
            HashMap<String,String> pluginData = (HashMap<String, String>) intent.getSerializableExtra("data");
            PluginDispatcher.dispatchCommandAt(this, pluginData, cmdIndex);
        }
    }

    /**
     * Reads the orientation declared for this activity and, when sdkVersion is below 11, requests
     * a substitute: reversePortrait and sensorPortrait become portrait, fullSensor becomes sensor.
     * For example fullSensor on sdkVersion 10 requests SENSOR, while on 11 nothing is requested.
     * If the activity info cannot be read, the orientation is left alone.
     */
    private void applyScreenOrientation() {
        // below API 11, orientations that are not supported there are replaced by older ones
        int mode;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
            mode = info.screenOrientation;
        } catch ( Exception e ) {
        	return;
        }
        int newMode = mode;

        if (mode == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
        	if (AppContext.sdkVersion < 11) {
        		newMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	}
        } else if (mode == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
        	if (AppContext.sdkVersion < 11) {
        		newMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	}
        } else if (mode == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
        	if (AppContext.sdkVersion < 11) {
        		newMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        	}
        }

        if (mode != newMode) {
        	setRequestedOrientation(newMode);
        }
    }

    /*
     * Computes the client area of the content view (contentRect) and the
     * insets derived from the visible display frame (outRect).
     */
    protected void computeInsets(Rect contentRect, Rect outRect) {
        View view = findViewById(android.R.id.content);
        contentRect.top = view.getTop() + view.getPaddingTop();
        contentRect.left = view.getLeft();
        contentRect.bottom = view.getBottom();
        contentRect.right = view.getRight();

        // The visible frame is folded into a rect anchored at 0,0 whose bottom is the top inset
        // and right the width: fullscreen gives an empty rect, a translucent status bar gives the
        // status bar height with the content top moved to 0, and otherwise a frame of
        // (0,50)-(1080,1920) gives (0,0)-(1080,50) with a content top of 50.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
                WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            outRect.right = outRect.bottom = 0;
        } else if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) ==
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
            // with a translucent status bar, the inset is the status bar height
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // If the platform dimension is not found, bottom keeps the visible frame's bottom.
            if (resourceId != 0) {
                outRect.bottom = getResources().getDimensionPixelSize(resourceId);
            }
            outRect.right = contentRect.right;
            contentRect.top = 0;
        } else {
            outRect.bottom = outRect.top;
            outRect.right -= outRect.left;
            contentRect.top = outRect.bottom;
        }
        outRect.top = outRect.left = 0;
    }

    @Override
    public void requestPermissions2(PermissionResultCallback resultCallback, String[] permissions) {
        permissionHandler.requestPermissions2(resultCallback, permissions);
    }

    protected void setSplashScreenVisible(boolean visible) {
        if (visible) {
            if (splashScreen == null) {
                splashScreen = new SplashScreen(this);
                splashScreen.show();
            }
        } else {
            if (splashScreen != null) {
                splashScreen.hide();
                splashScreen = null;
            }
        }
    }

    /**
     * Edits the window flags and applies them at the end; a null or empty style reuses the last
     * style kept in EngineHost.statusBarStyleValue. Style and color matter only for a visible bar
     * from API 21: default draws a background color, translucent lays content under the bar, and
     * any other style only clears FLAG_FULLSCREEN and sets FLAG_LAYOUT_INSET_DECOR. The callback
     * replaces any earlier pending one.
     */
    protected void setStatusBarMode(boolean statusBarVisible, LayoutCallback callback, String statusBarStyle, String statusBarBackgroundColor) {
        WindowManager.LayoutParams lp;
        if (statusBarStyle == null || statusBarStyle.isEmpty()) statusBarStyle = EngineHost.statusBarStyleValue;
        lp = getWindow().getAttributes();
        if (statusBarVisible) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            if (AppContext.sdkVersion >= 21) {
                if (statusBarStyle.equalsIgnoreCase("default")) {
                    EngineHost.statusBarStyleValue = "default";
                    lp.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    // set the statusbar background color
                    if ((statusBarBackgroundColor != null) && (!statusBarBackgroundColor.isEmpty())) {
                        try {
                            int val = 0;
                            if (!statusBarBackgroundColor.equalsIgnoreCase("default")) {
                                // Bare hex is expected: ff8800 gives 0xFF8800, which minus
                                // 0x1000000 is 0xFFFF8800; default gives 0, which becomes opaque
                                // black 0xFF000000. A value that does not parse throws and the
                                // color is left unchanged.
                                val = (int)Long.parseLong(statusBarBackgroundColor, 16);
                            }
                            // Window.setStatusBarColor is called through reflection
                            Class<?> window = Class.forName("android.view.Window");
                            // subtracting 0x1000000 makes an RGB value opaque
                            window.getMethod("setStatusBarColor", int.class).invoke(getWindow(), val - 0x1000000);
                        } catch (Exception e) {}
                    }
                } else if (statusBarStyle.equalsIgnoreCase("translucent")) {
                    EngineHost.statusBarStyleValue = "translucent";
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                }
            }
        } else {
            // Hiding the bar sets fullscreen and, from API 21, also drops the system-bar
            // background and translucent flags so no earlier style stays in effect.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            if (AppContext.sdkVersion >= 21) {
                lp.flags &= ~WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                lp.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
        }
        // Stored before the attributes are applied, so a layout pass that follows them can run it.
        pendingCallback = callback;
        getWindow().setAttributes(lp);
    }

    protected void reloadSplashImage() {
        if (splashScreen != null) splashScreen.loadImage();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed here and never reach super, so onKeyDown and onKeyUp never see
        // them and the engine adjusts volume once per key release. Back either feeds engine key 34
        // a press and a release while alternate codes are on, consuming the event, or shuts the
        // engine down on press and then continues to the default dispatch.
        boolean result = true;
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        switch (keyCode) {
           case KeyEvent.KEYCODE_VOLUME_DOWN:
               if (action == KeyEvent.ACTION_UP) engine.adjustVolume(false);
               break;

           case KeyEvent.KEYCODE_VOLUME_UP:
               if (action == KeyEvent.ACTION_UP) engine.adjustVolume(true);
               break;

           case KeyEvent.KEYCODE_BACK:
               if (KeyCodeMapper.useAlternateCodes) {
                   engine.setKeyState(34, action == KeyEvent.ACTION_DOWN);
                   break;
               }
               if (action == KeyEvent.ACTION_DOWN) {
                   engine.shutdownEngine();
               }
               // falls through to the default handling
           default:
               result = super.dispatchKeyEvent(event);
               break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to the engine with its request code, after the default
        // handling.
        engine.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Skipped while finishing; otherwise the new locale goes to the engine and the splash
        // image is reloaded, which does nothing when no splash screen exists.
        if (!isFinishing()) {
            AppContext.engineHost.setLanguage(newConfig.locale.toString());
            reloadSplashImage();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An instance started on top of an existing task, not as its root, closes at once and
        // leaves that task as it is.
        if(!isTaskRoot()) {
            finish();
            return;
        }

        SnsNotificationHandler.init();

        // Configuration must be in AppContext before the layout, orientation and engine are set up
        // below.
        initialize(this);

        applyScreenOrientation();

        setContentView(R.layout.main);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        videoArea = new VideoArea(this);
        // The video surface starts at a fixed size of 1x1 pixels.
        AppContext.surfaceHolder = videoArea.getHolder();
        AppContext.surfaceHolder.setFixedSize(1, 1);

        engineView = new OverlayView(this);
        engineView.setFocusable(true);
        engineView.setFocusableInTouchMode(true);

        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);

        layoutListener = new ContentLayoutListener();
        // Before API 16 the listener cannot be removed, so it is added once here; later versions
        // add it in onResume and remove it in onPause.
        if ( AppContext.sdkVersion < 16 ) {
            mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        // videoArea is added before engineView, so the overlay is drawn above the video.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // add the video area
        mainLayout.addView(videoArea, params);

        // add the engine view
        mainLayout.addView(engineView, params);

        setSplashScreenVisible(true);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A running engine is reattached with the current display size instead of being started
        // again; only a newly created engine gets startTime.
        if (AppContext.engineHost != null && AppContext.engineHost.isRunning()) {
            engine = AppContext.engineHost;
            engine.rebindActivity(this, getIntent(), getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        } else {
            engine = new EngineHost(this, getIntent(), getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), false);
            engine.createTime = startTime;
        }
        // A copy, so onResume treats the launch intent the same way as one delivered by
        // onNewIntent.
        pendingIntent = new Intent(getIntent());
    }

    @Override
    protected void onDestroy() {
        if (engine != null) {
            engine.markSkipFinish();
            engine.releaseResources();
        }
        // Hidden through setSplashScreenVisible so the field is cleared as well.
        if (splashScreen != null) setSplashScreenVisible(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats and keys arriving while finishing return false, leaving them to other handlers;
        // other keys go to KeyCodeMapper as pressed, and its result decides whether the event is
        // consumed.
        if (event.getRepeatCount() > 0 || isFinishing()) {
            return false;
        }
        return KeyCodeMapper.dispatch(keyCode, true, engine);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // ignore the up action if it is due to a long press
        if (event.getRepeatCount() > 0 || isFinishing()) {
            return false;
        }
        return KeyCodeMapper.dispatch(keyCode, false, engine);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stored; it is handled in the onResume that follows.
        this.pendingIntent = intent;
    }

    @Override
    protected void onPause() {
        if ( AppContext.sdkVersion >= 16 ) {    // Pre Jelly Bean does not have the ViewTreeObserver.removeOnGlobalLayoutListener() method
            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
            ViewTreeObserver observer = mainLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }

        synchronized(AppContext.lock)
        {
            //unblock rendering thread if it was blocked waiting for frame
            AppContext.lock.notify();
            AppContext.awaitingFrame = false;
            // Cleared under the same lock that onResume sets it under, so a thread reading both
            // fields sees them change together.
            AppContext.resumed = false;
        }

        // hide the keyboard if visible
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // From API 16 the overlay gets a last bounds report with the visible bottom forced to the
        // content bottom, so the area of a keyboard just hidden is not counted.
        if (AppContext.sdkVersion >= 16) {
            Rect visibleRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
            View view = findViewById(android.R.id.content);
            Rect clientRect = new Rect(view.getLeft(), view.getTop() + view.getPaddingTop(), view.getRight(), view.getBottom());
            visibleRect.bottom = clientRect.bottom;
            if (engineView != null) engineView.notifyBoundsChanged(clientRect, visibleRect);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        // Only results for this request code go to the PermissionManager; any other code is
        // dropped.
        case 784220047:
            permissionHandler.onRequestPermissionsResult(permissions, grantResults);
            break;
        }
    }

    @Override
    protected void onResume() {
        if ( AppContext.sdkVersion >= 16 ) {    // Pre Jelly Bean does not have the ViewTreeObserver.removeOnGlobalLayoutListener() method
            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
            ViewTreeObserver observer = mainLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(layoutListener);
            }
        }

        synchronized (AppContext.lock) {
            // Set under AppContext.lock to pair with onPause, which clears it under the same lock.
            AppContext.resumed = true;
        }

        videoArea.layoutSurface();

        // The pending intent is tried both as a scripted view link and as a plugin notification,
        // then dropped so the next resume does not handle it again.
        if (pendingIntent != null) {
            handleViewIntent(pendingIntent);
            handlePluginNotification(pendingIntent);
            pendingIntent = null;
        }
        // Play Services is checked except on API 21 and 22 with FLAG_FULLSCREEN set: sdkVersion 22
        // in fullscreen skips, 22 with a status bar checks, and 23 always checks.
        if (!(AppContext.sdkVersion >= 21 && AppContext.sdkVersion <= 22)
                || ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN)) {
        	PushRegistrar.checkPlayServices(this);	
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The engine's wake lock is released each time the activity stops.
        engine.releaseWakeLock();
        super.onStop();
    }

    /**
     * Runs on global layouts of the main layout: undoes any scroll of the root parent, reports
     * bounds to the overlay, tracks the soft keyboard, toggles FLAG_LAYOUT_NO_LIMITS and runs the
     * pending status bar callback.
     */
    class ContentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Keyboard state seen on the last pass; only a change from it triggers the flag handling
         * below.
         */
        boolean keyboardShown = false;

        private ViewParent scrollParent = null;
        private Field scrollYField = null;
        /**
         * The parent and its mScrollY field are looked up once and cached; any reflection failure
         * is ignored and leaves the scroll as it is.
         */
        void resetScroll() {
            // reset the root parent's mScrollY field to 0 through reflection
            try {
                if (scrollParent == null) {
                    scrollParent = ((RelativeLayout)findViewById(R.id.mainLayout)).getRootView().getParent();
                    scrollYField = scrollParent.getClass().getDeclaredField("mScrollY");
                    scrollYField.setAccessible(true);
                }
                int mScrollY = scrollYField.getInt(scrollParent);
                if (mScrollY != 0) scrollYField.setInt(scrollParent, 0);
            } catch ( Exception e ) {
            	// do nothing
            }
        }
        @Override
        public void onGlobalLayout() {
            if (!isFinishing()) {
            	WindowManager.LayoutParams windowLayoutParams;
            	resetScroll();

                windowLayoutParams = getWindow().getAttributes();

                // A pass that finds FLAG_LAYOUT_NO_LIMITS set only clears it; bounds, keyboard
                // tracking and the pending callback wait for a later pass.
                if ((windowLayoutParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) {
                	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                else {
                    Rect visibleRect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                    View view = findViewById(android.R.id.content);

                    Rect clientRect = new Rect(view.getLeft(), view.getTop() + view.getPaddingTop(), view.getRight(), view.getBottom());

                    if (engineView != null) engineView.notifyBoundsChanged(clientRect, visibleRect);

                    // the keyboard is considered shown when both top and bottom differ
                    boolean newKeyboardState = ((visibleRect.top != clientRect.top) && (visibleRect.bottom != clientRect.bottom));
                    // With visible (0,0)-(1080,1100) and content (0,50)-(1080,1920) both edges
                    // differ, so the keyboard counts as shown. When it goes away, NO_LIMITS is set
                    // and then cleared on the next pass; in fullscreen with an unchanged state and
                    // only the top differing, the flag is set as well.
                    if (newKeyboardState != keyboardShown) {
                        keyboardShown = newKeyboardState;

                        if (!keyboardShown) getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    } else if ((visibleRect.top != clientRect.top) && ((windowLayoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }

                    // The callback queued by setStatusBarMode runs once here, after the new window
                    // attributes have been laid out.
                    if (pendingCallback != null) {
                        pendingCallback.execute();
                        pendingCallback = null;
                    }

                    // always bring the splash screen to front
                    if (splashScreen != null) splashScreen.bringToFront();
                }
            }
        }
    }
}
