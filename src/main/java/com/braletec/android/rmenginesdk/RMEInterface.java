/*
 * Connects Java code to a native engine through static native methods that take an integer
 * engine_id, and passes engine callbacks back to Java. onRMEngineEvent and onWebCommand forward
 * their arguments unchanged to one static RMEngineListener, and drop them while none is set.
 * setListener ignores its engine_id, so one listener serves every engine id, and each call
 * replaces the previous one. parseQuery runs entirely in Java: it splits a command string at '?'
 * into key/value pairs, and uses decodeEntities so that '&' and '=' can appear inside values as
 * entities.
 */
package com.braletec.android.rmenginesdk;

import com.braletec.shared.ScriptExposed;

import java.util.Hashtable;

/**
 * RMEInterface.java
 */
@ScriptExposed
public class RMEInterface {

	//Variables
	private static RMEngineListener listener = null;  

	//-------------------------------Utilities Functions - START---------------------------------------------------
	//Decodes the "&amp;" and "&#61;" entities contained in the string passed as parameter
	private static String decodeEntities(String s)
	{
		// Copies text up to the first '&'. If there is none, the string is returned without any
		// entity scan. Only "&amp;" and "&#61;" are decoded, and any other '&' is copied as it is.
		// For example, "a&amp;b&#61;c" becomes "a&b=c".
		int index = 0;
		String out = "";
		while (index < s.length() && s.charAt(index) != '&')
		{
			out = out + s.charAt(index);
			++index;
		}

		if (index >= s.length()) return out;

		while (index < s.length())
		{       
			boolean match = false;
			// At least five characters must remain, or substring(index, index+5) would throw. A
			// trailing "&amp" with only four characters left falls through to the else path and is
			// copied literally.
			if (s.length() - index >= 5)
			{
				if ((s.substring(index, index+5).compareTo("&amp;") == 0) ||
						(s.substring(index, index+5).compareTo("&#61;") == 0))
				{
					// The outer test only shows that one of the two entities matched; this check
					// picks which character to emit.
					if (s.substring(index, index+5).compareTo("&amp;") == 0)
					{
						out = out + '&';
					}
					else if (s.substring(index, index+5).compareTo("&#61;") == 0)
					{
						out = out + '=';
					}
					// Skipping all five characters keeps the entity's letters out of the output.
					index += 5;                 
					match = true;
				}
			}

			// Any character that did not start an entity, including a lone '&', is copied and the
			// scan advances by one.
			if (match == false)
			{
				out = out + s.charAt(index);
				++index;
			}
		}
		return out;
	}
	//-------------------------------Utilities Functions - END---------------------------------------------------



	//---------------------------------Listener Functions - START---------------------------------------------------
	public static void setListener(int engine_id, RMEngineListener rmel){
	  // Stores the single shared listener without using engine_id, so a later call for any engine
	  // replaces it.
	  listener = rmel;
	}

	//---------------------------------Listener Functions - END---------------------------------------------------


	//---------------------------------Native Functions - START---------------------------------------------------
	/* Create RME Engine */
	public native static int create();

	/* Destroy RME Engine */
	public native static void destroy(int engine_id);

