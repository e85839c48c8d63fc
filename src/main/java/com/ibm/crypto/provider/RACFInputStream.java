/*
 * Builds, at construction time, a serialized keystore image from the certificates and private keys
 * of a RACF keyring and then serves that image byte by byte as an InputStream. The constructor
 * calls loadEntries, which calls getEntry for each alias to turn RACF records into HWKeyEntry or
 * TrustedCertEntry objects and then rebuilds each key entry's certificate chain. The constructor
 * writes those entries through a DataOutputStream, optionally hashed by a password-seeded digest
 * from createDigest, into a byte array. The read methods then consume that array using a single
 * cursor. Nothing is read from RACF after the constructor returns.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An input stream over JCERACFKS keystore data built from a RACF
 * keyring. The whole keyring is read when the stream is created, and
 * the data starts with a JCERACFKS_MAGIC integer.
 */
public class RACFInputStream extends InputStream
{
    /**
     * First int written to the image, ahead of the version and the entry count, so a reader can
     * recognise the format.
     */
    private final static int JCERACFKS_MAGIC = 0xCECECACF;
    private final static int VERSION_2 = 2;

    /**
     * Entries in the order they are serialized, as filled by loadEntries.
     */
    Vector entries = null;

    /**
     * baos collects the image; dos is the writer over it, wrapped in a DigestOutputStream when a
     * digest is in use.
     */
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    /**
     * ba holds the finished image and current is the index of the next byte to return; current
     * only grows, since reset is refused.
     */
    byte[] ba = null;
    int current = 0;
    
    RACF               racf = null;
    /**
     * Certificate parser shared with getEntry; it must be set before loadEntries runs, because
     * getEntry uses it to decode every RACF certificate.
     */
    CertificateFactory cf = null;

    /**
     * Every trace call in the class is guarded by a null check on this field.
     */
    private static Debug debug;

    private static String className;

    /**
     * Decoded once at class load; the methods pick messages, algorithm names and provider names
     * from it by index.
     */
    private static final String[] strings;

