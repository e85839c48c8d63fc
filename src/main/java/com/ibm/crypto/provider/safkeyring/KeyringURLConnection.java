/*
 * Turns a key ring URL into RACF streams. The URL host names the owner, and the path without its
 * leading slash names the ring. connect only sets the flag, so nothing is opened until a stream is
 * requested.
 */
package com.ibm.crypto.provider.safkeyring;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import com.ibm.crypto.provider.RACFInputStream;
import com.ibm.crypto.provider.RACFOutputStream;

/**
 * A connection to a RACF key ring, <code>safkeyring://OWNER/RING</code>:
 * reading gives the ring as JCERACFKS data, writing stores such data into
 * the ring.
 */
public class KeyringURLConnection extends URLConnection {

    public KeyringURLConnection(URL url) {
        super(url);
    }

    public void connect() {
        connected = true;
    }

    private String ring() {
        String file = url.getFile();
        return file.startsWith("/") ? file.substring(1) : file;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return new RACFInputStream(ring(), url.getHost(), null);
    }

    public OutputStream getOutputStream() throws IOException {
        connect();
        return new RACFOutputStream(url.getHost(), ring(), null);
    }
}
