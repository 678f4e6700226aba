package com.braletec.android.rmengineport.mobileextension.stzwebview;

import java.security.KeyStore;

/** Gives the key store holding the client certificate for a host, or null. */
public interface ClientCertProvider {
	KeyStore getKeyStore(String host);
}
