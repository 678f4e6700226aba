/*
 * Returns a new array of size bytes filled by a fresh java.security.SecureRandom on each call; a
 * negative size throws NegativeArraySizeException.
 */
package com.braletec.android.rmengineport.tool;

import com.braletec.shared.ScriptExposed;

/**
 * SecureRandom.java
 */
@ScriptExposed
public class SecureRandom {

	@ScriptExposed
	public static byte[] genBytes(int size) {
		byte[] b = new byte[size];
		(new java.security.SecureRandom()).nextBytes(b);
		return b;
	}

}
