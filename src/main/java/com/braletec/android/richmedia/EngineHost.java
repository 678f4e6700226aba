/*
 * Hosts a native rich-media engine. The thread started through startEngineThread runs run, which
 * loads the library, constructs the engine through RMEInterface and then loops, feeding it key,
 * pointer and screen-size input collected from UI callbacks and pacing frames with frameDelayMs.
 * The engine calls back through onEvent, and event 4 carries text commands that
 * handleEngineCommand routes to helpers; these write results into named engine nodes and start
 * success or failure nodes. View work is posted to uiHandler and done on the main thread in
 * handleMessage. Shutdown is a handshake: exitRequested ends the loop, which then posts message 1
 * for teardown.
 */
package com.braletec.android.richmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.braletec.android.plugin.PluginDispatcher;
import com.braletec.android.plugin.PluginHost;
import com.braletec.android.rmengineport.basics.AssetFile;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.android.rmengineport.connection.HTTPConnectionManager;
import com.braletec.android.rmengineport.connection.STZWifiManager;
import com.braletec.android.rmengineport.graphics.FontCache;
import com.braletec.android.rmengineport.graphics.GraphicRenderer;
import com.braletec.android.rmengineport.mobileextension.AccelerometerManager;
import com.braletec.android.rmengineport.mobileextension.LevelManager;
import com.braletec.android.rmengineport.mobileextension.ListBrowser;
import com.braletec.android.rmengineport.mobileextension.SocialShare;
import com.braletec.android.rmengineport.mobileextension.stzwebview.StzWebViewsManager;
import com.braletec.android.rmengineport.permissions.PermissionRequester;
import com.braletec.android.rmengineport.permissions.PermissionResultCallback;
import com.braletec.android.rmenginesdk.RMEInterface;
import com.braletec.android.rmenginesdk.RMEngineListener;
import com.braletec.shared.multilanguage.LanguageStrings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import tdp.app.col.R;

public class EngineHost implements Handler.Callback, PluginHost, RMEngineListener, Runnable {
  // === Screen & display ===
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * Stays -1 unless the stz_background_color resource holds a 0x-prefixed hex value, which run
   * parses before passing it to construct.
   */
  public static int backgroundColor = -1;

  // === Lifecycle objects ===
  public ContextWrapper context = null;
  public Activity activity = null;
  private PluginDispatcher plugins = null;
  /**
   * Stays 0 until run creates the engine. setScreenSize flags a size change only once it is
   * non-zero, and every RMEInterface call in this class passes it.
   */
  int engineHandle = 0;

  // === Engine control state ===
  private static boolean shutdownPending = false;
  /**
   * Static together with shutdownPending, so the run of a new host can wait until an earlier
   * engine thread has finished its teardown in message 1.
   */
  private static Object shutdownLock = new Object();
  /**
   * True only between successful construction in run and the loop's exit. setInBackground touches
   * the engine only while it is set, and startEngineThread does not start the thread while it is
   * set.
   */
  private boolean engineCreated = false;
  public boolean paused = false;
  /**
   * Guards the pointer fields, exitRequested and the background-mode changes made from UI
   * callbacks and read by the engine loop.
   */
  private Object stateLock = new Object();
  /**
   * Set by shutdownEngine. It ends both the frame loop and the rotation polling thread started by
   * listenScreenLayout.
   */
  private boolean exitRequested = false;

  // === Touch move filter ===
  private static int touchSlop = 2;

  // === Asset & paths ===
  static String assetRoot = "/android_asset/";
  /**
   * Set by createFilesDirectory to the app data directory plus /files/ and passed to construct;
   * null until then.
   */
  static String filesDir = null;

  // === Status bar configuration ===
  static String statusBarStyleValue = "default";

  // === Engine node names set by listenScreenLayout ===
  public static String statusBarKey = null;
  /**
   * These hold node names taken from the listenScreenLayout parameters. pushScreenLayout writes
   * its values into these nodes and writes nothing while onChangeNode is null.
   */
  public static String rmeKey = null;
  public static String tiAreaKey = null;
  public static String statusBarStyleKey = null;
  public static String statusBarBColorKey = null;
  public static String orientationKey = null;
  public static String supportedOrientationsKey = null;
  public static String densityKey = null;
  public static String onChangeNode = null;

  // === Wake lock & screen state ===
  private PowerManager.WakeLock wakeLock;
  /**
   * Becomes true at the first engine event 6 and is passed to the scripted launch queue on each
   * drain.
   */
  public boolean started = false;
  /**
   * Set by markSkipFinish so that teardown in message 1 leaves the activity open.
   */
  private boolean skipFinish = false;

  // === Background mode control ===
  private boolean runInBackground = false;
  /**
   * Frame delay for running background mode, kept within 40..200 ms by configureBgMode.
   */
  private int backgroundFrameDelay = 200;
  /**
   * True while the engine is in its background mode rather than paused. It decides whether
   * returning to the foreground calls leaveBackgroundMode or resume.
   */
  private boolean inBackgroundMode = false;
  /**
   * Read by run after construction to enter background mode straight away; rebindActivity clears
   * it.
   */
  private boolean startInBackground = false;

  // === Frame timing ===
  private int frameDelayMs = 40;
  public int pendingCount = 0;
  /**
   * Time at which the current engine run call began; the loop uses it to work out how long to
   * sleep.
   */
  public long frameStartTime;

  // === Pointer / touch input ===
  private int pointerX = 0;
  private int pointerY = 0;
  private int pointerAction = 0;
  /**
   * Holds at most one pointer event between frames. handleTouch decides whether a new event may
   * overwrite it, and the loop clears it after passing the event on.
   */
  private boolean pointerPending = false;
  /**
   * Last move position that was sent, -1 before any move. Moves within touchSlop of it are
   * dropped.
   */
  private int lastMoveX = -1;
  private int lastMoveY = -1;

  // === Key event handling (5 means no key) ===
  private Object keyLock = new Object();
  /**
   * Key to send on the next frame. pendingKeyNext is a second slot, so a release that arrives
   * before its press was sent goes out one frame later.
   */
  private int pendingKey = 5;
  private boolean pendingKeyPressed = true;
  private int pendingKeyNext = 5;
  private boolean pendingKeyNextPressed = true;
  private int currentKey = 5;

  // === Screen size change tracking ===
  private boolean screenSizeChanged = false;

  // === Thread state ===
  private boolean engineRunning = false;
  /**
   * Created in the constructor and cleared by shutdownEngine, so a host runs its engine thread at
   * most once.
   */
  private Thread engineThread;

  // === Splash timing ===
  private int splashCountdown = 1;
  /**
   * run measures initDuration from this, covering construction of this host up to the native
   * library load.
   */
  public long createTime = System.currentTimeMillis();
  /**
   * Start-up timings reported by getAppStartTimes, -1 until measured. createDuration covers setup
   * after the library load up to openURL. firstFrameTime holds a start timestamp until event 6
   * turns it into an elapsed time.
   */
  public long initDuration = -1;
  public long createDuration = -1;
  public long firstFrameTime = -1;

  // === Dialogs and orientation state ===
  AlertDialog dialog = null;
  /**
   * Non-null while a picker is open. launchDateTimePicker refuses a second one, and each listener
   * callback clears it.
   */
  private DateTimePicker dateTimePicker = null;
  /**
   * Null until the engine asks. setInBackground(false) replays the last request once the wake lock
   * exists.
   */
  private Boolean keepScreenOnRequest = null;
  /**
   * -1 (unspecified) when nothing is saved; otherwise the requested orientation to restore when
   * auto-rotation is switched back on.
   */
  private int savedOrientation = -1;
  private int pendingOrientation = -1;
  /**
   * Set by captureOrientationState and consumed by refreshOrientationAfterResume; -1 means no
   * snapshot.
   */
  private int orientationSnapshot = -1;
  private boolean autoRotateOffSnapshot = false;
  private ContentObserver rotationObserver;
  /**
   * Last display rotation seen by the polling thread; it starts at 0.
   */
  private int lastRotation;
  private Handler uiHandler;

  /**
   * Only prepares the host. It registers this host in AppContext, which run later passes to
   * setListener, records the start size, and creates the engine thread without starting it;
   * startEngineThread starts it.
   */
  EngineHost(ContextWrapper context, Intent intent, int width, int height, boolean startInBackground) {
    AppContext.engineHost = this;
    AppContext.audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
    // run scales the current music volume to the engine's 0..10 range as volume * 10 / maxVolume.
    AppContext.maxVolume = AppContext.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    EngineHost.screenWidth = width;
    EngineHost.screenHeight = height;
    this.context = context;
    this.startInBackground = startInBackground;
    // With a non-Activity context, activity stays null, and the paths that show views or change
    // orientation depend on it.
    if (context instanceof Activity) {
      this.activity = (Activity) context;
    }

    LevelManager.startSignalListening();

    // Bound to the main looper with this host as callback, so messages sent from the engine thread
    // run in handleMessage on the UI thread.
    uiHandler = new Handler(Looper.getMainLooper(), this);
    engineThread = new Thread(this);
  }

