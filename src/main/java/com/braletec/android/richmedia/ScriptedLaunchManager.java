package com.braletec.android.richmedia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Vector;

import tdp.app.col.R;

/**
 * ScriptedLaunchManager
 * 
 * ScriptedLaunchManager is a singleton class and handles ScriptedLaunch 
 * messages.
 * <p>
 * A queue is maintained to hold the data sent by ScriptedLaunch messages.
 * handleScriptedLaunch() examines the incoming message data and derives
 * action flags from it.
 * <p>
 * Action flags are OR'ed together. 
 * e.g., flags = FLAG_QUEUE | FLAG_EXECUTE;    
 * <ul>
 *   <li><b>0</b> = do nothing / ignore</li> 
 *   <li><b>1 (1 << 0)</b> = Queue </li> 
 *   <li><b>2 (1 << 1)</b> = Disable  </li>
 *   <li><b>4 (1 << 2)</b> = Execute </li>
 *   <li><b>8 (1 << 3)</b> = Background </li>
 *   <li><b>16 (1 << 4)</b> = Foreground </li>
 *   <li><b>32 (1 << 5)</b> = Lock </li>
 * </ul>
 *  
 */
public class ScriptedLaunchManager {
  
  private ScriptedLaunchManager (Context context) {
    eScriptedLaunches = loadQueue(context);
  }
  
  /**
   * The '|' evaluates both sides, so field 6 must exist even when field 4 is non-empty. split()
   * drops trailing empty fields, and a missing field throws and yields false.
   */
  private static boolean isWellFormed(String launchData) {
    // Fields are separated by ';'. The message is well formed if field 4 or field 6 is non empty.
    // If not (or if a field is missing) return false
    boolean wellFormed = false;
    try {
      String[] fields=launchData.split(";");
      wellFormed = (!fields[4].isEmpty()) | (!fields[6].isEmpty());
    } catch (Throwable t){
    }
    return wellFormed;
  }

  /**
   * Analyze scriptedLaunch information to determine action
   * 
   * @param launch  Message data from the gateway
   * @return      the action code (0, 1 or 2) read from the third field, or -1
   */
  private int parseActionCode(String launch, String appKey) {
    int actionCode = -1;
    try {
      String[] fields = launch.split(";");

      // Action code
      String actions = fields[2];
      if (actions.charAt(0) == 'A')
      {
        switch (actions.charAt(1)) {
          case '0': actionCode = 0; break;
          case '1': actionCode = 1; break;
          case '2': actionCode = 2; break;
          default: break;
        }
      }
    } catch (Throwable t) { 
    }
    return actionCode;
  }

  /**
   * The persisted queue is loaded only when the instance is first created, and later calls reuse
   * it.
   */
  protected static ScriptedLaunchManager getInstance(Context context) {
    if (scriptedLaunchManager == null)
      scriptedLaunchManager = new ScriptedLaunchManager(context);
    return scriptedLaunchManager;
  }

  /**
   * Old indexed keys, counted by the stored length, and the single "SLM_SL" key are removed and
   * committed first. This way a shorter queue leaves no stale entries. For example, old length 3
   * and new length 1 removes keys 0 to 2, then writes key 0 and length 1.
   */
  private void saveQueue(Context context, Vector<String> queue) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();

    // Cleanup old entries
    int size = prefs.getInt(PREFKEY_SL_ARRAY_LENGTH, 0);
    for(int i =0 ; i < size ; ++i) {
      editor.remove(PREFKEY_SL_ARRAY + i);
    }
    editor.remove("SLM_SL");
    editor.commit();

