/*
 * Holds private-key entries in memory and reads and writes them as a password-protected PKCS#12
 * PFX through the KeyStoreSpi interface. engineSetKeyEntry encrypts each key with a password-based
 * cipher and stores it in the shared entries map with its ordered chain and a local key id;
 * engineGetKey decrypts it again with the same password. engineStore writes every entry's shrouded
 * key and chain certificates, tagged with the alias and local key id. engineLoad checks the PFX
 * password, matches each decrypted key to a certificate by a sign-and-verify test, and walks
 * issuer names to rebuild its chain. Messages, algorithm names and provider names come from a
 * static string table built when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2 extends KeyStoreSpi
{
   /**
    * Created on first use by generateSalt and then reused for every later salt.
    */
   private java.security.SecureRandom random;
   private static Date epochDate = new Date(0);
   // Map holding the keystore entries, keyed by lower-case alias.
   private Map<String, Object> entries = new HashMap<>();
   /**
    * Read only by engineGetCertificateChain, which skips re-creating certificates while this is
    * null.
    */
   private CertificateFactory certificateFactory = null;

   /**
    * Class resolved by name when the class loads; if the lookup fails it stays null, and
    * engineGetCertificateChain then returns cloned chains unchanged.
    */
   private static Class certificateClass = null;
   static 
   {
      // Any failure to resolve the name is swallowed here, so it cannot stop the class from
      // loading.
      try { certificateClass = Class.forName(xorString(xorChars(""))); } catch (Exception e) { /* empty block */ }
   }

   /**
    * Static, so every instance shares it and generated aliases keep counting across keystores.
    */
   private static volatile int aliasCounter = 0;

   /**
    * Returns null when the alias is absent or its entry has no protected key. Otherwise it
    * decrypts with a key derived from the password, using the algorithm and parameters recorded in
    * the EncryptedPrivateKeyInfo, so keys written by encryptPrivateKey come back out. Any failure,
    * including a wrong password, surfaces as UnrecoverableKeyException with the cause attached.
    */
   @Override
   public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
   {
      // Get the entry (if one exists) for this alias
      Object entry = entries.get(alias.toLowerCase());
      // Check that the entry is a KeyEntry object
      if ((entry == null) || !(entry instanceof KeyEntry)) 
      {
         return null;
      }
      // Get the EncryptedPrivateKeyInfo object for the KeyEntry object
      EncryptedPrivateKeyInfo encInfo = ((KeyEntry)entry).protectedKey;
      if (encInfo == null) 
      { 
         return null; 
      }
      // Return the PrivateKey object
      // Get the private key encrypted data.
      byte[] encrypted = encInfo.getEncryptedData();
      // Get the AlgorithmId to determine the decryption algorithm and decryption
      // algorithm parameters.
      AlgorithmId algid = encInfo.getAlgorithmId();
      // Get the algorithm parameters
      AlgorithmParameters algParams = algid.getAlgParameters();
      try
      {
         // Create the secret key used to encrypt this EncryptedPrivateKeyInfo
         SecretKey skey = deriveSecretKey(password);
         // Create the cipher object to decrypt the encrypted data and initialize it.
         Cipher cipher = Cipher.getInstance(algid.getName());
         cipher.init(Cipher.DECRYPT_MODE, skey, algParams);
         // Decrypt the encrypted data
         byte[] decrypted = cipher.doFinal(encrypted); 
         // The spec keeps the full decrypted PKCS#8 bytes for the KeyFactory, while the lines
         // below only read the key algorithm out of them.
         PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(decrypted);
         // Create a PrivateKey object using the PrivateKeyInfo data contained within
         // the unencrypted PKCS8-encoded data.
         DerValue derValue = new DerValue(decrypted);
         DerInputStream derInputStream = derValue.toDerInputStream();
         // Ignore the PKCS#8 version at the beginning of the inputstream
         derInputStream.getInteger();
         // A PKCS#8 PrivateKeyInfo begins with a version INTEGER and then the AlgorithmIdentifier
         // SEQUENCE; having skipped the version, this reads that SEQUENCE, whose first element is
         // the key algorithm OID.
         DerValue[] derValues = derInputStream.getSequence(2);
         // The key algorithm named by this OID picks the KeyFactory, replacing the password-based
         // algorithm id that was used for decryption.
         algid = new AlgorithmId(derValues[0].getOID());
         KeyFactory kf = KeyFactory.getInstance(algid.getName());
         return kf.generatePrivate(kspec);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[3] + e.getMessage());
         uke.initCause(e);
         throw uke;
      }
   }

   /**
    * Returns a clone of the stored array, so writes into the result do not reach the entry, or
    * null for unknown aliases and entries without a chain. Only the first certificate's class is
    * tested: if it is not an instance of certificateClass and a factory is set, every non-null
    * element is re-encoded and parsed by certificateFactory.
    */
   @Override
   public Certificate[] engineGetCertificateChain(String alias)
   {
      // Get the entry (if one exists) for this alias
      Object entry = entries.get(alias.toLowerCase());
      if ((entry == null) || !(entry instanceof KeyEntry) || (((KeyEntry)entry).chain == null)) 
      { 
         return null; 
      }
      Certificate[] chain = ((KeyEntry)entry).chain.clone();
      // Re-create certificates that are not instances of certificateClass through the factory
      if ((chain != null) && (certificateFactory != null) && (chain[0] != null) && (certificateClass != null) && !certificateClass.isInstance(chain[0]))
      {
         for (int i = 0; i < chain.length; i++)
         {
            if (chain[i] != null) 
            { 
               Certificate temp = chain[i];
            
               try
               {
                  byte[] bytes = chain[i].getEncoded();
                  ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                  chain[i] = certificateFactory.generateCertificate(bais);
               }
               catch(Exception e)
               {
                  // A certificate that cannot be re-encoded or parsed is kept as it was, so the
                  // loop never drops or nulls an element.
                  chain[i] = temp;
               }
            }
         }
      }
      return chain;
   }

   /**
    * Returns the first element of the stored chain without the cloning or re-creation that
    * engineGetCertificateChain applies.
    */
   @Override
   public Certificate engineGetCertificate(String alias)
   {
      // Get the entry (if one exists) for this alias
      Object entry = entries.get(alias.toLowerCase());
      if ((entry == null) || !(entry instanceof KeyEntry)) 
      { 
         return null; 
      }
      if (((KeyEntry)entry).chain == null) 
      {
         return null;
      }
      else 
      {
         return ((KeyEntry)entry).chain[0];
      }
   }

   @Override
   public Date engineGetCreationDate(String alias)
   {
      Object entry = entries.get(alias.toLowerCase());
      Date returnDate = null;
      if ((entry != null) && (entry instanceof KeyEntry)) 
      { 
         returnDate = ((KeyEntry)entry).creationDate;
      }
      if (returnDate != null)
      {
         return returnDate;
      }
      // An entry that exists but has no date, such as one added through engineSetKeyEntry, reports
      // the epoch (time 0); an absent alias gives null.
      return entry == null ? null : new Date(0);
   }

   /**
    * Accepts only private keys whose format matches one of two names in the string table, encrypts
    * their encoded bytes under the given password, and stores them with a clone of the chain. A
    * single certificate skips the order check; longer chains must run leaf first. An existing
    * entry under the same lower-cased alias is replaced.
    */
   @Override
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
   {
      // Holding the map's monitor keeps this put from interleaving with load, store or delete,
      // which lock the same map.
      synchronized (entries)
      {      
         try
         {
            // Create a KeyEntry object
            KeyEntry entry = new KeyEntry(this);

            // Key must be instance of PrivateKey
            if (!(key instanceof PrivateKey)) 
            {
               throw new KeyStoreException(strings[10]);
            }
            // If the PrivateKey object's format is not PKCS#8 then we have a problem.
            if (!key.getFormat().equals(strings[12]) && !key.getFormat().equals(strings[8]))
            {
               throw new KeyStoreException(strings[5]);
            }
            entry.protectedKey = encryptPrivateKey(key.getEncoded(), password);

            // If there is a chain, store it in the entry.
            if (chain != null)
            {
               // With chain [leaf, intermediate, root], the check passes when leaf's issuer equals
               // intermediate's subject and intermediate's issuer equals root's subject.
               if ((chain.length > 1) && !isChainOrdered(chain)) 
               {
                  throw new KeyStoreException(strings[7]);
               }
         
               // Cloning means later changes to the caller's array do not alter the stored chain.
               entry.chain = chain.clone();
            }
      
            // Create the local key id attribute
         
            entry.localKeyId = (strings[11] + new Date().getTime()).getBytes(strings[9]);
         
            // The local key id set above is a string-table prefix followed by the current time in
            // milliseconds, encoded with the charset at index 9; engineLoad parses that time back
            // as the creation date.
            entries.put(alias.toLowerCase(), entry);
         }
         catch (Exception e)
         {
            // Every failure in the block, including the KeyStoreExceptions thrown above, is
            // wrapped in a new KeyStoreException with the original as cause.
            KeyStoreException kse = new KeyStoreException(strings[6] + e);
            kse.initCause(e);
            throw kse;
         }
      }
   }
   
   /**
    * Each call creates parameters with a fresh salt, so encrypting the same key twice gives
    * different ciphertext. The algorithm id records the SHA with 3-key triple DES PBE OID together
    * with the encoded parameters, which is what engineGetKey reads back to choose its cipher.
    */
   private EncryptedPrivateKeyInfo encryptPrivateKey(byte[] data, char[] password) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException
   {
      EncryptedPrivateKeyInfo encrInfo = null;
      try
      {
         AlgorithmParameters algParams = createAlgorithmParameters(strings[23]);
         SecretKey skey = deriveSecretKey(password);
         Cipher cipher = Cipher.getInstance(strings[29]);
         cipher.init(Cipher.ENCRYPT_MODE, skey, algParams);
         byte[] encryptedKey = cipher.doFinal(data);
         AlgorithmId algid = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algParams.getEncoded()); 
         encrInfo = new EncryptedPrivateKeyInfo(algid, encryptedKey);
      }
      catch (Exception e)
      {
         UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[30] + e.getMessage());
         uke.initCause(e);
         throw uke;
      }
      return encrInfo;
   }

   /**
    * Builds PBE parameters from a new 20-byte salt and an iteration count of 1024; any provider
    * failure becomes an IOException carrying the cause.
    */
   private AlgorithmParameters createAlgorithmParameters(String algorithm) throws IOException
   {
      AlgorithmParameters algParams = null;
      PBEParameterSpec pbeSpec = new PBEParameterSpec(generateSalt(), 1024);
      try
      {
         algParams = AlgorithmParameters.getInstance(algorithm);
         algParams.init(pbeSpec);
      }
      catch (Exception e)
      {
         IOException ioe = new IOException(strings[28] + e.getMessage());
         ioe.initCause(e);
         throw ioe;
      }
      return algParams;
   }
   
   /**
    * Returns 20 bytes from SecureRandom.generateSeed.
    */
   private byte[] generateSalt()
   {
      byte[] salt = new byte[20];
      if (random == null) random = new java.security.SecureRandom();
      return random.generateSeed(20);
   }

   /**
    * Builds a key from the password alone with the factory at index 23, the same algorithm name
    * createAlgorithmParameters uses; salt and count are supplied later at cipher init.
    */
   private SecretKey deriveSecretKey(char[] password) throws IOException
   {
      SecretKey skey = null;
      try
      {
         PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
         SecretKeyFactory skf = SecretKeyFactory.getInstance(strings[23]);
         skey = skf.generateSecret(pbeKeySpec);
      }
      catch (Exception e)
      {
         IOException ioe = new IOException(strings[24] + e.getMessage());
         ioe.initCause(e);
         throw ioe;
      }
      return skey;
   }

   /**
    * Compares each certificate's issuer with the next one's subject; a chain of zero or one
    * element passes without any comparison.
    */
   private boolean isChainOrdered(Certificate[] chain)
   {
      for (int i = 0; i < (chain.length - 1); i++)
      {
         // Both casts to X509Certificate throw ClassCastException for other certificate types,
         // which engineSetKeyEntry wraps in a KeyStoreException.
         if (!((X509Certificate)chain[i]).getIssuerX500Principal().equals(((X509Certificate)chain[i+1]).getSubjectX500Principal()))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Entries given as already-encoded key bytes are always refused.
    */
   @Override
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
   {
      throw new KeyStoreException(strings[27]);
   }

   /**
    * Nothing is ever stored here; the only effect is which message is thrown, one for an alias
    * held by a key entry and another for everything else.
    */
   @Override
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
   {
      // Get the entry (if one exists) for this alias
      Object entry = entries.get(alias.toLowerCase());
      if ((entry != null) && (entry instanceof KeyEntry))
      {
         throw new KeyStoreException(strings[13]);
      }
      throw new KeyStoreException(strings[14]);
   }

   @Override
   public void engineDeleteEntry(String alias) throws KeyStoreException
   {
      // Removing an alias that is not present leaves the map unchanged and throws nothing.
      synchronized(entries)
      {
         // Delete the entry if one exists for this alias
         entries.remove(alias.toLowerCase());
      }
   }

   @Override
   public Enumeration engineAliases()
   {
      // The enumeration runs over the live key set, so it yields lower-cased aliases and is not
      // guarded by the lock the writers hold.
      return Collections.enumeration(entries.keySet());
   }

   @Override
   public boolean engineContainsAlias(String alias)
   {
      return entries.containsKey(alias.toLowerCase());
   }

   @Override
   public int engineSize()
   {
      // Both puts in this class store KeyEntry objects, so the size equals the number of key
      // entries.
      return entries.size();
   }

   @Override
   public boolean engineIsKeyEntry(String alias)
   {
      // Get the entry (if one exists) for this alias
      Object entry = entries.get(alias.toLowerCase());
      if ((entry != null) && (entry instanceof KeyEntry))
      {
         return true;
      }
      return false;
   }

   @Override
   public boolean engineIsCertificateEntry(String alias)
   {
      // Always false, matching engineSetCertificateEntry, which never stores a certificate on its
      // own.
      return false;
   }

   /**
    * Compares the certificate with each chain's first element by equals and returns the first
    * alias found; HashMap iteration order is unspecified, so which alias wins is open when several
    * entries share that certificate.
    */
   @Override
   public String engineGetCertificateAlias(Certificate cert)
   {
      Object currentKey = null;
      Enumeration enEntries = Collections.enumeration(entries.keySet());
      while (enEntries.hasMoreElements())
      {
         String alias = (String)enEntries.nextElement();
         currentKey = entries.get(alias);         
         if (currentKey instanceof KeyEntry)
         {
            if (((KeyEntry)currentKey).chain == null) 
            { 
               continue; 
            }            
            if (((KeyEntry)currentKey).chain[0].equals(cert))
            {
               return alias;
            }
         }
      }
      return null;
   }

   @Override
   public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
   {
      synchronized (entries)
      {
         // This check sits outside the try, so a null password escapes as IllegalArgumentException
         // rather than being wrapped in IOException.
         if (password == null) 
         {
            throw new IllegalArgumentException(strings[2]);
         }
      
         try
         {
            // Create a PFX structure
            PFX pfx = new PFX();
         
            // Add each entry to the PFX structure
            Object currentKey = null;
            Enumeration enEntries = Collections.enumeration(entries.keySet());
            while (enEntries.hasMoreElements())
            {
               String alias = (String)enEntries.nextElement();
               currentKey = entries.get(alias);
                              
               // Only key entries are stored; their certificates are stored
               // along with them as their chains.
               if (currentKey instanceof KeyEntry)
               {
                  // Store the shrouded keys in the PFX object's AuthenticatedSafe
                  // object along with their local key ids and friendly names
                  pfx.addShroudedKey(((KeyEntry)currentKey).protectedKey, alias, ((KeyEntry)currentKey).localKeyId);
                  // Each chain certificate is tagged with the same alias and local key id as its
                  // key; engineLoad collects them again by that id through
                  // getCertificatesByLocalKeyId.
                  Certificate[] chain = ((KeyEntry)currentKey).chain;
               
                  // Add all of the certificates in the chain to the AuthenticatedSafe
                  if (chain != null)
                  {
                     for (int i = 0; i < chain.length; i++)
                     {
                        // Add an X.509 certificate to the AuthenticatedSafe
                        pfx.addCertificate(chain[i], alias, ((KeyEntry)currentKey).localKeyId);
                     }
                  }
               }
            }
         
            // Protect the PFX using the specified password
            pfx.protect(strings[1], password);
            pfx.encode(stream);
         }
         catch (Exception e)
         {
            // Failures become an IOException holding only the original message; the cause is not
            // attached.
            throw new IOException(strings[0] + e.getMessage());
         }
      }
   }

   /**
    * Reads a PFX, checks its MAC with the password, then turns each shrouded key into an entry
    * with a creation date parsed from its local key id, a chain rebuilt by findCertificateChain,
    * and an alias from the friendly name or a fallback. Loaded entries are added to whatever the
    * map already holds, and an equal lower-cased alias replaces the earlier entry.
    */
   @Override
   public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
   {
      synchronized (entries)
      {
         // With a null stream or password the method returns at once; existing entries are neither
         // cleared nor changed.
         if (stream == null || password == null) return;
         EncryptedPrivateKeyInfo[] keys = null;
      
         // The whole stream is read into memory before the PFX is parsed.
         byte[] pfxBytes = stream.readAllBytes();
         PFX pfx = new PFX(pfxBytes);
      
         // The MAC is checked before any key is decrypted, so a wrong password fails here with an
         // IOException.
         if (!pfx.verifyMac(password)) 
         {
            throw new IOException(strings[26]);
         }
      
         try
         {
            keys = pfx.getShroudedKeys(password);
         }
         catch (Exception e)
         {  
            throw new IOException(strings[25] + e.getMessage());
         }
         try
         {         
            if (keys != null) 
            {
               for (int i = 0; i < keys.length; i++)
               {      
                  // We will determine the alias for this entry as follows...
                  KeyEntry entry = new KeyEntry(this);
                  entry.protectedKey = keys[i];
                  entry.localKeyId = pfx.getLocalKeyIdOfShroudedKey(entry.protectedKey, password);
                  // The id is decoded with the same charset index 9 that engineSetKeyEntry used to
                  // encode it.
                  String aliasForObject = new String(entry.localKeyId, strings[9]);
                  
                  Date dateForObject = null;
                  
                  if (aliasForObject.startsWith(strings[11]))
                  {
                     // The text after the first five characters is parsed as milliseconds; a
                     // non-numeric remainder leaves the date null instead of failing the load.
                     try { dateForObject = new Date(Long.parseLong(aliasForObject.substring(5))); } catch (Exception ex) { dateForObject = null; }
                  }
               
                  if (dateForObject == null) 
                  {
                     // Ids without the prefix, or with an unparsable time, get the epoch as their
                     // creation date.
                     dateForObject = new Date(0);
                  }                              

                  entry.creationDate = dateForObject;
                  // Create and add a chain for the EncryptedPrivateKey object
                  Certificate[] chain = findCertificateChain(entry.protectedKey, entry.localKeyId, password, pfx);
               
                  if (chain != null) 
                  { 
                     entry.chain = chain.clone(); 
                  }
                  
                  // The friendly name overrides the id-derived string; engineStore writes each
                  // alias as the friendly name, so stored aliases survive a round trip.
                  aliasForObject = pfx.getFriendlyNameOfShroudedKey(entry.protectedKey, password);               
                  
                  if (aliasForObject == null) 
                  {
                     if (entry.chain == null)
                     {
                        // An entry with no friendly name and no chain gets the next number from
                        // the shared counter.
                        aliasForObject = nextAlias();
                     }
                     else 
                     {
                        // Example: serial 10, subject CN=a and issuer CN=b give 10CN=aCN=b, stored
                        // after lower-casing as 10cn=acn=b.
                        aliasForObject = ((X509Certificate)entry.chain[0]).getSerialNumber().toString() + ((X509Certificate)entry.chain[0]).getSubjectDN().toString() + ((X509Certificate)entry.chain[0]).getIssuerDN().toString();
                     }
                  }
                  
                  entries.put(aliasForObject.toLowerCase(), entry);
               }
            }
         }
         catch (Exception e)
         {  
            // A failure aborts the remaining keys, but entries already put into the map stay
            // there.
            throw new IOException(strings[25] + e.getMessage());
         }
      }
   }
   
   /**
    * Re-creates a private key from its PKCS#8 encoding through the KeyFactory for its algorithm
    * from the provider at index 4.
    */
   private PrivateKey convertPrivateKey(PrivateKey keyIn) throws Exception 
   {  
      PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyIn.getEncoded());
      // Make KeyFactory instance for generating private key object from KeySpec
      KeyFactory keyFact = KeyFactory.getInstance(keyIn.getAlgorithm(), strings[4]);
      return keyFact.generatePrivate(pkcs8KeySpec);  
   }
   
   /**
    * Finds the certificate whose public key pairs with the decrypted private key among those
    * sharing its local key id, then returns it alone if it verifies its own signature, or a list
    * that starts with it and follows issuer names through the same set. Returns null when no
    * certificate shares the id or none matches the key.
    */
   private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo key, byte[] keyAlias, char[] password, PFX pfx) throws Exception 
   {
      Certificate[] returnChain = null;
      
      // Find the chain if there is one. We end up with a returnChain array
      // with items, or without.
      
      // Using the local key identifier attribute of the key, find all the
      // certificates associated with it
      Certificate[] allCerts = pfx.getCertificatesByLocalKeyId(password, keyAlias);
      Certificate keyMatchingCertificate = null;
      String keyAlgorithm;
      
      if (allCerts != null)
      {
         // The key is decrypted with the keystore password and parsed as PKCS#8 before conversion.
         PrivateKeyInfo keyTemp = new PrivateKeyInfo(key.decrypt(password));      
         
         PrivateKey decryptedKey = this.convertPrivateKey(keyTemp);
         keyAlgorithm = decryptedKey.getAlgorithm();
         
         // Loop through the certificates and find a match for this key
         for (Certificate cert : allCerts)
         {
            Signature signature = null;
         
            // The signature algorithm follows the key algorithm: names 17 and 16 use algorithm 19,
            // name 22 uses 21, and name 15 uses 20, all from the provider at index 4.
            if (keyAlgorithm.equalsIgnoreCase(strings[17]) ||
                keyAlgorithm.equalsIgnoreCase(strings[16]))
            {
               signature = Signature.getInstance(strings[19], strings[4]);
            }
            else if (keyAlgorithm.equalsIgnoreCase(strings[22]))
            {
               signature = Signature.getInstance(strings[21], strings[4]);
            }
            else if (keyAlgorithm.equalsIgnoreCase(strings[15]))
            {
               signature = Signature.getInstance(strings[20], strings[4]);
            }
            
            signature.initSign(decryptedKey);
            signature.update(strings[18].getBytes());
            byte[] signedBytes = signature.sign();
            signature.initVerify(cert.getPublicKey());
            signature.update(strings[18].getBytes());
            // The same fixed bytes are signed with the private key and verified with the
            // certificate's public key; the first certificate that verifies is taken as the key's
            // own and the search stops.
            if (signature.verify(signedBytes)) 
            {
               keyMatchingCertificate = cert;
               break;
            }
         }
      }
      
      if (keyMatchingCertificate != null)
      {
         // Attempt to verify the certificate, if it can be verified it is self-signed therefore
         // the returnChain array will have one element
         try
         {
            // A certificate that verifies under its own public key is treated as self-signed,
            // giving a one-element chain.
            keyMatchingCertificate.verify(keyMatchingCertificate.getPublicKey());
            returnChain = new Certificate[] { keyMatchingCertificate };
         }
         catch (Exception e)
         {
            // Otherwise the chain is grown by repeatedly finding, among the id's certificates, one
            // whose subject equals the current issuer.
            boolean isEndOfChain = false;
            Certificate aCertificate;
            
            aCertificate = keyMatchingCertificate;
            LinkedList chainList = new LinkedList();
            chainList.add(keyMatchingCertificate);
            Principal issuer = ((X509Certificate)aCertificate).getIssuerDN();
            
            // Example: leaf issued by CA1, CA1 issued by Root, Root issued by itself gives leaf,
            // CA1, Root; the walk ends at a self-issued certificate or when no subject matches.
            for (int j = 0; !isEndOfChain && j < allCerts.length; j++)
            {
               if (((X509Certificate)allCerts[j]).getSubjectDN().equals(issuer)) 
               {
                  chainList.add(allCerts[j]);
                  issuer = ((X509Certificate)allCerts[j]).getIssuerDN();
                  if (((X509Certificate)allCerts[j]).getSubjectDN().equals(issuer)){ isEndOfChain = true; }
                  // Setting j to -1 makes the next j++ restart the scan from index 0 for the new
                  // issuer.
                  j = -1;
               }
            }
            // The list is copied in order, so the returned array runs from the key's certificate
            // toward the root.
            returnChain = new Certificate[chainList.size()];
            
            for (int i = 0; i < returnChain.length; i++)
            {
               returnChain[i] = (Certificate)chainList.get(i); 
            }
            chainList.clear();
         }
      }   
      
      return returnChain;
   }

  /*
   * Generates a numeric alias for a loaded key entry that has neither a
   * friendly name nor a certificate chain.
   */
   private String nextAlias()
   {
      // Incrementing before formatting makes the first generated alias "1", then "2", and so on.
      aliasCounter++;
      return String.valueOf(aliasCounter);
   }

   /**
    * The strings array follows. 
    */
   private static final String[] strings; 

   // Decodes the string table.
   static 
   {
     // Builds the 31-entry string table: i0 walks from 0 to 30, the first switch picks the literal
     // for that index and the second stores the transformed result at the same index, then
     // advances, leaving the loop after index 30.
     String[] s=new String[31];
     int i0=0;
     decode:
     while(true) 
       {
         String key="";
         switch(i0)
         {
           case 0:
              key="";
              break;
           case 1:
              key="";
              break;
           case 2:
              key="";
              break;
           case 3:
              key="";
              break;
           case 4:
              key="";
              break;
           case 5:
              key="";
              break;
           case 6:
              key="";
              break;
           case 7:
              key="";
              break;
           case 8:
              key="";
              break;
           case 9:
              key="";
              break;
           case 10:
              key="";
              break;
           case 11:
              key="";
              break;
           case 12:
              key="";
              break;
           case 13:
              key="";
              break;
           case 14:
              key="";
              break;
           case 15:
              key="";
              break;
           case 16:
              key="";
              break;
           case 17:
              key="";
              break;
           case 18:
              key="";
              break;
           case 19:
              key="";
              break;
           case 20:
              key="";
              break;
           case 21:
              key="";
              break;
           case 22:
              key="";
              break;
           case 23:
              key="";
              break;
           case 24:
              key="";
              break;
           case 25:
              key="";
              break;
           case 26:
              key="";
              break;
           case 27:
              key="";
              break;
           case 28:
              key="";
              break;
           case 29:
              key="";
              break;
           case 30:
              key="";
              break;
         }
         // Each literal passes through xorChars first and then xorString.
         String j=xorString(xorChars(key));
         switch(i0)
         {
           case 0:
              s[0]=j;
              i0=1;
              break;
           case 1:
              s[1]=j;
              i0=2;
              break;
           case 2:
              s[2]=j;
              i0=3;
              break;
           case 3:
              s[3]=j;
              i0=4;
              break;
           case 4:
              s[4]=j;
              i0=5;
              break;
           case 5:
              s[5]=j;
              i0=6;
              break;
           case 6:
              s[6]=j;
              i0=7;
              break;
           case 7:
              s[7]=j;
              i0=8;
              break;
           case 8:
              s[8]=j;
              i0=9;
              break;
           case 9:
              s[9]=j;
              i0=10;
              break;
           case 10:
              s[10]=j;
              i0=11;
              break;
           case 11:
              s[11]=j;
              i0=12;
              break;
           case 12:
              s[12]=j;
              i0=13;
              break;
           case 13:
              s[13]=j;
              i0=14;
              break;
           case 14:
              s[14]=j;
              i0=15;
              break;
           case 15:
              s[15]=j;
              i0=16;
              break;
           case 16:
              s[16]=j;
              i0=17;
              break;
           case 17:
              s[17]=j;
              i0=18;
              break;
           case 18:
              s[18]=j;
              i0=19;
              break;
           case 19:
              s[19]=j;
              i0=20;
              break;
           case 20:
              s[20]=j;
              i0=21;
              break;
           case 21:
              s[21]=j;
              i0=22;
              break;
           case 22:
              s[22]=j;
              i0=23;
              break;
           case 23:
              s[23]=j;
              i0=24;
              break;
           case 24:
              s[24]=j;
              i0=25;
              break;
           case 25:
              s[25]=j;
              i0=26;
              break;
           case 26:
              s[26]=j;
              i0=27;
              break;
           case 27:
              s[27]=j;
              i0=28;
              break;
           case 28:
              s[28]=j;
              i0=29;
              break;
           case 29:
              s[29]=j;
              i0=30;
              break;
           case 30:
              s[30]=j;
              break decode;
      }
    }
     // The static field is assigned only once, after all 31 slots are filled.
     strings=s;
  }
  /**
   * Only a one-character string has its character XORed with 67; longer or empty strings come back
   * as their toCharArray copy unchanged.
   */
  static private char[] xorChars(String s)
  {
    char[] chars=s.toCharArray();
    if (chars.length == 1)
      chars[0]^=(char)67;
      return(chars);
    }
  /**
   * XORs each character in place with a mask chosen by its index modulo 5, working from the last
   * index down to 0, and returns the interned result. For example, index 7 gives 7 % 5 = 2 and
   * mask 3, while index 9 gives 4 and falls to the default mask 67; an empty array returns an
   * empty string.
   */
  static private String xorString(char[] chars)
  {
    int len=chars.length;
    char[] d;
    char[] e;
    for(e=d=chars; len -->0;)
    {
      int i=len;
      char c=d[i];
      int keyIndex=i % 5;
      int maskIndex;
      switch(keyIndex)
      {
        case 0:
           maskIndex=96;
           break;
        case 1:
           maskIndex=126;
           break;
        case 2:
           maskIndex=3;
           break;
        case 3:
           maskIndex=73;
           break;
        default:
           maskIndex=67;
           break;
      }
      int mask=maskIndex;
      // d and e both point to the input array, so the result is written back over it.
      e[i]=(char)(c^mask);
      }
    return(String.valueOf(e).intern()); 
   }

   /**
    * A private key: its encrypted form, chain, date and local key id.
    */
   private static final class KeyEntry
   {
      /**
       * Owning keystore, fixed at construction.
       */
      final PKCS12KeyStoreV2 keyStore;
      EncryptedPrivateKeyInfo protectedKey;
      /**
       * Ordered from the key's own certificate toward the root, or null when the entry has none.
       */
      Certificate[] chain;
      /**
       * engineSetKeyEntry leaves this null; engineLoad fills it from the local key id or with the
       * epoch.
       */
      Date creationDate;
      /**
       * Shared by the key and its certificates in the PFX, which is how engineLoad groups them
       * again.
       */
      byte[] localKeyId;

      KeyEntry(PKCS12KeyStoreV2 keyStore)
      {
         this.keyStore = keyStore;
      }
   }
}