    static {
        // Each slot goes through toXorChars and then decodeString, so the table is fully decoded
        // before any constructor or method can index into it.
        String[] table = new String[59];
        table[0] = decodeString(toXorChars(""));
        table[1] = decodeString(toXorChars(""));
        table[2] = decodeString(toXorChars(""));
        table[3] = decodeString(toXorChars(""));
        table[4] = decodeString(toXorChars(""));
        table[5] = decodeString(toXorChars(""));
        table[6] = decodeString(toXorChars(""));
        table[7] = decodeString(toXorChars(""));
        table[8] = decodeString(toXorChars(""));
        table[9] = decodeString(toXorChars(""));
        table[10] = decodeString(toXorChars(""));
        table[11] = decodeString(toXorChars(""));
        table[12] = decodeString(toXorChars(""));
        table[13] = decodeString(toXorChars(""));
        table[14] = decodeString(toXorChars(""));
        table[15] = decodeString(toXorChars(""));
        table[16] = decodeString(toXorChars(""));
        table[17] = decodeString(toXorChars(""));
        table[18] = decodeString(toXorChars(""));
        table[19] = decodeString(toXorChars(""));
        table[20] = decodeString(toXorChars(""));
        table[21] = decodeString(toXorChars(""));
        table[22] = decodeString(toXorChars(""));
        table[23] = decodeString(toXorChars(""));
        table[24] = decodeString(toXorChars(""));
        table[25] = decodeString(toXorChars(""));
        table[26] = decodeString(toXorChars(""));
        table[27] = decodeString(toXorChars(""));
        table[28] = decodeString(toXorChars(""));
        table[29] = decodeString(toXorChars(""));
        table[30] = decodeString(toXorChars(""));
        table[31] = decodeString(toXorChars(""));
        table[32] = decodeString(toXorChars(""));
        table[33] = decodeString(toXorChars(""));
        table[34] = decodeString(toXorChars(""));
        table[35] = decodeString(toXorChars(""));
        table[36] = decodeString(toXorChars(""));
        table[37] = decodeString(toXorChars(""));
        table[38] = decodeString(toXorChars(""));
        table[39] = decodeString(toXorChars(""));
        table[40] = decodeString(toXorChars(""));
        table[41] = decodeString(toXorChars(""));
        table[42] = decodeString(toXorChars(""));
        table[43] = decodeString(toXorChars(""));
        table[44] = decodeString(toXorChars(""));
        table[45] = decodeString(toXorChars(""));
        table[46] = decodeString(toXorChars(""));
        table[47] = decodeString(toXorChars(""));
        table[48] = decodeString(toXorChars(""));
        table[49] = decodeString(toXorChars(""));
        table[50] = decodeString(toXorChars(""));
        table[51] = decodeString(toXorChars(""));
        table[52] = decodeString(toXorChars(""));
        table[53] = decodeString(toXorChars(""));
        table[54] = decodeString(toXorChars(""));
        table[55] = decodeString(toXorChars(""));
        table[56] = decodeString(toXorChars(""));
        table[57] = decodeString(toXorChars(""));
        table[58] = decodeString(toXorChars(""));
        strings = table;
        // The debug channel and class name are decoded the same way as the table entries.
        debug = Debug.getInstance(decodeString(toXorChars("")));
        className = decodeString(toXorChars(""));
    }

/**
 * Reads the whole keyring named by realring for userID and serializes it into ba, so an
 * IOException here means no stream is produced at all. A null userID skips all loading and ends in
 * the IOException at the bottom. The caller's password array is cloned rather than kept.
 */
public RACFInputStream (String realring, String userID, char[] pass)
    					throws IOException {

	if (debug != null) {
	    debug.entry (16384L, className, 
	    			 strings[3], new Object[] {realring, userID, pass});
	}

	char[] password = null;
	
	if (pass == null)    // Use default password.
		password = strings[5].toCharArray();
	else
		password = pass.clone();

	MessageDigest digest = null;

	String realringUpper = null;

	// The ring name is passed upper-cased to the RACF lookup; a null name stays null.
	if (realring != null)
	{
	    realringUpper = realring.toUpperCase();
	}

	if (userID != null)
	{
	    baos = new ByteArrayOutputStream ();

	    if (password != null) {
		try {
		    // The digest is seeded with the password before any image byte is written, so the
		    // trailing hash depends on both the password and the content.
		    digest = createDigest(password);
		}
		catch (Exception e) {
		    if (debug != null) {
				debug.exception (16384L, className, 
								 strings[3], e);
		    }
		    throw new IOException (e.getMessage());
		}
	    }

	    try {
			// Failure to get the certificate factory is wrapped as an IOException with the
			// original cause kept.
			cf = CertificateFactory.getInstance (strings[4], strings[1]);
		}
		catch (Exception e) {
	    	if (debug != null) {
			    debug.exception (16384L, className,
			    				 strings[3], e);
			}
			throw new IOException (e.getMessage(), e);
		}

	    if (password != null) {
		// Every byte written to dos after this point also updates the digest, which is why dos
		// must be wrapped before the header is written.
		dos = new DataOutputStream (new DigestOutputStream (baos, digest));
	    }
	    else {
		dos = new DataOutputStream (baos);
	    }

	    racf = new RACF();
			if (debug != null) {
	    		racf.setDebug(true);
	    	}

		// Any IOException from loading propagates straight out of the constructor, because this
		// call sits outside the try below.
		entries = loadEntries(realringUpper, userID, password);

	    // Header layout: magic int, version int, then an int count of the entries that follow.
	    dos.writeInt(JCERACFKS_MAGIC);
	    dos.writeInt(VERSION_2);

	    dos.writeInt(entries.size());

	    int i = 0;
	    try {
	    for (i = 0; i < entries.size(); i++)
	    {
	        Object obj = entries.elementAt(i);

	        // Key entry record: tag 1, alias, owner, creation time in milliseconds,
	        // length-prefixed protected key token, then a chain count and one type/length/bytes
	        // triple per certificate.
	        if (obj instanceof HWKeyEntry) {
		    	byte[]      encKey = null;
		    	byte[]      encoded = null;
				String 		alias = ((HWKeyEntry)obj).alias;
	            String 		certOwner = ((HWKeyEntry)obj).certOwner;

		    	HWKeyEntry  hwKey = (HWKeyEntry) obj;
		  
		    	dos.writeInt(1);

	    		dos.writeUTF (alias);
	    		dos.writeUTF (certOwner);
	    		// The stored date is the time the entry object was created during loading, as set
	    		// in getEntry.
	    		dos.writeLong (hwKey.date.getTime());

	            encKey = hwKey.encToken;

	    		dos.writeInt (encKey.length);
	    		dos.write (encKey);

	    		int chainLength = 0;

		    	// A null chain is written as count 0, so a reader still finds a well-formed
		    	// record.
		    	if (hwKey.chain == null)
		      	{
    		    	chainLength = 0;
		      	}
			  	else
		      	{
                	chainLength = hwKey.chain.length;
		      	}
			  	dos.writeInt(chainLength);
			  	for (int k = 0; k < chainLength; k++)
		      	{
	    		    encoded = hwKey.chain[k].getEncoded();
	                dos.writeUTF(hwKey.chain[k].getType());
			  	    dos.writeInt(encoded.length);
		 	    	dos.write   (encoded);
			  	}
	        }
	        else if (obj instanceof TrustedCertEntry) {
		    	byte[]           encoded = null;
				TrustedCertEntry tce = (TrustedCertEntry) obj;
		    	String           alias = tce.alias;
				String           certOwner = tce.certOwner;

	    		// Trusted certificate record: tag 2, alias, owner, time, then one certificate as
	    		// type string, length and encoded bytes.
	    		dos.writeInt(2);
	    		dos.writeUTF (alias);
	    		dos.writeUTF (certOwner);
	    		dos.writeLong (tce.date.getTime());

                // getEncoded may throw; the catch below turns that into an IOException for the
                // whole stream.
                encoded = tce.cert.getEncoded();
		    	dos.writeUTF (tce.cert.getType());
			    dos.writeInt(encoded.length);
			    dos.write(encoded);
	        }
	    }

	    // The hash covers every byte written so far, including the header, and is appended as an
	    // unprefixed trailer.
	    if (password != null) {
			byte [] hash = digest.digest ();

			dos.write (hash);
	    }

	    // Flush pushes any pending bytes down to baos before the array snapshot is taken.
	    dos.flush();

	    ba = baos.toByteArray();
	    }
	    catch (Exception e){
			e.printStackTrace();
			if (debug != null) {
		    	debug.text(16384L, className, strings[3], strings[2]+e.toString()+strings[0]);
	    	}
	    	// Any failure while serializing, including writeUTF rejecting a string whose encoding
	    	// exceeds 65535 bytes, surfaces as one IOException with the cause kept.
	    	throw new IOException (e.toString(), e);
		}
	}

    // ba is set only at the end of a successful serialization, so a null here means userID was
    // null.
    if (ba == null) 
    {
		if (debug != null) {
		    debug.text(16384L, className, strings[3], strings[6]);
		}
	
		throw new IOException (strings[6]);
    }

    if (debug != null) {
		debug.exit (16384L, className, strings[3]);
    }
}


/**
 * Delegates to the three-argument read with the whole buffer as the target.
 */
@Override
public int read (byte[] buffer) throws IOException {
	if (debug != null) {
	    debug.entry (16384L, className, strings[15], new Object[] {buffer});
	}

    return read (buffer, 0, buffer.length);
}

/**
 * Copies up to length bytes from the cursor into buffer at start and advances the cursor by the
 * amount copied.
 */
@Override
public int read (byte[] buffer, int start, int length) throws IOException {
	if (debug != null) {
	    debug.entry (16384L, className, strings[15],
			 new Object[] {buffer, new Integer (start), new Integer (length)});
	}

    // Returns -1 when the image is exhausted and also when the requested length is longer than the
    // buffer.
    if (buffer.length < length || ba.length <= current)
    {
		return -1;
    }
    // The copy is clamped to what remains: with 10 bytes left and length 64, 10 bytes are copied,
    // 10 is returned, and the next call returns -1.
    length = Math.min(length, ba.length - current);

    System.arraycopy(ba, current, buffer, start, length);
    current += length;

    if (debug != null) {
		debug.exit (16384L, className, strings[15], length);
    }

    return length;
}


/**
 * Returns the next byte as 0 to 255, or -1 at the end of the image.
 */
@Override
public int read () throws IOException {
    if (debug != null) {
		debug.entry(16384L, className, strings[15]);
    }

    if (ba.length <= current) 
    {
        return -1;
    }

    // Masking keeps a byte of 0xFF from being returned as -1, which callers would read as end of
    // stream: (byte)0xFF becomes 255.
    int ret = ((int)(ba[current])) & 0xFF;
    current++;

    if (debug != null) {
		debug.exit(16384L, className, strings[15], ret);
    }

    return ret;
}

/**
 * Counts exactly the bytes left in the image, since the whole image is already in memory.
 */
@Override
public int available () {
    return ba.length - current;
}

@Override
public boolean markSupported () {
    return false;
}

/**
 * Closing baos does not affect ba, so the read methods keep working from the snapshot.
 */
@Override
public void close () throws IOException {
    baos.close();
}

@Override
public synchronized void mark (int value) {
}

/**
 * Mark is a no-op and markSupported is false, so any rewind attempt fails here.
 */
@Override
public synchronized void reset () throws IOException {
    throw new IOException (strings[7]);
}


