/*
 * Implements a Java KeyStore service provider over PKCS #12 data, with an in-memory table that
 * maps lowercased aliases to entries. Each entry holds either a private key protected through
 * KeyProtector together with its certificate chain, or a single certificate. The setter methods
 * write to the table directly. engineLoad fills it from a PFX after checking the MAC, and uses
 * buildChain to pair each key with its certificates. engineStore walks the table and writes a new
 * PFX. Keys are read back through a KeyProtector built from whatever password the caller passes,
 * and loaded items without a friendly name get aliases built from certificate serial numbers and
 * distinguished names.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore
extends KeyStoreSpi
{
    /**
     * Maps each lowercased alias to one of the four final Entry subclasses. Every lookup
     * lowercases its argument, so aliases behave case-insensitively. Hashtable methods are
     * synchronized on their own, and the block-level locks on this object also keep multi-step
     * updates and the store and load passes atomic.
     */
    private Hashtable entries;
    private static Date epochDate;
    /**
     * Fixed bytes that buildChain signs with a private key and verifies against each candidate
     * certificate's public key.
     */
    private final static byte[] challenge;
    /**
     * Exception messages, algorithm names and the provider name, fetched by index throughout the
     * class; filled once in the static initializer.
     */
    private static final String[] stringTable;

    public PKCS12KeyStore() {
	entries = new Hashtable();
    }

    public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
	Key key = null;
	// Returns null for a missing alias or for a certificate-only entry, so callers can tell "no
	// key" from a failure, which is thrown instead.
	Object o = entries.get(alias.toLowerCase());

	if (o == null || o instanceof TrustedCertificateEntry ||
	    o instanceof UnnamedCertificateEntry) {
	    return null;
	}

	// The caller's password is used here to unwrap the stored bytes; both key entry kinds go
	// through the same parse-then-recover path.
	KeyProtector protector = new KeyProtector(password);

	if (o instanceof PrivateKeyEntry) {
	    byte[] encodedKey = ((PrivateKeyEntry)o).encryptedKey;
	    EncryptedPrivateKeyInfo info = null;

	    try {
		// The stored bytes are the encoding produced by KeyProtector.protect; a parse failure is
		// reported as UnrecoverableKeyException rather than IOException.
		info = new EncryptedPrivateKeyInfo(encodedKey);
	    } catch (IOException e) {
		throw new UnrecoverableKeyException(stringTable[14]);
	    }

	    key = protector.recover(info);
	} else if (o instanceof UnnamedPrivateKeyEntry) {
	    byte[] encodedKey = ((UnnamedPrivateKeyEntry)o).encryptedKey;
	    EncryptedPrivateKeyInfo info = null;

	    try {
		info = new EncryptedPrivateKeyInfo(encodedKey);
	    } catch (IOException e) {
		throw new UnrecoverableKeyException(stringTable[14]);
	    }

	    key = protector.recover(info);
	}

	return key;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
	Certificate[] certs = null;
	Object o = entries.get(alias.toLowerCase());

	if (o != null) {
	    if (o instanceof PrivateKeyEntry &&
		((PrivateKeyEntry)o).chain != null) {
		// Returns a copy of the array so callers cannot reorder or replace the stored chain; the
		// certificates themselves are shared.
		certs = ((PrivateKeyEntry)o).chain.clone();
	    } else if (o instanceof UnnamedPrivateKeyEntry &&
		       ((UnnamedPrivateKeyEntry)o).chain != null) {
		certs =
		((UnnamedPrivateKeyEntry)o).chain.clone();
	    }
	}

	return certs;
    }

    public Certificate engineGetCertificate(String alias) {
	Certificate cert = null;
	Object o = entries.get(alias.toLowerCase());

	if (o != null) {
	    if (o instanceof TrustedCertificateEntry) {
		cert = ((TrustedCertificateEntry)o).certificate;
	    } else if (o instanceof UnnamedCertificateEntry) {
		cert = ((UnnamedCertificateEntry)o).certificate;
	    } else if (o instanceof PrivateKeyEntry &&
		       ((PrivateKeyEntry)o).chain != null) {
	        // Index 0 is the certificate whose public key matched the private key in buildChain,
	        // so it serves as the entry's own certificate.
	        cert = ((PrivateKeyEntry)o).chain[0];
	    } else if (o instanceof UnnamedPrivateKeyEntry &&
		       ((UnnamedPrivateKeyEntry)o).chain != null) {
		cert = ((UnnamedPrivateKeyEntry)o).chain[0];
	    }
	}

	return cert;
    }

    public Date engineGetCreationDate(String alias) {
	Object o = entries.get(alias.toLowerCase());
	Date date = null;

	if (o != null) {
	    if (o instanceof PrivateKeyEntry) {
		date = ((PrivateKeyEntry)o).getDate();
	    } else if (o instanceof TrustedCertificateEntry) {
		date = ((TrustedCertificateEntry)o).getDate();
	    } else if (o instanceof UnnamedCertificateEntry) {
		date = ((UnnamedCertificateEntry)o).getDate();
	    } else if (o instanceof UnnamedPrivateKeyEntry) {
		date = ((UnnamedPrivateKeyEntry)o).getDate();
	    }
	}

	// Certificate entries and all unnamed entries never get a date set, so for them this falls
	// back to Date(0) rather than null; null is returned only for an unknown alias.
	return o == null ? null : date != null ? date : new Date(0L);
    }

    public void engineSetKeyEntry(String alias, Key key,
				  char[] password, Certificate[] chain)
    throws KeyStoreException {
	// Locking covers the whole check-then-put so a concurrent store or load never sees a
	// half-built entry.
	synchronized (entries) {
	    try {
		KeyProtector protector = new KeyProtector(password);

		if (key instanceof PrivateKey) {
		    PrivateKeyEntry entry = new PrivateKeyEntry(this);
		    byte[] encodedKey;

		    // The creation time set here is later written by engineStore as the key's localKeyId
		    // and parsed back into the date by engineLoad.
		    entry.setDate(new Date());

		    encodedKey = protector.protect((PrivateKey)key);

		    entry.encryptedKey = encodedKey;

		    if (chain != null) {
			// A null chain is allowed and leaves the entry without certificates, so
			// engineGetCertificate will return null for it.
			entry.chain = chain.clone();
		    }

		    // Replaces any existing entry under the alias, whether it held a key or a certificate.
		    entries.put(alias.toLowerCase(), entry);
		} else {
		    throw new KeyStoreException("only private keys are stored");
		}
	    } catch (Exception e) {
		// Every failure, including the non-private-key rejection above, is rewrapped keeping only
		// its message.
		throw new KeyStoreException(e.getMessage());
	    }
	}
    }

    /**
     * Pre-protected key bytes are not accepted; this overload always throws.
     */
    public void engineSetKeyEntry(String alias, byte[] key,
				  Certificate[] chain)
    throws KeyStoreException {
	throw new KeyStoreException(stringTable[15]);
    }

    public void engineSetCertificateEntry(String alias,
					  Certificate cert)
    throws KeyStoreException {
	synchronized (entries) {
	    Object o = entries.get(alias.toLowerCase());

	    // A key entry is never overwritten by a certificate, but an existing certificate entry is
	    // silently replaced.
	    if (o instanceof PrivateKeyEntry || o instanceof UnnamedPrivateKeyEntry) {
		throw new
		KeyStoreException(stringTable[11]);
	    }

	    TrustedCertificateEntry entry =
		new TrustedCertificateEntry(this);
	    entry.certificate = cert;
	    entries.put(alias.toLowerCase(), entry);
	}
    }

    public void engineDeleteEntry(String alias)
    throws KeyStoreException {
	synchronized (entries) {
	    entries.remove(alias.toLowerCase());
	}
    }

    /**
     * Aliases come back lowercased, in Hashtable order, which is unspecified.
     */
    public Enumeration engineAliases() {
	return entries.keys();
    }

    public boolean engineContainsAlias(String alias) {
	return entries.containsKey(alias.toLowerCase());
    }

    public int engineSize() {
	return entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
	boolean isKeyEntry = false;
	Object o = entries.get(alias.toLowerCase());

	if (o != null && (o instanceof PrivateKeyEntry ||
			  o instanceof UnnamedPrivateKeyEntry)) {
	    isKeyEntry = true;
	}

	return isKeyEntry;
    }

    public boolean engineIsCertificateEntry(String alias) {
	boolean isCertificateEntry = false;
	Object o = entries.get(alias.toLowerCase());

	if (o != null && (o instanceof TrustedCertificateEntry ||
			  o instanceof UnnamedCertificateEntry)) {
	    isCertificateEntry = true;
	}

	return isCertificateEntry;
    }

    /**
     * Linear scan over all entries comparing with equals; key entries are matched on chain[0] only
     * and are skipped when they have no chain.
     */
    public String engineGetCertificateAlias(Certificate cert) {
	Enumeration e = entries.keys();
	Certificate tempCert;

	while (e.hasMoreElements()) {
	    String alias = (String)e.nextElement();
	    Object o = entries.get(alias);

	    if (o instanceof TrustedCertificateEntry) {
		tempCert = ((TrustedCertificateEntry)o).certificate;
	    } else if (o instanceof UnnamedCertificateEntry) {
		tempCert = ((UnnamedCertificateEntry)o).certificate;
	    } else if (o instanceof PrivateKeyEntry &&
		       ((PrivateKeyEntry)o).chain != null) {
		tempCert = ((PrivateKeyEntry)o).chain[0];
	    } else if (o instanceof UnnamedPrivateKeyEntry &&
		       ((UnnamedPrivateKeyEntry)o).chain != null) {
		tempCert = ((UnnamedPrivateKeyEntry)o).chain[0];
	    } else {
		continue;
	    }

	    // If several entries hold an equal certificate, which alias wins depends on Hashtable
	    // iteration order.
	    if (tempCert.equals(cert)) {
		return alias;
	    }
	}

	return null;
    }

    public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
	synchronized (entries) {
	    // A null password is rejected before anything is written, unlike engineLoad, which returns
	    // quietly on null.
	    if (password == null) {
		throw new IllegalArgumentException(stringTable[1]);
	    }

	    // Seeds a counter from the current time so that each bag without a stored date gets a
	    // distinct localKeyId string.
	    long unique = new Date().getTime();

	    try {
		PFX pfx = new PFX();

		Enumeration e = entries.keys();

		while (e.hasMoreElements()) {
		    String alias = (String)e.nextElement();
		    Object o = entries.get(alias);

		    if (o instanceof PrivateKeyEntry) {
			// For example, with unique starting at 5000, this id is "5000" and unique becomes
			// 5001; it is replaced below if the entry has a date.
			byte[] localKeyId = String.valueOf(unique++).getBytes();
			// Stored keys are decrypted with the password given to this call, then handed to PFX
			// in clear form to be protected as a whole.
			KeyProtector protector = new KeyProtector(password);
			byte[] encodedKey = ((PrivateKeyEntry)o).encryptedKey;
			PrivateKey key =
			    (PrivateKey)protector.recover
			    (new EncryptedPrivateKeyInfo(encodedKey));
			Date date = ((PrivateKeyEntry)o).getDate();
			Certificate chain[] = ((PrivateKeyEntry)o).chain;

			// Using the entry date as the id lets engineLoad rebuild the creation date with
			// Long.parseLong. For example, a date of 1000 ms gives id "1000", and loading yields
			// Date(1000).
			if (date != null) {
			    localKeyId =
			    String.valueOf(date.getTime()).getBytes();
			}

			pfx.addPrivateKey(key, alias, localKeyId);

			if (chain != null) {
			    for (int i = 0; i < chain.length; i++) {
				// chain[0] is added with the same id as the key, which is how the key and its own
				// certificate are paired. The id is then advanced, so chain[1] gets "5001" in the
				// example and later certificates get following values.
				pfx.addCertificate(chain[i], alias, localKeyId);
				localKeyId = String.valueOf(unique++).getBytes();
			    }
			}
		    } else if (o instanceof UnnamedPrivateKeyEntry) {
			byte[] localKeyId = String.valueOf(unique++).getBytes();
			KeyProtector protector = new KeyProtector(password);
			byte[] encodedKey =
			    ((UnnamedPrivateKeyEntry)o).encryptedKey;
			PrivateKey key =
			    (PrivateKey)protector.recover
			    (new EncryptedPrivateKeyInfo(encodedKey));

			// A null friendly name keeps the entry unnamed in the output, so on reload it again
			// gets a serial-and-DN alias.
			pfx.addPrivateKey(key, null, localKeyId);

			Certificate chain[] = ((UnnamedPrivateKeyEntry)o).chain;

			if (chain != null) {
			    for (int i = 0; i < chain.length; i++) {
				pfx.addCertificate(chain[i], null, localKeyId);
				localKeyId = String.valueOf(unique++).getBytes();
			    }
			}
		    } else if (o instanceof TrustedCertificateEntry) {
			byte[] localKeyId = String.valueOf(unique++).getBytes();
			pfx.addCertificate
			    (((TrustedCertificateEntry)o).certificate,
			     alias, localKeyId);
		    } else if (o instanceof UnnamedCertificateEntry) {
			byte[] localKeyId = String.valueOf(unique++).getBytes();
			pfx.addCertificate
			    (((UnnamedCertificateEntry)o).certificate,
			     null, localKeyId);
		    }
		}

		// The string-table entry passed here selects the protection applied by PFX; the password
		// also drives the MAC that engineLoad checks.
		pfx.protect(stringTable[0], password);

		pfx.encode(stream);
	    } catch (Exception e) {
		// Any failure during the walk is reported as IOException with a fixed prefix plus the
		// original message, and nothing is returned partially.
		throw new IOException(stringTable[2] + e.getMessage());
	    }
	}
    }

    public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
	synchronized (entries) {
	    // A null stream or a null password returns without touching the table, so existing entries
	    // stay as they are.
	    if (stream == null) {
		return;
	    }

	    if (password == null) {
		return;
	    }

	    byte[] data = stream.readAllBytes();

	    PFX pfx = new PFX(data);
	    // The MAC is checked before any bag is read, so a wrong password fails here with
	    // IOException.
	    if (!pfx.verifyMac(password)) {
		throw new IOException(stringTable[13]);
	    }

	    String[] friendlyNames = null;

	    try {
		// Failing to read friendly names is not fatal; every item then goes through the unnamed
		// paths below.
		friendlyNames = pfx.getFriendlyNames(password);
	    } catch (Exception e) {
		friendlyNames = null;
	    }

	    Certificate[] certs = null;
	    PrivateKeyInfo[] privateKeys = null;
	    EncryptedPrivateKeyInfo[] shroudedKeys = null;
	    Vector namedCertificates = new Vector();
	    Vector namedKeys = new Vector();
	    Vector namedShroudedKeys = new Vector();
	    Vector usedCerts = new Vector();

	    // Fetches all plain keys, encrypted keys and certificates up front. The per-name loop adds
	    // what it claims to the named vectors, and the later passes handle only what is left.
	    try {
		certs = pfx.getCertificates(password);
		privateKeys = pfx.getPrivateKeys(password);
		shroudedKeys = pfx.getShroudedKeys(password);
	    } catch (Exception e) {
		throw new IOException(stringTable[12] +
		e.getMessage());
	    }

	    // For each friendly name, one entry is made, preferring a plain key, then an encrypted
	    // key, then the last certificate carrying that name.
	    if (friendlyNames != null) {
		try {
		    for (int j = 0; j < friendlyNames.length; j++) {
			PrivateKeyInfo[] pki =
			    pfx.getPrivateKeysByFriendlyName
			    (password, friendlyNames[j]);

			EncryptedPrivateKeyInfo[] pki_enc =
			    pfx.getShroudedKeysByFriendlyName
			    (password, friendlyNames[j]);

			Certificate[] cert =
			    pfx.getCertificatesByFriendlyName
			    (password, friendlyNames[j]);

			if (cert != null) {
			    for (int k = 0; k < cert.length; k++) {
				namedCertificates.add(cert[k]);
			    }
			}

			Certificate certChain[] = null;
			Certificate[] chain = null;
			PrivateKeyEntry entry = null;
			TrustedCertificateEntry tentry = null;

			if (pki != null) {
			    for (int k = 0; k < pki.length; k++) {
				namedKeys.add(pki[k]);
			    }
			}

			if (pki_enc != null) {
			    for (int k = 0; k < pki_enc.length; k++) {
				namedShroudedKeys.add(pki_enc[k]);
			    }
			}

			// Only the first plain key under a name is stored. Its chain is searched among all
			// certificates in the file, not just those sharing the name.
			if (pki != null && pki.length != 0) {
			    chain = certs;
			    // PrivateKeyInfo values are passed as PrivateKey here, and reparsing yields a key
			    // object from the named provider for signing in buildChain.
			    PrivateKey pk = reparsePrivateKey(pki[0]);
			    certChain = buildChain(pk, chain);
			    // The key is re-encoded to look up its localKeyId, which is the string engineStore
			    // wrote from the entry date.
			    byte[] localKeyId = pfx.getLocalKeyIdOfPrivateKey
				(new PrivateKeyInfo(pk.getEncoded()), password);
			    long ID = 0L;

			    try {
				// A non-numeric id leaves ID at 0, so the entry date becomes Date(0).
				ID = Long.parseLong(new String(localKeyId));
			    } catch (Exception ignored) {
			    }

			    entry = new PrivateKeyEntry(this);
			    entry.setDate(new Date(ID));

			    if (certChain != null) {
				entry.chain =
				    certChain.clone();
				// Records the leaf certificate so the certificate pass below does not also turn it
				// into an unnamed entry.
				usedCerts.add(entry.chain[0]);
			    }

			    entry.encryptedKey =
				new KeyProtector(password).protect(pki[0]);

			    // The entry is stored even when buildChain found no chain, leaving chain null.
			    entries.put(friendlyNames[j].toLowerCase(), entry);
			} else if (pki_enc != null &&
				   pki_enc.length != 0) {
			    // An encrypted key is decrypted with the store password and re-protected with
			    // KeyProtector, so it is kept the same way as the plain case.
			    PrivateKeyInfo pki_nenc = new PrivateKeyInfo
				(pki_enc[0].decrypt(password));
			    PrivateKey key = reparsePrivateKey(pki_nenc);
			    chain = pfx.getCertificates(password);
			    certChain = buildChain(key, chain);
			    byte[] localKeyId = pfx.getLocalKeyIdOfPrivateKey
				(pki_nenc, password);
			    long ID = 0L;

			    try {
				ID = Long.parseLong(new String(localKeyId));
			    } catch (Exception ignored) {
			    }

			    entry = new PrivateKeyEntry(this);
			    entry.setDate(new Date(ID));

			    if (certChain != null) {
				entry.chain =
				    certChain.clone();
				usedCerts.add(entry.chain[0]);
			    }

			    entry.encryptedKey =
				new KeyProtector(password).protect(key);

			    entries.put(friendlyNames[j].toLowerCase(), entry);
			} else if (cert != null &&
				   cert.length != 0) {
			    tentry = new TrustedCertificateEntry(this);
			    // The last certificate with this name becomes the trusted entry; any earlier ones
			    // are only recorded in namedCertificates.
			    tentry.certificate = cert[cert.length - 1];
			    entries.put(friendlyNames[j].toLowerCase(), tentry);
			}
		    }
		} catch (Exception e) {
		    throw new IOException(stringTable[12] + e.getMessage());
		}
	    }

	    // Plain keys with no friendly name become unnamed entries. A key is kept only if
	    // buildChain finds a matching certificate, because the alias is taken from chain[0].
	    if (privateKeys != null &&
		privateKeys.length != 0) {
		if (namedKeys.size() == 0) {
		    for (int k = 0; k < privateKeys.length; k++) {
			try {
			    Certificate[] chain = buildChain
				(reparsePrivateKey(privateKeys[k]), certs);
			    UnnamedPrivateKeyEntry entry =
				new UnnamedPrivateKeyEntry(this);

			    if (chain != null) {
				entry.chain = chain.clone();
				usedCerts.add(entry.chain[0]);
				entry.encryptedKey =
				    new KeyProtector(password).protect
				    (privateKeys[k]);
				// The alias is serial number, subject DN and issuer DN concatenated, then
				// lowercased. Two keys whose leaf certificates share these values overwrite each
				// other.
				String alias = ((X509Certificate)
				    entry.chain[0]).getSerialNumber().toString() +
				    ((X509Certificate)entry.chain[0]).getSubjectDN().
				    toString() +
				    ((X509Certificate)entry.chain[0]).getIssuerDN().
				    toString();
				entries.put(alias.toLowerCase(), entry);
			    }
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}
		    }
		} else if (namedKeys.size() < privateKeys.length) {
		    // Copies all plain keys, then removes one match per named key by comparing encodings,
		    // so what remains is exactly the unnamed keys.
		    Vector temp = new Vector();

		    for (int i = 0; i < privateKeys.length; i++) {
			temp.add(privateKeys[i]);
		    }

		    Enumeration e = namedKeys.elements();

		    while (e.hasMoreElements()) {
			PrivateKey key1 = (PrivateKey)e.nextElement();
			for (int i = 0; i < temp.size(); i++) {
			    if (bytesEqual(key1.getEncoded(),
					   ((PrivateKey)temp.elementAt(i)).
					   getEncoded())) {
				temp.remove(i);
				// Setting i to the size ends the inner loop after the first match, so duplicates
				// in the file are removed one per named key.
				i = temp.size();
			    }
			}
		    }

		    if (temp.size() != 0) {
			for (int i = 0; i < temp.size(); i++) {
			    try {
				PrivateKey key = reparsePrivateKey
				    ((PrivateKey)temp.elementAt(i));
				Certificate[] chain1 = buildChain(key, certs);
				UnnamedPrivateKeyEntry entry1 =
				    new UnnamedPrivateKeyEntry(this);

				if (chain1 != null) {
				    entry1.chain = chain1.clone();
				    usedCerts.add(entry1.chain[0]);
				    entry1.encryptedKey =
					new KeyProtector(password).protect
					(key);
				    String alias = ((X509Certificate)
				    entry1.chain[0]).getSerialNumber().toString() +
				    ((X509Certificate)entry1.chain[0]).getSubjectDN().
				    toString() +
				    ((X509Certificate)entry1.chain[0]).getIssuerDN().
				    toString();
				    entries.put(alias.toLowerCase(), entry1);
				}
			    } catch (Exception ignored) {
			    }
			}
		    }
		}
	    }

	    // The same handling as for plain keys, applied to encrypted keys. Those keys are matched
	    // by their encrypted encoding and decrypted with the store password before chain building.
	    if (shroudedKeys != null && shroudedKeys.length != 0) {
		if (namedShroudedKeys.size() == 0) {
		    for (int k = 0; k < shroudedKeys.length; k++) {
			try {
			    PrivateKeyInfo pconv = new PrivateKeyInfo
				(shroudedKeys[k].decrypt(password));
			    Certificate[] chain = buildChain
				(reparsePrivateKey(pconv), certs);
			    UnnamedPrivateKeyEntry entry =
				new UnnamedPrivateKeyEntry(this);

			    if (chain != null) {
				entry.chain = chain.clone();
				usedCerts.add(entry.chain[0]);
				entry.encryptedKey =
				    new KeyProtector(password).protect(pconv);
				String alias = ((X509Certificate)
				entry.chain[0]).getSerialNumber().toString() +
				((X509Certificate)entry.chain[0]).getSubjectDN().
				toString() +
				((X509Certificate)entry.chain[0]).getIssuerDN().
				toString();
				entries.put(alias.toLowerCase(), entry);
			    }
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}
		    }
		} else if (namedShroudedKeys.size() < shroudedKeys.length) {
		    Vector temp = new Vector();

		    for (int i = 0; i < shroudedKeys.length; i++) {
			temp.add(shroudedKeys[i]);
		    }

		    Enumeration e = namedShroudedKeys.elements();

		    while (e.hasMoreElements()) {
			EncryptedPrivateKeyInfo key1 =
			    (EncryptedPrivateKeyInfo)e.nextElement();

			for (int i = 0; i < temp.size(); i++) {
			    if (bytesEqual(key1.encode(),
					   ((EncryptedPrivateKeyInfo)
					    temp.elementAt(i)).encode())) {
				temp.remove(i);
				i = temp.size();
			    }
			}
		    }

		    if (temp.size() != 0) {
			for (int i = 0; i < temp.size(); i++) {
			    try {
				PrivateKey key1 = reparsePrivateKey(new
				    PrivateKeyInfo
				    (((EncryptedPrivateKeyInfo)temp.elementAt(i)).
				    decrypt(password)));
				Certificate[] chain1 = buildChain(key1, certs);
				UnnamedPrivateKeyEntry entry1 =
				    new UnnamedPrivateKeyEntry(this);

				if (chain1 != null) {
				    entry1.chain = chain1.clone();
				    usedCerts.add(entry1.chain[0]);
				    entry1.encryptedKey =
					new KeyProtector(password).protect
					(key1);
				    String alias = ((X509Certificate)
				    entry1.chain[0]).getSerialNumber().toString() +
				    ((X509Certificate)entry1.chain[0]).getSubjectDN().
				    toString() +
				    ((X509Certificate)entry1.chain[0]).getIssuerDN().
				    toString();
				    entries.put(alias.toLowerCase(), entry1);
				}
			    } catch (Exception ignored) {
			    }
			}
		    }
		}
	    }

	    // Certificates not already stored become unnamed certificate entries.
	    if (certs != null && certs.length != 0) {
		// With no named certificates and no key leaf recorded, every certificate becomes its own
		// entry, including those that sit inside a key's chain.
		if (namedCertificates.size() == 0 &&
		    usedCerts.size() == 0) {
		    for (int k = 0; k < certs.length; k++) {
			try {
			    UnnamedCertificateEntry entry =
				new UnnamedCertificateEntry(this);

			    entry.certificate = certs[k];
			    String alias = ((X509Certificate)
				entry.certificate).getSerialNumber().toString() +
				((X509Certificate)entry.certificate).getSubjectDN().
				toString() +
				((X509Certificate)entry.certificate).getIssuerDN().
				toString();
			    entries.put(alias.toLowerCase(), entry);
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			}
		    }
		} else if (namedCertificates.size() < certs.length) {
		    // This runs only when some certificates are left unclaimed by name. Certificates are
		    // matched on both serial number and full encoding, and one match is removed per named
		    // or used certificate.
		    Vector temp = new Vector();

		    for (int i = 0; i < certs.length; i++) {
			temp.add(certs[i]);
		    }

		    Enumeration e = namedCertificates.elements();

		    while (e.hasMoreElements()) {
			Certificate cert = (Certificate)e.nextElement();
			for (int i = 0; i < temp.size(); i++) {
			    if (((X509Certificate)cert).getSerialNumber().compareTo
				(((X509Certificate)temp.elementAt(i)).getSerialNumber()
				) == 0 && bytesEqual(cert.getEncoded(),
						((X509Certificate)
						 temp.elementAt(i)).
						getEncoded())) {
				temp.remove(i);
				i = temp.size();
			    }
			}
		    }

		    // Leaf certificates already attached to key entries are removed too, so they are not
		    // listed twice. Intermediate and root certificates of those chains are not removed and
		    // still get their own entries.
		    if (usedCerts.size() != 0) {
			 e = usedCerts.elements();

			 while (e.hasMoreElements()) {
			     Certificate cert = (Certificate)e.nextElement();

			     for (int i = 0; i < temp.size(); i++) {
				 if (((X509Certificate)cert).getSerialNumber().
				     compareTo
				     (((X509Certificate)temp.elementAt(i)).getSerialNumber()) == 0 && bytesEqual(cert.getEncoded(), ((X509Certificate)temp.elementAt(i)).getEncoded())) {
				     temp.remove(i);
				     i = temp.size();
				 }
			     }
			 }
		     }

		     if (temp.size() != 0) {
			 for (int i = 0; i < temp.size(); i++) {
			     UnnamedCertificateEntry entry =
				 new UnnamedCertificateEntry(this);
			     entry.certificate = (Certificate)temp.elementAt(i);
			     // The alias here uses serial number and issuer DN only, without the subject DN.
			     String alias = ((X509Certificate)
				 entry.certificate).getSerialNumber().toString() +
				 ((X509Certificate)entry.certificate).getIssuerDN().
				 toString();
			     entries.put(alias.toLowerCase(), entry);
			 }
		     }
		}
	    }
	}
    }

    /**
     * Rebuilds the key from its PKCS#8 encoding through a KeyFactory of the same algorithm from
     * the provider named in the string table. This makes any PrivateKey, including a
     * PrivateKeyInfo, usable with that provider's Signature objects.
     */
    private PrivateKey reparsePrivateKey(PrivateKey key) throws Exception {
	PKCS8EncodedKeySpec spec = new
	    PKCS8EncodedKeySpec(key.getEncoded());

	return KeyFactory.getInstance
	    (key.getAlgorithm(),
	    stringTable[10]).generatePrivate
	    (spec);
    }

    /**
     * Both arrays must be non-null. Length is checked first so the loop never reads past the
     * shorter array.
     */
    private boolean bytesEqual(byte[] b1, byte[] b2) {
	if (b1.length != b2.length) {
	    return false;
	}

	for (int i = 0; i < b1.length; i++) {
	    if (b1[i] != b2[i]) {
		return false;
	    }
	}

	return true;
    }

    // Finds the certificate whose public key matches the private key by a
    // sign/verify round trip, then follows issuer links to build its chain.
    private Certificate[] buildChain(PrivateKey key,
				     Certificate[] chain) throws Exception {
	// The chain parameter is the pool of candidate certificates and must be non-null; it is not
	// assumed to be in any order.
	Certificate pub = null;
	Signature sig = null;
	byte[] bb = null;
	boolean complete = false;
	String keyAlg = key.getAlgorithm();

	// Stops at the first certificate whose public key verifies a signature made with the private
	// key; that certificate becomes the leaf.
	for (int i = 0; !complete && i < chain.length; i++) {
	    // The signature algorithm is chosen from the key algorithm name. A key of any other
	    // algorithm never matches, so the method returns null for it.
	    if (keyAlg.equalsIgnoreCase(stringTable[5]) ||
		keyAlg.equalsIgnoreCase(stringTable[7])) {
		sig = Signature.getInstance(stringTable[3],
		stringTable[10]);
	    } else if (keyAlg.equalsIgnoreCase(stringTable[4])) {
		sig = Signature.getInstance(stringTable[6],
		stringTable[10]);
	    } else if (keyAlg.equalsIgnoreCase(stringTable[9])) {
		sig = Signature.getInstance(stringTable[8],
		stringTable[10]);
	    } else {
		continue;
	    }

	    try {
		// Any exception, such as a certificate whose key type does not suit this Signature, just
		// moves on to the next candidate.
		sig.initSign(key);
		sig.update(challenge);
		bb = sig.sign();
		sig.initVerify(chain[i].getPublicKey());
		sig.update(challenge);
		if (sig.verify(bb)) {
		    pub = chain[i];
		    complete = true;
		}
	    } catch (Exception ignored) {
	    }
	}

	// Null tells callers that no certificate belongs to the key. Unnamed keys are then dropped,
	// and named keys are stored without a chain.
	if (!complete) {
	    return null;
	} else {
	    try {
		// A leaf that verifies with its own key is treated as self-signed and returned alone.
		pub.verify(pub.getPublicKey());
		return new Certificate[] { pub };
	    } catch (Exception ignored) {
	    }
	}

	boolean rootFound = false;
	int x = 0;
	Certificate cert = pub;
	Vector v = new Vector();
	v.addElement(cert);
	Principal p = ((X509Certificate)cert).getIssuerDN();

	// Walks issuer links. At each step it looks for a certificate whose subject equals the current
	// issuer and whose public key verifies the current certificate.
	while (!rootFound && x < chain.length) {
	    Principal subject =
		((X509Certificate)chain[x]).getSubjectDN();

	    if (subject.equals(p)) {
		try {
		    ((X509Certificate)cert).verify(
		    ((X509Certificate)chain[x]).getPublicKey());
		    v.addElement(chain[x]);
		    p = ((X509Certificate)chain[x]).getIssuerDN();
		    // A certificate whose subject equals its own issuer ends the walk as the root.
		    if (subject.equals(p)) {
			rootFound = true;
		    }

		    cert = chain[x];
		    // Setting x to -1 makes the scan restart from index 0 after the increment, because the
		    // next issuer may sit earlier in the pool.
		    x = -1;
		} catch (Exception ex) {
		}
	    }

	    x++;
	}

	// If no issuer is found, the loop ends at the pool's end and the partial chain built so far is
	// returned.
	Certificate newChain[] = new Certificate[v.size()];

	for (int y = 0; y < newChain.length; y++) {
	    newChain[y] = (Certificate)v.elementAt(y);
	}

	v.removeAllElements();

	return newChain;
    }

    static {
	epochDate = new Date(0L);

	// Each entry is decoded by passing the stored characters through clo and then str.
	stringTable = new String[16];
	stringTable[0] = str(clo(""));
	stringTable[1] = str(clo(""));
	stringTable[2] = str(clo(""));
	stringTable[3] = str(clo(""));
	stringTable[4] = str(clo(""));
	stringTable[5] = str(clo(""));
	stringTable[6] = str(clo(""));
	stringTable[7] = str(clo(""));
	stringTable[8] = str(clo(""));
	stringTable[9] = str(clo(""));
	stringTable[10] = str(clo(""));
	stringTable[11] = str(clo(""));
	stringTable[12] = str(clo(""));
	stringTable[13] = str(clo(""));
	stringTable[14] = str(clo(""));
	stringTable[15] = str(clo(""));
	// The challenge is decoded the same way and turned into bytes with the platform default
	// charset.
	challenge = str(clo("")).getBytes();
    }

    /**
     * Changes only a one-character input, XORing that character with 0x53; longer or empty input
     * is returned unchanged.
     */
    private static char[] clo(String s) {
	char[] c = s.toCharArray();
	if (c.length == 1) {
	    c[0] ^= 0x53;
	}
	return c;
    }

    // XOR-decodes the characters with a key cycling over five values.
    private static String str(char[] c) {
	// Works in place on the array passed in, with each character's key chosen by its position
	// modulo 5.
	int n = c.length;
	for (int i = 0; i < n; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 2;
		break;
	    case 1:
		key = 52;
		break;
	    case 2:
		key = 28;
		break;
	    case 3:
		key = 120;
		break;
	    default:
		key = 83;
		break;
	    }
	    c[i] ^= key;
	}
	// Interning makes equal decoded strings share one instance.
	return new String(c).intern();
    }


    /**
     * The base of the entries: the keystore that holds it and its date.
     */
    private static class Entry {
	final PKCS12KeyStore keyStore;
	/**
	 * Stays null unless setDate is called; only private key entries get a date in this class.
	 */
	private Date date = null;

	Entry(PKCS12KeyStore keyStore) {
	    this.keyStore = keyStore;
	}

	Date getDate() {
	    return date;
	}

	void setDate(Date date) {
	    this.date = date;
	}
    }

    /**
     * A private key: the protected key and its chain.
     */
    private static class KeyEntry extends Entry {
	/**
	 * Bytes produced by KeyProtector.protect and read back through EncryptedPrivateKeyInfo in
	 * engineGetKey and engineStore.
	 */
	byte[] encryptedKey;
	/**
	 * May be null. When set, index 0 is the certificate matching the key, followed by its issuers
	 * as ordered by buildChain or by the caller.
	 */
	Certificate[] chain;

	KeyEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }

    /**
     * A certificate.
     */
    private static class CertificateEntry extends Entry {
	Certificate certificate;

	CertificateEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }

    /** A private key under an alias. */
    private static final class PrivateKeyEntry extends KeyEntry {
	PrivateKeyEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }

    /** A private key loaded without a friendly name. */
    private static final class UnnamedPrivateKeyEntry extends KeyEntry {
	UnnamedPrivateKeyEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }

    /** A trusted certificate under an alias. */
    private static final class TrustedCertificateEntry extends CertificateEntry {
	TrustedCertificateEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }

    /** A certificate loaded without a friendly name. */
    private static final class UnnamedCertificateEntry extends CertificateEntry {
	UnnamedCertificateEntry(PKCS12KeyStore keyStore) {
	    super(keyStore);
	}
    }
}
