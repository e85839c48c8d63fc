/*
 * Treats every certificate in the given set whose subject equals its issuer as a trust anchor,
 * makes the whole set searchable, and asks the JDK's PKIX builder for a path to the target
 * certificate. On success it keeps the path and its anchor for getChain and getRoot; before that,
 * and after a failed build, both stay as they were.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a certificate's chain from a set of certificates with the JDK's
 * PKIX path builder; the self-signed certificates of the set are the
 * roots. Revocation is not checked.
 */
final class CertChainBuilder {

    private List<? extends Certificate> chain = null;
    private X509Certificate root = null;

    /**
     * Builds the chain of <code>cert</code> from <code>certs</code>.
     *
     * @exception CertificateException if no chain to a root is found
     * @exception InvalidAlgorithmParameterException if the set holds no root
     */
    void buildChain(X509Certificate cert, Collection<?> certs)
            throws CertificateException, InvalidAlgorithmParameterException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object o : certs) {
            // Every element must be an X509Certificate; any other object makes the cast throw.
            X509Certificate c = (X509Certificate)o;
            // Self-signed by name only: the signature is not checked here.
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
                // No name constraints are attached to the anchor.
                anchors.add(new TrustAnchor(c, null));
            }
        }
        X509CertSelector target = new X509CertSelector();
        // The builder must end its path at exactly this certificate.
        target.setCertificate(cert);
        // Throws InvalidAlgorithmParameterException when no self-signed certificate was found,
        // since the anchor set is then empty.
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        params.setRevocationEnabled(false);
        try {
            // The store holds the whole set, roots included, so intermediates are found among the
            // same certificates.
            params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)
                CertPathBuilder.getInstance("PKIX").build(params);
            // The PKIX path starts at the target and leaves the trust anchor out.
            chain = result.getCertPath().getCertificates();
            root = result.getTrustAnchor().getTrustedCert();
        } catch (java.security.GeneralSecurityException e) {
            // Every builder or store failure is reported as CertificateException and keeps its
            // cause.
            throw new CertificateException("no chain to a root: " + e.getMessage(), e);
        }
    }

    /**
     * The chain from the certificate up to, not including, its root.
     */
    List<? extends Certificate> getChain() {
        return chain;
    }

    /**
     * The root of the chain.
     */
    Certificate getRoot() {
        return root;
    }
}