	/**
	 * Collects the keyring's records for the given ring and user and returns them ready for
	 * serialization, with each key entry's chain rebuilt. The first pass converts records through
	 * getEntry and drops those that yield null. The second pass pools certificates and extends
	 * each key entry's chain. Output order follows the Hashtable key enumeration.
	 */
	private Vector loadEntries(String realring, String userID, char[] password) throws IOException
	{
	    Vector vEntries = new Vector();
	    Vector entries  = new Vector();
		        
	    if (debug != null) {
		    	    	debug.entry (16384L, className, 
		    	    				 strings[47], new Object[] {realring, userID});
	    }
	
	    RACF racf = new RACF();	
		int numCerts = 0;
	
		try {
			// The returned count decides below whether any records are converted at all.
			numCerts = racf.getRecords(realring, strings[45], userID);
		}
		catch (Exception e) {
			if (debug != null) {
				debug.exception (16384L, className, strings[47], e);
			}
			throw new IOException (e.getMessage());
		}
		
		// Records are converted only when the count is at most 8; with a larger count vEntries
		// stays empty and an empty Vector is returned.
		if (numCerts <= 8)
		{
			Hashtable racfTable = racf.getRACFHashtable();
			
			for (Enumeration e = racfTable.keys(); e.hasMoreElements();)
			{
		    	String key = (String)(e.nextElement());

			    if (debug != null)
		    	{
					debug.text (16384L, className, strings[47], strings[48] + key);
			    }
	
				// An IOException thrown by getEntry here is outside the later try, so it aborts
				// loading rather than skipping the alias.
				Object entry = getEntry(racfTable, key, password);
			
		    	// A null result, for example a missing certificate or an unsupported key type,
		    	// only skips that alias.
		    	if (entry != null) 
	    			vEntries.addElement(entry);
				else
			    	if (debug != null)
				    	debug.text(16384L, className, strings[47], strings[22] + key + strings[46]);
			}  // for
		}
		   
     try {
		// First pass: every key entry's end-entity certificate and every trusted certificate go
		// into one pool that chain building draws from.
		ArrayList    trustedCerts    = new ArrayList();
	    HashSet      trustAnchors    = new HashSet();
	  
	    Enumeration e = vEntries.elements();
	  
	    while (e.hasMoreElements()) {
		    Object en = e.nextElement();
		  
		    if (en instanceof HWKeyEntry) {
		        if (debug != null) {
					debug.text(16384L, className, strings[47],
						   	   strings[54] + ((HWKeyEntry)en).chain[0].getClass().getName());
					debug.text(16384L, className, strings[47],
						   	   strings[49] + ((HWKeyEntry)en).alias);
		        }
		        
		        // Reads chain[0], which getEntry always sets for the key entries it creates.
		        trustedCerts.add(((HWKeyEntry)en).chain[0]);
		    }
		    else if (en instanceof TrustedCertEntry) {
		        if (debug != null) {
					debug.text(16384L, className, strings[47],
						   	   strings[54] + ((TrustedCertEntry)en).cert.getClass().getName());
					debug.text(16384L, className, strings[47],
						   	   strings[49] + 
						   	   ((TrustedCertEntry)en).alias);
				}

				// Each trusted certificate becomes an anchor without name constraints, and it is
				// also added to the pool.
				trustAnchors.add(new TrustAnchor(((TrustedCertEntry)en).cert, null));
				trustedCerts.add(((TrustedCertEntry)en).cert);
		    }
	    }
	  
	    //
		// Then build any existing keyCertChains
	    //
	    e = vEntries.elements(); // reset to beginning
	  
	    // Form the chain for each HWKeyEntry in vEntries
	    while (e.hasMoreElements()) {
		    // Second pass: entries are appended to the result in the same order as vEntries.
		    Object en = e.nextElement();
		  
		    if (en instanceof HWKeyEntry) {
		        if (debug != null) {
					debug.text(16384L, className, strings[47], strings[55]+
						   	   ((HWKeyEntry)en).alias);
				}
			    try {
					java.security.cert.X509Certificate eeCert = ((HWKeyEntry)en).chain[0];

					// Builds a chain from the leaf through the pooled certificates.
					CertChainBuilder certChain = new CertChainBuilder();
					certChain.buildChain(eeCert, trustedCerts);

					if (certChain != null) {
						if (en instanceof HWKeyEntry)
						{
							// The new chain array has one extra slot for the root: a
							// two-certificate list gives an array of length 3, with indices 0 and
							// 1 from the list and index 2 set to getRoot().
							List chainList = certChain.getChain();
							int i = 0;

							((HWKeyEntry)en).chain =  new X509Certificate[chainList.size()+ 1];

							for (Iterator lt = chainList.iterator(); lt.hasNext();) {
								((HWKeyEntry)en).chain[i++] = (X509Certificate)lt.next();
							}

							((HWKeyEntry)en).chain[i] = (X509Certificate)certChain.getRoot();
						}
						if (debug != null) {
			    			debug.text(16384L, className, strings[47],
				    		   	   	   strings[51] + ((HWKeyEntry)en).alias);
				       	}

				    	entries.addElement(en);
					}
					else
					{
						if (debug != null) {
					    	debug.text(16384L, className, strings[47],
							    	   strings[51] + ((HWKeyEntry)en).alias);
						}
			
						entries.addElement(en);
					}
				}
				catch (CertificateException ce) {
					if (debug != null) {
				    	debug.exception (16384L, className, strings[47], ce);
				    	debug.text(16384L, className, strings[47], strings[52]+ce.getMessage());
			    	}
		    		if (debug != null) {
						debug.text(16384L, className, strings[47],strings[51] +
												((HWKeyEntry)en).alias);
		    		}  // could not validate it, but still add it to entries.

					// A key entry whose chain cannot be built is still kept, so one bad chain does
					// not remove the key from the keystore.
					entries.addElement(en);
				} 
		    }
		    else if (en instanceof TrustedCertEntry) {
                if (debug != null) {
					debug.text(16384L, className, strings[47], strings[53] + 
				    	   	   ((TrustedCertEntry)en).alias);
                }
      
	    	    // Trusted certificate entries are passed through unchanged.
	    	    entries.addElement(en); 
            }
        }
	}
    catch (InvalidAlgorithmParameterException iape) {
       	if (debug != null) {
	    	debug.exception (16384L, className, strings[47], iape);
			debug.text(16384L, className, strings[47],
				   	   strings[50]);
	 	}
    		
	   	// Any failure in the passes other than CertificateException ends loading with an
	   	// IOException that carries only the message.
	   	throw new IOException (strings[50]);
	}
    catch (Exception ex) {
	   	if (debug != null) {
	    	debug.exception (16384L, className, strings[47], ex);
	    	debug.text(16384L, className, strings[47],
			   	   ex.getMessage());
	   	}
	    	
	   	throw new IOException (ex.getMessage());
    } 

    if (debug != null) {
        debug.exit(16384L, className, strings[47], entries);
    }
    // May be empty, which still produces a valid header with a count of 0.
    return entries;
	}  // end loadEntries

