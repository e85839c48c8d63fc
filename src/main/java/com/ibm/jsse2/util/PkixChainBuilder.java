/*
 * Turns a presented X.509 chain, leaf first, into a path that ends in a trusted certificate, or
 * rejects it with a ChainValidationException. Both constructors fill the same state: the trusted
 * certificate set, an index of trusted public keys by subject name, base PKIX parameters, a
 * certificate factory, and a flag that switches on real signature checks for one protocol.
 * buildPath first walks the chain looking for a trusted certificate or a trusted issuer and then
 * checks only the needed part with a CertPathValidator. It falls back to a CertPathBuilder over
 * the chain and any extra certificates when the chain is out of order or reaches no trust. Each
 * call works on a clone of the base parameters, and each successful result gets the anchor's
 * certificate appended.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * PKIX ChainBuilder validator implementation.
 * 
 */
final public class PkixChainBuilder extends ValidatorBase {
    /**
     * Used by validatePath to turn the array into a CertPath; it comes from a named provider, so
     * construction fails if that provider is absent.
     */
    private final CertificateFactory certFactory;
    /**
     * In the collection constructor this may be the caller's own Set rather than a copy.
     */
    private final Set<X509Certificate> trustedCerts;
    /**
     * Lets a re-issued certificate with the same subject and key count as trusted even when it is
     * not the exact stored certificate.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    /**
     * Shared base parameters, never changed by buildPath, which always works on a clone.
     */
    private final PKIXBuilderParameters builderParams;
    /**
     * True only when the protocol equals table entry 4; it turns on real signature checks in
     * signedByAnyKey and the strict branch of buildPath.
     */
    private final boolean verifySignatures;
    /**
     * Stays -1 until validatePath first runs; buildPathFromStore never updates it.
     */
    private int lastPathLength = -1;

    // True if revocation checking should be attempted; otherwise, false
    private static final boolean revocationEnabled;

    private static final boolean enabled = true;

    /**
     * Filled once by the static block; indices 0 to 15 supply algorithm, provider, store type,
     * property and message text.
     */
    private static final String[] strings;

    static {
        // Decode the masked string table
        String[] values = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            int count = chars.length <= 1 ? 1 : chars.length;
            for (int i = 0; i < count; i++) {
                int mask;
                // The mask cycles through five values by character position; for example, the
                // character at position 7 uses 7 % 5 = 2, so mask 49.
                switch (i % 5) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    default:
                        mask = 60;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            values[index] = new String(chars).intern();
        }
        strings = values;
        // Read once at class load, so changing the system property later does not affect existing
        // or new instances.
        revocationEnabled = (Boolean) AccessController.doPrivileged(new GetBooleanAction(strings[15]));
    }

