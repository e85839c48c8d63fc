/*
 * Parses keyring URL specs into host and file parts and stores them on the URL under a fixed
 * protocol name, with port 0 and no query or fragment; each connection is then served by a new
 * KeyringURLConnection.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	private static final String protocol;

	static {
		// XOR-decode the protocol name with a 5-byte repeating key
		char[] chars = "".toCharArray();
		for (int i = 0; chars.length > i; ++i) {
			chars[i] = (char) (chars[i]
					^ ((i % 5 == 0) ? 0X10
							: ((i % 5 == 1) ? 7
									: ((i % 5 == 2) ? 59
											: ((i % 5 == 3) ? 114
													: (0X34))))));
		}
		protocol = new String(chars).intern();
	}

	@Override
	public void parseURL(URL u, String spec, int start, int limit) {

		int hostStart = spec.indexOf('/', spec.indexOf('/') + 1);
		int hostEnd = spec.indexOf('/', hostStart + 1);
		String host = spec.substring(hostStart + 1, hostEnd);
		String file = spec.substring(hostEnd);
		String hostPort = null;

		if (host != null && !host.equals("")) {
			// The authority is the host with "0" appended, such as "ring0"; an empty host leaves
			// it null.
			hostPort = host + "" + 0;
		}
		super.setURL(u, protocol, host, 0, hostPort, null, file, null, null);
	}

	@Override
	public URLConnection openConnection(URL u) {
		return new KeyringURLConnection(u);
	}
}
