package com.braletec.android.rmengineport.mobileextension.stzwebview;

/** The hook that the web views ask for their requests' client certificates. */
public interface RequestHook extends ClientCertProvider {
}