    // Formats the bytes as a hex dump with a text column every 16 bytes.
    public String x2c(byte[] results) {
    	int i, j;
    	// Capacity is the input length plus some slack; the buffer grows if the dump needs more.
    	StringBuffer buffer = new StringBuffer(results.length+100);
    	String hex16 = strings[13];
	
    	// The header line holds the byte count before the rows begin.
    	buffer.append(strings[12] + results.length + strings[9] + 
		      strings[10]);
    	// Each byte is appended as hex; after a row of 16 bytes the same bytes follow as text
    	// decoded with the charset in strings[8].
    	for (i=0; i < results.length; i++) {
    	    j = new Byte(results[i]).intValue() & 0xFF;
    	    if (j<16)
    		buffer.append("");
    	    buffer.append(Integer.toHexString(j));
    	    try {
    		// When i is 15, 31 and so on, the row is complete, and bytes i-15 through i are
    		// rendered as text.
    		if (i % 16 == 15) {
    		    buffer.append(strings[11] + 
				  new String(results, i-15, 16, strings[8]) + 
				  strings[10]);
    		}
    		else {
    		    // On a short last row, hex16 is cut so the text column lines up. With 5 bytes, i
    		    // is 4, so the cut starts at 4*2+4/4 = 9, and bytes 0 to 4 follow as text.
    		    if (i+1 == results.length) {
    			buffer.append(hex16.substring(
				      (i%16)*2+(i%16)/4)); 
    			buffer.append(new String(results, i-(i%16), 
						 i%16+1, strings[8]) + 
				      strings[10]);
    		    }
    		    else if (i % 4 == 3) { 
    			// Within a row a space follows every fourth byte.
    			buffer.append(" ");
    		    }
    		}
    	    }
    	    catch (Exception e) {
                // A charset failure is only traced, so the dump continues with the remaining
                // bytes.
                if (debug != null) {
        			debug.exception (16384L, className,
			 			 		 	 strings[14], e);
    	    	}
    	    }
    	}
    	return buffer.toString();
    }