  @Override
  public Context getContext() {
    // Plugins receive the application context rather than the activity itself.
    return context.getApplicationContext();
  }

  // Each entry is prefixed by its length + 1 as a char, the whole by the count + 1.
  private String encodeIntArray(int[] values) {
    // For {0, 24, 1080, 1896} the result is char 5, then char 2 and "0", char 3 and "24", char 5
    // and "1080", char 5 and "1896". Because lengths are stored as chars, each count and length
    // must stay below 65535.
    StringBuffer buffer = new StringBuffer();
    buffer.append((char)(values.length + 1));
    for (int i = 0; i < values.length; i++) {
      String str = Integer.toString(values[i]);
      buffer.append((char)(str.length() + 1));
      buffer.append(str);
    }
    return buffer.toString();
  }

  /**
   * Argument order comes from engine event 14: title, message, footer, button, cancel, numeric
   * (Boolean), callback id (Long). The dialog is built on the UI thread, so activity must be set.
   */
  private void showPasswordDialog(Object[] args) {
    String dialogTitle = (String) args[0];
    String dialogMessage = (String) args[1];
    String footerMessage = (String) args[2];
    String buttonLabel = (String) args[3];
    String cancelLabel = (String) args[4];
    boolean numeric = (Boolean) args[5];
    long callbackId = (Long) args[6];
    // The typed result reaches the engine through PasswordDismissListener using callbackId, not
    // through a node.
    activity.runOnUiThread(new PasswordDialogTask(this, dialogTitle, dialogMessage, numeric, footerMessage, buttonLabel, cancelLabel, callbackId));
  }

  /**
   * True when both coordinates lie within touchSlop of the last sent move, inclusive. With slop 2
   * and last move (100,100), (102,98) is inside and (103,100) is not.
   */
  private boolean isWithinTouchSlop(int x, int y) {
    return x >= lastMoveX - touchSlop && x <= lastMoveX + touchSlop
      && y >= lastMoveY - touchSlop && y <= lastMoveY + touchSlop;
  }

  /**
   * Converts density-independent pixels using the display density. At density 2.0, 10 dp gives 20
   * px; fractions are truncated toward zero.
   */
  int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * Handles requestpermission. The permission parameter is a comma-separated list of names, all
   * asked for in one request. onSuccess runs if any is granted. Otherwise the errorCode node gets
   * UserDenied when the user chose not to be asked again, or AccessDenied, and onFailure runs. A
   * missing or empty list writes Invalid and starts onFailure at once.
   */
  private void handleRequestPermission(String extra) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(extra, params);

    final String permission = params.get("permission");
    String hintText = params.get("hintText");
    final String onSuccess = params.get("onSuccess");
    final String onFailure = params.get("onFailure");
    final String errorCode = params.get("errorCode");

