/*
 * Provides the process-wide default SSL context. The first instance that finishes construction
 * becomes a shared singleton. It is initialised with key managers and trust managers that are
 * loaded on first use and cached in static fields. getDefault builds an instance only when none
 * exists. The constructor initialises through the base class's engineInit, because this class's
 * own engineInit always refuses. Debug output and error text come from a string table filled by
 * the static initializer using two XOR helpers.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class DefaultSSLContextSpi extends BaseSSLContextSpi {

	private static final Debug debug;
	/**
	 * The shared default context, set by the first constructor that completes. It is volatile so
	 * that a thread reading it outside getDefault sees a fully published reference.
	 */
	private static volatile BaseSSLContextSpi instance;
	/**
	 * Cached managers, filled on first use by the synchronized getters and reused by every later
	 * instance.
	 */
	private static TrustManager[] defaultTrustManagers;
	private static KeyManager[] defaultKeyManagers;

	private static final String[] strings;
	private static final String labelFirst;
	private static final String labelSecond;

	static {

		String[] decoded = new String[3];
		String encoded = "";
		String first = null;
		String second = null;

		// The states run 2, 3, -1, 0, 1. The first two results go to the two labels and the next
		// three go to decoded slots 0, 1 and 2. Setting index to -1 ends the loop.
		for (int state = 2, index = 0; index >= 0;) {
			String value = decodeString(xorToChars(encoded));
			switch (state) {
				case 2:
					encoded = "";
					state = 3;
					first = value;
					break;
				case 3:
					encoded = "";
					state = -1;
					second = value;
					break;
				case -1:
					encoded = "";
					state = 0;
					decoded[index] = value;
					index = 1;
					break;
				case 0:
					encoded = "";
					state = 1;
					decoded[index] = value;
					index = 2;
					break;
				case 1:
					encoded = "";
					state = -2;
					decoded[index] = value;
					index = -1;
					break;
			}
		}

		labelFirst = first;
		labelSecond = second;
		strings = decoded;
		debug = Debug.getInstance(decodeString(xorToChars("")));

	}

	public DefaultSSLContextSpi() throws Exception {
		// Passes the existing default, which is null on the first call, to the base class before
		// this instance initialises itself.
		super(instance);
		try {

			// Calls the base engineInit directly, since this class's override always throws. The
			// null SecureRandom is passed through unchanged.
			super.engineInit(getDefaultKeyManagers(),
					getDefaultTrustManagers(), null);
		} catch (Exception e) {
			// The failure is logged when the debug flag is on and then rethrown. instance stays
			// unset, so a later getDefault tries again.
			if ((debug != null) && Debug.isOn(strings[1])) {
				System.out.println(strings[0] + e);
			}
			throw e;
		}
		// Only the first successful construction becomes the shared default; later ones leave it
		// alone.
		if (instance == null)
			instance = this;
	}

	/**
	 * Re-initialising the default context is refused: every call fails with
	 * KeyManagementException.
	 */
	@Override
	protected void engineInit(KeyManager[] km, TrustManager[] tm,
			SecureRandom sr) throws KeyManagementException {
		throw new KeyManagementException(strings[2]);
	}

	/**
	 * Synchronized so that concurrent first calls build only one default. The constructor stores
	 * itself in instance, so the new object is not kept here.
	 */
	static synchronized BaseSSLContextSpi getDefault() throws Exception {
		if (instance == null) {
			new DefaultSSLContextSpi();
		}
		return instance;
	}

	private static synchronized TrustManager[] getDefaultTrustManagers()
			throws Exception {
		// Loaded once; later calls and later instances share the same array.
		if (defaultTrustManagers != null) {
			return defaultTrustManagers;
		}
		// Trust managers come from a key store loaded by KeyStoreLoader, using the platform's
		// default TrustManagerFactory algorithm.
		KeyStore ks = KeyStoreLoader.load(strings[1]);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		defaultTrustManagers = tmf.getTrustManagers();
		return defaultTrustManagers;
	}

	private static synchronized KeyManager[] getDefaultKeyManagers()
			throws Exception {
		if (defaultKeyManagers != null) {
			return defaultKeyManagers;
		}

		defaultKeyManagers = KeyManagerLoader.load();

		return defaultKeyManagers;
	}

	// Strings shorter than two chars get an extra mask on their first char.
	private static char[] xorToChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 62;
		return chars;
	}

	/**
	 * XORs each char with a key chosen by its position modulo 5 and returns the interned result.
	 */
	private static String decodeString(char[] chars) {
		int i = 0;
		do {
			switch (i % 5) {
				case 0:
					chars[i] ^= 15;
					break;
				case 1:
					chars[i] ^= 88;
					break;
				case 2:
					chars[i] ^= 25;
					break;
				case 3:
					chars[i] ^= 59;
					break;
				default:
					chars[i] ^= 62;
					break;
			}
			i++;
		} while (i < chars.length);
		return (new String(chars)).intern();
	}

}