    /**
     * Turns the RACF record under alias into a TrustedCertEntry for usage 2 or into an HWKeyEntry
     * with a protected private key for usage 8 with key type 1 or 7. It returns null for a missing
     * record, a record without a certificate, or key types 2, 3 and 9. It throws IOException for
     * other key types, for an empty key, and for any other usage. It relies on cf already being
     * set by the constructor.
     */
    public Object getEntry(Hashtable ht, String alias, char[] pw)
	throws IOException 
    {
	RACFObject    raO = null;
	HWKeyEntry    hwKey = null;
	char[]        password = null;
    X509Certificate c;

	if (debug != null) {
	    debug.entry(16384L, className, strings[20],
		    	ht, alias);
	}

	if (pw == null)    // Use default password.
	    password = strings[5].toCharArray();
	else
	    password = pw;
	
	// The table is keyed by alias, and each value is cast to RACFObject.
	raO = (RACFObject)ht.get(alias);
	
	if (raO == null) 
	{
	    if (debug != null) debug.text(16384L, className, strings[20],
					  	  strings[34] + alias);
	    if (debug != null) {
			debug.exit(16384L, className, strings[24], null);
    	}
		return null;
	}
	
	if (raO.getCert() == null)
	{
        if (debug != null) debug.text(16384L, className, strings[20],
				      strings[18] + alias);
	    if (debug != null) {
			debug.exit(16384L, className, strings[41], null);
    	}

        return null;
	}

	try {
	    // Parse failures become IOException, which loadEntries does not catch, so one unreadable
	    // certificate stops the whole load.
	    c = (X509Certificate)cf.generateCertificate (
				  new ByteArrayInputStream (raO.getCert()));
	}
	catch (Exception e) {
	    if (debug != null) {
	        debug.text (16384L, className, strings[20],
			    strings[25] +
			    e.toString() + strings[39]);
			debug.exception (16384L, className, strings[20], e);
	    }

	    throw new IOException (e.getMessage ());
	}

	if (debug != null) {
	    debug.text (16384L, className, strings[20],
			strings[22] + alias + strings[44]);
	    debug.text (16384L, className, strings[20],
			strings[22] + alias + strings[33] +
			raO.getUsage());
	    
	}

	// Usage 2 yields a certificate-only entry with no key material.
	if (raO.getUsage() == 2) {	
	    if (debug != null) {
		debug.text (16384L, className, strings[20],
			    strings[22] + alias + strings[32]);
	    }
	    
	    TrustedCertEntry tce = new TrustedCertEntry ();
	    
	    tce.alias = new String(alias);
		tce.certOwner = raO.getCertOwner();
	    // The entry date is the load time, not a value from the keyring.
	    tce.date  = new java.util.Date();
	    tce.cert  = c;
	    
	    if (debug != null) {
			debug.exit (16384L, className, strings[38], tce);
		}

	    return tce;
	}
	else 
	{
	    // Usage 8 marks a record that carries a private key; any usage other than 2 or 8 reaches
	    // the throw below.
	    if (raO.getUsage() == 8) {
			// A key length of 0 is rejected before the key type is looked at.
			if (raO.getKeyLength() == 0)
		    {
		        if (debug != null) {
					debug.text(16384L, className, strings[20],
						   	   strings[37]+alias+strings[21]);
				}

			    throw new IOException (strings[37]+alias+strings[21]);
			}
			else
			{
			    if (debug != null) {
					debug.text (16384L, className, strings[20],
				    		strings[22] + alias + strings[29]);
			    }

			    // For these key types nothing is built, so hwKey stays null and loadEntries skips
			    // the alias.
			    if (raO.getKeyType() == 2 ||
                    raO.getKeyType() == 3 ||
                    raO.getKeyType() == 9)
                {
                    if (debug != null)
                    {
					debug.text (16384L, className, strings[20],
								strings[22] + alias + strings[36] + raO.getKeyType() + strings[28]);
					debug.text (16384L, className, strings[20], strings[30] + alias);
                    }
                }
			    else if (raO.getKeyType() == 1) 
			    {
					if (debug != null) {
				    	debug.text (16384L, className, strings[20],
								strings[22] +
								alias + strings[43]);
		    		}

					// Key type 1: the PKCS#8 bytes are decoded with the KeyFactory named by
					// strings[17] and then protected under the password.
					try {
		    			hwKey = new HWKeyEntry ();

		    			hwKey.date = new java.util.Date();
						hwKey.alias = new String(alias);
						hwKey.certOwner = raO.getCertOwner();
		    			hwKey.chain = new java.security.cert.X509Certificate [1];
		    			hwKey.chain[0] = c;
		    			hwKey.keyType = raO.getKeyType();

						// Uses the same password as the stream digest, which is the default
						// password when none was supplied.
						KeyProtector protector = new KeyProtector(password);

						PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec 
							(raO.getKey());
		         
						KeyFactory keyFactory = 
							KeyFactory.getInstance(strings[17], strings[1]);

						PrivateKey prKey = keyFactory.generatePrivate(eks);

						// Only the protected token is kept on the entry; prKey stays local to this
						// block.
						hwKey.encToken = protector.protect (prKey);

					} 
					catch (Exception e) {
					    if (debug != null) {
							debug.text (16384L, className, strings[20],
								strings[25] +
								e.toString() + strings[39]);
							debug.exception (16384L, className, strings[20], e);
				    	}

				    	throw new IOException (e.getMessage ());
					}			
			    }
			    else if (raO.getKeyType() == 7)
	    	    {
					if (debug != null) {
					    debug.text (16384L, className, strings[20],
								strings[22] +
								alias + strings[23]);
					}
			
					try {
		    			hwKey = new HWKeyEntry ();

		    			hwKey.date = new java.util.Date();
						hwKey.alias = new String(alias);
						hwKey.certOwner = raO.getCertOwner();
		    			hwKey.chain = new java.security.cert.X509Certificate [1];
		    			hwKey.chain[0] = c;
		    			hwKey.keyType = raO.getKeyType();

						KeyProtector protector = new KeyProtector(password);
				
						PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec
							(raO.getKey());
		         
						// Key type 7 follows the same steps as type 1 but uses the KeyFactory
						// algorithm in strings[26], and its IOException keeps the cause.
						KeyFactory keyFactory= KeyFactory.getInstance(strings[26], strings[1]);
							
						PrivateKey prKey = keyFactory.generatePrivate(eks);

						hwKey.encToken = protector.protect (prKey);
			    	}
			    	catch (Exception ex) 
			    	{
						IOException ioe = new IOException(ex.getMessage(), ex);

						if (debug != null) {
				    		debug.text (16384L, className, strings[20],
								strings[25] + ex.toString() + strings[27]);
				    		debug.exception (16384L, className, strings[20], ex);
				    		debug.exception (16384L, className, strings[20], ioe);
				    		debug.exit (16384L, className, strings[20]);
						}

						throw ioe;
			    	}
				}
	    		else if (raO.getKeyType() == 4 || raO.getKeyType() == 6)
	    	    {
					// Key types 4 and 6 are refused with an IOException rather than skipped.
					IOException ioe = new IOException (strings[37] + alias + strings[31] + strings[42]);

				    if (debug != null) {
						debug.exception (16384L, className, strings[20], ioe);
						debug.exit (16384L, className, strings[20]);
				    }

					throw ioe;
	    		}
	    		else
	    		{
				    if (debug != null) {
						debug.text (16384L, className, strings[20],
								strings[37] + alias + strings[19]);
				    }

					// Every other key type also throws, so only types 1 and 7 produce an entry.
					throw new IOException (strings[37] + alias + strings[35]);
	    		}
			}
    	}
	    else {
	    if (debug != null) {
			debug.text (16384L, className, strings[20], strings[16] + alias + strings[40]);
    	}

		// Reached for any usage other than 2 or 8.
		throw new IOException (strings[16] + alias + strings[40]);
	    }  // alias in not a certificate and not a private key.
    }

	if (debug != null) {
	    debug.exit (16384L, className, strings[20], hwKey);
	}

	// Non-null only for key types 1 and 7; null for types 2, 3 and 9.
	return hwKey;
    }

