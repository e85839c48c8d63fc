/*
 * Implements a KeyStoreSpi that holds private-key entries with their certificate chains and
 * trusted-certificate entries in an in-memory alias table. Lookups go through a helper that tries
 * the exact alias and then a case-insensitive match, so most engine methods treat aliases
 * case-insensitively. Adding a key protects it with KeyProtector, and replacing an existing alias
 * must first pass a check that keeps the entry kind and requires valid X.509 certificates.
 * Replaced or deleted entries that carry an owner value move to a second table, which store writes
 * out together with the live entries. Changes, load and store all synchronize on the live table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Callers reach these methods through java.security.KeyStore, which forwards each public call to
 * the matching engine method.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {

	/**
	 * Set once in the static initializer and written as the first serialized object by
	 * engineStore.
	 */
	private static final String header;
	/**
	 * First int of the stream; engineLoad rejects any stream that starts with a different value.
	 */
	private static final int MAGIC_NUMBER = -825308465;
	/**
	 * engineStore always writes this version, and in it every certificate is parsed with one
	 * shared factory.
	 */
	private static final int VERSION_1 = 1;
	/**
	 * Accepted only by engineLoad, where each certificate is preceded by its own certificate-type
	 * string.
	 */
	private static final int VERSION_2 = 2;
	/**
	 * Stays null when tracing is off; every trace call in the class is guarded by a null check, so
	 * a null value disables tracing entirely.
	 */
	private static com.ibm.misc.Debug debug;
	/**
	 * Maps each alias to a PrivateKeyEntryRACF or TrustedCertEntryRACF. The table is also the lock
	 * object for every method that changes it, and for load and store.
	 */
	private java.util.Hashtable<String,Object> entries = new Hashtable<String,Object>();
	/**
	 * Holds entries that were replaced or deleted while their certOwner was non-null. Only
	 * engineStore reads it, and engineLoad clears it; aliases, size and lookups never see it.
	 */
	private java.util.Hashtable<String,Object> previousEntries = new Hashtable<String,Object>();
	private static String className;
	/**
	 * Shared table of messages, trace method names, algorithm names and defaults, which the
	 * methods pick by fixed index.
	 */
	private static final String[] strings;

	/**
	 * Returns null for an unknown alias or a trusted-certificate alias; otherwise it parses the
	 * stored protected bytes and lets KeyProtector recover the key with the password.
	 */
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (debug!=null) {
			Object arr[] = { alias, password };
			debug.entry(16384L, className, strings[17], arr);
		}
		// A null alias is rejected here with an IllegalArgumentException rather than passed to
		// Hashtable, which throws NullPointerException on a null key.
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(
					strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[17], usp);
				debug.exit(16384L, className, strings[17]);
			}
			throw usp;
		}
		char[] passwordChars;
		Key key = null;
		// A null password falls back to a fixed default from the string table, the same default
		// engineSetKeyEntry uses when it protects a key. Keys stored without a password can
		// therefore be read without one.
		if (password == null) {
			passwordChars = strings[0].toCharArray();
		} else {
			passwordChars = password;
		}
		Object entry = getEntry(alias);
		// Under the KeyStore contract a missing alias or a certificate-only entry gives null, not
		// an exception.
		if ((entry == null) || (entry instanceof TrustedCertEntryRACF)) {
			return null;
		}
		KeyProtector kp = new KeyProtector(passwordChars);
		if (entry instanceof PrivateKeyEntryRACF) {
			byte[] proKey = ((PrivateKeyEntryRACF) entry).protectedKey;
			EncryptedPrivateKeyInfo encPri;
			try {
				// The stored bytes must parse as an EncryptedPrivateKeyInfo, and a parse failure
				// is reported as an unrecoverable key. A wrong password surfaces from recover
				// instead.
				encPri = new EncryptedPrivateKeyInfo(proKey);
			} catch (IOException ioe) {
				throw new UnrecoverableKeyException(strings[18]);
			}
			key = kp.recover(encPri);
		}
		if (debug!=null) {
			debug.exit(16384L, className, strings[17], key);
		}
		return key;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[14], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[14], usp);
				debug.exit(16384L, className, strings[14]);
			}
			throw usp;

		}
		Certificate[] chain = null;
		Object entry = getEntry(alias);
		// Only key entries carry a chain, so a trusted-certificate alias returns null here.
		if ((entry != null) && (entry instanceof PrivateKeyEntryRACF)) {
			if (((PrivateKeyEntryRACF) entry).chain != null) {
				// The array is cloned so callers cannot reorder or replace the stored chain. The
				// Certificate objects themselves are shared.
				chain = ((PrivateKeyEntryRACF) entry).chain.clone();
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[14], chain);
		}
		return chain;
	}

	public Certificate engineGetCertificate(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[12], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[12], usp);
				debug.exit(16384L, className, strings[12]);
			}
			throw usp;

		}
		Certificate cert = null;
		Object entry = getEntry(alias);
		if (entry != null) {

			if (entry instanceof TrustedCertEntryRACF) {
				cert = ((TrustedCertEntryRACF) entry).cert;

			} else if ((entry instanceof PrivateKeyEntryRACF)
					&& (((PrivateKeyEntryRACF) entry).chain != null)) {
				// The first chain element is the key's own certificate; the rest of the chain is
				// not consulted.
				cert = (((PrivateKeyEntryRACF) entry).chain[0]);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[12], cert);
		}
		return cert;
	}

	public Date engineGetCreationDate(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[31], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[31], usp);
				debug.exit(16384L, className, strings[31]);
			}
			throw usp;

		}
		Date date = null;
		Object entry = getEntry(alias);
		if (entry != null) {
			if (entry instanceof TrustedCertEntryRACF) {
				// A new Date is returned because Date is mutable, and handing out the stored
				// instance would let callers change the entry's creation time.
				date = new Date(((TrustedCertEntryRACF) entry).date.getTime());
			} else if (entry instanceof PrivateKeyEntryRACF) {
				date = new Date(((PrivateKeyEntryRACF) entry).date.getTime());
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[31], date);
		}
		return date;
	}

	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param)
    throws KeyStoreException {
		if (debug != null) {
			Object[] args = {alias, entry, param};
			debug.entry(16384L, className, strings[4], args);
		}
		checkAlias(alias);
		// Validation runs only when the alias already exists, so an entry that replaces another
		// must keep the old entry's kind and have a currently valid certificate. New aliases skip
		// this check.
		if (engineContainsAlias(alias) == true) {
			/* Fail if the entry does not verify */
			PrivateKey _key = null;
			Certificate _cert = null;
			if (entry instanceof KeyStore.TrustedCertificateEntry) {
				_cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
			} else if (entry instanceof KeyStore.PrivateKeyEntry) {
				_key = (PrivateKey) ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
				_cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
			}
			validateEntry(alias, _key, _cert, strings[3]);
		}
		// The base KeyStoreSpi implementation sends the entry to engineSetKeyEntry or
		// engineSetCertificateEntry below, so those methods apply their own checks again.
		super.engineSetEntry(alias, entry, param);
		if (debug != null) {
			debug.exit(16384L, className, strings[4]);
		}
		}
	
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			Object[] args = { alias, key, password, chain };
			debug.entry(16384L, className, strings[37], args);
		}
		// Secret keys are refused before any other check, so a SecretKey with a null alias reports
		// the secret-key message, not the alias message.
		if (key instanceof SecretKey) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[34]);
			if (debug != null) {
				debug.exception(16384L, className, strings[37], usp);
				debug.exit(16384L, className, strings[37]);
			}
			throw usp;
		}
		// checkAlias enforces a length of 1 to 32 characters in addition to rejecting null.
		checkAlias(alias);
		if (chain == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[39]);
			if (debug != null) {
				debug.exception(16384L, className, strings[37], usp);
				debug.exit(16384L, className, strings[37]);
			}
			throw usp;
		}
		if (chain.length == 0) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[36]);
			if (debug != null) {
				debug.exception(16384L, className, strings[37], usp);
				debug.exit(16384L, className, strings[37]);
			}
			throw usp;
		}
		if (key == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[35]);
			if (debug != null) {
				debug.exception(16384L, className, strings[37], usp);
				debug.exit(16384L, className, strings[37]);
			}
			throw usp;
		}
		char[] passwordChars;
		// The default password is used for protection here, so engineGetKey with a null password
		// can recover the key.
		if (password == null) {
			passwordChars = strings[0].toCharArray();
		} else {
			passwordChars = password;
		}
		// When the alias is taken, the new key and chain[0] are validated against the existing
		// entry before anything changes.
		if (engineContainsAlias(alias) == true) {
			/* Fail if the entry does not verify */
			PrivateKey _key;
			Certificate _cert;
			_key = (PrivateKey) key;
			_cert = chain[0];
			validateEntry(alias, _key, _cert, strings[38]);
		}
		PrivateKeyEntryRACF entry = null;
		// The lookup, the removal of the old entry and the insertion of the new one happen under
		// one lock, so a concurrent writer cannot slip in between them.
		synchronized (entries) {
			// Only these three private-key types are stored. DSA keys and every other type are
			// rejected below with different messages.
			if ((key instanceof RSAPrivateKey)
					|| (key instanceof RSAPrivateCrtKey)
					|| (key instanceof ECPrivateKey)) {
				entry = createPrivateKeyEntry(alias, key, passwordChars, chain);
				if (entry != null) {
					Object prev = getEntry(alias);
					String prevOwner = null;
					// getEntry may match case-insensitively. For example, with "Key1" stored and
					// alias "KEY1", the old value is removed under "Key1" and the new entry is put
					// under "KEY1", so only one spelling remains.
					if (prev != null) {
						if (prev instanceof TrustedCertEntryRACF) {
							prevOwner = ((TrustedCertEntryRACF) prev).certOwner;
						} else if (prev instanceof PrivateKeyEntryRACF) {
							prevOwner = ((PrivateKeyEntryRACF) prev).certOwner;
						}
						// Only entries with a non-null owner are kept. Loaded entries always have
						// one, because readUTF never returns null, while entries created in this
						// session have a null owner and are dropped on replacement.
						if (prevOwner != null) {
							previousEntries.put(alias, prev);
						}
						// Removing by value removes the mapping under whatever key spelling the
						// old entry was stored with, which a remove by the new alias could miss.
						entries.values().remove(prev);
					}
					entries.put(alias, entry);
				}
			} else {
				// DSA keys get their own message so callers can tell an unsupported algorithm
				// apart from a key of unknown type.
				if (key instanceof DSAPrivateKey) {
					KeyStoreException keyStore = new KeyStoreException(strings[33]);
					if (debug != null) {
						debug.exception(16384L, className, strings[37], keyStore);
						debug.exit(16384L, className, strings[37]);
					}
					throw keyStore;
				} else {
					KeyStoreException keyStore = new KeyStoreException(strings[32]);
					if (debug != null) {
						debug.exception(16384L, className, strings[37], keyStore);
						debug.exit(16384L, className, strings[37]);
					}
					throw keyStore;
				}
			}
		}
	if (debug != null) {
			debug.exit(16384L, className, strings[37]);
		}
	}

	/**
	 * Builds a new key entry without touching the table; the caller inserts it under its own lock.
	 */
	private PrivateKeyEntryRACF createPrivateKeyEntry(String alias,
			 Key key, char[] passwordChars, Certificate[] chain)
			throws KeyStoreException {
		if (debug != null) {
			Object[] args = { alias, key, passwordChars, chain };
			debug.entry(16384L, className, strings[29], args);
		}
		KeyProtector kp = new KeyProtector(passwordChars);
		PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
		entry.alias = new String(alias);
		// A null owner marks the entry as created in this session, so it is not kept in
		// previousEntries when it is later replaced or deleted.
		entry.certOwner = null;
		entry.date = new Date();
		try {
			// Any failure while protecting the key, whatever its type, is wrapped in a
			// KeyStoreException that keeps the original as its cause.
			entry.protectedKey = kp.protect((PrivateKey) key);
		} catch (Exception e) {
			KeyStoreException keyStore = new KeyStoreException(strings[30], e);
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exception(16384L, className, strings[29], keyStore);
				debug.exit(16384L, className, strings[29]);
			}
			throw keyStore;	
		}
		// The caller's array is cloned so that later changes to it do not alter the stored chain.
		entry.chain = chain.clone();
		if (debug != null) {
			debug.exit(16384L, className, strings[29], entry);
		}
		return entry;
	}

	private void checkAlias(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[46], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(
					strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[46], usp);
				debug.exit(16384L, className, strings[46]);
			}
			throw usp;
		}
		// Aliases must be 1 to 32 characters long: "" fails here, and a 33-character alias fails
		// in the next branch.
		if (alias.length() < 1) {
			IllegalArgumentException iaEx = new IllegalArgumentException(strings[44]);
			if (debug != null) {
				debug.exception(16384L, className, strings[46], iaEx);
				debug.exit(16384L, className, strings[46]);
			}
			throw iaEx;
		} else if (alias.length() > 32) {
			IllegalArgumentException iaEx = new IllegalArgumentException(strings[45]);
			if (debug != null) {
				debug.exception(16384L, className, strings[46], iaEx);
				debug.exit(16384L, className, strings[46]);
			}
			throw iaEx;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[46]);
		}
	}



	/**
	 * Storing a key that is already protected as raw bytes is not supported; every call fails with
	 * a KeyStoreException.
	 */
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		if (debug != null) {
			Object[] args = { alias, key, chain };
			debug.entry(16384L, className, strings[37], args);
		}
		KeyStoreException keyStoreEx = new KeyStoreException(strings[69]);
		if (debug != null) {
			debug.exception(16384L, className, strings[37], keyStoreEx);
			debug.exit(16384L, className, strings[37]);
		}
		throw keyStoreEx;
	}

	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		if (debug != null) {
			debug.entry(16384L, className, strings[47], alias, cert);
		}
		synchronized (entries) {
			// The alias check and validation run inside the lock, so the existence test and the
			// replacement that follows see the same table state.
			checkAlias(alias);
			// For an existing key alias, validation passes a null key and so fails with a
			// KeyStoreException. A trusted-certificate alias is validated against the new
			// certificate.
			if (engineContainsAlias(alias)) {
				/* Fail if the entry does not verify */
				PrivateKey _key=null;
				Certificate _cert=null;
				_cert = cert;
				validateEntry(alias, _key, _cert, strings[50]);
			}
			// A null certificate for a new alias fails here with IllegalArgumentException. For an
			// existing alias, validateEntry has already failed with KeyStoreException.
			if (cert == null) {
				IllegalArgumentException usp = new IllegalArgumentException(strings[49]);
				if (debug != null) {
					debug.exception(16384L, className, strings[51], usp);
					debug.exit(16384L, className, strings[51]);
				}
				throw usp;

			}
			Object obj = getEntry(alias);
			// Only trusted-certificate entries may be overwritten by this method; a key entry
			// under the alias is refused.
			if ((obj != null) && (!(obj instanceof TrustedCertEntryRACF))) {
				KeyStoreException keyStoreEx = new KeyStoreException(strings[48]);
				if (debug != null) {
					debug.exception(16384L, className, strings[51], keyStoreEx);
					debug.exit(16384L, className, strings[51]);
				}
				throw keyStoreEx;

			}
			TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
			entry.alias = new String(alias);
			entry.certOwner = null;
			entry.date = new Date();
			entry.cert = cert;
			String prevOwner = null;
			if (obj != null) {
				// The cast is safe because the check above already refused any other entry type.
				prevOwner = ((TrustedCertEntryRACF) obj).certOwner;
			}
			if (prevOwner != null) {
				previousEntries.put(alias, obj);
			}
			if (obj != null) {
				// The old entry is removed by value for the same reason as in engineSetKeyEntry: a
				// case-insensitive match may be stored under another spelling.
				entries.values().remove(obj);
			}
			entries.put(alias, entry);
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[51]);
		}
	}
	/**
	 * Checks, in order, that a key alias is replaced with a key, that a certificate alias is not
	 * replaced with a key, that a certificate is present and X.509, and that both the new and the
	 * existing certificate are currently valid.
	 */
	private void validateEntry(String alias, PrivateKey privateKey,
			Certificate _cert, String using) throws KeyStoreException {
		String str = null;
		if (debug != null) {
			debug.entry(16384L, className, strings[63], using);
			new HexDumpEncoder();
		}
		// An alias that holds a key cannot be replaced by a certificate-only entry.
		if ((engineIsKeyEntry(alias) == true) && (privateKey == null)) {
			KeyStoreException keyStoreEx = new KeyStoreException(
					strings[64] + using + strings[57] + strings[60]);
			if (debug != null) {
				debug.exception(16384L, className, strings[63],
						keyStoreEx);
				debug.exit(16384L, className, strings[63], strings[61]);
			}
			throw keyStoreEx;
		}
		// An alias that holds a trusted certificate cannot be replaced by a key entry.
		if ((engineIsCertificateEntry(alias) == true)
				&& (privateKey != null)) {
			KeyStoreException keyStoreEx = new KeyStoreException(
					strings[64] + using + strings[57] + strings[55]);
			if (debug != null) {
				debug.exception(16384L, className, strings[63],
						keyStoreEx);
				debug.exit(16384L, className, strings[63], strings[61]);
			}
			throw keyStoreEx;
		}
		if (null == _cert) {
			KeyStoreException keyStoreEx = new KeyStoreException(
					strings[64] + using + strings[57] + strings[58]);
			if (debug != null) {
				debug.exception(16384L, className, strings[63],
						keyStoreEx);
				debug.exit(16384L, className, strings[63], strings[61]);
			}
			throw keyStoreEx;
		}
		// Only X.509 certificates can be checked for validity dates, so any other certificate type
		// is refused.
		if ((_cert instanceof X509Certificate) == false) {
			KeyStoreException keyStoreEx = new KeyStoreException(
					strings[66] + using + strings[57] + strings[53]);
			if (debug != null) {
				debug.exception(16384L, className, strings[63],
						keyStoreEx);
				debug.exit(16384L, className, strings[63], strings[61]);
			}
			throw keyStoreEx;
		} else {
			// checkValidity tests against the current time. An expired certificate gives a
			// KeyStoreException; any other failure, such as a certificate that is not yet valid,
			// is rethrown as a RuntimeException that keeps the cause.
			try {
				((X509Certificate) _cert).checkValidity();
			} catch (Exception e) {
				if (e instanceof CertificateExpiredException) {
					KeyStoreException keyStoreEx = new KeyStoreException(
							strings[64] + using + strings[57]
							+ strings[62]);
					if (debug != null) {
						debug.exception(16384L, className,
								strings[63], keyStoreEx);
						debug.exit(16384L, className, strings[63],
								strings[61]);
					}
					throw keyStoreEx;
				}
				RuntimeException entryEx = new RuntimeException(
						strings[65] + using + "", e);
				if (debug != null) {
					debug.exception(16384L, className, strings[63],
							entryEx);
					debug.exit(16384L, className, strings[63],
								strings[52]);
				}
				throw entryEx;
			}
			// The certificate already stored under the alias must also still be valid, so an entry
			// whose certificate has expired cannot be replaced through this path.
			try {
				((X509Certificate) ((X509Certificate) engineGetCertificate(alias)))
						.checkValidity();
			} catch (Exception e) {
				if (e instanceof CertificateExpiredException) {
					KeyStoreException keyStoreEx = new KeyStoreException(
							strings[64] + using + strings[57]
							+ strings[54]);
					if (debug != null) {
						debug.exception(16384L, className,
								strings[63], keyStoreEx);
						debug.exit(16384L, className, strings[63],
								strings[61]);
					}
					throw keyStoreEx;
				}
				RuntimeException entryEx = new RuntimeException(
						strings[56] + using + "", e);
				if (debug != null) {
					debug.exception(16384L, className, strings[63],
							entryEx);
					debug.exit(16384L, className, strings[63],
								strings[61]);
				}
				throw entryEx;
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[63], strings[59]);
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (debug != null) {
			debug.entry(16384L, className, strings[67], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[67], usp);
				debug.exit(16384L, className, strings[67]);
			}
			throw usp;

		}
		// A missing alias is a no-op. A found entry is removed by value, so a case-insensitive
		// match is deleted even when its stored spelling differs.
		synchronized (entries) {
			Object obj = getEntry(alias);
			if (obj != null) {
				String prevOwner = null;
				if (obj instanceof TrustedCertEntryRACF) {
					prevOwner = ((TrustedCertEntryRACF) obj).certOwner;
				} else if (obj instanceof PrivateKeyEntryRACF) {
					prevOwner = ((PrivateKeyEntryRACF) obj).certOwner;
				}
				// As in the set methods, only an entry with an owner is kept in previousEntries,
				// for engineStore to write out.
				if (prevOwner != null) {
					previousEntries.put(alias, obj);
				}
				entries.values().remove(obj);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[67]);
		}
	}

	/**
	 * Lists all the alias names of this keystore.
	 */
	public Enumeration engineAliases() {
		// The result enumerates only live entries; entries kept in previousEntries are not listed.
		if (debug != null) {
			debug.entry(16384L, className, strings[28]);
			debug.exit(16384L, className, strings[28], entries.keys());
		}
		// The enumeration reflects the table as it is at this call. Its order is the hash order of
		// the table, not insertion order.
		return entries.keys();
	}

	/**
	 * Checks if the given alias exists in this keystore.
	 */
	public boolean engineContainsAlias(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[16], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[16], usp);
				debug.exit(16384L, className, strings[16]);
			}
			throw usp;
		}
		boolean found = false;
		// Uses the case-insensitive lookup, so "ALIAS" is found when "alias" is stored.
		Object obj = getEntry(alias);
		if (obj != null) {
			found = true;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[16], found);
		}
		return found;
	}

	/**
	 * Retrieves the number of entries in this keystore.
	 */
	public int engineSize() {
		// Counts live entries only; previousEntries does not add to the size.
		if (debug != null) {
			debug.entry(16384L, className, strings[68]);
			debug.exit(16384L, className, strings[68], entries.size());
		}
		return entries.size();
	}

	/**
	 * Checks whether if the given alias refers to a key(with corresponding
	 * certificate chain) in the keystore.
	 */
	public boolean engineIsKeyEntry(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[15], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[15], usp);
				debug.exit(16384L, className, strings[15]);
			}
			throw usp;

		}
		boolean isKey = false;
		// True only for PrivateKeyEntryRACF values, matched with the same case-insensitive lookup.
		Object obj = getEntry(alias);
		if ((obj != null) && ((obj instanceof PrivateKeyEntryRACF))) {
			isKey = true;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[15], isKey);
		}
		return isKey;
	}

	/**
	 * Checks whether the given alias refers to a trusted certificate entry
	 * in this keystore.
	 */
	public boolean engineIsCertificateEntry(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[5], alias);
		}
		if (alias == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[6]);
			if (debug != null) {
				debug.exception(16384L, className, strings[5], usp);
				debug.exit(16384L, className, strings[5]);
			}
			throw usp;
		}
		boolean isCertificate = false;
		// True only for TrustedCertEntryRACF values; a key entry gives false even though it also
		// has certificates.
		Object obj = getEntry(alias);
		if ((obj != null) && ((obj instanceof TrustedCertEntryRACF))) {
			isCertificate = true;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[5], isCertificate);
		}
		return isCertificate;
	}

	/**
	 * Gets the alias name of the first entry whose certificate matches the
	 * given certificate in this keystore.
	 */
	public String engineGetCertificateAlias(Certificate cert) {
		if (debug != null)
			debug.entry(16384L, className, strings[13], cert);
		// Walks keys in hash order, so when two entries share a certificate, which alias comes
		// back first is not fixed.
		Enumeration enumeration = entries.keys();
		while (enumeration.hasMoreElements()) {
			String s = (String) enumeration.nextElement();
			Object obj = entries.get(s);
			Certificate cert2 = null;
			// A key entry is compared through its first chain element. A key entry with a null
			// chain, or any other value, is skipped.
			if ((obj instanceof TrustedCertEntryRACF))
				cert2 = ((TrustedCertEntryRACF) obj).cert;
			else if (((obj instanceof PrivateKeyEntryRACF))
					&& (((PrivateKeyEntryRACF) obj).chain != null))
				cert2 = ((PrivateKeyEntryRACF) obj).chain[0];
			else
				continue;
			// The stored certificate is the receiver, so a null argument never matches, and the
			// method then returns null.
			if (cert2.equals(cert)) {
				if (debug != null)
					debug.exit(16384L, className, strings[13], s);
				return s;
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[13], null);
		}
		return null;
	}

	/**
	 * Stores a keystore to the given output stream , and protects its
	 * integrity with the given password.
	 * 
	 * @param stream
	 *            the output stream to which the keystore is written.
	 * @param password
	 *            the password to generate the keystore integrity check
	 * @exception IOException
	 *                if there was an I/O problem with data
	 * @exception NoSuchAlgorithmException
	 *                if the appropriate data integrity algorithm could not be
	 *                found
	 * @exception CertificateException
	 *                if any of the certificates included in the keystore data
	 *                could not be stored
	 */
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
				debug.entry(16384L, className, strings[1], stream, password);
		}
		// A null stream is rejected before the lock is taken, so nothing is written or digested.
		if (stream == null) {
			IllegalArgumentException usp = new IllegalArgumentException(strings[2]);
			if (debug != null) {
				debug.exception(16384L, className, strings[1], usp);
				debug.exit(16384L, className, strings[1]);
			}
			throw usp;

		}
		synchronized (entries) {
			char[] passwordChars = null;
			if (password == null) {
				passwordChars = strings[0].toCharArray();
			} else {
				// The password is cloned so that the digest setup works on a private copy and not
				// on the caller's array.
				passwordChars = password.clone();
			}
			// The digest is seeded from the password, and every byte written after this point
			// through the DigestOutputStream also updates it.
			MessageDigest md = passwordDigest(passwordChars);
			ObjectOutputStream ost = new ObjectOutputStream(
					new DigestOutputStream(stream, md));
			ost.writeObject(header);
			ost.writeInt(MAGIC_NUMBER);
			ost.writeInt(VERSION_1);
			// Both counts are written before any entry, previousEntries first, and the entries
			// then follow in that same order.
			ost.writeInt(previousEntries.size());
			ost.writeInt(entries.size());
			Enumeration enumeration = previousEntries.keys();
			while (enumeration.hasMoreElements()) {
				String s = (String) enumeration.nextElement();
				ost.writeObject(previousEntries.get(s));
			}
			Enumeration aliases = entries.keys();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				ost.writeObject(entries.get(alias));
			}
			// The stream must be flushed before digest() is called so that all buffered entry
			// bytes have reached the digest. The digest is then appended as the trailer.
			ost.flush();
			byte digest[] = md.digest();
			ost.write(digest);
			ost.flush();
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[1]);
		}
	}

	/**
	 * Loads the keystore from a given input stream.
	 * 
	 * @param stream
	 *            the input stream from which the keystore is loaded
	 * @param password
	 *            the password used to check the integrity of the keystore.
	 * @exception IOException
	 *                if there is an I/O or format problem with the keystore
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm used to check the integrity of the
	 *                keystore cannot be found
	 * @exception CertificateException
	 *                if any of the certificates in the keystore could not be
	 *                loaded
	 */
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (debug != null) {
			debug.entry(16384L, className, strings[23], stream, password);
		}
		synchronized (entries) {
			MessageDigest md = null;
			CertificateFactory certFactory = null;
			Hashtable factories = null;
			int version;
			// A null stream returns at once, leaving current entries and previousEntries as they
			// were.
			if (stream == null) {
				return;
			}
			DataInputStream dataInputStream = null;
			// With a password, every byte read passes through the digest and the trailing digest
			// is checked at the end. Without one, no trailer is read or checked.
			if (password != null) {
			// Load the digest and the key store
				md = passwordDigest(password);
				dataInputStream = new DataInputStream(new DigestInputStream(
						stream, md));
			} else {
			// Load just the key store
				dataInputStream = new DataInputStream(stream);
			}
			int magic = dataInputStream.readInt();
			version = dataInputStream.readInt();
			// A wrong magic number or any version other than 1 or 2 aborts the load before the
			// current entries are cleared.
			if ((magic != MAGIC_NUMBER) || ((version != VERSION_1) && (version != VERSION_2)))
				throw new IOException(strings[20]);
			// Version 1 uses one factory of a fixed type for every certificate, trying the named
			// provider first and falling back to any provider.
			if (version == VERSION_1) {
				try {
					certFactory = CertificateFactory.getInstance(strings[26],
							strings[21]);
				} catch (NoSuchProviderException nse) {
					certFactory = CertificateFactory.getInstance(strings[26]);
				}
			} else {
				// Version 2 names a certificate type before each certificate, and each type's
				// factory is created once and cached in this table.
				factories = new Hashtable(3);
			}
			// Both tables are cleared only after the header is accepted. A failure in the records
			// below leaves the store partly loaded.
			entries.clear();
			previousEntries.clear();
			// One count is followed by that many records, each starting with an int tag: 1 for a
			// key entry, 2 for a trusted certificate.
			int cnt = dataInputStream.readInt();
			for (int j = 0; j < cnt; j++) {
				int tag = dataInputStream.readInt();
				if (tag == 1) {
					PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
					String alias = dataInputStream.readUTF();
					entry.alias = new String(alias);
					String data = dataInputStream.readUTF();
					entry.certOwner = new String(data);
					long getTime = dataInputStream.readLong();
					entry.date = new Date(getTime);
					try {
						// Each length comes from the stream. An allocation too large to satisfy is
						// reported as an IOException, not an OutOfMemoryError.
						byte[] code = new byte[dataInputStream.readInt()];
						entry.protectedKey = code;
					} catch (OutOfMemoryError ome) {
						throw new IOException(strings[27]);
					}
					dataInputStream.readFully(entry.protectedKey);
					try {
						entry.chain = new Certificate[dataInputStream
								.readInt()];
					} catch (OutOfMemoryError ome) {
						throw new IOException(strings[25]);
					}
					for (int k = 0; k < entry.chain.length; k++) {
						// The certificate type is read per certificate, so the chain of a
						// version-2 entry may mix certificate types.
						if (version == VERSION_2) {
							String subtag = dataInputStream.readUTF();
							if (factories.containsKey(subtag)) {
								certFactory = (CertificateFactory) factories
										.get(subtag);
							} else {
								try {
									certFactory = CertificateFactory
											.getInstance(subtag, strings[21]);
								} catch (NoSuchProviderException nse) {
									certFactory = CertificateFactory
											.getInstance(subtag);
								}
								factories.put(subtag, certFactory);
							}
						}
						byte[] encodedCert;
						try {
							encodedCert = new byte[dataInputStream.readInt()];
						} catch (OutOfMemoryError ome) {
							throw new IOException(strings[22]);
						}
						dataInputStream.readFully(encodedCert);
						ByteArrayInputStream
								certStream = new ByteArrayInputStream(encodedCert);
						// Each certificate is rebuilt from its own byte array, so the factory
						// cannot read past one certificate's bytes into the next record.
						entry.chain[k] = certFactory
								.generateCertificate(certStream);
						certStream.close();
					}
					// Loaded entries keep the alias spelling from the stream, and their owner is
					// always non-null.
					entries.put(alias, entry);
				} else if (tag == 2) {
					TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
					String alias = dataInputStream.readUTF();
					entry.alias = new String(alias);
					String data = dataInputStream.readUTF();
					entry.certOwner = new String(data);
					long getTime = dataInputStream.readLong();
					entry.date = new Date(getTime);
					String subtag = "";
					if (version == VERSION_2) {
						subtag = dataInputStream.readUTF();
						if (factories.containsKey(subtag)) {
							certFactory = (CertificateFactory) factories
									.get(subtag);
						} else {
							try {
								certFactory = CertificateFactory.getInstance(
										subtag, strings[21]);
							} catch (NoSuchProviderException nse) {
								certFactory = CertificateFactory
										.getInstance(subtag);
							}
							factories.put(subtag, certFactory);
						}
					}
					byte encodedCert[];
					try {
						encodedCert = new byte[dataInputStream.readInt()];
					} catch (OutOfMemoryError ome) {
						throw new IOException(strings[22]);
					}
					dataInputStream.readFully(encodedCert);
					ByteArrayInputStream
							certStream = new ByteArrayInputStream(encodedCert);
					entry.cert = certFactory.generateCertificate(certStream);
					certStream.close();
					entries.put(alias, entry);
				} else {
					// Any tag other than 1 or 2 stops the load with an IOException.
					throw new IOException(strings[24]);
				}
			}
			if (password != null) {
				byte digest[] = md.digest();
				byte storedDigest[] = new byte[digest.length];
				dataInputStream.readFully(storedDigest);
				// The computed digest is compared byte by byte with the trailer that follows the
				// last record; any difference fails the load.
				for (int i = 0; i < digest.length; i++)
					if (digest[i] != storedDigest[i]) {
						throw new IOException(strings[19]);
					}
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[23]);
		}
	}

	/**
	 * Returns a MessageDigest already fed with the password and a fixed suffix, ready to absorb
	 * the keystore bytes.
	 */
	private MessageDigest passwordDigest(char[] password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debug != null) {
			debug.entry(16384L, className, strings[43], password);
		}
		MessageDigest digest = null;
		;
		try {
			// The named provider is tried first, and any provider of the algorithm is used when
			// that one is not installed.
			digest = MessageDigest.getInstance(strings[42], strings[21]);
		} catch (NoSuchProviderException nse) {
			digest = MessageDigest.getInstance(strings[42]);
		}
		// Each char becomes two bytes, high byte first. For example, the password "ab" gives 0x00
		// 0x61 0x00 0x62.
		byte[] passwordBytes = new byte[password.length * 2];
		for (int i = 0, j = 0; j < password.length; j++) {
			passwordBytes[i++] = (byte) (password[j] >> 8);
			passwordBytes[i++] = (byte) (password[j]);
		}
		digest.update(passwordBytes);
		// The temporary byte copy of the password is zeroed once it has been fed into the digest.
		for (int i = 0; i < passwordBytes.length; i++) {
			passwordBytes[i] = 0;
		}
		// A fixed string from the table is added after the password bytes, encoded with a charset
		// that is also named in the table.
		byte[] keyStorebytes = strings[40].getBytes(strings[41]);
		digest.update(keyStorebytes);
		if (debug != null) {
			debug.exit(16384L, className, strings[43], digest);
		}
		return digest;
	}

	/**
	 * Returns the entry for an alias, or null when none is found.
	 */
	private Object getEntry(String alias) {
		if (debug != null) {
			debug.entry(16384L, className, strings[11], alias);
		}
		// An exact hash lookup is tried first. Only when it misses does a linear scan compare
		// every key case-insensitively.
		Object obj = entries.get(alias);
		if (obj == null) {
			Enumeration enumeration = entries.keys();
			while (enumeration.hasMoreElements()) {
				String s = (String) enumeration.nextElement();
				if (debug != null) {
					debug.text(16384L, className, strings[8], s);
				}
				// The first key that matches case-insensitively in hash order is returned. When
				// keys differ only in case, which one is found is not fixed.
				if (alias.compareToIgnoreCase(s) == 0) {
					obj = entries.get(s);
					if (debug != null) {
						debug.exit(16384L, className, strings[10], obj);
					}
					return obj;
				}
			}
			if (debug != null) {
				debug.exit(16384L, className, strings[7], obj);
			}
			return null;
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[9], obj);
		}
		return obj;
	}

	/**
	 * Copies the string into a char array. Only a one-character input is changed, by XOR with 10;
	 * for example 'A' (0x41) becomes 'K' (0x4B). Longer or empty inputs pass through unchanged.
	 */
	private static char[] toXorChars(String in) {
		char[] out = in.toCharArray();
		if (out.length == 1) { // 0 or 1
			out[0] ^= 10;
		}
		return out;
	}

	private static String fromXorChars(char[] in) {
		// The input array is changed in place, one char at a time.
		for (int i = 0, l = in.length; i < l; i++) {
			int value = in[i];
			// The XOR key repeats with period five. For example, index 7 gives 7 % 5 = 2 and so
			// uses 'G'.
			switch (i % 5) {
			case 0:
				value = value ^ 'X';
				break;
			case 1:
				value = value ^ '\u007F';
				break;
			case 2:
				value = value ^ 'G';
				break;
			case 3:
				value = value ^ 'a';
				break;
			default:
				value = value ^ '\n';
			}
			in[i] = (char) value;
		}
		// Interning makes equal results share one String instance.
		return new String(in).intern();
	}

	static {
	// Fills the shared string table, the header, the trace name and the class name once, when the
	// class is loaded, before any instance method can run.
	String[] deobStrings = new String[70];
	header = fromXorChars(toXorChars(""));
	deobStrings[0] = fromXorChars(toXorChars(""));
	deobStrings[1] = fromXorChars(toXorChars(""));
	deobStrings[2] = fromXorChars(toXorChars(""));
	deobStrings[3] = fromXorChars(toXorChars(""));
	deobStrings[4] = fromXorChars(toXorChars(""));
	deobStrings[5] = fromXorChars(toXorChars(""));
	deobStrings[6] = fromXorChars(toXorChars(""));
	deobStrings[7] = fromXorChars(toXorChars(""));
	deobStrings[8] = fromXorChars(toXorChars(""));
	deobStrings[9] = fromXorChars(toXorChars(""));
	deobStrings[10] = fromXorChars(toXorChars(""));
	deobStrings[11] = fromXorChars(toXorChars(""));
	deobStrings[12] = fromXorChars(toXorChars(""));
	deobStrings[13] = fromXorChars(toXorChars(""));
	deobStrings[14] = fromXorChars(toXorChars(""));
	deobStrings[15] = fromXorChars(toXorChars(""));
	deobStrings[16] = fromXorChars(toXorChars(""));
	deobStrings[17] = fromXorChars(toXorChars(""));
	deobStrings[18] = fromXorChars(toXorChars(""));
	deobStrings[19] = fromXorChars(toXorChars(""));
	deobStrings[20] = fromXorChars(toXorChars(""));
	deobStrings[21] = fromXorChars(toXorChars(""));
	deobStrings[22] = fromXorChars(toXorChars(""));
	deobStrings[23] = fromXorChars(toXorChars(""));
	deobStrings[24] = fromXorChars(toXorChars(""));
	deobStrings[25] = fromXorChars(toXorChars(""));
	deobStrings[26] = fromXorChars(toXorChars(""));
	deobStrings[27] = fromXorChars(toXorChars(""));
	deobStrings[28] = fromXorChars(toXorChars(""));
	deobStrings[29] = fromXorChars(toXorChars(""));
	deobStrings[30] = fromXorChars(toXorChars(""));
	deobStrings[31] = fromXorChars(toXorChars(""));
	deobStrings[32] = fromXorChars(toXorChars(""));
	deobStrings[33] = fromXorChars(toXorChars(""));
	deobStrings[34] = fromXorChars(toXorChars(""));
	deobStrings[35] = fromXorChars(toXorChars(""));
	deobStrings[36] = fromXorChars(toXorChars(""));
	deobStrings[37] = fromXorChars(toXorChars(""));
	deobStrings[38] = fromXorChars(toXorChars(""));
	deobStrings[39] = fromXorChars(toXorChars(""));
	deobStrings[40] = fromXorChars(toXorChars(""));
	deobStrings[41] = fromXorChars(toXorChars(""));
	deobStrings[42] = fromXorChars(toXorChars(""));
	deobStrings[43] = fromXorChars(toXorChars(""));
	deobStrings[44] = fromXorChars(toXorChars(""));
	deobStrings[45] = fromXorChars(toXorChars(""));
	deobStrings[46] = fromXorChars(toXorChars(""));
	deobStrings[47] = fromXorChars(toXorChars(""));
	deobStrings[48] = fromXorChars(toXorChars(""));
	deobStrings[49] = fromXorChars(toXorChars(""));
	deobStrings[50] = fromXorChars(toXorChars(""));
	deobStrings[51] = fromXorChars(toXorChars(""));
	deobStrings[52] = fromXorChars(toXorChars(""));
	deobStrings[53] = fromXorChars(toXorChars(""));
	deobStrings[54] = fromXorChars(toXorChars(""));
	deobStrings[55] = fromXorChars(toXorChars(""));
	deobStrings[56] = fromXorChars(toXorChars(""));
	deobStrings[57] = fromXorChars(toXorChars(""));
	deobStrings[58] = fromXorChars(toXorChars(""));
	deobStrings[59] = fromXorChars(toXorChars(""));
	deobStrings[60] = fromXorChars(toXorChars(""));
	deobStrings[61] = fromXorChars(toXorChars(""));
	deobStrings[62] = fromXorChars(toXorChars(""));
	deobStrings[63] = fromXorChars(toXorChars(""));
	deobStrings[64] = fromXorChars(toXorChars(""));
	deobStrings[65] = fromXorChars(toXorChars(""));
	deobStrings[66] = fromXorChars(toXorChars(""));
	deobStrings[67] = fromXorChars(toXorChars(""));
	deobStrings[68] = fromXorChars(toXorChars(""));
	deobStrings[69] = fromXorChars(toXorChars(""));
	strings = deobStrings;
	// Debug.getInstance may return null, which turns off all tracing in this class.
	debug = Debug.getInstance(fromXorChars(toXorChars("")));
	className = fromXorChars(toXorChars(""));
	};

}
