/*
 * Collects serialized key store data written to it and, on flush, turns that data into RACF key
 * ring records. The constructor checks the owner and alias and keeps a private copy of the
 * password. The write methods only append to an in-memory buffer. flush reads a header and the
 * entries back through an ObjectInputStream whose bytes also feed a password-seeded MessageDigest,
 * then encodes each entry (and any chain certificates not already written) as a length-prefixed
 * record. It checks the stored digest and passes all records to RACF in one putRecords call. Every
 * public and private method brackets its work with optional debug entry/exit tracing.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * Writes key store data into a RACF key ring.  The data written to this
 * stream is collected in an internal buffer; on flush it is parsed and
 * its entries are handed to RACF.
 */
public class RACFOutputStream extends OutputStream {
    /**
     * Tag expected at the start of the buffered key store data.
     */
    private final static String MAGIC_TAG;
    
    /**
     * Magic number expected in the buffered key store data.
     */
    private final static int MAGIC_NUMBER = -825308465;
    
    /**
     * Version number expected in the buffered key store data.
     */
    private final static int VERSION = 1;
    
    /**
     * Holds every byte written since the last successful flush; it is created by the constructor
     * and emptied by flush just before the records are handed to RACF.
     */
    ByteArrayOutputStream buffer = null;
    
	/**
	 * Charset name used to turn owner and alias strings into bytes, both in the constructor and in
	 * writeRecord.
	 */
	private final static String encoding;
	private final static String providerTag;
	/**
	 * Trace sink; when null, no tracing work is done at all, including the hex dumps built in the
	 * write methods.
	 */
	private final static Debug debug;
	
	private final static String className;
	
    /**
     * Set by the constructor and cleared by close; write and flush refuse to run while it is
     * false.
     */
    private boolean open = false;
    private String owner = null;
    private String alias = null;
    /**
     * Encoded forms of owner and alias, computed once in the constructor and passed to RACF as the
     * key ring identity on every flush.
     */
    private byte[] ownerBytes = null;
    private byte[] aliasBytes = null;
    /**
     * Private copy of the caller's password, used both to seed the verification digest and to
     * recover protected private keys.
     */
    private char[] password = null;
    
    /**
     * Record type written for entries in the first (with-keys) group; chain-written entries use 2
     * or 8 instead.
     */
    private final static int RECORD_TYPE = 1;

    /**
     * Maximum length of an alias.
     */
    private final static int MAX_ALIAS_LENGTH = 237;

    /**
     * Maximum length of an owner.
     */
    private final static int MAX_OWNER_LENGTH = 8;
    
    /** Decoded message and name strings. */
    private final static String[] strings;

    /**
     * Opens a stream to a RACF key ring. Nothing is handed to RACF until
     * flush is called.
     * @param owner owner of the key ring, null if no owner
     * @param alias name of the key ring
     * @param password password protecting the key store data
     */
    public RACFOutputStream (String owner,
                             String alias, 
                             char[] password) throws IOException {
        // Each failure below logs the exception and an exit trace before throwing, so traced calls
        // always show a matching entry and exit.
        if (debug != null) {
            Object[] entryArgs = new Object[] { owner, alias };
            debug.entry(16384L, className, strings[29],
                        (Object[])entryArgs);
        }
		if (alias == null) {
		    IllegalArgumentException e = new IllegalArgumentException(strings[27]);
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exit(16384L, className, strings[29]);
			}
			throw e;
		}