    /**
     * Returns a digest already fed with the password and a fixed byte string. Every byte written
     * through the DigestOutputStream then extends the same hash, so the stream's trailer depends
     * on the password, the fixed bytes and the image. If the preferred provider is not installed,
     * any provider offering the algorithm is used instead.
     */
    private MessageDigest createDigest(char[] password) 
			throws 
			NoSuchAlgorithmException, 
			UnsupportedEncodingException
    {
	MessageDigest dig = null;
	
	try {
	    dig = MessageDigest.getInstance (strings[57], strings[1]);
	}
	catch (NoSuchProviderException e) {
	    dig = MessageDigest.getInstance (strings[57]);
	}	

	// Each char becomes two bytes, high byte first: 'A' (0x0041) becomes 0x00 then 0x41, so a
	// 3-char password yields 6 bytes.
	byte [] bytePwd = new byte [2*password.length];

	for (int i=0, k=0; i<password.length; i++) {
	    bytePwd[k++] = (byte)(password[i] >> 8);
	    bytePwd[k++] = (byte)(password[i]);
	}

	// The password bytes are hashed before the fixed suffix, and that order is part of the
	// resulting hash.
	dig.update (bytePwd);

	for (int j=0; j< bytePwd.length; j++)  // remove the password bytes
	    bytePwd[j] = 0;

	// The suffix is encoded with the charset in strings[58]; if that charset is unsupported, the
	// UnsupportedEncodingException reaches the constructor, which wraps it.
	dig.update(strings[56].getBytes(strings[58]));

	return dig;
    }