    if (permission != null && !permission.equals("")) {
      PermissionResultCallback callback = new PermissionResultCallback() {
        @Override
        public void onPermissionResult(boolean anyGranted, boolean neverAskAgain) {
          boolean result = false;
          String error = "";

          if (anyGranted) {
            result = true;
          } else if (neverAskAgain) {
            error = "UserDenied";
          } else {
            error = "AccessDenied";
          }

          try {
            if (errorCode != null && !errorCode.equals("")) {
              RMEInterface.setTextContent(engineHandle, errorCode, error);
            }
                
            if (result) {
              RMEInterface.startNodeAfter(engineHandle, onSuccess, 40);
            } else {
              RMEInterface.startNode(engineHandle, onFailure);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };

      // For example, two comma-separated permission names become two entries; surrounding spaces
      // are kept as part of each name.
      String[] permissions = permission.split(",");
      ((PermissionRequester) AppContext.engineHost.activity).requestPermissions2(callback, permissions);
    } else {
      try {
        RMEInterface.setTextContent(engineHandle, errorCode, "Invalid");
        RMEInterface.startNode(engineHandle, onFailure);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Maps a short code to a requested orientation: P0 and L0 fix portrait or landscape, P and L
   * follow the sensor within one axis, and P1 and L1 are the reversed positions. Returns true when
   * an orientation was set. Returns false without an activity, for an unknown code, for L1 below
   * SDK 9 or for P1 below SDK 11; applyScreenLayout then reports no orientations.
   */
  private boolean applyOrientationCode(String form) {
    if (activity != null) {
      if (form.equals("P0")) {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
      }
      else if (form.equals("L0")) {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return true;
      }
      else if (form.equals("P") || form.equals("L")) {
        try {
          // Platform constant looked up via reflection
          Class<?> activityInfoCls = Class.forName("android.content.pm.ActivityInfo");
          Field field = form.equals("P")
              ? activityInfoCls.getField("SCREEN_ORIENTATION_SENSOR_PORTRAIT")
              : activityInfoCls.getField("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
          setOrientation(field.getInt(null));
          return true;
        }
        catch (Exception ignored) {
          // If the sensor constants cannot be read, P and L fall back to the fixed primary
          // orientation and still return true.
          if (form.equals("P"))
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          else
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          return true;
        }
      }
      else if (AppContext.sdkVersion >= 9) {
        if (form.equals("P1") && (AppContext.sdkVersion >= 11)) {
          setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          return true;
        }
        else if (form.equals("L1")) {
          setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Looks up a LanguageStrings class named Language plus the normalised code, so "fr-ca" becomes
   * LanguageFR_CA. If that class is absent, the first two letters are matched against the list
   * below, so FR_CA falls back to LanguageFR_FR. A code with no match returns null, and callers
   * keep the current strings.
   */
  private LanguageStrings loadLanguage(String code) {
    code = code.toUpperCase().replace('-', '_');

    try {
      return (LanguageStrings) Class.forName("com.braletec.shared.multilanguage.Language" + code).newInstance();
    } catch (Exception e) {
    }

    String[] codeList = {"EN_GB", "FR_FR", "IT_IT", "ZH_CN"};
    String localCode = null;
    String subCode = null;

    for (int i = 0; i < codeList.length; i++) {
      localCode = codeList[i];

      // Only the language part is compared, so the first list entry with the same two letters
      // wins.
      if (code.substring(0, 2).compareTo(localCode.substring(0, 2)) == 0) {
        subCode = localCode;
        break;
      }
    }

    if (subCode != null) {
      try {
        return (LanguageStrings) Class.forName("com.braletec.shared.multilanguage.Language" + subCode).newInstance();
      } catch (Exception error) {
      }
    }

    return null;
  }

  /**
   * Opens one date/time picker at a time on an Activity context. The value parameter names a node
   * that supplies the initial date and receives the chosen one. type, min and max are passed to
   * the picker as given. A non-Activity context or an already open picker starts the onError node
   * instead.
   */
  private void launchDateTimePicker(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(data, params);
    String type = params.get("type");
    final String value = params.get("value");
    String minDate = params.get("min");
    String maxDate = params.get("max");
    final String onSuccess = params.get("onSuccess");
    final String onCancel = params.get("onCancel");
    final String onFailure = params.get("onError");
    boolean isCallError = !(context instanceof Activity);
    boolean pickerOpen = true;

    // pickerOpen stays true only when a picker is already open.
    if (dateTimePicker == null) {
      pickerOpen = false;
    }

    if (isCallError || pickerOpen) {
      try {
        RMEInterface.startNode(engineHandle, onFailure);
      } catch (Exception localException) {
      }
    } else {
      // Each callback clears dateTimePicker first so that a later request can open a new picker.
      dateTimePicker = new DateTimePicker((Activity) context, type, new DateTimePicker.Listener() {
        @Override
        public void onCancelled(DateTimePicker dialog) {
          dateTimePicker = null;

          try {
            RMEInterface.startNode(engineHandle, onCancel);
          } catch (Exception localException) {
          }
        }

        @Override
        public void onConfirmed(DateTimePicker dialog) {
          dateTimePicker = null;

          try {
            RMEInterface.setTextContent(engineHandle, value, dialog.getDate());
            RMEInterface.startNode(engineHandle, onSuccess);
          } catch (Exception localException) {
          }
        }

        @Override
        public void onModeUnset(DateTimePicker dialog) {
          dateTimePicker = null;

          try {
            RMEInterface.startNode(engineHandle, onFailure);
          } catch (Exception localException) {
          }
        }
      });

      // defaultValue stays null if reading the node throws.
      String defaultValue = null;

      try {
        defaultValue = RMEInterface.getTextContent(engineHandle, value);
      } catch (Exception localException) {
      }

      dateTimePicker.setDate(defaultValue);
      dateTimePicker.setMinDate(minDate);
      dateTimePicker.setMaxDate(maxDate);
      dateTimePicker.show();
    }
  }

  private void getSplashScreen(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(data, params);
    final String target = params.get("target");
    final String onSuccess = params.get("onSuccess");

    try {
      RMEInterface.setTextContent(engineHandle, target, "lres://splash.png");
      RMEInterface.startNode(engineHandle, onSuccess);
    } catch (Exception localException) {
    }
  }

  /**
   * Encodes five timings in the encodeIntArray format, a count char of 6 followed by each value
   * prefixed with its length + 1: initDuration, a constant 0, createDuration, firstFrameTime and
   * the engine's processing time from getRMEProcessingTimes. Before the first event 6,
   * firstFrameTime still holds the start timestamp, not an elapsed time.
   */
  private void getAppStartTimes(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(data, params);
    final String target = params.get("target");
    final String onSuccess = params.get("onSuccess");

    try {
      String times = "" + (char) 6;
      times = times + (char) (("" + initDuration).length() + 1) + initDuration;
      times = times + (char) ("0".length() + 1) + "0";
      times = times + (char) (("" + createDuration).length() + 1) + createDuration;
      times = times + (char) (("" + firstFrameTime).length() + 1) + firstFrameTime;
      int[] renderTimes = new int[1];
      RMEInterface.getRMEProcessingTimes(engineHandle, renderTimes);
      times = times + (char) (("" + renderTimes[0]).length() + 1) + renderTimes[0];
      RMEInterface.setTextContent(engineHandle, target, times);
      RMEInterface.startNode(engineHandle, onSuccess);
    } catch (Exception localException) {
    }
  }

  /**
   * The label, title and button parameters name nodes whose text is read; if a read throws, the
   * node name itself stays.
   */
  private void showDialogBox(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(data, params);
    String style = params.get("style");
    String mainLabel = params.get("mainLabel");
    String button1Label = params.get("button1Label");
    String button2Label = params.get("button2Label");
    String title = params.get("title");
    String onButton1 = params.get("onButton1");
    String onButton2 = params.get("onButton2");
    String onEscape = params.get("onEscape");
    String onFailure = params.get("onFailure");

    try {
      mainLabel = RMEInterface.getTextContent(engineHandle, mainLabel);
      button1Label = RMEInterface.getTextContent(engineHandle, button1Label);
    } catch (Exception localException1) {
    }

    try {
      title = RMEInterface.getTextContent(engineHandle, title);
    } catch (Exception localException2) {
    }

    try {
      button2Label = RMEInterface.getTextContent(engineHandle, button2Label);
    } catch (Exception localException3) {
    }

    // A request is valid only with style, mainLabel, button1Label and onButton1. OKCANCEL also
    // needs button2Label and onButton2, and any other style fails. A dialog that is already
    // showing also fails, so onFailure starts instead of a second dialog appearing.
    boolean isCallError = true;

    if (style != null && mainLabel != null && button1Label != null && onButton1 != null) {
      if (style.equals("OK") || (style.equals("OKCANCEL") && button2Label != null && onButton2 != null)) {
        isCallError = false;
      }
    }

    if (dialog != null && dialog.isShowing()) {
      isCallError = true;
    }

    if (!isCallError) {
      // Message 11 builds the dialog on the UI thread. The array order is the one handleMessage
      // reads: style, label, button 1, button 2, title, then the three callback nodes.
      Message showDialogMessage = Message.obtain(uiHandler, 11);
      showDialogMessage.obj = new Object[8];
      ((Object[]) showDialogMessage.obj)[0] = style;
      ((Object[]) showDialogMessage.obj)[1] = mainLabel;
      ((Object[]) showDialogMessage.obj)[2] = button1Label;
      ((Object[]) showDialogMessage.obj)[3] = button2Label;
      ((Object[]) showDialogMessage.obj)[4] = title;
      ((Object[]) showDialogMessage.obj)[5] = onButton1;
      ((Object[]) showDialogMessage.obj)[6] = onButton2;
      ((Object[]) showDialogMessage.obj)[7] = onEscape;
      uiHandler.sendMessage(showDialogMessage);
    }

    if (isCallError) {
      try {
        RMEInterface.startNode(engineHandle, onFailure);
      } catch (Exception localException8) {
      }
    }
  }

  /**
   * Writes the system font scale as Float.toString text, such as "1.0" or "1.15", into the target
   * node and starts onSuccess.
   */
  private void getFontScale(final String data) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(data, params);

    String target = params.get("target");
    String onSuccess = params.get("onSuccess");

    try {
      float scale = context.getResources().getConfiguration().fontScale;
      RMEInterface.setTextContent(engineHandle, target, (Float.toString(scale)));
      RMEInterface.startNode(engineHandle, onSuccess);
    } catch (Exception e) {
    }
  }

  /**
   * Subscribes the engine to layout changes. It stores the node names that pushScreenLayout fills,
   * reports the orientations allowed by the activity's current request and pushes one layout
   * immediately. It then starts a low-priority thread that polls the rotation every 500 ms until
   * exitRequested, plus a settings observer that reapplies the orientation lock when auto-rotation
   * is toggled. An activity is required.
   */
  private void listenScreenLayout(final String args) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(args, params);

    statusBarKey = params.get("statusBar");
    rmeKey = params.get("rme");
    tiAreaKey = params.get("TIarea");
    statusBarStyleKey = params.get("statusBarStyle");
    statusBarBColorKey = params.get("statusBarBColor");
    orientationKey = params.get("orientation");
    supportedOrientationsKey = params.get("supportedOrientations");
    densityKey = params.get("density");
    onChangeNode = params.get("onChange");

    // Requested orientations outside the listed cases, such as unspecified, leave the node empty.
    String supportedOrientations = "";
    switch (activity.getRequestedOrientation()) {
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        supportedOrientations = "\"portrait-primary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        supportedOrientations = "\"landscape-primary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
        supportedOrientations = "\"portrait-primary\",\"landscape-primary\",\"landscape-secondary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        supportedOrientations = "\"portrait-primary\",\"portrait-secondary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        supportedOrientations = "\"landscape-primary\",\"landscape-secondary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
        supportedOrientations = "\"portrait-secondary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        supportedOrientations = "\"landscape-secondary\"";
        break;
      case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
        supportedOrientations = "\"portrait-primary\",\"portrait-secondary\",\"landscape-primary\",\"landscape-secondary\"";
        break;
      }

    try {
      RMEInterface.setTextContent(engineHandle, supportedOrientationsKey, supportedOrientations);
    } catch (Exception e) {
    }

    pushScreenLayout();

    // Polls the display rotation to catch 180 degree turns
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!exitRequested) {
          Display display = activity.getWindowManager().getDefaultDisplay();
          int orientation = -1;
          if (AppContext.sdkVersion < 8) {
            orientation = display.getOrientation();
          }
          else {
            try {
              Class<?> displayClass = display.getClass();
              Method method = displayClass.getMethod("getRotation", (Class<?>[])null);
              orientation = (Integer) method.invoke(display);
            }
            catch (Exception e) {
            }
          }

          // A 180 degree turn keeps the parity of the rotation: 1 to 3 pushes a layout, while 0 to
          // 1 does not.
          if (orientation != lastRotation && ((orientation & 1) == (lastRotation & 1))) {
            pushScreenLayout();
          }

          lastRotation = orientation;

          try {
            Thread.sleep(500);
          }
          catch (InterruptedException e) {
          }
        }
      }
    });
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();

    // accelerometer_rotation is the system auto-rotate switch.
    Uri rotationObserverUri = Settings.System.getUriFor("accelerometer_rotation");
    rotationObserver = new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        updateOrientationLock();
      }
    };
    context.getContentResolver().registerContentObserver(rotationObserverUri, false, rotationObserver);

    // Applied once now, so the lock matches the current setting without waiting for a change.
    updateOrientationLock();
  }

  /**
   * Combines the display rotation with the configuration's orientation to give the physical
   * position as an ActivityInfo constant, which also covers devices whose natural position is
   * landscape. ROTATION_90 with a landscape configuration gives LANDSCAPE; with a portrait
   * configuration it gives REVERSE_PORTRAIT. Returns -1 without an activity or if getRotation
   * cannot be called.
   */
  private int computeScreenOrientation() {
    int screenOrientation = -1;
    if (activity == null) {
      return screenOrientation;
    }
    Resources resources = activity.getResources();
    Configuration configurationState = resources.getConfiguration();
    Display display = activity.getWindowManager().getDefaultDisplay();
    int rotationState = 0;
    // Below SDK 8 the older getOrientation is used; from SDK 8 on, getRotation is called by
    // reflection.
    if (AppContext.sdkVersion < 8) {
      rotationState = display.getOrientation();
    }
    else {
      try {
        Class<?> displayClass = display.getClass();
        Method method = displayClass.getMethod("getRotation", (Class<?>[])null);
        rotationState = (Integer) method.invoke(display);
      }
      catch (Exception e) {
        return screenOrientation;
      }
    }

    if (rotationState == Surface.ROTATION_0) {
      if (configurationState.orientation == Configuration.ORIENTATION_LANDSCAPE)
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      else
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    else if (rotationState == Surface.ROTATION_90) {
      if (configurationState.orientation == Configuration.ORIENTATION_PORTRAIT)
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      else
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    else if (rotationState == Surface.ROTATION_180) {
      if (configurationState.orientation == Configuration.ORIENTATION_LANDSCAPE)
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      else
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }
    else if (rotationState == Surface.ROTATION_270) {
      if (configurationState.orientation == Configuration.ORIENTATION_PORTRAIT)
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      else
        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
    return screenOrientation;
  }

  /**
   * Handles screenLayout. It can restrict orientations and change the status bar, then starts
   * onSuccess once. The requested list is matched by substring, and any mix of portrait and
   * landscape widens to all four positions. The chosen set is written back to the
   * supportedOrientations node as a quoted, comma-separated list, but only when an orientation was
   * applied.
   */
  private void applyScreenLayout(String args) {
    Hashtable<String, String> params = new Hashtable<String, String>();
    RMEInterface.parseQuery(args, params);
    String setStatusBarVisible = params.get("setStatusBarVisible");
    String setStatusBarStyle = params.get("setStatusBarStyle");
    String setStatusBarBColor = params.get("setStatusBarBColor");
    String setSupportedOrientations = params.get("setSupportedOrientations");
    String supportedOrientations = params.get("supportedOrientations");
    String onSuccess = params.get("onSuccess");
    if ((setSupportedOrientations != null) && (!setSupportedOrientations.equals(""))) {
      boolean portraitPrimary = (setSupportedOrientations.indexOf("portrait-primary") != -1);
      boolean portraitSecondary = (setSupportedOrientations.indexOf("portrait-secondary") != -1);
      boolean landscapePrimary = (setSupportedOrientations.indexOf("landscape-primary") != -1);
      boolean landscapeSecondary = (setSupportedOrientations.indexOf("landscape-secondary") != -1);

      // Reverse portrait is unavailable below SDK 11, so it is dropped both from the request and
      // from the widened set.
      if (portraitSecondary && (AppContext.sdkVersion < 11)) {
        portraitSecondary = false;
      }
      
      if ((portraitPrimary | portraitSecondary) && (landscapePrimary | landscapeSecondary)) {
        portraitPrimary = portraitSecondary = landscapePrimary = landscapeSecondary = true;
        if (AppContext.sdkVersion < 11) {
          portraitSecondary = false;
        }
      }
      
      boolean result = false;

      // Trace: "portrait-primary,landscape-secondary" widens to all four positions, matches this
      // branch and allows full sensor rotation. "landscape-primary,landscape-secondary" leads to
      // code L.
      if (portraitPrimary && landscapePrimary && landscapeSecondary) {
        result = applyFixedOrientation(true);
      }
      else if (portraitPrimary && portraitSecondary) {
        result = applyOrientationCode("P");
      }
      else if (landscapePrimary && landscapeSecondary) {
        result = applyOrientationCode("L");
      }
      else if (portraitPrimary) {
        result = applyOrientationCode("P0");
      }
      else if (portraitSecondary) {
        result = applyOrientationCode("P1");
      }
      else if (landscapePrimary) {
        result = applyOrientationCode("L0");
      }
      else if (landscapeSecondary) {
        result = applyOrientationCode("L1");
      }

      if (result) {
        String orientations = "";
        if (portraitPrimary) {
          orientations += "\"portrait-primary\",";
        }
        if (portraitSecondary) {
          orientations += "\"portrait-secondary\",";
        }
        if (landscapePrimary) {
          orientations += "\"landscape-primary\",";
        }
        if (landscapeSecondary) {
          orientations += "\"landscape-secondary\",";
        }

        // Removes the comma left after the last name.
        if (orientations.length() != 0) {
          orientations = orientations.substring(0, orientations.length() - 1);
        }

        try {
          RMEInterface.setTextContent(engineHandle, supportedOrientations, orientations);
        } catch (Exception e) {
        }
      }
    }

    // Only "true" and "false" are acted on. In those cases onSuccess travels in message 7 and is
    // started by its layout callback after the status bar change, so it is cleared here to avoid a
    // second start. Any other value starts onSuccess directly below.
    if (setStatusBarVisible != null) {
      boolean isCallError = true;

      final Message toggleStatusBarMessage = Message.obtain(uiHandler, 7);
      toggleStatusBarMessage.obj = new Object[4];
      ((Object[]) toggleStatusBarMessage.obj)[0] = onSuccess;

      if (setStatusBarVisible.equals("true")) {
        isCallError = false;
        ((Object[]) toggleStatusBarMessage.obj)[1] = new Integer(1);
        ((Object[]) toggleStatusBarMessage.obj)[2] = new String(setStatusBarStyle);
        ((Object[]) toggleStatusBarMessage.obj)[3] = new String(setStatusBarBColor);
      }
      else if (setStatusBarVisible.equals("false")) {
        isCallError = false;
        ((Object[]) toggleStatusBarMessage.obj)[1] = new Integer(0);
      }

      if (!isCallError) {
        uiHandler.sendMessage(toggleStatusBarMessage);
        onSuccess = null;
      }
    }

    if (onSuccess != null) {
      try {
        RMEInterface.startNode(engineHandle, onSuccess);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Built-in English strings, which setLanguage assigns for a null language.
   */
  private LanguageStrings createDefaultLanguage() {
    return new LanguageStrings() {
      {
        networkError = "Network error";
        systemError = "System error";
        appCompromised = "Application compromised";
        ok = "OK";
        errorTitle = "";
        cancel = "Cancel";
        exit = "Exit";
        emptyLabel = "";
        okLabel = "OK";
        open = "Open";
        confirm = "OK";
      }
    };
  }

  /**
   * Loads libRMEngineSDK from the lib folder of the app's data directory when that file exists;
   * otherwise it loads the library by name from the default library path.
   */
  private void loadNativeLibrary() {
    String libDir = null;
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      libDir = appInfo.dataDir + "/lib/libRMEngineSDK.so";
    } catch (PackageManager.NameNotFoundException e2) {
    }
    File libFile = new File(libDir);
    if (libFile.exists()) {
      try {
        System.load(libDir);
      } catch (Exception e) {
      }
    } else {
      try {
        System.loadLibrary("RMEngineSDK");
      } catch (Exception e) {
      }
    }
  }

  /**
   * An empty stz_touch_screen_sensitivity resource keeps the default slop of 2 pixels.
   */
  private void readTouchSensitivity() {
    if (!context.getString(R.string.stz_touch_screen_sensitivity).equals("")) {
      touchSlop = Integer.parseInt(context.getString(R.string.stz_touch_screen_sensitivity));
    }
  }

  /**
   * Sets filesDir before construct receives it. Only the last directory level is created, and
   * filesDir stays null if the package lookup throws.
   */
  private void createFilesDirectory() {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      filesDir = appInfo.dataDir + "/files/";
      File file = new File(filesDir);
      if (file.exists() == false) {
        file.mkdir();
      }
    } catch (Exception e) {
    }
  }
  
  // Locks the orientation to the current position while auto-rotation is off, restores it otherwise.
  private void updateOrientationLock() {
    // Does nothing unless orientation handling is enabled. Example: with auto-rotation off, a
    // SENSOR request and the device in landscape, the activity is locked to LANDSCAPE and SENSOR
    // is saved; turning auto-rotation on restores SENSOR and clears the saved value.
    if (!AppContext.orientationEnabled) return;
    if (RichMedia.isAutoRotateOff(context)) {
      int current = activity.getRequestedOrientation();
      int computed = computeScreenOrientation();
      if (computed != current) {
        activity.setRequestedOrientation(computed);
        savedOrientation = current;
      }      
    } else if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
      activity.setRequestedOrientation(savedOrientation);
      savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
  }

  /**
   * Without a focused view the activity is simply finished. Otherwise codes 4, 12 to 19, 21 and 22
   * use the network error text and all others the system error text, shown with the code, for
   * example "Network error (13).". Code 6 shows the appCompromised text instead.
   */
  void showErrorNotice(int error) {
    if (activity != null) {
      if (activity.getCurrentFocus() == null) {
        activity.finish();
      } else {
        String errorText;
        switch (error) {
          case 4:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 21:
          case 22:
            errorText = AppContext.strings.networkError;
            break;
          default:
            errorText = AppContext.strings.systemError;
            break;
        }

        if (error != 6) {
          ErrorNotifier.showError(activity, 0, errorText + " (" + error + ").");
        } else {
          ErrorNotifier.showError(activity, 0, AppContext.strings.appCompromised + ".");
        }
      }
    }
  }

  /**
   * Stores the new size under sizeLock. Once an engine exists, the loop applies the size on its
   * next frame with updateScreenSize and then pushes the layout, so several changes between frames
   * collapse into the last one.
   */
  public void setScreenSize(int width, int height) {
    synchronized (AppContext.sizeLock) {
      EngineHost.screenWidth = width;
      EngineHost.screenHeight = height;
      if (engineHandle != 0) {
        screenSizeChanged = true;
      }
    }
  }

  /**
   * Routes results by request code: the barcode scanner's own code only while a scan is in
   * progress, 2 to ListBrowser, 3 to SocialShare, and anything else to the plugins if they exist.
   * A barcode code with no scan in progress falls through to the later checks.
   */
  protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == BarcodeScanner.getRequestCode() && BarcodeScanner.scanInProgress) {
      BarcodeScanner.onScanResult(resultCode, data);
    } else if (requestCode == 2) {
      ListBrowser.handleResult(requestCode, resultCode, data);
    } else if (requestCode == 3) {
      SocialShare.onActivityResult(requestCode, resultCode, data);
    } else if (plugins != null) {
      plugins.dispatchActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Event ids map to: 0 splash step, 7 error notice, 9 alternate key codes, 11 open URL, 12 keep
   * screen on, 14 password dialog, 10 shutdown through message 0, 6 first frame, and 4 text
   * command. Other ids are ignored.
   */
  @Override
  public void onEvent(int eventId, Object eventData, String message, int value) {
    switch (eventId) {
      case 0:
        synchronized (AppContext.appLock) {
          // Only when both orientation and splash are enabled. handleMessage case 6 hides the
          // splash on the second such message, because splashCountdown starts at 1.
          if (AppContext.orientationEnabled && AppContext.splashEnabled) {
            AppContext.splashDismissed = true;
            uiHandler.sendEmptyMessage(6);
          }
        }
        break;

      case 7:
        showErrorNotice(value);
        break;

      case 9:
        KeyCodeMapper.useAlternateCodes = (value != 0);
        break;

      case 11:
        openUrl(message);
        break;

      case 12:
        setKeepScreenOn((value != 0));
        break;

      case 14:
        showPasswordDialog((Object[]) eventData);
        break;

      case 10:
        uiHandler.sendEmptyMessage(0);
        break;

      case 6:
        if (!started) {
          // run set firstFrameTime to a timestamp just before openURL. The first event 6 turns it
          // into the time to first frame: started at 1000 and now 1350 gives 350.
          firstFrameTime = System.currentTimeMillis() - firstFrameTime;
          started = true;
          ScriptedLaunchManager.getInstance(context).drainQueue(context, started, 2);
        }
        break;

      case 4:
        handleEngineCommand(message);
        break;
    }
  }

  // Released keys are sent with an offset of 64.
  public void setKeyState(int keyCode, boolean isPressed) {
    // A press takes the first slot and clears the second. A release that arrives while a press is
    // still waiting goes to the second slot, so a press and release between two frames reach the
    // engine on consecutive frames; keyCode 3 released becomes 67. Otherwise the release replaces
    // the first slot.
    synchronized (keyLock) {
      if (isPressed) {
        pendingKey = keyCode;
        pendingKeyPressed = true;
        pendingKeyNext = 5;
      } else {
        if (pendingKeyPressed && (pendingKey != 5)) {
          if (pendingKeyPressed) {
            pendingKeyNext = 64 + keyCode;
            pendingKeyNextPressed = false;
          }
        } else {
          pendingKey = 64 + keyCode;
          pendingKeyPressed = false;
        }
      }
    }
  }

  /**
   * Attaches a new activity to the running engine. Storing the same size again flags a size change
   * once the engine exists, so the loop re-sends the size and pushes a fresh layout to the new
   * window. A host still in background mode leaves it and returns to the 40 ms frame delay.
   */
  protected void rebindActivity(Activity activity, Intent data, int width, int height) {
    this.activity = activity;
    this.context = activity;

    setScreenSize(EngineHost.screenWidth, EngineHost.screenHeight);

    synchronized (stateLock) {
      if (inBackgroundMode) {
        startInBackground = false;
        inBackgroundMode = false;
        RMEInterface.leaveBackgroundMode(engineHandle);
        frameDelayMs = 40;
      }
    }
  }

  @Override
  public void requestPermissions(final PluginHost.PermissionCallback callback, String[] permissions) {
    // Adapts the plugin callback to the activity's permission requester; the activity must
    // implement PermissionRequester.
    PermissionResultCallback permissionResultCallback = new PermissionResultCallback() {
      @Override
      public void onPermissionResult(boolean anyGranted, boolean neverAskAgain) {
        callback.onPermissionResult(anyGranted, neverAskAgain);
      }
    };
    ((PermissionRequester) activity).requestPermissions2(permissionResultCallback, permissions);
  }

  /**
   * Dispatches with startsWith, so each command name, followed by its parameters, reaches one
   * helper, and an unknown prefix is ignored. setLanguage switches AppContext.strings only when
   * the code loads. Any EMC command reaches configureBgMode, which acts only on
   * EMCConfigureBgMode. hideSplashScreen posts message 10.
   */
  protected void handleEngineCommand(String engineCommand) {
    if (engineCommand.startsWith("setLanguage")) {
      Hashtable<String, String> params = new Hashtable<String, String>(4);
      RMEInterface.parseQuery(engineCommand, params);
      if (params != null) {
        String language = params.get("code");
        if (language != null) {
          LanguageStrings languageStrings = loadLanguage(language);
          if (languageStrings != null) {
            AppContext.strings = languageStrings;
          }
        }
      }
    } else if (engineCommand.startsWith("installApp")) {
      installApp(engineCommand);
    } else if (engineCommand.startsWith("checkInstalledApp")) {
      checkInstalledApp(engineCommand);
    } else if (engineCommand.startsWith("SNS")) {
      SnsNotificationHandler.handleCommand(context, engineCommand);
    } else if (engineCommand.startsWith("EMC")) {
      configureBgMode(engineCommand);
    } else if (engineCommand.startsWith("launchDateTimePicker")) {
      launchDateTimePicker(engineCommand);
    } else if (engineCommand.startsWith("getSplashScreen")) {
      getSplashScreen(engineCommand);
    } else if (engineCommand.startsWith("hideSplashScreen")) {
      uiHandler.sendEmptyMessage(10);
    } else if (engineCommand.startsWith("getAppStartTimes")) {
      getAppStartTimes(engineCommand);
    } else if (engineCommand.startsWith("showDialogBox")) {
      showDialogBox(engineCommand);
    } else if (engineCommand.startsWith("setNetworkActivityIndicator")) {
      // ignored
    } else if (engineCommand.startsWith("getFontScale")) {
      getFontScale(engineCommand);
    } else if (engineCommand.startsWith("listenScreenLayout")) {
      listenScreenLayout(engineCommand);
    } else if (engineCommand.startsWith("screenLayout")) {
      applyScreenLayout(engineCommand);
    } else if (engineCommand.startsWith("scanBarCode")) {
      BarcodeScanner.startScan(activity, engineCommand);
    } else if (engineCommand.startsWith("requestpermission")) {
      handleRequestPermission(engineCommand);
    } else if (engineCommand.startsWith("whitelisting")) {
      ErrorReporter.storeErrorInfo(engineCommand);
    }
  }

  @Override
  public void onWebCommand(String pluginName, int cookie, String command, String parameters) {
    // Web commands are dropped after shutdown, when plugins is null.
    if (plugins != null) {
      plugins.dispatchWebCommand(pluginName, cookie, command, parameters);
    }
  }

  /**
   * Steps the engine volume within 1..10. Up unmutes, and adds one only if not muted and below 10:
   * 4 becomes 5, 10 stays 10, and a muted 4 is unmuted at 4. Down above 1 unmutes and subtracts
   * one only if not muted, so 5 becomes 4; at 1 or below it mutes with volume 1.
   */
  public void adjustVolume(boolean increase) {
    int volume = RMEInterface.getAudioVolume(engineHandle);
    boolean muted = RMEInterface.isMute(engineHandle);
    int newVolume = 1;
    if (increase) {
      newVolume = volume;
      if (!muted && volume < 10) {
        newVolume++;
      }
      muted = false;
    } else {
      if (volume > 1) {
        newVolume = volume;
        if (!muted) {
          newVolume--;
        }
        muted = false;
      } else {
        muted = true;
      }
    }

    RMEInterface.setMute(engineHandle, muted);
    RMEInterface.adjustAudioVolume(engineHandle, newVolume);
  }

  // Moves inside the touch slop are dropped; the engine codes are 16 down, 17 up, 19 move, 5 other.
  public boolean handleTouch(MotionEvent evt) {
    int action = evt.getAction();
    int x = (int) evt.getX();
    int y = (int) evt.getY();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        action = 16;
        break;
      case MotionEvent.ACTION_UP:
        action = 17;
        break;
      case MotionEvent.ACTION_MOVE:
        action = 19;
        if (isWithinTouchSlop(x, y)) {
          return true;
        }
        // Only moves that are sent update the reference point, so a slow drag is sent once it has
        // moved more than touchSlop from the last sent point.
        lastMoveX = x;
        lastMoveY = y;
        break;
      default:
        action = 5;
        break;
    }

    // At most one pointer event waits per frame. When one is waiting, an up always replaces it, a
    // down replaces anything but a waiting up, and a move or other action replaces only a waiting
    // move or other action. Quick moves therefore never overwrite a pending down or up. The method
    // always returns true, consuming the event.
    boolean accept = !pointerPending;

    if (pointerPending) {
      if (17 == action) {
        accept = true;
      } else if (17 != pointerAction) {
        if (16 == action) {
          accept = true;
        } else if (16 != pointerAction) {
          accept = true;
        }
      }
    }

    if (accept) {
      synchronized (stateLock) {
        pointerX = x;
        pointerY = y;
        pointerAction = action;
        pointerPending = true;
      }
    }

    return true;
  }

  @Override
  public Activity getActivity() {
    return activity;
  }

  public void setOrientation(int requestedOrientation) {
    // While auto-rotation is off, sensor orientations are remembered and the current position is kept.
    if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ||
      (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) ||
      (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) ||
      (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
      if (RichMedia.isAutoRotateOff(context)) {
        savedOrientation = requestedOrientation;
        if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ||
          (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
          int screenOrientation = computeScreenOrientation();
          // ActivityInfo portrait constants are odd and landscape ones even, so the low bit
          // compares axes. With the device in landscape (0) and SENSOR_PORTRAIT (7) requested, the
          // axes differ and fixed portrait is set. If the device is already on the requested axis,
          // the current request stays.
          boolean otherAxis = ((screenOrientation & 1) != (requestedOrientation & 1));
          if (otherAxis) {
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
          }
        }
      } else {
        activity.setRequestedOrientation(requestedOrientation);
      }
    } else {
      // Any fixed orientation clears the saved sensor request, so enabling auto-rotation later
      // does not restore it.
      activity.setRequestedOrientation(requestedOrientation);
      savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
  }

  public void setLanguage(String language) {
    // An empty code takes the default locale, such as "en_US", which loadLanguage turns into
    // EN_US. A code that loads nothing keeps the current strings.
    if (language.equals("")) {
      language = Locale.getDefault().toString();
    }

    if (language != null) {
      LanguageStrings languageStrings = loadLanguage(language);
      if (languageStrings != null) {
        AppContext.strings = languageStrings;
      }

    } else {
      AppContext.strings = createDefaultLanguage();
    }
  }

  /**
   * With forced set, it allows all rotations (full sensor from SDK 11, plain sensor before) and
   * returns true. Otherwise it locks the activity to its current physical position, if known, and
   * returns false.
   */
  public boolean applyFixedOrientation(boolean forced) {
    if (activity != null) {
      if (forced) {
        if (AppContext.sdkVersion < 11) {
          setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
          setOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        return true;
      } else {
        int orientation = computeScreenOrientation();
        if (orientation != -1) {
          activity.setRequestedOrientation(orientation);
        }
      }
    }
    return false;
  }

  /**
   * Stops the engine loop through shutdownEngine before dismissing any open dialog or picker and
   * unregistering the rotation observer. Engine teardown itself follows in message 1 once the loop
   * exits.
   */
  protected void releaseResources() {
    shutdownEngine();

    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }

    if (dateTimePicker != null) {
      dateTimePicker.cancel();
      dateTimePicker = null;
    }

    if (rotationObserver != null) {
      context.getContentResolver().unregisterContentObserver(rotationObserver);
    }
  }

  /**
   * Asks the system to view the URI. Android requires FLAG_ACTIVITY_NEW_TASK when starting from a
   * non-Activity context. Failures, such as no app handling the URI, are ignored.
   */
  protected void openUrl(String uri) {
    if (uri != null) {
      try {
        Uri parsedUri = Uri.parse(uri);
        Intent intent = new Intent("android.intent.action.VIEW", parsedUri);
        if (activity == null) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Nothing happens while wakeLock is null; the stored request is replayed when
   * setInBackground(false) creates it.
   */
  protected void setKeepScreenOn(boolean isOn) {
    keepScreenOnRequest = (new Boolean(isOn));
    // Acquiring only when not held, and releasing only when held, keeps at most one hold on the
    // lock.
    if (isOn) {
      if (wakeLock != null && !wakeLock.isHeld()) {
        wakeLock.acquire();
      }
    } else {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }

  public void captureOrientationState() {
    // Records the position and auto-rotate setting, so refreshOrientationAfterResume can tell
    // which of them changed in between.
    orientationSnapshot = computeScreenOrientation();
    autoRotateOffSnapshot = RichMedia.isAutoRotateOff(context);
  }

  /**
   * Starts a VIEW intent for the file path given in package. Only paths ending in .apk get the
   * package-archive type; others are sent with no data. quit=YES, in any case, then posts message
   * 0 to shut the engine down. onSuccess or onFailure follows depending on whether startActivity
   * threw. A missing package does nothing.
   */
  protected void installApp(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>(4);
    RMEInterface.parseQuery(data, params);
    String packageValue = params.get("package");
    String quit = params.get("quit");
    String onSuccess = params.get("onSuccess");
    String onFailure = params.get("onFailure");

    if (packageValue != null) {
      boolean isCallError = false;

      try {
        File file = new File(packageValue);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (packageValue.endsWith(".apk")) {
          intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);

        if (quit != null && quit.equalsIgnoreCase("YES")) {
          uiHandler.sendEmptyMessage(0);
        }
      } catch (Exception error) {
        isCallError = true;
      }

      try {
        if (!isCallError) {
          RMEInterface.startNode(engineHandle, onSuccess);
        } else {
          RMEInterface.startNode(engineHandle, onFailure);
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Going to the background releases the wake lock. In frozen mode it pauses the engine with a 200
   * ms frame delay; in running mode it enters engine background mode once, with
   * backgroundFrameDelay and slower accelerometer updates. Coming back creates the wake lock on
   * first use, replays any keep-screen-on request, then leaves background mode or resumes, and
   * restores the 40 ms delay. Engine calls are skipped until run sets engineCreated.
   */
  protected void setInBackground(boolean inBackground) {
    if (inBackground) {
      if ((wakeLock != null) && (wakeLock.isHeld())) {
        wakeLock.release();
      }

      StzWebViewsManager.pauseAll(!runInBackground);

      if (engineCreated) {
        if (runInBackground) {
          if (!inBackgroundMode) {
            frameDelayMs = backgroundFrameDelay;
            inBackgroundMode = true;
            RMEInterface.enterBackgroundMode(engineHandle);
            AccelerometerManager.setSlowUpdates(context);
          }
        } else {
          if (inBackgroundMode) {
            inBackgroundMode = false;
          }

          RMEInterface.pause(engineHandle);
          frameDelayMs = 200;
          AccelerometerManager.pause(context);
        }
      }
    } else {
      if (wakeLock == null) {
        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        if (powerManager != null) {
          wakeLock = powerManager.newWakeLock(
              PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
              "BackLight_RME");
        }
      }

      if (keepScreenOnRequest != null) {
        setKeepScreenOn(keepScreenOnRequest.booleanValue());
      }

      StzWebViewsManager.resumeAll();

      if (engineCreated) {
        if (inBackgroundMode) {
          inBackgroundMode = false;
          RMEInterface.leaveBackgroundMode(engineHandle);
          AccelerometerManager.setFastUpdates(context);
        } else {
          RMEInterface.resume(engineHandle);
          AccelerometerManager.resume(context);
        }

        frameDelayMs = 40;
      }
    }
  }

  public void onActivityResumed() {
    // The scripted launch queue is drained with argument 3 here, while run uses 1 and event 6 uses
    // 2.
    refreshOrientationAfterResume();
    ScriptedLaunchManager.getInstance(context).drainQueue(context, started, 3);
  }

  /**
   * ID is split at the first '/', and the class name starts two characters after it:
   * "com.example.app/.Main" gives package com.example.app and class Main.
   * getComponentEnabledSetting throws for an unknown component, so result is true only if the
   * lookup succeeds. onSuccess, if given, starts first, then onYes or onNo; an ID without '/' also
   * ends in onNo. Without an ID, only onFailure runs.
   */
  protected void checkInstalledApp(String data) {
    Hashtable<String, String> params = new Hashtable<String, String>(4);
    RMEInterface.parseQuery(data, params);
    String packageValue = params.get("ID");
    String onYes = params.get("onYes");
    String onNo = params.get("onNo");
    String onSuccess = params.get("onSuccess");
    String onFailure = params.get("onFailure");

    if (packageValue != null) {
      boolean result = false;

      try {
        PackageManager packageManager = context.getPackageManager();
        String pkg = packageValue.substring(0, packageValue.indexOf('/'));
        String cls = packageValue.substring(packageValue.indexOf('/') + 2);
        ComponentName componentName = new ComponentName(pkg, cls);
        packageManager.getComponentEnabledSetting(componentName);
        result = true;
      } catch (Exception ex) {
      }

      try {
        if (onSuccess != null) {
          RMEInterface.startNode(engineHandle, onSuccess);
        }

        if (result) {
          RMEInterface.startNode(engineHandle, onYes);
        } else {
          RMEInterface.startNode(engineHandle, onNo);
        }
      } catch (Exception ex2) {
      }
    } else if (onFailure != null) {
      try {
        RMEInterface.startNode(engineHandle, onFailure);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Resumes the engine only if onAppBackground paused it.
   */
  public void onAppForeground() {
    StzWebViewsManager.clearAllWebViews();
    if (paused) {
      paused = false;
      setInBackground(false);
    }

    // Plugins resume even if the engine was not paused.
    if (plugins != null) {
      plugins.resumeAll();
    }
  }

  /**
   * fps becomes a frame delay of 1000/fps within 40..200 ms: 10 fps gives 100 ms, 50 fps gives 40
   * ms, 2 fps gives 200 ms. A missing, invalid or non-positive fps keeps 200. onSuccess starts
   * only for the modes frozen and running. The mode takes effect at the next setInBackground(true).
   */
  public void configureBgMode(String data) {
    if (data.startsWith("EMCConfigureBgMode")) {
      Hashtable<String, String> params = new Hashtable<String, String>();
      RMEInterface.parseQuery(data, params);
      String mode = params.get("mode");
      String fps = params.get("fps");
      String onSuccess = params.get("onSuccess");
      String onFailure = params.get("onError");
      boolean parsed = false;

      if (mode != null) {
        if (mode.equals("frozen")) {
          runInBackground = false;
          parsed = true;
        } else if (mode.equals("running")) {
          runInBackground = true;
          parsed = true;
        }
      }

      backgroundFrameDelay = 200;
      if (fps != null) {
        try {
          int fpsValue = Integer.parseInt(fps);
          if (fpsValue > 0) {
            backgroundFrameDelay = 1000 / fpsValue;
            if (backgroundFrameDelay < 40) {
              backgroundFrameDelay = 40;
            } else if (backgroundFrameDelay > 200) {
              backgroundFrameDelay = 200;
            }
          }
        } catch (Exception e) {
        }
      }

      // A missing or unknown mode starts the onError node, while the fps value is applied either
      // way.
      String nextNode = onFailure;
      if (parsed) {
        nextNode = onSuccess;
      }

      if (nextNode != null) {
          try {
              RMEInterface.startNode(engineHandle, nextNode);
          } catch (Exception e) {
          }
      }
    }
  }

  /**
   * Stops web views and pauses plugins before the engine, and marks paused under appLock so that
   * onAppForeground resumes only after this has run.
   */
  public void onAppBackground() {
    StzWebViewsManager.stopAll();

    if (plugins != null) {
      plugins.pauseAll();
    }

    synchronized (AppContext.appLock) {
      paused = true;
    }

    if (paused) {
      setInBackground(true);
    }
  }

  /**
   * Drops the wake lock entirely; setInBackground(false) then creates a new one and replays the
   * last keep-screen-on request.
   */
  protected void releaseWakeLock() {
    if (wakeLock != null) {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }

      wakeLock = null;
    }
  }

  /**
   * Runs on the main thread for messages from uiHandler: 0 shuts down, 1 tears down after the loop
   * exits, 6 steps the splash, 7 changes the status bar, 10 hides the splash and 11 shows a dialog
   * box. Unknown codes return false. Exceptions are printed, and the message still counts as
   * handled.
   */
  @Override
  public boolean handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case 0:
          shutdownEngine();
          break;

        case 1:
          // Message 1 is sent only after the loop has exited, so teardown follows the last frame.
          RMEInterface.destroy(engineHandle);
          AccelerometerManager.stop(context);
          StzWebViewsManager.removeAll();
          FontCache.reset();
          STZWifiManager.releaseMulticastLock();

          if (activity != null) {
            RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.mainLayout);
            // The listener removal method was renamed at SDK 16, so the newer name is called by
            // reflection.
            if (AppContext.sdkVersion < 16) {
              mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(RichMedia.layoutListener);
            } else {
              ViewTreeObserver vto = mainLayout.getViewTreeObserver();
              Method method = vto.getClass().getMethod("removeOnGlobalLayoutListener", ViewTreeObserver.OnGlobalLayoutListener.class);
              method.invoke(vto, RichMedia.layoutListener);
            }
            if (!skipFinish) {
              activity.finish();
            }
          }

          // Clears the pending shutdown and wakes a run that is waiting in its first block.
          synchronized (shutdownLock) {
            shutdownPending = false;
            shutdownLock.notify();
          }
          break;

        case 7:
          if (activity instanceof RichMedia) {
            final Object[] args = (Object[]) msg.obj;
            RichMedia.LayoutCallback listener = new RichMedia.LayoutCallback() {
              @Override
              public void execute() {
                try {
                  RMEInterface.startNode(engineHandle, (String) args[0]);
                } catch (Exception e) {
                }

                pushScreenLayout();
              }
            };

            // Mode 1 shows the bar with the given style and color, and mode 0 hides it. The
            // callback starts onSuccess and then re-sends the layout, so the engine sees the new
            // insets.
            int mode = ((Integer) args[1]).intValue();
            if (mode == 0) {
              ((RichMedia) activity).setStatusBarMode(false, listener, "", "");
            } else if (mode == 1) {
              String style = (String) args[2];
              String color = (String) args[3];
              ((RichMedia) activity).setStatusBarMode(true, listener, style, color);
            }
          }
          break;

        case 11:
          // A finishing or absent activity drops the request without starting any node.
          if (isActivityFinishing()) {
            return true;
          }

          Object[] content = (Object[]) msg.obj;
          final String style = (String) content[0];
          String mainLabel = (String) content[1];
          String button1 = (String) content[2];
          String button2 = (String) content[3];
          String title = (String) content[4];
          final String onButton1 = (String) content[5];
          final String onButton2 = (String) content[6];
          final String onEscape = (String) content[7];
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(mainLabel);
          builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                  try {
                    RMEInterface.startNode(engineHandle, onButton1);
                  } catch (Exception ex) {
                  }
                }
              });

          if (style.equals("OKCANCEL")) {
            builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                  try {
                    RMEInterface.startNode(engineHandle, onButton2);
                  } catch (Exception ex) {
                  }
                }
              });
          }

          if (title != null) {
            builder.setTitle(title);
          }

          // Without onEscape the dialog can still be cancelled, but no node is started.
          if (onEscape != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                try {
                  RMEInterface.startNode(engineHandle, onEscape);
                } catch (Exception ex) {
                }
              }
            });
          }

          // Kept in dialog so that showDialogBox can refuse while it is showing and
          // releaseResources can dismiss it.
          dialog = builder.create();
          dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            @TargetApi(14)
            public void onShow(DialogInterface dialogInterface) {
              // Keeps button labels as written instead of in the theme's all-caps style.
              if (AppContext.sdkVersion >= 14) {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                  btn.setAllCaps(false);
                }

                btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btn != null) {
                  btn.setAllCaps(false);
                }
              }
            }
          });

          dialog.show();
          break;

        case 10:
          ((RichMedia) activity).setSplashScreenVisible(false);
          break;

        case 6:
          synchronized (AppContext.appLock) {
            // splashCountdown starts at 1. The first message only decrements it. The second hides
            // the splash, unless stz_splash_screen_duration is -1, and leaves the counter at -1,
            // after which this branch never runs again. The frame refresh happens on every
            // message.
            if ((splashCountdown >= 0) && (splashCountdown-- == 0)) {
              if ((activity instanceof RichMedia) && Integer.parseInt(context.getString(R.string.stz_splash_screen_duration)) != -1) {
                ((RichMedia) activity).setSplashScreenVisible(false);
              }
            }
            RichMedia.refreshFrame();
          }
          break;

        default:
          return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Starts the thread made in the constructor. A second start throws IllegalThreadStateException,
   * which is ignored, so repeated calls do nothing.
   */
  protected void startEngineThread() {
    if (!engineCreated) {
      try {
        engineThread.start();
      } catch (IllegalThreadStateException e) {
      }
    }
  }

  /**
   * Asks the loop to stop at the end of its current frame and destroys the plugins now.
   * engineThread becomes null, so later calls do nothing and isRunning turns false.
   */
  protected void shutdownEngine() {
    if (engineThread != null) {
      // Only a live engine thread sends message 1, which clears the flag again.
      if (engineThread.isAlive()) shutdownPending = true;
      if (plugins != null) plugins.destroyAll();
      plugins = null;

      SnsNotificationHandler.reset();

      synchronized (stateLock) {
        exitRequested = true;
      }

      engineThread = null;
    }
  }

  protected boolean isActivityFinishing() {
    return activity == null || true == activity.isFinishing();
  }

  protected void markSkipFinish() {
    skipFinish = true;
  }

  protected boolean isRunning() {
    // True only after openURL in run and before teardown is posted, and never once shutdownEngine
    // has cleared the thread.
    return (engineThread != null && engineRunning);
  }

  /**
   * Compares against the snapshot from captureOrientationState: a changed position re-sends the
   * layout, and a changed auto-rotate setting re-applies the lock. The snapshot is used only once;
   * without one, nothing happens.
   */
  void refreshOrientationAfterResume() {
    if (orientationSnapshot != -1) {
      boolean orientationChanged = (computeScreenOrientation() != orientationSnapshot);
      boolean autoRotateChanged = (RichMedia.isAutoRotateOff(context) != autoRotateOffSnapshot);
      if (orientationChanged) {
        pushScreenLayout();
      }
      if (autoRotateChanged) {
        updateOrientationLock();
      }
      orientationSnapshot = -1;
    }
  }

  // Sends the current screen areas, orientation and status bar state to the engine nodes.
  public void pushScreenLayout() {
    // Needs onChangeNode from listenScreenLayout and an activity that is a RichMedia, whose
    // computeInsets fills in the engine area and the status bar area.
    if (onChangeNode != null && !isActivityFinishing()) {
      Rect rme = new Rect();
      Rect field = new Rect();
      ((RichMedia)activity).computeInsets(rme, field);

      // Rects become {left, top, width, height}: left 0, top 48, right 1080 and bottom 1920 give
      // {0, 48, 1080, 1872}.
      int[] rmeDataArray = { rme.left, rme.top, rme.right - rme.left, rme.bottom
          - rme.top };

      // While a size change is pending, width and height come from the stored screen size instead
      // of the rect.
      if (screenSizeChanged) {
        rmeDataArray[2] = screenWidth;
        rmeDataArray[3] = screenHeight;
      }

      String rmeData = encodeIntArray(rmeDataArray);

      int[] fieldDataArray = { field.left, field.top,
          field.right - field.left, field.bottom - field.top };
      String statusBarData = encodeIntArray(fieldDataArray);

      // The text input area repeats the status bar area only for the translucent style; otherwise
      // it is all zeros.
      if (!statusBarStyleValue.equalsIgnoreCase("translucent")) {
        field.set(0, 0, 0, 0);
      }

      int[] tiAreaArray = { field.left, field.top,
          field.right - field.left, field.bottom - field.top };
      String tiAreaData = encodeIntArray(tiAreaArray);

      int ori = computeScreenOrientation();
      String orientation = "";
      switch (ori) {
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
          orientation = "\"portrait-primary\"";
          break;

        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
          orientation = "\"portrait-secondary\"";
          break;

        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          orientation = "\"landscape-primary\"";
          break;

        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
          orientation = "\"landscape-secondary\"";
          break;
      }

      try {
        RMEInterface.setTextContent(engineHandle, statusBarKey, statusBarData);
        RMEInterface.setTextContent(engineHandle, rmeKey, rmeData);
        RMEInterface.setTextContent(engineHandle, tiAreaKey, tiAreaData);
        RMEInterface.setTextContent(engineHandle, orientationKey, orientation);
        // Density is always reported as 1.0.
        RMEInterface.setTextContent(engineHandle, densityKey, "1.0");

        int color = 0;
        if (AppContext.sdkVersion >= 21) {
          Class<?> windowCls = Class.forName("android.view.Window");
          Method m = windowCls.getMethod("getStatusBarColor");
          // For an opaque color, subtracting 0xFF000000 leaves the RGB part, so 0xFF2196F3 is
          // written as 2196F3. Below SDK 21 the color stays 0 and is written as 000000.
          color = (Integer) m.invoke(activity.getWindow()) - 0xFF000000;
        }
        String statusBarBColor = String.format("%06X", color);

        RMEInterface.setTextContent(engineHandle, statusBarStyleKey, statusBarStyleValue);
        RMEInterface.setTextContent(engineHandle, statusBarBColorKey, statusBarBColor);
        RMEInterface.startNodeAfter(engineHandle, onChangeNode, 1);
      } catch (Exception e) {
      }
    }
  }

  @Override
  public void run() {
    // Waits only while another engine thread's shutdown has not yet finished its teardown in
    // message 1.
    synchronized (shutdownLock) {
      if (shutdownPending) {
        try {
          shutdownLock.wait();
        } catch (InterruptedException e) {
        }
      }
    }

    AssetFile.readApkTimestamp(context);
    loadNativeLibrary();

    // initDuration spans from construction of this host through library loading.
    initDuration = System.currentTimeMillis() - createTime;
    long startTime = System.currentTimeMillis();

    createFilesDirectory();

    GraphicRenderer.initialize(screenWidth, screenHeight);

    setLanguage(context.getString(R.string.stz_locale));

    HTTPConnectionManager.configureProxy();

    ErrorReporter.configureWhitelist();

    FileIO.applyStoragePaths();

    try {
      String colorStr = context.getString(R.string.stz_background_color);
      // A value such as 0xFF336699 is parsed as a long and narrowed, giving the negative int with
      // the same bits. Other formats keep -1.
      if (colorStr.startsWith("0x")) {
        backgroundColor = (int)Long.parseLong(colorStr.substring(2), 16);
      }
    } catch (Exception e) {
    }

    engineHandle = RMEInterface.create();
    // If construct fails there is no loop, and the else branch releases any waiting shutdown.
    if (RMEInterface
        .construct(engineHandle, screenWidth, screenHeight, filesDir, assetRoot, "en-US", backgroundColor)) {
      RMEInterface.setListener(engineHandle, AppContext.engineHost);
      RMEInterface.setCKA(engineHandle, 1659527780, 1659527780);

      plugins = new PluginDispatcher();

      plugins.initAll(engineHandle, EngineHost.this);

      synchronized (stateLock) {
        if (startInBackground) {
          frameDelayMs = 200;
          inBackgroundMode = true;
          RMEInterface.enterBackgroundMode(engineHandle);
        }
      }

      // Set only after the plugins and background mode are ready, since setInBackground checks it.
      engineCreated = true;
      ScriptedLaunchManager.getInstance(context).drainQueue(context, started, 1);

      readTouchSensitivity();

      int volume = AppContext.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // Maps the music stream volume to the engine's 0..10 scale: 7 of 15 gives 70 / 15 = 4.
      RMEInterface.adjustAudioVolume(engineHandle, (volume * 10) / AppContext.maxVolume);

      // Garbage collection parameters tweaking.
      if (AppContext.sdkVersion < 9) {
        try {
          Class<?> vmRuntimeCls = Class.forName("dalvik.system.VMRuntime");
          Method getRuntimeMethod = vmRuntimeCls.getMethod("getRuntime", (Class<?>[])null);
          Object vmRuntime = getRuntimeMethod.invoke(null, (Object[])null);

          Method m = vmRuntimeCls.getMethod("setMinimumHeapSize", Long.TYPE);
          m.invoke(vmRuntime, new Object[]{0});
          m = vmRuntimeCls.getMethod("setTargetHeapUtilization", Float.TYPE);
          m.invoke(vmRuntime, new Object[]{(float)0.8});
          m = vmRuntimeCls.getMethod("gcSoftReferences", (Class<?>[])null);
          m.invoke(vmRuntime, (Object[])null);
          m = vmRuntimeCls.getMethod("runFinalizationSync", (Class<?>[])null);
          m.invoke(vmRuntime, (Object[])null);
        }
        catch (Exception e) {
        }
      }

      createDuration = System.currentTimeMillis() - startTime;
      // Holds a start timestamp here; event 6 replaces it with the elapsed time.
      firstFrameTime = System.currentTimeMillis();

      RMEInterface.openURL(engineHandle, "lres://top.stz");
      engineRunning = true;

      while (true) {
        // Keys are taken before the frame: the first slot is sent and the second moves up, so a
        // queued release follows its press on the next frame.
        synchronized (keyLock) {
          currentKey = pendingKey;
          pendingKey = pendingKeyNext;
          pendingKeyPressed = pendingKeyNextPressed;
          pendingKeyNext = 5;

          if (5 != currentKey) {
            RMEInterface.onKeyEvent(engineHandle, currentKey);
          }
        }

        // Size updates are applied before the frame runs and under the same lock setScreenSize
        // uses, so width and height are read as a pair.
        synchronized (AppContext.sizeLock) {
          if (screenSizeChanged) {
            RMEInterface.updateScreenSize(engineHandle, screenWidth, screenHeight);
            pushScreenLayout();
            screenSizeChanged = false;
          }
        }

        ErrorReporter.reportError();

        frameStartTime = System.currentTimeMillis();
        RMEInterface.run(engineHandle);

        // Pointer input is sent after the frame. Because the exit check is under the same lock, an
        // exitRequested set during a frame ends the loop before the next one.
        synchronized (stateLock) {
          if (pointerPending) {
            pointerPending = false;
            RMEInterface.onPointerEvent(engineHandle, pointerAction, pointerX, pointerY);
          }

          if (exitRequested) {
            engineCreated = false;
            break;
          }
        }

        // Sleeps for the rest of the frame delay: with 40 ms and a 15 ms frame it sleeps 25 ms. A
        // frame longer than the delay starts the next one at once.
        long executionTime = System.currentTimeMillis() - frameStartTime;
        if (executionTime < frameDelayMs) {
          try {
            Thread.sleep(frameDelayMs - executionTime, 0);
          } catch (InterruptedException e) {
          }
        }
      }

      // Teardown happens on the UI thread in message 1.
      uiHandler.sendEmptyMessage(1);

      engineRunning = false;
    } else {
      // No loop, so no message 1: release a shutdown that waits for it.
      synchronized (shutdownLock) {
        shutdownPending = false;
        shutdownLock.notify();
      }
    }
  }
}