		// An empty alias is rejected separately from a null one, so the accepted length range is 1
		// to MAX_ALIAS_LENGTH characters.
		if (alias.length() < 1) {
		    IllegalArgumentException e = new IllegalArgumentException(strings[32]);
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exit(16384L, className, strings[29]);
			}
			throw e;
		}
		
		// For example, a 237-character alias is accepted and a 238-character one is rejected.
		if (alias.length() > MAX_ALIAS_LENGTH) {
		    IllegalArgumentException e = new IllegalArgumentException(strings[30]);
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exit(16384L, className, strings[29]);
			}
			throw e;
		}
		
		this.alias = new String(alias);
		
		// A null password is replaced by a fixed char array, so the digest and key recovery later
		// always have a password to work with; a given password is cloned so later changes to the
		// caller's array do not affect this stream.
		if (password == null) {
			this.password = strings[33].toCharArray();
		} else {
			this.password = password.clone();
		}

		// A null owner becomes the empty string, which yields a zero-length ownerBytes.
		if (owner == null) {
			this.owner = "";
		} else {                                    
			// Uppercasing uses the default locale, and the length check comes after it, so an
			// owner such as "abcdefghi" (nine characters) fails even though it is lowercase.
			this.owner = owner.toUpperCase();
		}                                           

		if (this.owner.length() > MAX_OWNER_LENGTH) {
		    IllegalArgumentException e = new IllegalArgumentException(strings[31]);
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exit(16384L, className, strings[29]);
			}
			throw e;
		}
		
		// Encoding happens here so that an unsupported charset is reported when the stream is
		// opened rather than at flush time.
		try {
			ownerBytes = this.owner.getBytes(encoding);
			aliasBytes = this.alias.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			IOException ioException = new IOException(strings[28] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[29], e);
				debug.exception(16384L, className, strings[29], ioException);
				debug.exit(16384L, className, strings[29]);
			}
			throw ioException;
		}

		// The stream only becomes usable once every check has passed; a constructor that throws
		// leaves no open buffer.
		buffer = new ByteArrayOutputStream();
		open = true;

		if (debug != null) {
			debug.exit(16384L, className, strings[29]);
		}
	}
    
    /**
     * Write a single byte to the internal buffer.
     * @param c int specifying the byte to be written
     * @exception IOException If the stream is closed
     */
    @Override
    public void write(int c) throws IOException { 
		// Only the low eight bits of c are stored, as ByteArrayOutputStream.write(int) does.
		if (debug != null) {
			Object[] entryArgs = new Object[] { c };
			debug.entry(16384L, className, strings[0], entryArgs);
		}
		if (open == false) {
		    IOException e = new IOException(strings[1]);
			if (debug != null) {
				debug.exception(16384L, className, strings[0], e);
				debug.exit(16384L, className, strings[0]);
			}
			throw e;
		}
		
        buffer.write(c);
        
		if (debug != null) {
			debug.exit(16384L, className, strings[0]);
		}
    }

    /**
     * Write an array of bytes to the internal buffer.
     * @param b array of bytes to be written
     * @exception IOException If an I/O error has occurred
     */
    @Override
    public void write(byte[] b) throws IOException {
		// The hex dump of the whole array is built only when tracing is on; a null array is traced
		// as an empty string.
		if (debug != null) {
			String toStr;
			HexDumpEncoder enc = new HexDumpEncoder();

			if (null == b) {
				toStr = new String();
			}
			else {
				toStr = enc.encodeBuffer(b);
			}
			Object[] entryArgs = new Object[] {toStr };
			debug.entry(16384L, className, strings[0], entryArgs);
		}
		
		if (open == false) {
		    IOException e = new IOException(strings[1]);
			if (debug != null) {
				debug.exception(16384L, className, strings[0], e);
				debug.exit(16384L, className, strings[0]);
			}
			throw e;
		}
		
        // Data is only buffered here; nothing reaches RACF until flush.
        buffer.write(b);
        
		if (debug != null) {
			debug.exit(16384L, className, strings[0]);
		}
    }
    
    /**
     * Write len bytes beginning at offset to the internal buffer.
     * @param b array of bytes to be written
     * @param offset offset into array to start writing
     * @param len number of bytes from array to write 
     * @exception IOException If the stream is closed
     */
    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
		// The trace shows the whole array plus offset and length, not just the slice that is
		// written.
		if (debug != null) {
			String toStr;
			HexDumpEncoder enc = new HexDumpEncoder();

			if (null == b) {
				toStr = new String();
			}
			else {
				toStr = enc.encodeBuffer(b);
			}
			Object[] entryArgs = new Object[] {toStr, offset, len };
			debug.entry(16384L, className, strings[0], entryArgs);
		}

		if (open == false) {
		    IOException e = new IOException(strings[1]);
			if (debug != null) {
				debug.exception(16384L, className, strings[0], e);
				debug.exit(16384L, className, strings[0]);
			}
			throw e;
		}

        // Offset and length checks are left to ByteArrayOutputStream, which throws
        // IndexOutOfBoundsException for a bad range.
        buffer.write(b, offset, len);

		if (debug != null) {
			debug.exit(16384L, className, strings[0]);
		}
    }
    
    /**
     * Close the stream. Data in the internal buffer that was not flushed
     * is not written.
     * @exception IOException if the internal buffer could not be closed
     */
    @Override
    public void close() throws IOException {
		// Calling close twice is harmless because the second call finds open already false;
		// buffered bytes that were never flushed are dropped.
		if (debug != null) {
			debug.entry(16384L, className, strings[46]);
		}
		
		if (open) {
			open = false;
			if (buffer != null) {
				buffer.close();
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, strings[46]);
		}
    }
    
    /**
     * Parse the key store data in the internal buffer, check its digest and
     * write its entries to the RACF key ring.
     */
    @Override
    public void flush() throws IOException {
		// Order of checks: the stream must be open and the buffer present; an empty buffer returns
		// without contacting RACF.
		if (debug != null) {
			debug.entry(16384L, className, strings[39]);
		}
		if (open == false) {
		    IOException e = new IOException(strings[1]);
			if (debug != null) {
				debug.exception(16384L, className, strings[39], e);
				debug.exit(16384L, className, strings[39]);
			}
			throw e;
		}
		if (buffer == null) {
		    IOException e = new IOException(strings[38]);
			if (debug != null) {
				debug.exception(16384L, className, strings[39], e);
				debug.exit(16384L, className, strings[39]);
			}
			throw e;
		}
        /*
         * Nothing to do if the buffer is empty.
         */
		if (0 == buffer.size()) {
			if (debug != null) {
				debug.text(16384L, className, strings[39], strings[41]);
				debug.exit(16384L, className, strings[39]);
			}
			return;
		}
		ByteArrayInputStream stream = null;
		MessageDigest lMessageDigest = null;
		
		/* 
		 * Read the contents of the internal byte array buffer.
		 */
		stream = new ByteArrayInputStream(buffer.toByteArray());
		
		try {
		    /*
		     * The digest is seeded with the password and covers all data
		     * read; it is checked against the stored digest after the entries.
		     */
			lMessageDigest = createDigest(password);
		} catch (NoSuchAlgorithmException e) {
			IOException ioException = new IOException(strings[37] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[39], e);
				debug.exception(16384L, className, strings[39], ioException);
				debug.exit(16384L, className, strings[39]);
			}
			throw ioException;
		}
		
		// The DigestInputStream sits under the ObjectInputStream, so every byte the
		// ObjectInputStream pulls from the buffer updates lMessageDigest as a side effect of
		// reading.
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new DigestInputStream(stream,
								lMessageDigest));
		} catch (Exception e) {
			IOException ioException = new IOException(strings[43] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[39], e);
				debug.exception(16384L, className, strings[39], ioException);
				debug.exit(16384L, className, strings[39]);
			}
			throw ioException;
        }
        
        String magicTag = null;
        int magicNumber = 0;
        int version = 0;
        int certsWithKeys = 0;
        int certsWithoutKeys = 0;
        int totalEntries = 0;
        
		// Header layout: a String object, then four ints for magic number, version, count of
		// entries with keys and count of entries without keys. A cast failure on the tag is caught
		// here too, since any Exception is wrapped.
		try {
            magicTag = (String) ois.readObject();
            magicNumber = ois.readInt();
            version = ois.readInt();
            certsWithKeys = ois.readInt();
            certsWithoutKeys = ois.readInt();
        } catch (Exception e) {
            IOException ioException = new IOException(strings[34] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[39], e);
				debug.exception(16384L, className, strings[39], ioException);
				debug.exit(16384L, className, strings[39]);
			}
			throw ioException;
        }
            
        // For example, 2 entries with keys and 3 without give 5 entries to read in the loop below.
        totalEntries = certsWithKeys + certsWithoutKeys;
        
        // The header is read in full before it is checked, so a short or malformed stream fails
        // with the read error and a well-formed but foreign one fails here.
        if (magicNumber != MAGIC_NUMBER || version != VERSION || !magicTag.equals(MAGIC_TAG) ) {
            IOException ioException = new IOException(strings[36]);
			if (debug != null) {
				debug.exception(16384L, className, strings[39], ioException);
				debug.exit(16384L, className, strings[39]);
			}
			throw ioException;
        }
        
        // Records are collected in this separate buffer, not in buffer, so the original data can
        // still be read while records are produced.
        ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(tempBuffer); 
        
        // certsTranslated lists certificates already written as records; certsUnreferenced lists
        // chain certificates still waiting to be written. Both are filled by writeEntryWithChain
        // and consumed by writeChainCertificates.
        Vector certsTranslated = new Vector();
        Vector certsUnreferenced = new Vector();
        
        for (int i = 0; i < totalEntries; i++) {
    		if (debug != null) {
    			debug.text(16384L, className, strings[39], strings[40] + i + "");
    		}
            Object oo;
            try {
                oo = ois.readObject();
            } catch (Exception e) {
            	IOException ioException = new IOException(strings[42] + e.getMessage());
    			if (debug != null) {
    				debug.exception(16384L, className, strings[39], e);
    				debug.exception(16384L, className, strings[39], ioException);
    				debug.exit(16384L, className, strings[39]);
    			}
    			throw ioException;
            }
            // The first certsWithKeys objects take the owner/alias record path; all later ones
            // take the path that also encodes certificates and keys.
            if (i < certsWithKeys) {
            	writeEntry(oo, out);
            } else {
            	writeEntryWithChain(oo, out, certsTranslated, certsUnreferenced);
            }       
        }
        
        // No digest is read when there are no entries, so an empty key store is accepted without a
        // trailing digest.
        if (password != null && totalEntries != 0) {
        	/*
        	 * The entries are followed by the stored digest; compare it
        	 * with the digest computed over the data read.
        	 */
            byte[] digest = lMessageDigest.digest();
            // Despite its name, computedDigest holds the bytes read from the stream, and digest
            // holds the value computed while reading; readFully throws EOFException if fewer than
            // digest.length bytes remain.
            byte[] computedDigest = new byte[digest.length];
            ois.readFully(computedDigest);
            for (int i = 0; i < digest.length; i++) {
                if (digest[i] != computedDigest[i]) {
                	IOException ioException = new IOException(strings[35]);
        			if (debug != null) {
        				debug.exception(16384L, className, strings[39], ioException);
        				debug.exit(16384L, className, strings[39]);
        			}
        			throw ioException;
                }
            }
        }
        
        /*
         * Reset the internal buffer, then write the records.
         */
        buffer.reset();
        // writeChainCertificates runs first, as an argument, so chain records are appended to
        // tempBuffer before writeRacfRecords copies it. Because buffer is reset beforehand, the
        // data is gone even if RACF then fails, and a second flush just returns.
        writeRacfRecords(tempBuffer, certsWithKeys, certsWithoutKeys + 
        			writeChainCertificates(out, certsTranslated, certsUnreferenced));
        
		if (debug != null) {
			debug.exit(16384L, className, strings[39]);
		}
    }

    /**
     * Emits one RECORD_TYPE record carrying the entry's certOwner and alias for either supported
     * entry class; any other object type is rejected with an IOException.
     */
    private void writeEntry(Object oo, DataOutputStream out) throws IOException {
        if (debug != null) {
        	Object[] entryArgs = new Object[] { oo, out };
        	debug.entry(16384L, className, strings[3],
        				(Object[])entryArgs);
        }
        
        byte[] currCert = null;
        byte[] key = null; 
        String certOwner = null;
        String alias = null;
        
        // Both entry classes expose the same two fields, so only where they are read from differs.
        if (oo instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF lTrustedCertEntryRACF = (TrustedCertEntryRACF) oo;
            certOwner = lTrustedCertEntryRACF.certOwner;
            alias = lTrustedCertEntryRACF.alias;
        } else if (oo instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF lPrivateKeyEntryRACF = (PrivateKeyEntryRACF) oo;
            certOwner = lPrivateKeyEntryRACF.certOwner;
            alias = lPrivateKeyEntryRACF.alias;
            
        } else {
        	IOException ioException = new IOException(strings[2]);
			if (debug != null) {
				debug.exception(16384L, className, strings[3], ioException);
				debug.exit(16384L, className, strings[3]);
			}
			throw ioException;
        }
        writeRecord(out, RECORD_TYPE, certOwner, alias, currCert, key);
        
        if (debug != null) {
            debug.exit(16384L, className, strings[3]);
        }
	}

    /**
     * Emits one record per entry, type 2 for a trusted certificate and type 8 for a private key
     * with its certificate and decrypted key, and records in the two vectors which certificates
     * still need their own records.
     */
    private void writeEntryWithChain(Object oo, DataOutputStream out, Vector certsTranslated, Vector certsUnreferenced) throws IOException {
        if (debug != null) {
        	Object[] entryArgs = new Object[] { oo, out, certsTranslated, certsUnreferenced };
        	debug.entry(16384L, className, strings[20],
        				(Object[])entryArgs);
        }
        
        byte[] currCert = null;
        byte[] key = null; 
        int entryType;
        String alias = null;
        Certificate[] certificateChain = null;
        // Stays 1 for trusted certificate entries, which carry a single certificate and no chain.
        int chainLength = 1;
        
        if (oo instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF lTrustedCertEntryRACF = (TrustedCertEntryRACF) oo;
            			             
            entryType = 2;
            alias = lTrustedCertEntryRACF.alias;

			// The certificate is added to certsTranslated only after it encodes, so a failure
			// leaves the vector unchanged.
			Certificate lCert = lTrustedCertEntryRACF.cert;

            try {
                currCert = lCert.getEncoded();
            } catch (CertificateEncodingException e) {
            	IOException ioException = new IOException(strings[18] + e.getMessage());
    			if (debug != null) {
    				debug.exception(16384L, className, strings[20], e);
    				debug.exception(16384L, className, strings[20], ioException);
    				debug.exit(16384L, className, strings[20]);
    			}
    			throw ioException;
            }
            certsTranslated.add(lCert);
            
        } else if (oo instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF lPrivateKeyEntryRACF = (PrivateKeyEntryRACF) oo;
            entryType = 8;
            alias = lPrivateKeyEntryRACF.alias;
            certificateChain = lPrivateKeyEntryRACF.chain;
            // The chain's first element is treated as the entry's own certificate, so the chain
            // must hold at least one element.
            chainLength = certificateChain.length;
            Certificate lCert = certificateChain[0];
            // The key is recovered with this stream's password before the certificate is encoded,
            // so a wrong key fails the flush before any record for this entry is written.
            key = decryptPrivateKey(lPrivateKeyEntryRACF.protectedKey);
            
            try {
                currCert = lCert.getEncoded();
            } catch (CertificateEncodingException e) {
            	IOException ioException = new IOException(strings[18] + e.getMessage());
    			if (debug != null) {
    				debug.exception(16384L, className, strings[20], e);
    				debug.exception(16384L, className, strings[20], ioException);
    				debug.exit(16384L, className, strings[20]);
    			}
    			throw ioException;
            }
            
            /*
             * entry 0 is the end entity itself, we already have that one
             */
            certsTranslated.add(lCert);
            // Only chain positions 1 and up are queued; duplicates are sorted out later in
            // writeChainCertificates.
            for (int i = 1; i < chainLength; i++) {
                certsUnreferenced.add(certificateChain[i]);
            }
        } else {
        	IOException ioException = new IOException(strings[2]);
			if (debug != null) {
				debug.exception(16384L, className, strings[20], ioException);
				debug.exit(16384L, className, strings[20]);
			}
			throw ioException;
        }
        // The owner field is always null here, so these records carry an owner length of 0.
        writeRecord(out, entryType, null, alias, currCert, key);
        
        if (debug != null) {
            debug.exit(16384L, className, strings[19]);
        }
	}

    /*
     * Decrypts a protected private key with the stream's password and
     * returns its encoded form.
     */
	private byte[] decryptPrivateKey(byte[] protectedKey) throws IOException {
        // The protected bytes are parsed as a PKCS#8 EncryptedPrivateKeyInfo and recovered with a
        // KeyProtector built on the same password used for the digest.
        if (debug != null) {
        	debug.entry(16384L, className, strings[5], protectedKey);
        }
        Key k = null;
        
        KeyProtector keyProtector = new KeyProtector(password);
		try {
            k = keyProtector.recover(new EncryptedPrivateKeyInfo(protectedKey)); 
		} catch (UnrecoverableKeyException e) {
			// A failed recovery and an unknown algorithm are both turned into IOException, keeping
			// flush's single checked exception type.
			IOException ioException = new IOException(strings[6] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[5], e);
				debug.exception(16384L, className, strings[5], ioException);
				debug.exit(16384L, className, strings[5]);
			}
			throw ioException;
        } catch (NoSuchAlgorithmException e) {
			IOException ioException = new IOException(strings[4] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[5], e);
				debug.exception(16384L, className, strings[5], ioException);
				debug.exit(16384L, className, strings[5]);
			}
			throw ioException;
        }

        // The recovered key's encoded bytes become the key field of the type 8 record.
        byte[] encoded = k.getEncoded();
        
        if (debug != null) {
            debug.exit(16384L, className, strings[5]);
        }
        return encoded;
    }

    /**
     * Writes a type 2 record for each queued chain certificate not already in certTable and
     * returns how many it wrote, which flush adds to the certificate total.
     */
    private int writeChainCertificates(DataOutputStream out, Vector certTable,
                                       Vector certsUnreferenced) throws IOException {
        if (debug != null) {
        	Object[] entryArgs = new Object[] { out, certTable, certsUnreferenced };
        	debug.entry(16384L, className, strings[26],
        				(Object[])entryArgs);
        }

        int uniqueUnreferencedCerts = 0;
        
        for (int i = 0; i < certsUnreferenced.size(); i++) {
            // Vector.contains uses equals. Each written certificate is added to certTable, so a
            // certificate queued twice is written once. For example, with queue [A, B, A] and
            // table [A], only B is written and 1 is returned.
            if (!certTable.contains(certsUnreferenced.elementAt(i))) {
            	uniqueUnreferencedCerts++;
            	certTable.add(certsUnreferenced.elementAt(i));
                byte[] currCert = null;
                try {
                    currCert = ((Certificate) (certsUnreferenced.elementAt(i))).getEncoded();
                } catch (CertificateEncodingException e) {
                	IOException ioException = new IOException(strings[18] + e.getMessage());
        			if (debug != null) {
        				debug.exception(16384L, className, strings[26], e);
        				debug.exception(16384L, className, strings[26], ioException);
        				debug.exit(16384L, className, strings[26]);
        			}
        			throw ioException;
                }
                // Chain-only records carry neither owner nor alias.
                writeRecord(out, 2, null, null, currCert, null);
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, className, strings[26], uniqueUnreferencedCerts);
        }
        return uniqueUnreferencedCerts;
    }

    /**
     * Writes one record: five big-endian ints (type, then owner, alias, certificate and key
     * lengths) followed by the non-empty fields in that order.
     */
    private void writeRecord(DataOutputStream out,
			     int recordType,
			     String owner,              
			     String alias,              
			     byte[] cert,
			     byte[] key) throws IOException {
        if (debug != null) {
        	Object[] entryArgs = new Object[] { out, recordType, owner, alias, cert };
        	debug.entry(16384L, className, strings[15],
        				(Object[])entryArgs);
        }
        
        // Owner and alias lengths are character counts, and exactly that many bytes are written
        // from each encoded array below. For example, alias "ab" with a 3-byte certificate and no
        // key gives 20 header bytes plus 2 plus 3, 25 bytes in all.
        int ownerLength = (owner == null ? 0 : owner.length());
        int aliasLength = (alias == null ? 0 : alias.length());
        int certLength = (cert == null ? 0 : cert.length);
        int keyLength = (key == null ? 0 : key.length);
        
        if (debug != null) {
        	debug.text(16384L, className, strings[15],
        				strings[13] + alias + strings[11] + recordType +
        				strings[16] + owner + strings[8] + ownerLength +
        				strings[12] + aliasLength +
        				strings[17] + certLength + strings[10] + keyLength + "");
        }
        
		/*
		 * Record header: type and the lengths of owner, alias, certificate
		 * and key, followed by the data itself.
		 */
        out.writeInt(recordType);
        out.writeInt(ownerLength);
        out.writeInt(aliasLength);
        out.writeInt(certLength);
        out.writeInt(keyLength);
        
        // Zero-length fields are written as a length of 0 with no data bytes.
        if (ownerLength > 0) {
            try {
                out.write(owner.getBytes(encoding), 0, owner.length());
            } catch (UnsupportedEncodingException e) {
            	IOException ioException = new IOException(strings[9] + owner + strings[7] + e.getMessage());
    			if (debug != null) {
    				debug.exception(16384L, className, strings[15], e);
    				debug.exception(16384L, className, strings[15], ioException);
    				debug.exit(16384L, className, strings[15]);
    			}
    			throw ioException;
            }
        }
        if (aliasLength > 0) {
            try {
                out.write(alias.getBytes(encoding), 0, alias.length());
            } catch (UnsupportedEncodingException e) {
            	IOException ioException = new IOException(strings[14] + alias + strings[7] + e.getMessage());
    			if (debug != null) {
    				debug.exception(16384L, className, strings[15], e);
    				debug.exception(16384L, className, strings[15], ioException);
    				debug.exit(16384L, className, strings[15]);
    			}
    			throw ioException;
            }
        }
        if (certLength > 0) {
            out.write(cert, 0, cert.length);
        }
        if (keyLength > 0) {
            out.write(key, 0, key.length);
        }
        
        if (debug != null) {
            debug.exit(16384L, className, strings[15]);
        }
    }
	
    /*
     * Hands the collected records to RACF and checks the results.
     */
	private void writeRacfRecords(ByteArrayOutputStream byteStream, 
				int certsWithKeys, 
				int totalCerts) throws IOException {
		if (debug != null) {
			Object[] entryArgs = new Object[] { byteStream, certsWithKeys, 
												totalCerts };
			debug.entry(16384L, className, strings[44],	(Object[])entryArgs);
		}
		   
		// A new RACF handle and results holder are made for each flush; tracing on this stream
		// also turns on RACF's own debug output.
		RACFResults racfResults = new RACFResults();
		RACF racf = new RACF();
		
		if (debug != null) {
		    racf.setDebug(true);
		}
		
		try {
		    // Owner and alias come from the constructor's encoded bytes, not from the records, and
		    // the whole record buffer goes over in a single call.
		    racf.putRecords(racfResults, 
				ownerBytes, 
				aliasBytes, 
				certsWithKeys, 
				totalCerts, 
				byteStream.toByteArray());
		} catch (Exception e) {
		    IOException ioException = new IOException(strings[45] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, className, strings[44], e);
				debug.exception(16384L, className, strings[44], ioException);
				debug.exit(16384L, className, strings[44]);
			}
			throw ioException;
		}
		// The outcome reported by putRecords is examined only after the call returns without
		// throwing.
		racfResults.checkResults();
		
		if (debug != null) {
			debug.exit(16384L, className, strings[44]);
		}
	}
	
	/*
	 * Creates the message digest used to verify the key store data, seeded
	 * with the password (two bytes per char, high byte first) and a fixed
	 * string.
	 */
	private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The algorithm is asked for from the named provider first; if that provider is absent,
		// any installed provider is used. NoSuchAlgorithmException still reaches the caller.
		if (debug != null) {
			debug.entry(16384L, className, strings[22]);
		}
		MessageDigest temp = null;
		
	    try {
	        temp = MessageDigest.getInstance(strings[24], strings[25]);
	    } catch (NoSuchProviderException e) {
	        temp = MessageDigest.getInstance(strings[24]);
	    }
		// Each char is split into two bytes, high byte first; for example, 'A' (0x0041) becomes
		// 0x00, 0x41, so a 3-char password gives 6 bytes.
		byte[] bytes = new byte[password.length * 2];
		
		int j = 0;
		for (int i = 0; i < password.length; i++) {
			bytes[j++] = (byte) (password[i] >> 8);
			bytes[j++] = (byte) password[i];
		}
		temp.update(bytes);

		/*
		 * Clear the password bytes.
		 */
		for (int i = 0; i < bytes.length; i++) {
			// The temporary byte copy is zeroed once it has been fed to the digest.
			bytes[i] = (byte) 0;
		}
		
		// The fixed string goes in after the password, and this order must match how the stored
		// digest was produced or every check in flush fails.
		temp.update(strings[23].getBytes(strings[21]));

		if (debug != null) {
			debug.exit(16384L, className, strings[22], temp);
		}
		return temp;
	}

	static {
		// All constant strings are built once when the class loads, through prepare and then
		// decode.
		MAGIC_TAG = decode(prepare(""));
		strings = new String[] {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare(""))
		};
		encoding = decode(prepare(""));
		providerTag = decode(prepare(""));
		debug = Debug.getInstance(decode(prepare("")));
		className = decode(prepare(""));
	}

	/**
	 * Only a one-character input is altered, by XOR with 0x18; longer and shorter inputs are
	 * returned unchanged.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x18;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a mask picked by index mod 5 from the sequence 86, 88, 53, 123,
	 * 24. For example, index 7 gives 7 mod 5 = 2 and mask 53. The result is interned, so equal
	 * results share one instance.
	 */
	private static String decode(char[] chars) {
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			char c = chars[index];
			int mask;
			switch (index % 5) {
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 88;
					break;
				case 2:
					mask = 53;
					break;
				case 3:
					mask = 123;
					break;
				default:
					mask = 24;
					break;
			}
			chars[index] = (char) (c ^ mask);
		}
		return new String(chars).intern();
	}
}