    /*
     * Turns an encoded string into a char array; for strings shorter
     * than two characters the first character is XOR'd with 0x4b.
     */
    private static char[] toXorChars(String encodedString)
    {
        // Works on a fresh copy of the string's chars, which decodeString then changes in place.
        char[] encodedChars = encodedString.toCharArray();

        // Only a one-character input gets this extra XOR with 0x4b; longer inputs are returned
        // unchanged.
        if (encodedChars.length == 1)
           encodedChars[0] ^= 0x4b;

        return encodedChars;
    }
    

    /*
     * XORs each character with a key chosen by its position modulo 5
     * and returns the interned result.
     */
    private static String decodeString(char[] charArray)
    {
        int k;

        // The key cycles through five characters by position: index 0 uses ';', index 6 (6 % 5 =
        // 1) uses 'W', and index 7 uses '-'.
        for (int i=0, n=charArray.length; i<n; i++) {
    	    switch(i%5) {
    	    case 0:	k = (int)';';	break;
    	    case 1:	k = (int)'W';	break;
    	    case 2:	k = (int)'-';	break;
    	    case 3:	k = (int)'C';	break;
  	    	default:k = (int)'K';	break;
            }
	   charArray[i] ^= k;
        }
        // Interning makes decoded strings that are equal share one instance.
        return new String(charArray).intern();
    }
}