    editor.putInt(PREFKEY_SL_ARRAY_LENGTH , queue.size());
    for (int i = 0 ; i < queue.size() ; i++) {
      editor.putString(PREFKEY_SL_ARRAY + i, queue.get(i));
    }
    editor.commit();
  }

  /**
   * Background entry starts the service. Foreground entry starts the launcher activity, and
   * NEW_TASK is needed because the context may not be an activity.
   */
  private void startEntryPoint(Context context, boolean entryBackground) {
    if (entryBackground) {
      Intent serviceIntent = new Intent(context, RichMediaService.class);
      context.startService(serviceIntent);
    } else {
      Intent appIntent = new Intent(context, RichMedia.class);
      appIntent.setAction(Intent.ACTION_MAIN);
      appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(appIntent);
    }
  }

  /**
   * The entry under "SLM_SL" is appended after the indexed ones. The next saveQueue removes that
   * key and stores the entry among the indexed ones.
   */
  private Vector<String> loadQueue(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    int scriptedCount = prefs.getInt(PREFKEY_SL_ARRAY_LENGTH, 0);

    Vector<String> temp = new Vector<String>(scriptedCount);
    for (int index = 0 ; index < scriptedCount; index++) {
      temp.add( prefs.getString(PREFKEY_SL_ARRAY + index, null) );
    }

    // Also pick up the single entry stored under "SLM_SL"
    String str = prefs.getString("SLM_SL", null);
    if (str != null){
      temp.add(str);
    }

    return temp;
  }

  /**
   * Each call handles only the head of the queue. Mode 1 drops it if the engine rejects it. Mode 2
   * executes and drops it when the engine is active and ready, and otherwise disables it and keeps
   * it. Mode 3 acts only once the engine has started and always drops it. Any other mode does nothing.
   */
  protected synchronized void drainQueue(Context context, boolean engineStarted ,int drainMode) {
    if (!eScriptedLaunches.isEmpty()) {
      int engineHandleToUse = AppContext.engineHost.engineHandle;

      boolean removeSL;
      if (drainMode == 1) {
        // Discard the first entry if it cannot be parsed
        if (RMEInterface.parseScriptedLaunch(engineHandleToUse, eScriptedLaunches.get(0), context.getString(R.string.stz_sns_key)) == -1) {
          removeSL = true;
        } else {
          removeSL = false;
        }
      } else if (drainMode == 2) {
        if (!AppContext.engineHost.paused && AppContext.splashDismissed) {
          RMEInterface.executeScriptedLaunch(engineHandleToUse, true);
          removeSL = true;
        } else {
          RMEInterface.executeScriptedLaunch(engineHandleToUse, false);
          removeSL = false;
        }
      } else if (drainMode == 3 && engineStarted) {
        // drain the queue when the app restarts; the parse result is not checked
        RMEInterface.parseScriptedLaunch(engineHandleToUse, eScriptedLaunches.get(0), context.getString(R.string.stz_sns_key));
        RMEInterface.executeScriptedLaunch(engineHandleToUse, true);
        removeSL = true;
      } else {
        removeSL = false;
      }

      // Removal frees the engine's parsed launch and persists the shorter queue straight away.
      if (removeSL) {
        RMEInterface.destroyScriptedLaunch(engineHandleToUse);
        eScriptedLaunches.remove(0);
        saveQueue(context, eScriptedLaunches);
      }
    }
  }
  
  /**
   * Only messages starting with the key followed by ';' are handled. The return value is true only
   * when FLAG_LOCK ends up set.
   */
  protected synchronized boolean handleScriptedLaunch(Context context, String launchData){
    int flags = -1;
    boolean locked = false;

    String snsKey=context.getString(R.string.stz_sns_key);
    if (snsKey == null){
      snsKey = "";
    }

    String snsKeyURLPrefix=snsKey+";";

    if (launchData.startsWith(snsKeyURLPrefix)) { 
      // Engine is running
      if (AppContext.engineHost != null && AppContext.engineHost.isRunning() ) {
        int result = RMEInterface.parseScriptedLaunch(AppContext.engineHost.engineHandle, launchData, context.getString(R.string.stz_sns_key));

        // A message the running engine rejects is ignored and returns false.
        if (result == -1 ) {
          return locked;
        }

        // An active engine that is ready executes at once. Otherwise the message is queued and
        // disabled, and result 2 also brings the app to the foreground.
        if (!AppContext.engineHost.paused && AppContext.splashDismissed) {
          flags = FLAG_EXECUTE;
        } else if (result == 2) {
          flags = FLAG_QUEUE | FLAG_DISABLE | FLAG_ENTRY_FG;
        } else {
          flags = FLAG_QUEUE | FLAG_DISABLE | FLAG_LOCK;
        }
      } else { // Engine is not running
        int actionCode = parseActionCode(launchData, context.getString(R.string.stz_sns_key));

        // Action codes: 0 queues, 1 queues and starts the service, 2 queues and opens the
        // activity. Any other code only sets the lock.
        switch (actionCode) {
          case 0: flags = FLAG_QUEUE | FLAG_LOCK;
          break;
          case 1: flags = FLAG_QUEUE | FLAG_ENTRY_BG | FLAG_LOCK;
          break;
          case 2: flags = FLAG_QUEUE | FLAG_ENTRY_FG;
          break;
          default: flags = FLAG_LOCK;
          break;
        }
      }

      // Only well-formed messages are queued, and the queue is persisted straight away.
      if ((flags & FLAG_QUEUE) != 0) {
        if(isWellFormed(launchData)) { // only well-formed messages are queued
          eScriptedLaunches.add(launchData);
          saveQueue(context, eScriptedLaunches);
        }
      }

      // FLAG_DISABLE and FLAG_EXECUTE are set only when the engine is running, so engineHost is
      // non-null here.
      if ((flags & FLAG_DISABLE) != 0) {
        RMEInterface.executeScriptedLaunch(AppContext.engineHost.engineHandle, false);
      }

      if ((flags & FLAG_EXECUTE) != 0) {
        RMEInterface.executeScriptedLaunch(AppContext.engineHost.engineHandle, true);
      }         

      if ((flags & FLAG_ENTRY_BG) != 0) {
        startEntryPoint(context, true);
      }

      if ((flags & FLAG_ENTRY_FG) != 0) {
        startEntryPoint(context, false);
      }

      if ((flags & FLAG_LOCK) != 0) {
        locked = true;
      }
    }
    return locked;
  }

  private static ScriptedLaunchManager scriptedLaunchManager = null;
  private static Vector<String> eScriptedLaunches = null;

  // Queue is saved as: [number of strings] + [string0, string1, ...]
  private static final String PREFKEY_SL_ARRAY_LENGTH = "PREFKEY_SL_ARRAY_LENGTH";
  private static final String PREFKEY_SL_ARRAY = "PREFKEY_SL_ARRAY";


  /**
   * Message types returned by ScriptedLaunch analysis
   * 
   * 0 = do nothing / ignore 
   * All flags are OR'ed. e.g., flags = FLAG_QUEUE | FLAG_EXECUTE;
   */
  private static final int FLAG_QUEUE      = (1 << 0);
  private static final int FLAG_DISABLE    = (1 << 1);
  private static final int FLAG_EXECUTE    = (1 << 2);
  private static final int FLAG_ENTRY_BG   = (1 << 3);
  private static final int FLAG_ENTRY_FG   = (1 << 4);
  private static final int FLAG_LOCK       = (1 << 5);

}
