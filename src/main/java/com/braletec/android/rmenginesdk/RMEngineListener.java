/*
 * Defines the callbacks that RMEInterface forwards engine events and web commands to, with
 * arguments passed through unchanged.
 */
package com.braletec.android.rmenginesdk;

/**
 * RMEngineListener.java
 */
public interface RMEngineListener {
  public void onEvent(int msg, Object param_minor, String param_content, int param_nbArgs);
  public void onWebCommand(String pageUrl, int cmdId, String cmdName, String content);
}