	/* Parse a Query into a Map */
	public static void parseQuery(String query, Hashtable<String,String> outmap)
	{
		// Clearing first ensures that entries from an earlier call on the same map never survive
		// into this result.
		outmap.clear();
	
		int index = query.indexOf('?');
		int length = query.length();
		outmap.put("cmd://", query.substring(0, index == -1 ? length : index));
		if (index == -1) return;
	
		// Keys start just after the '?'; start marks the beginning of the current key or value.
		++index;
		int start = index;

		while (start < length)
		{
			while (index < length && query.charAt(index) != '=') ++index;
	
			// If no '=' remains, the rest of the query is not stored, and start moves past the
			// end, which ends the loop.
			if (index < length && query.charAt(index) == '=')
			{
				String key = query.substring(start, index);

				// The value begins right after '='; an input such as "a=" stores an empty string
				// for a.
				start = ++index;

				// The value ends at the first '&' that is not an encoded entity
				while (true)
				{
					while (index < length && query.charAt(index) != '&') ++index;
		
					// An '&' that begins "&amp;" or "&#61;" belongs to the value, so the scan
					// steps over it and looks for the next '&'. In the example, the '&' at index
					// 12 starts "&amp;", no later '&' exists, and b's raw value becomes "x&amp;y".
					if (index < length &&
							(length - index >= 5 && 
							(query.substring(index, index+5).compareTo("&amp;") == 0 ||
									query.substring(index, index+5).compareTo("&#61;") == 0)))
					{
						++index;
					}
					else
					{
						// The raw value is decoded before storing, giving b = "x&y" in the
						// example; a repeated key replaces the earlier value, because
						// Hashtable.put overwrites it.
						outmap.put(key, decodeEntities(query.substring(start, index)));
						// Stepping past the separating '&' makes start the first character of the
						// next key; at the end of the query it leaves start beyond length, which
						// stops the outer loop.
						start = ++index;
						break;
					}
				}
			}
			else
				start = ++index;
		}
	}

	public native static boolean construct(int engine_id, int width, int height, String filesDir, String assetRoot, String locale, int backgroundColor);
	public native static void startNode(int engine_id, String node);
	public native static void startNodeAfter(int engine_id, String node, int delay);
	public native static void setUserPassword(int engine_id, String user, long password);
	public native static void run(int engine_id);
	public native static void openURL(int engine_id, String url);
	public native static void pause(int engine_id);
	public native static void resume(int engine_id);
	public native static void destroyScriptedLaunch(int engine_id);
	public native static boolean executeScriptedLaunch(int engine_id, boolean paused);
	public native static int parseScriptedLaunch(int engine_id, String url, String profile);
	public native static void onPointerEvent(int engine_id, int mode, int x, int y);
	public native static int onKeyEvent(int engine_id, int key_event);
	public native static void getRMEProcessingTimes(int engine_id, int[] timeArray);
	public native static void updateScreenSize(int engine_id, int width, int height);
	public native static void enterBackgroundMode(int engine_id);
	public native static void leaveBackgroundMode(int engine_id);

	public native static void setCKA(int engine_id, int level, int mode);
	public native static void adjustAudioVolume(int engine_id, int userRequestedVolume);
	public native static int getAudioVolume(int engine_id);
	public native static void setMute(int engine_id, boolean mute);
	public native static boolean isMute(int engine_id);

	public native static String getTextContent(int engine_id, String node);
	public native static void setTextContent(int engine_id, String node, String data);
	public native static boolean callWebCommandCallback(int engine_id, int cmdType, String data, String charset);
	public native static boolean callWebCommandCallbackWithParams(int engine_id, int cmdType, String returnedParameterString, String[] returnedParameterNames, Object[] returnedParameterValues);
	public native static boolean enableWebFeature(int engine_id, String featureName);
	//---------------------------------Native Functions - END---------------------------------------------------


	//---------------------------------RME Engine Callback Functions - START---------------------------------------------------
	@ScriptExposed
	public static void onRMEngineEvent(int event_type, Object minor_code, String url, int nb_args){
		// Events that arrive before a listener is set, or after it is set to null, are dropped.
		if (listener != null){
			listener.onEvent(event_type, minor_code, url, nb_args);
		}
	}
	//---------------------------------RME Engine Callback Functions - END---------------------------------------------------

	//---------------------------------Web Commands Callback Functions - START---------------------------------------------------
	@ScriptExposed
	public static void onWebCommand(String page_url, int cmd_id, String cmd_name, String cmd_content){
		// Web commands follow the same rule as engine events: nothing is forwarded without a
		// listener.
		if (listener != null){
			listener.onWebCommand(page_url, cmd_id, cmd_name, cmd_content);
		}
	}
	//---------------------------------Web Commands Callback Functions - END---------------------------------------------------
}