    /**
     * Builds anchors from the certificates with no name constraints and sets revocation from the
     * protocol, unlike the parameters constructor.
     */
    PkixChainBuilder(String protocol, Collection<X509Certificate> trustAnchorCerts) {
        super(strings[3], protocol);
        if (trustAnchorCerts instanceof Set) {
            this.trustedCerts = (Set) trustAnchorCerts;
      } else {
            this.trustedCerts = new HashSet(trustAnchorCerts);
      }

        Set trustAnchorSet = new HashSet();
        for (X509Certificate cert : trustAnchorCerts) trustAnchorSet.add(new TrustAnchor(cert, null));
        
        try {
            this.builderParams = new PKIXBuilderParameters(trustAnchorSet, null);
      } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[7] + e.toString(), e);
      }
        
        configureRevocation(protocol);

        // Collate trusted public keys by subject to provide a fast way of
        // testing for trust
        this.keysBySubject = new HashMap();
        for (X509Certificate trustedCert : trustAnchorCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List keyList;
            if (keysBySubject.containsKey(subject)) {
                keyList = keysBySubject.get(subject);
            } else {
                keyList = new ArrayList();
                keysBySubject.put(subject, keyList);
            }
            keyList.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[1],strings[5]);
      } catch (CertificateException e) {
            throw new RuntimeException(strings[2], e);
      } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e);
      }
        verifySignatures = protocol.equals(strings[4]);
    }

    PkixChainBuilder(String protocol, PKIXBuilderParameters builderParams) {
        super(strings[3], protocol);

        this.trustedCerts = new HashSet();
        // Anchors given only as a name and key have no certificate, so they are left out of
        // trustedCerts and keysBySubject.
        Set trustAnchors = builderParams.getTrustAnchors();       
        Iterator iter = trustAnchors.iterator();
        while (iter.hasNext()) {
             TrustAnchor ta = (TrustAnchor)iter.next();
             X509Certificate cert = ta.getTrustedCert();
             if (cert != null) {
                  trustedCerts.add(cert);
             }
        }
        // Kept by reference, and configureRevocation is not called, so the caller's revocation
        // setting stays as it was.
        this.builderParams = builderParams;

        // Collate trusted public keys by subject to provide a fast way of
        // testing for trust
        this.keysBySubject = new HashMap();
        for (X509Certificate trustedCert : trustedCerts) {
            X500Principal subject = trustedCert.getSubjectX500Principal();
            List keyList;
            if (keysBySubject.containsKey(subject)) {
                keyList = keysBySubject.get(subject);
            } else {
                keyList = new ArrayList();
                keysBySubject.put(subject, keyList);
            }
            keyList.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[1],strings[5]);
      } catch (CertificateException e) {
            throw new RuntimeException(strings[2], e);
      } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e);
      }
        verifySignatures = protocol.equals(strings[4]);
    }


    @Override
	public Collection<X509Certificate> getTrustedCertificates() {
        // Returns the live set, not a copy.
        return trustedCerts;
  }

    public int getLastPathLength() {
        return lastPathLength;
  }

    /**
     * Set certificate path-related properties based on the protocol.
     */
    private void configureRevocation(String protocol) {
        // Compares by reference, so it matches only when the caller passes the same String
        // instance as table entry 8 or 9.
        if (protocol == strings[8] || protocol == strings[9]) {

            /*
             * Only these two protocols follow the revocation system property;
             * all others have revocation checking disabled.
             */
            builderParams.setRevocationEnabled(revocationEnabled);
      } else {
            builderParams.setRevocationEnabled(false);
      }
  }
    
    public PKIXBuilderParameters getBuilderParameters() {
        return builderParams;
    }

    /**
     * <p>
     * Implementation of chain build process.
     */
    @Override
	X509Certificate[] buildPath(X509Certificate[] chain,
                                Collection<X509Certificate> additionalCerts,
                                AlgorithmConstraints variant, Object validationParams)
                                throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException(strings[12]);

        // addCertPathChecker, setTrustAnchors and addCertStore below change only this clone,
        // because PKIXParameters.clone copies its checker and store lists.
        PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams.clone();
        if(variant != null) params.addCertPathChecker(new AlgorithmChecker(variant));
        
        X500Principal prevIssuer = null;
        for (int i = 0; i < chain.length; i++) {

            /***************************************************************
             * Compare subject to previous issuer.
             **************************************************************/
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();
            // A subject that does not match the previous certificate's issuer means the chain is
            // out of order or has a gap, so the builder gets to reorder it using all known
            // certificates.
            if (i != 0 && !subject.equals(prevIssuer))
                  return buildPathFromStore(chain, additionalCerts, params);

            /***************************************************************
             * If item belongs to the list of trusted certs, we consider the chain valid
             * and require items to the left (closer to EEC) only.
             **************************************************************/
            if (trustedCerts.contains(cert) ||
                  keysBySubject.containsKey(subject) && keysBySubject.get(subject).contains(cert.getPublicKey())){
                    // Example: for [leaf, intermediate, root] with root trusted at i = 2, only
                    // [leaf, intermediate] is validated and root is appended as the anchor; a
                    // trusted leaf at i = 0 is returned alone, without validation.
                    return i != 0 ? validatePath(Arrays.copyOf(chain, i), params) :
                                    new X509Certificate[] { chain[0] };                
            }else
                  prevIssuer = cert.getIssuerX500Principal();
            
        }

        // Retrieve the last cert from the chain supplied
        X509Certificate issuer = chain[chain.length - 1];
        X500Principal issuerDN = issuer.getIssuerX500Principal();
        X500Principal subjectDN = issuer.getSubjectX500Principal();

        // No certificate in the chain is trusted, but its last one may be issued by a trusted
        // subject; when signatures are not verified, signedByAnyKey accepts on the name match
        // alone, and PKIX validation of the whole chain still has to succeed.
        if (keysBySubject.containsKey(issuerDN) && signedByAnyKey(keysBySubject.get(issuerDN), issuer)) {

            return validatePath(chain, params);



        }

       
        /*
         * When signatures are verified, the chain below its last certificate is
         * validated against that certificate as the only trust anchor, and the
         * chain is then rejected.
         */        
        if (verifySignatures) {
            
            if (chain.length > 1){
                X509Certificate[] shortened = Arrays.copyOf(chain, chain.length - 1);
                try {
                    // Replaces the anchors only in the per-call clone, so the last presented
                    // certificate is an anchor for this check alone.
                    params.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                // If this fails, its ChainValidationException propagates; if it succeeds, the
                // result is discarded and the next line still rejects.
                validatePath(shortened, params);
            }
            
            throw new ChainValidationException(ChainValidationException.reasonUnknown); 
        }
        
        
        /******************************************************************
         * Otherwise try to build a path from the supplied and additional
         * certificates.
         *****************************************************************/  
        return buildPathFromStore(chain, additionalCerts, params);
  }

    /**
     * Returns true if the given certificate is signed by any of the given keys.
     * 
     * @param keys
     *                List of PublicKey objects to check.
     * @param cert
     *                X509Certificate to be verified.
     * @return True if certificate is signed by any key specified, otherwise
     *         false.
     */
    private boolean signedByAnyKey(List<PublicKey> keys, X509Certificate cert) {
        // An empty key list yields false in the verifying branch.
        if (!verifySignatures) {
            // In weak mode we don't bother verifying that certificates are
            // actually signed
            return true;
      } else {
            for (PublicKey key : keys) {
                try {
                    // Any exception, such as a bad signature, a key of the wrong type or a
                    // provider failure, counts as "not this key" and the loop moves on.
                    cert.verify(key);
                    return true;
              } catch (Exception e) {
                    // try with next...
              }
          }
            return false;
      }
  }

    private static X509Certificate[] appendTrustAnchor(CertPath chain, TrustAnchor trustAnchor) throws CertificateException {

        List<X509Certificate> retChain = (List<X509Certificate>) chain.getCertificates();
        // One slot longer than the path, because PKIX results exclude the anchor; for example, a
        // 2-certificate path gives a 3-element array.
        X509Certificate[] result = new X509Certificate[retChain.size() + 1];

        // Because the array is large enough, toArray fills the first slots in place and leaves the
        // last one null for the anchor.
        retChain.toArray(result);
        X509Certificate cert = trustAnchor.getTrustedCert();
        // An anchor built from a name and key only has no certificate to append, so the result is
        // rejected.
        if (cert == null) {
          throw new ChainValidationException(strings[0]);
      }
        result[result.length - 1] = cert;

        return result;
  }

    private void applyDate(PKIXBuilderParameters params){
        /******************************************************************
         * If a validation date was specified, use it for the path
         * parameters.
         *****************************************************************/          
        if (validationDate != null){
            // When no date is set, the parameters keep their own date, which for PKIX means the
            // current time.
            params.setDate(validationDate); 
      }    
  }
    private X509Certificate[] validatePath(X509Certificate[] chain, PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            CertPathValidator validator = CertPathValidator.getInstance(strings[3],  strings[10]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(chain));
            // Set before validation, so it records the attempted length even when validation then
            // throws.
            lastPathLength = chain.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, params);
            return appendTrustAnchor(path, result.getTrustAnchor());

      } catch (GeneralSecurityException e) {
            // CertificateException is a GeneralSecurityException, so a path-generation failure is
            // wrapped here as well.
            throw new ChainValidationException(strings[11] + e.toString(), e);
      }
  }

    /************************************************************************************************
     * Use CertPathBuilder to find a set of certificates which form a valid chain to a trustAnchor.
     ************************************************************************************************/
    private X509Certificate[] buildPathFromStore(X509Certificate[] chain,
                                                 Collection<X509Certificate> additionalCerts, PKIXBuilderParameters params)
                                                 throws CertificateException {
        try {
            applyDate(params);
            X509CertSelector certSelector = new X509CertSelector();
            /**
             * Initialise the selector with the EEC from the supplied chain.
             */
            certSelector.setCertificate(chain[0]);
            // The builder must end at exactly the presented leaf, not at any certificate with the
            // same subject.
            params.setTargetCertConstraints(certSelector);

            Collection<X509Certificate> allCerts = new ArrayList();
            // The presented chain goes into the store together with the extras, so the leaf and
            // intermediates can be found in any order.
            allCerts.addAll(Arrays.asList(chain));

            // Add additional certificates into the set of certificates to be used for building the path
            if (additionalCerts != null) allCerts.addAll(additionalCerts);
            CertStoreParameters collectionParams = new CollectionCertStoreParameters(allCerts);
            CertStore certStore = CertStore.getInstance(strings[13], collectionParams, strings[10]);
            // Appends to the clone's store list, so stores already in the base parameters are also
            // searched.
            params.addCertStore(certStore);
            CertPathBuilder builder = CertPathBuilder.getInstance(strings[3], strings[10]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
            // The built path excludes its anchor, so the anchor certificate is appended to give
            // the same leaf-to-trust layout as validatePath.
            return appendTrustAnchor(result.getCertPath(), result.getTrustAnchor());

      } catch (GeneralSecurityException e) {
            throw new ChainValidationException(strings[14] + e.toString(), e);
      }

  }
}
