package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi
{
    /*
     * Creation date reported for every entry of this keystore
     */
    private static Date creationDate;
    /*
     * Keystore entries, keyed by the lower-case alias.
     */
    private Hashtable   entries               = new Hashtable();
    /*
     * Data signed and verified to match a private key with its certificate
     */
    private static byte[] testData;
    private CertificateFactory certificateFactory = null;
    private static Class certificateClass;
    /**
     * Returns the key associated with the given alias.
     *
     * @param alias the alias name
     * @param password the password for recovering the key
     *
     * @return the requested key, or null if the given alias does not exist
     *         or does not identify a key-related entry.
     *
     * @exception NoSuchAlgorithmException if the algorithm to
     *              recover the key is not supported
     * @exception UnrecoverableKeyException if the key cannot be recovered
     *              (e.g., the stored key cannot be parsed).
     */
    public Key engineGetKey(String alias, char[] password)
       throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        Object entry;

        Key key = null;
        entry = entries.get(alias.toLowerCase());
        if ((entry == null) || (entry instanceof TrustedCertificateEntry2) ||
            (entry instanceof CertificateOnlyEntry))  return null;
        //
        //   We have an entry.  If it is a private key entry return
        //   the proper objects.
        //
        KeyProtector keyProtector = new KeyProtector(password);
        if (entry instanceof PrivateKeyEntry2) {
            EncryptedPrivateKeyInfo privateKeyInfo = null;
            byte[] encodedKey = ((PrivateKeyEntry2)entry).encodedKey;
            try {
                privateKeyInfo = new EncryptedPrivateKeyInfo(encodedKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException (strings[0]);
            }
            key = keyProtector.recover(privateKeyInfo);
        } else if (entry instanceof ShroudedKeyEntry) {
            EncryptedPrivateKeyInfo privateKeyInfo = null;
            byte[] encodedKey = ((ShroudedKeyEntry)entry).encodedKey;
            try {
                privateKeyInfo = new EncryptedPrivateKeyInfo(encodedKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException (strings[0]);
            }
            key = keyProtector.recover(privateKeyInfo);
        }
        return key;
    }
    /**
     * Returns the certificate chain associated with the given alias.
     *
     * @param alias the alias name
     *
     * @return the certificate chain (ordered with the user's certificate first
     * and the root certificate authority last), or null if the given alias
     * does not exist or does not contain a certificate chain (i.e., the given alias
     * identifies either a <i>trusted certificate</i> entry or a
     * <i>key</i> entry without a certificate chain).
     */
    public Certificate[] engineGetCertificateChain(String alias)
    {
        Object entry;
        Certificate[] certificateChain = null;
        entry = entries.get(alias.toLowerCase());
        if (entry != null)  {
            if ((entry instanceof PrivateKeyEntry2) &&
                (((PrivateKeyEntry2)entry).certificateChain != null) )  {
                certificateChain =
                    ((PrivateKeyEntry2)entry).certificateChain.clone();
            } else if ((entry instanceof ShroudedKeyEntry) &&
                    (((ShroudedKeyEntry)entry).certificateChain != null)) {
                certificateChain =
                    ((ShroudedKeyEntry)entry).certificateChain.clone();
            }
        }
        if (certificateChain == null || certificateFactory == null ||
            certificateChain[0] == null || certificateClass == null ||
            certificateClass.isInstance(certificateChain[0]))  {
        } else  {
            for (int x=0; x<certificateChain.length; x++) {
                if (certificateChain[x] == null) continue;
                Certificate cert = certificateChain[x];
                try {
                    byte[] data = certificateChain[x].getEncoded();
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    certificateChain[x] =
                        certificateFactory.generateCertificate(bais);
                } catch (Exception e) {
                    certificateChain[x] = cert;
                }
            }
        }
        return certificateChain;
    }
    /**
     * Returns the certificate associated with the given alias.
     *
     * <p>If the given alias name identifies a certificate entry,
     * then the certificate contained in that entry is returned.
     *
     * <p>If the given alias name identifies a key entry,
     * then the first element of the certificate chain in that entry
     * is returned.
     *
     * @param alias the alias name
     *
     * @return the certificate, or null if the given alias does not exist or
     * does not contain a certificate.
     */
    public Certificate engineGetCertificate(String alias)
    {
        Object entry;
        Certificate certificate = null;
        entry = entries.get(alias.toLowerCase());
        if (entry != null)  {
            if ((entry instanceof TrustedCertificateEntry2)) {
                certificate = ((TrustedCertificateEntry2)entry).certificate;
            } else if (entry instanceof CertificateOnlyEntry) {
                certificate = ((CertificateOnlyEntry)entry).certificate;
            } else if ((entry instanceof PrivateKeyEntry2) &&
                        (((PrivateKeyEntry2)entry).certificateChain != null) )  {
                certificate = ((PrivateKeyEntry2)entry).certificateChain[0];
            } else if ((entry instanceof ShroudedKeyEntry) &&
                (((ShroudedKeyEntry)entry).certificateChain != null)) {
                certificate = ((ShroudedKeyEntry)entry).certificateChain[0];
            }
        }
        if (certificate == null || certificateFactory == null ||
            (certificateClass == null) ||
            (!certificateClass.isInstance(certificate)))  {
        } else  {
            Certificate cert = certificate;
            try {
                byte[] data = certificate.getEncoded();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                certificate = certificateFactory.generateCertificate(bais);
            } catch (Exception e) {
                certificate = cert;
            }
        }
        return certificate;
    }
    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @param alias the alias name
     *
     * @return the fixed creation date shared by all entries of this keystore
     */
    public Date engineGetCreationDate(String alias)
    {
        return creationDate;
    }
    /**
     * Assigns the given key to the given alias, protecting it with the given
     * password.
     *
     * <p>Only keys of type <code>java.security.PrivateKey</code> are stored;
     * other keys are ignored.
     *
     * <p>If the given alias already exists, the keystore information
     * associated with it is overridden by the given key (and possibly
     * certificate chain).
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param chain the certificate chain for the corresponding public
     *                  key, may be null.
     *
     * @exception KeyStoreException if the given key cannot be protected, or this operation fails
     * for some other reason
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                          Certificate[] chain)
                          throws KeyStoreException
    {
        synchronized(entries) {
            try {
                KeyProtector keyProtector = new KeyProtector(password);
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);
                    entry.encodedKey = keyProtector.protect((PrivateKey) key);
                    if (chain != null)
                        entry.certificateChain = chain.clone();
                    //
                    //  The entry is stored under the lower-case alias.
                    //
                    entries.put(alias.toLowerCase(), entry);
                }
            } catch (Exception exc) {
                throw new KeyStoreException(exc.getMessage());
            }
        }
    }
    /**
     * Assigning an already protected key is not supported.
     *
     * @param alias the alias name
     * @param key the key (in protected format) to be associated with the alias
     * @param chain the certificate chain for the corresponding public key
     *
     * @exception KeyStoreException always.
     */
    public void engineSetKeyEntry(String alias, byte[] key,
                          Certificate[] chain)
                          throws KeyStoreException
    {
        throw new KeyStoreException(strings[9]);
    }
    /**
     * Assigns the given trusted certificate to the given alias.
     *
     * <p>If the given alias identifies an existing certificate entry,
     * the certificate in the existing entry
     * is overridden by the given certificate.
     *
     * @param alias the alias name
     * @param cert the certificate
     *
     * @exception KeyStoreException if the alias identifies a private key entry
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException
    {
        synchronized(entries) {
            Object entry = entries.get(alias.toLowerCase());
            if ((entry instanceof PrivateKeyEntry2) || (entry instanceof ShroudedKeyEntry))  {
                throw new KeyStoreException(strings[10]);
            } else {
                TrustedCertificateEntry2 entry2 = new TrustedCertificateEntry2(this);
                entry2.certificate = cert;
                entries.put(alias.toLowerCase(), entry2);
            }
        }
    }
    /**
     * Deletes the entry identified by the given alias from this key store.
     *
     * @param alias the alias name
     *
     * @exception KeyStoreException if the entry cannot be removed, or this operation fails
     * for some other reason
     */
    public void engineDeleteEntry(String alias)
            throws KeyStoreException
    {
        synchronized(entries) {
            entries.remove(alias.toLowerCase());
        }
    }
    /**
     * Lists all the alias names of this keystore.
     *
     * @return enumeration of the alias names
     */
    public Enumeration engineAliases()
    {
        return (entries.keys());
    }
    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias)
    {
        return (entries.containsKey(alias.toLowerCase()));
    }
    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize()
    {
        return entries.size();
    }
    /**
     * Returns true if the entry identified by the given alias
     * holds a private key.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias is a <i>key</i>-related,
     * false otherwise.
     */
    public boolean engineIsKeyEntry(String alias)
    {
        boolean answer = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            answer = ((entry instanceof PrivateKeyEntry2)
                   || (entry instanceof ShroudedKeyEntry));
        }
        return answer;
    }
    /**
     * Returns true if the entry identified by the given alias
     * holds only a certificate.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias contains a
     * certificate without a key, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias)
    {
        boolean answer = false;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            answer = ((entry instanceof TrustedCertificateEntry2) ||
            (entry instanceof CertificateOnlyEntry));
        }
        return answer;
    }
    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     *
     * <p>For certificate entries the given certificate is compared to that
     * entry's certificate; for key entries it is compared to the first
     * element of that entry's certificate chain.
     *
     * @param cert the certificate to match with.
     *
     * @return the (alias) name of the first entry with matching certificate,
     * or null if no such entry exists in this keystore.
     */
    public String engineGetCertificateAlias(Certificate cert)
    {
        Enumeration enumeration = entries.keys();
        while(enumeration.hasMoreElements()) {
            Certificate match = null;
            Object entry;
            String alias = (String)enumeration.nextElement();
            entry = entries.get(alias);
            if (entry instanceof TrustedCertificateEntry2)
                match = ((TrustedCertificateEntry2)entry).certificate;
            else if (entry instanceof CertificateOnlyEntry)
                match = ((CertificateOnlyEntry)entry).certificate;
            else if ( (entry instanceof PrivateKeyEntry2) &&
                        (((PrivateKeyEntry2)entry).certificateChain != null) )
                match = ((PrivateKeyEntry2)entry).certificateChain[0];
            else if ((entry instanceof ShroudedKeyEntry) &&
                    (((ShroudedKeyEntry)entry).certificateChain != null))
                match = ((ShroudedKeyEntry)entry).certificateChain[0];
            else
                continue;

            if (match.equals(cert))
                return alias;
        }
        return null;
    }
    /**
     * Stores this keystore to the given output stream, and protects its
     * integrity with the given password.
     *
     * @param stream the output stream to which this keystore is written
     * @param password the password to generate the keystore integrity check
     *
     * @exception IOException if the keystore could not be encoded or written
     * @exception IllegalArgumentException if the password is null
     */
    public void engineStore(OutputStream stream, char[] password)
        throws IOException,
           NoSuchAlgorithmException,
           CertificateException
    {
        synchronized(entries) {
            if (password == null) {
                throw new IllegalArgumentException(strings[17]);
            }
            long entryNumber = (new Date()).getTime();
            try {
                PFX pfxfile = new PFX();
                Enumeration e = entries.keys();
                while (e.hasMoreElements()) {
                    Object entry;
                    String alias = (String)e.nextElement();
                    entry = entries.get(alias);
                    if (entry instanceof PrivateKeyEntry2)  {
                        byte[] aliasKey =
                            String.valueOf(entryNumber++).getBytes();
                        KeyProtector keyProtector =
                            new KeyProtector(password);
                        byte[] encodedKey = ((PrivateKeyEntry2)entry).encodedKey;
                        //   Get the private key for the PFX
                        EncryptedPrivateKeyInfo encrypted =
                            new EncryptedPrivateKeyInfo( encodedKey );
                        PrivateKey privateKey =
                            (PrivateKey)keyProtector.recover(encrypted);

                        pfxfile.addPrivateKey(privateKey, alias, aliasKey);
                        Certificate[] certs =
                            ((PrivateKeyEntry2)entry).certificateChain;
                        if (certs!=null) {
                            for (int nn=0; nn<certs.length; nn++) {
                                pfxfile.addCertificate(certs[nn], alias, aliasKey);
                                aliasKey = String.valueOf(entryNumber++).getBytes();
                            }
                        }
                    } else if (entry instanceof ShroudedKeyEntry) {
                        byte[] aliasKey =
                            String.valueOf(entryNumber++).getBytes();
                        KeyProtector keyProtector =
                            new KeyProtector(password);
                        byte[] encodedKey = ((ShroudedKeyEntry)entry).encodedKey;
                        //   Get the private key for the PFX
                        EncryptedPrivateKeyInfo encrypted =
                            new EncryptedPrivateKeyInfo( encodedKey );
                        PrivateKey privateKey =
                            (PrivateKey)keyProtector.recover(encrypted);

                        pfxfile.addPrivateKey(privateKey, null, aliasKey);
                        Certificate[] certs =
                            ((ShroudedKeyEntry)entry).certificateChain;
                        if (certs != null) {
                            for (int nn=0; nn<certs.length; nn++) {
                            pfxfile.addCertificate(certs[nn], null, aliasKey);
                                aliasKey = String.valueOf(entryNumber++).getBytes();
                            }
                        }
                    } else if (entry instanceof TrustedCertificateEntry2) {
                        byte[] aliasKey = String.valueOf(entryNumber++).getBytes();
                        pfxfile.addCertificate(((TrustedCertificateEntry2)
                            entry).certificate, alias, aliasKey);
                    } else if (entry instanceof CertificateOnlyEntry) {
                        byte[] aliasKey = String.valueOf(entryNumber++).getBytes();
                        pfxfile.addCertificate(((CertificateOnlyEntry)
                            entry).certificate, null, aliasKey);
                    }
                }
                pfxfile.protect(strings[19], password);
                pfxfile.encode(stream);
            } catch (Exception exc) {
                throw new IOException (strings[18] + exc.getMessage());
            }
        }
    }
    /**
     * Loads the keystore from the given input stream.
     * Nothing is loaded if the stream or the password is null; otherwise
     * the password is used to check the integrity of the keystore data.
     *
     * @param stream the input stream from which the keystore is loaded
     * @param password the password used to check the integrity of
     * the keystore and to decrypt its contents.
     *
     * @exception IOException if there is an I/O or format problem with the
     * keystore data, or the integrity check fails
     * @exception CertificateException if the certificate factory cannot
     * be created
     */
    @SuppressWarnings("deprecation")
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException,
             CertificateException
    {
        try {
            String ver = System.getProperty(strings[16]);
            if (ver.compareTo(strings[12])<0) {
                try {
                    certificateFactory = CertificateFactory.getInstance(strings[11],
                        strings[13]);
                } catch (NoSuchProviderException e) {
                    certificateFactory = null;
                }
            }
        } catch(SecurityException e)  {
            certificateFactory = null;
        }
        synchronized(entries) {
            if (stream == null)
                return;
            if (password == null)
                return;
            byte[] encodedStore = stream.readAllBytes();
            PFX pfxfile = new PFX(encodedStore);
            if (!pfxfile.verifyMac(password)) {
                throw new IOException(strings[15]);
            }
            String[] names     = null;
            Certificate[] certificates = null;
            PrivateKeyInfo[] keyinfo = null;
            EncryptedPrivateKeyInfo[] shroudedkeyinfo = null;
            try {
                names = pfxfile.getFriendlyNames(password);
            } catch (Exception e) {
                names = null;
            }
            Vector certificateNames = new Vector();
            Vector keyNames = new Vector();
            Vector shroudedKeyNames = new Vector();
            Vector certificateChains = new Vector();

            try {
                //
                // Read all certificates and keys from the PFX.
                //
                certificates = pfxfile.getCertificates(password);
                keyinfo      = pfxfile.getPrivateKeys(password);
                shroudedkeyinfo  = pfxfile.getShroudedKeys(password);
            } catch (Exception e) {
                throw new IOException(strings[14] + e.getMessage());
            }
            try {
                if (names != null) {
                    //
                    // If we have names process them first as they could imply
                    // the content (Key, Shroudedkey, Cert).
                    //
                    for (int x=0; x<names.length; x++) {
                        PrivateKeyInfo[] namedKeys =
                            pfxfile.getPrivateKeysByFriendlyName(password, names[x]);
                        EncryptedPrivateKeyInfo[] namedShroudedKeys =
                            pfxfile.getShroudedKeysByFriendlyName(password,names[x]);
                        Certificate[] storedCertChain =
                            pfxfile.getCertificatesByFriendlyName(password, names[x]);
                        if (storedCertChain != null) {
                            for (int y=0; y<storedCertChain.length; y++) {
                                certificateNames.add(storedCertChain[y]);
                            }
                        }
                        if (namedKeys != null)
                            for (int y=0; y<namedKeys.length; y++) {
                                keyNames.add(namedKeys[y]);
                            }
                        if (namedShroudedKeys != null)
                            for (int y=0; y<namedShroudedKeys.length; y++) {
                                shroudedKeyNames.add(namedShroudedKeys[y]);
                            }
                        if ((namedKeys != null) && (namedKeys.length!=0)) {
                            //
                            // We have a key entry, so we should have a chain...
                            //
                            Certificate[] certChain =
                                buildChain( convertPrivateKey(namedKeys[0]),
                                            certificates);

                            PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);
                            if (certChain != null) {
                                entry.certificateChain = certChain.clone();
                                certificateChains.add(entry.certificateChain[0]);
                            }
                            KeyProtector keyProtector =
                                new KeyProtector(password);
                            entry.encodedKey = keyProtector.protect(namedKeys[0]);
                            entries.put(names[x].toLowerCase(), entry);
                        } else if ((namedShroudedKeys != null) && (namedShroudedKeys.length!=0)) {
                            //
                            // We have a key entry, so we should have a chain...
                            // first we have to decrypt the key info...
                            PrivateKey privateKey = null;
                            PrivateKeyInfo pki =
                                new PrivateKeyInfo(namedShroudedKeys[0]
                                .decrypt( password ));
                            privateKey = convertPrivateKey(pki);
                            Certificate[] certChain =
                                buildChain( privateKey,
                                            pfxfile.getCertificates(password));
                            PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);
                            if (certChain != null) {
                                entry.certificateChain = certChain.clone();
                                certificateChains.add(entry.certificateChain[0]);
                            }
                            KeyProtector keyProtector =
                                new KeyProtector(password);
                            entry.encodedKey = keyProtector.protect(privateKey);
                            entries.put(names[x].toLowerCase(), entry);
                        } else {
                            //
                            // No key info.  Store the last certificate of this friendly name.
                            //
                            Certificate[] certChain = storedCertChain;
                            if ((certChain != null) && (certChain.length != 0)) {
                                TrustedCertificateEntry2 entry = new TrustedCertificateEntry2(this);
                                entry.certificate = certChain[certChain.length-1];
                                entries.put(names[x].toLowerCase(), entry);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IOException (strings[14] + e.getMessage());
            }
            if ((keyinfo != null) && (keyinfo.length != 0)) {
                if (keyNames.size() == 0) {
                    for (int x=0; x<keyinfo.length; x++) {
                        try {
                            PrivateKey p = convertPrivateKey(keyinfo[x]);
                            Certificate cs[] = buildChain(p, certificates);
                            ShroudedKeyEntry shrouded = new ShroudedKeyEntry(this);
                            if (cs != null) {
                                shrouded.certificateChain = cs.clone();
                                certificateChains.add(shrouded.certificateChain[0]);
                                KeyProtector keyProtector =
                                   new KeyProtector(password);
                                shrouded.encodedKey = keyProtector.protect(keyinfo[x]);
                                String n =
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getSerialNumber().toString() +
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getSubjectDN().toString() +
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getIssuerDN().toString();
                                entries.put(n.toLowerCase(), shrouded);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (keyNames.size() < keyinfo.length) {
                    Vector allKeys = new Vector();
                    for (int x=0; x<keyinfo.length; x++) allKeys.add(keyinfo[x]);
                    Enumeration enumeration = keyNames.elements();
                    while (enumeration.hasMoreElements()) {
                        PrivateKey key = (PrivateKey)enumeration.nextElement();
                        for (int x=0; x<allKeys.size(); x++) {
                            if (bytesEqual(key.getEncoded(),
                                ((PrivateKey)allKeys.elementAt(x)).getEncoded())) {
                                allKeys.remove(x);
                                x = allKeys.size();
                            }
                        }
                    }
                    if (allKeys.size() != 0) {
                        //
                        // We have extra keys, add to the keystore entries
                        //
                        for (int x=0; x<allKeys.size(); x++) {
                            try {
                                PrivateKey p =
                                    convertPrivateKey((PrivateKey)allKeys.elementAt(x));
                                Certificate cs[] = buildChain(p, certificates);
                                ShroudedKeyEntry shrouded = new ShroudedKeyEntry(this);
                                if (cs != null) {
                                    shrouded.certificateChain = cs.clone();
                                    certificateChains.add(shrouded.certificateChain[0]);
                                    KeyProtector keyProtector =
                                       new KeyProtector(password);
                                    shrouded.encodedKey = keyProtector.protect(p);
                                    String n =
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getSerialNumber().toString() +
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getSubjectDN().toString() +
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getIssuerDN().toString();
                                    entries.put(n.toLowerCase(), shrouded);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            if ((shroudedkeyinfo != null) && (shroudedkeyinfo.length != 0)) {
                if (shroudedKeyNames.size() == 0) {
                    for (int x=0; x<shroudedkeyinfo.length; x++) {
                        try {
                            PrivateKeyInfo pKey    = new PrivateKeyInfo(shroudedkeyinfo[x].decrypt(password));
                            PrivateKey     privKey = convertPrivateKey(pKey);
                            Certificate cs[] = buildChain(privKey, certificates);
                            ShroudedKeyEntry shrouded = new ShroudedKeyEntry(this);
                            if (cs != null) {
                                shrouded.certificateChain = cs.clone();
                                certificateChains.add(shrouded.certificateChain[0]);
                                KeyProtector keyProtector =
                                   new KeyProtector(password);
                                shrouded.encodedKey = keyProtector.protect(pKey);
                                String n =
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getSerialNumber().toString() +
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getSubjectDN().toString() +
                                    ((X509Certificate)shrouded.certificateChain[0]).
                                        getIssuerDN().toString();
                                entries.put(n.toLowerCase(), shrouded);
                            }
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (shroudedKeyNames.size() < shroudedkeyinfo.length) {
                    Vector allKeys = new Vector();
                    for (int x=0; x<shroudedkeyinfo.length; x++) allKeys.add(shroudedkeyinfo[x]);
                    Enumeration enumeration = shroudedKeyNames.elements();
                    while (enumeration.hasMoreElements()) {
                        EncryptedPrivateKeyInfo key = (EncryptedPrivateKeyInfo)enumeration.nextElement();
                        for (int x=0; x<allKeys.size(); x++) {
                            if (bytesEqual(key.encode(),
                                (((EncryptedPrivateKeyInfo)allKeys.elementAt(x)).encode()))) {
                                allKeys.remove(x);
                                x = allKeys.size();
                            }
                        }
                    }
                    if (allKeys.size() != 0) {
                        //
                        // We have extra keys, add to the keystore entries
                        //
                        for (int x=0; x<allKeys.size(); x++) {
                            try {
                                PrivateKeyInfo pKey  = new PrivateKeyInfo(((EncryptedPrivateKeyInfo)allKeys.elementAt(x)).decrypt(password));
                                PrivateKey     privKey = convertPrivateKey(pKey);
                                Certificate cs[] = buildChain(privKey, certificates);
                                ShroudedKeyEntry shrouded = new ShroudedKeyEntry(this);
                                if (cs != null) {
                                    shrouded.certificateChain = cs.clone();
                                    certificateChains.add(shrouded.certificateChain[0]);
                                    KeyProtector keyProtector =
                                       new KeyProtector(password);
                                    shrouded.encodedKey = keyProtector.protect(privKey);
                                    String n =
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getSerialNumber().toString() +
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getSubjectDN().toString() +
                                        ((X509Certificate)shrouded.certificateChain[0]).
                                            getIssuerDN().toString();
                                    entries.put(n.toLowerCase(), shrouded);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            //
            // If no certificates then everything is done.
            if ((certificates != null) && (certificates.length != 0)) {
                //
                // Add the certificates not already covered by named entries
                // or key chains to the key store.
                //
                if ((certificateNames.size() == 0) && (certificateChains.size() == 0)) {
                    for (int x=0; x<certificates.length; x++) {
                        try {
                            CertificateOnlyEntry entry = new CertificateOnlyEntry(this);
                            entry.certificate = certificates[x];
                            String alias = ((X509Certificate)entry.certificate).getSerialNumber().toString() +
                                           ((X509Certificate)entry.certificate).getSubjectDN().toString() +
                                           ((X509Certificate)entry.certificate).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), entry);
                        } catch (Exception e) {
                            throw new IOException(e.getMessage());
                        }
                    }
                } else if (certificateNames.size() < certificates.length) {
                    Vector allCerts = new Vector();
                    for (int x=0; x<certificates.length; x++) allCerts.add(certificates[x]);

                    Enumeration enumeration = certificateNames.elements();
                    while (enumeration.hasMoreElements()) {
                        Certificate cert = (Certificate)enumeration.nextElement();
                        for (int x=0; x<allCerts.size(); x++) {
                            if ((((X509Certificate)cert).getSerialNumber().compareTo(
                                ((X509Certificate)allCerts.elementAt(x)).getSerialNumber()) == 0) &&
                                bytesEqual(cert.getEncoded(), ((X509Certificate)allCerts.elementAt(x))
                                .getEncoded()))
                                allCerts.remove(x);
                        }
                    }
                    if (certificateChains.size() != 0) {
                        enumeration = certificateChains.elements();
                        while (enumeration.hasMoreElements()) {
                            Certificate cert = (Certificate)enumeration.nextElement();
                            for (int x=0; x<allCerts.size(); x++) {
                                if ((((X509Certificate)cert).getSerialNumber().compareTo(
                                    ((X509Certificate)allCerts.elementAt(x)).getSerialNumber()) == 0) &&
                                    bytesEqual(cert.getEncoded(), ((X509Certificate)allCerts.elementAt(x))
                                    .getEncoded()))
                                    allCerts.remove(x);
                            }
                        }
                    }
                    //
                    // If we have any extra certificates that have no attached private key and
                    // have not been processed by now, we have to allow the consumer to access them.
                    //
                    if (allCerts.size() != 0) {
                        for (int x=0; x<allCerts.size(); x++) {
                            CertificateOnlyEntry entry = new CertificateOnlyEntry(this);
                            entry.certificate = (Certificate)allCerts.elementAt(x);
                            String alias =
                                ((X509Certificate)entry.certificate).getSerialNumber().toString() +
                                ((X509Certificate)entry.certificate).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), entry);
                        }
                    }
                }
            }
        }
    }


    private PrivateKey convertPrivateKey(PrivateKey key) throws Exception {
        //
        // Re-create the key from its PKCS#8 encoding through the key factory.
        //
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key.getEncoded());
        KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(),strings[1]);
        return (PrivateKey)kf.generatePrivate(spec);
    }

    private boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length) return false;
        for (int x=0; x<bytes1.length; x++)
            if (bytes1[x] != bytes2[x]) return false;
        return true;
    }
    /**
     * Finds the certificate whose public key matches the given private key
     * and builds its chain from the available certificates.  Returns null
     * if no matching certificate is found.
     */
    private Certificate[] buildChain(PrivateKey privateKey,
        Certificate[] certsAvailable) throws Exception {

        Signature signature     = null;
        byte[] signatureBytes = null;
        int found             = 0;
        Certificate certChain = null;
        //
        // We need to discover the private key algorithm and build the right verification
        // method and signature algorithm...
        //
        String keyAlg = privateKey.getAlgorithm();
        for (int x=0; (found == 0) && (x<certsAvailable.length); x++) {
            if (keyAlg.equalsIgnoreCase(strings[8]) ||
                keyAlg.equalsIgnoreCase(strings[5])) {
                signature = Signature.getInstance(strings[4],strings[1]);
            } else if (keyAlg.equalsIgnoreCase(strings[7])) {
                signature = Signature.getInstance(strings[6],strings[1]);
            } else if (keyAlg.equalsIgnoreCase(strings[3])) {
                signature = Signature.getInstance(strings[2],strings[1]);
            }
            try {
                signature.initSign(privateKey);
                signature.update(testData);
                signatureBytes = signature.sign();
                signature.initVerify(certsAvailable[x].getPublicKey());
                signature.update(testData);
                if (signature.verify(signatureBytes)) {
                    found     = 1;
                    certChain = certsAvailable[x];
                }
            } catch (Exception e) {}
        }
        if (found == 0) {
            return null;
        }
        //
        //  A self-signed certificate is a chain by itself...
        //
        try {
            certChain.verify(certChain.getPublicKey());
        } catch (Exception e) {
            //
            // Not self signed, so search for the issuer
            //
            boolean done  = false;
            Certificate cert = certChain;
            Vector foundChain = new Vector();
            foundChain.addElement(certChain);
            Principal issuerDN = ((X509Certificate)cert).getIssuerDN();
            for (int x=0; (done == false) && (x<certsAvailable.length); x++) {
                Principal subjectDN = ((X509Certificate)certsAvailable[x]).getSubjectDN();
                if (subjectDN.equals(issuerDN)) {
                    foundChain.addElement(certsAvailable[x]);
                    issuerDN = ((X509Certificate)certsAvailable[x]).getIssuerDN();
                    if (subjectDN.equals(issuerDN))
                        done = true;
                    //
                    // Need to restart in case the certificates were unordered.
                    //
                    x = -1;
                }
            }
            Certificate[] retData = new Certificate[foundChain.size()];
            for (int n=0; n<retData.length; n++)
                retData[n] = (Certificate)foundChain.elementAt(n);
            foundChain.removeAllElements();
            return retData;
        }
        return new Certificate[] { certChain };
    }
    //
    // *****************************************************
    //
    //   Scrambled string table, decoded once when the class
    //   is loaded.
    //
    private static final String[] strings;

    static {
       String[] decoded = new String[20];
       String[] inStrings = decoded;
       int index = 0;
       String s1 = "";
       int n1 = -1;
       decode:
       while (true) {
          String s2 = xorToString(xorChars(s1));
          switch (n1) {
          case 0: inStrings[index] = s2; inStrings = decoded; index = 2; s1 = ""; n1 = 1; continue;
          case 1: inStrings[index] = s2; inStrings = decoded; index = 3; s1 = ""; n1 = 2; continue;
          case 2: inStrings[index] = s2; inStrings = decoded; index = 4; s1 = ""; n1 = 3; continue;
          case 3: inStrings[index] = s2; inStrings = decoded; index = 5; s1 = ""; n1 = 4; continue;
          case 4: inStrings[index] = s2; inStrings = decoded; index = 6; s1 = ""; n1 = 5; continue;
          case 5: inStrings[index] = s2; inStrings = decoded; index = 7; s1 = ""; n1 = 6; continue;
          case 6: inStrings[index] = s2; inStrings = decoded; index = 8; s1 = ""; n1 = 7; continue;
          case 7: inStrings[index] = s2; inStrings = decoded; index = 9; s1 = ""; n1 = 8; continue;
          case 8: inStrings[index] = s2; inStrings = decoded; index = 10; s1 = ""; n1 = 9; continue;
          case 9: inStrings[index] = s2; inStrings = decoded; index = 11; s1 = ""; n1 = 10; continue;
          case 10: inStrings[index] = s2; inStrings = decoded; index = 12; s1 = ""; n1 = 11; continue;
          case 11: inStrings[index] = s2; inStrings = decoded; index = 13; s1 = ""; n1 = 12; continue;
          case 12: inStrings[index] = s2; inStrings = decoded; index = 14; s1 = ""; n1 = 13; continue;
          case 13: inStrings[index] = s2; inStrings = decoded; index = 15; s1 = ""; n1 = 14; continue;
          case 14: inStrings[index] = s2; inStrings = decoded; index = 16; s1 = ""; n1 = 15; continue;
          case 15: inStrings[index] = s2; inStrings = decoded; index = 17; s1 = ""; n1 = 16; continue;
          case 16: inStrings[index] = s2; inStrings = decoded; index = 18; s1 = ""; n1 = 17; continue;
          case 17: inStrings[index] = s2; inStrings = decoded; index = 19; s1 = ""; n1 = 18; continue;
          case 18: {
    inStrings[index] = s2; strings = decoded;
    creationDate = new Date(0L);
    s1 = "";
    n1 = -1;
    while (true) {
    s2 = xorToString(xorChars(s1));
    switch (n1) {
    case 0: try {
                certificateClass =
                    Class.forName(s2);
    } catch (Exception exc) {}
        break decode;
    default: testData = s2.getBytes(); certificateClass = null;
                s1 = ""; n1 = 0; continue;
    }
    }
          }
          default: inStrings[index] = s2; inStrings = decoded; index = 1; s1 = ""; n1 = 0; continue;
          }
       }
    }

    private static char[] xorChars(String s1) {
      char c1 [] = s1.toCharArray();
      if (c1.length == 1) c1[0] ^= 85;
      return c1;
    }

    private static String xorToString(char[] c1) {
        int n1;
        for (int n2 = 0; (n1 = c1.length) > n2; n2++) {
            c1[n2] = (char)(c1[n2] ^ (
                (n2 % 5 == 0) ? 73 :
                (n2 % 5 == 1) ? 30 :
                (n2 % 5 == 2) ? 76 :
                (n2 % 5 == 3) ? 48 :
                    85
            ));
        }
        return new String(c1).intern();
    }



    /**
     * A private key: its protected encoding and its chain.
     */
    private static class KeyEntry {
        final PKCS12KeyStoreS keyStore;
        byte[] encodedKey;
        Certificate[] certificateChain;

        KeyEntry(PKCS12KeyStoreS keyStore) {
            this.keyStore = keyStore;
        }
    }

    /**
     * A certificate.
     */
    private static class CertificateEntry {
        final PKCS12KeyStoreS keyStore;
        Certificate certificate;

        CertificateEntry(PKCS12KeyStoreS keyStore) {
            this.keyStore = keyStore;
        }
    }

    /** A private key under an alias. */
    private static final class PrivateKeyEntry2 extends KeyEntry {
        PrivateKeyEntry2(PKCS12KeyStoreS keyStore) {
            super(keyStore);
        }
    }

    /** A private key loaded from a shrouded bag without a name. */
    private static final class ShroudedKeyEntry extends KeyEntry {
        ShroudedKeyEntry(PKCS12KeyStoreS keyStore) {
            super(keyStore);
        }
    }

    /** A trusted certificate under an alias. */
    private static final class TrustedCertificateEntry2 extends CertificateEntry {
        TrustedCertificateEntry2(PKCS12KeyStoreS keyStore) {
            super(keyStore);
        }
    }

    /** A certificate loaded without a name. */
    private static final class CertificateOnlyEntry extends CertificateEntry {
        CertificateOnlyEntry(PKCS12KeyStoreS keyStore) {
            super(keyStore);
        }
    }
}
