/*
 * Rebuilds a presented certificate chain into a path from the leaf to a trusted certificate, using
 * the TrustRootIndex. clean starts from the first certificate and extends the path one step at a
 * time. Each step appends either the trusted issuer the index finds or an unused presented
 * certificate that verifies the last one. It stops at a self-signed trusted root, or when nothing
 * more fits after a trusted certificate was reached, and gives up after nine steps.
 */
package net.evvavel;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class CertificateChainCleaner extends ChainCleaner {
    public final TrustRootIndex trustRootIndex;

    public CertificateChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    @Override
    public final List clean(String str, List list) throws SSLPeerUnverifiedException {
        boolean verified;
        boolean selfSigned;
        // Working copy of the presented chain: certificates moved into the result are removed, so
        // none is used twice.
        ArrayDeque arrayDeque = new ArrayDeque(list);
        ArrayList arrayList = new ArrayList();
        arrayList.add(arrayDeque.removeFirst());
        boolean foundTrustedCertificate = false;
        for (int i = 0; i < 9; i++) {
            X509Certificate x509Certificate = (X509Certificate) arrayList.get(arrayList.size() - 1);
            X509Certificate trustedIssuer = this.trustRootIndex.findTrustedIssuer(x509Certificate);
            if (trustedIssuer != null) {
                // A leaf that is itself the trusted certificate is not added a second time.
                if (arrayList.size() > 1 || !x509Certificate.equals(trustedIssuer)) {
                    arrayList.add(trustedIssuer);
                }
                // Self-signed here means issuer equals subject and the certificate's own key
                // verifies it; reaching one completes the path.
                if (trustedIssuer.getIssuerDN().equals(trustedIssuer.getSubjectDN())) {
                    try {
                        trustedIssuer.verify(trustedIssuer.getPublicKey());
                        selfSigned = true;
                    } catch (GeneralSecurityException e) {
                        selfSigned = false;
                    }
                } else {
                    selfSigned = false;
                }
                if (selfSigned) {
                    return arrayList;
                }
                // Once a trusted certificate is on the path, running out of presented certificates
                // later counts as success.
                foundTrustedCertificate = true;
            } else {
                Iterator it = arrayDeque.iterator();
                while (true) {
                    if (it.hasNext()) {
                        X509Certificate x509Certificate2 = (X509Certificate) it.next();
                        // A candidate must name the last certificate's issuer as its subject, and
                        // its key must verify that certificate's signature.
                        if (x509Certificate.getIssuerDN().equals(x509Certificate2.getSubjectDN())) {
                            try {
                                x509Certificate.verify(x509Certificate2.getPublicKey());
                                verified = true;
                            } catch (GeneralSecurityException e2) {
                                verified = false;
                            }
                        } else {
                            verified = false;
                        }
                        if (verified) {
                            it.remove();
                            arrayList.add(x509Certificate2);
                            break;
                        }
                    } else if (foundTrustedCertificate) {
                        return arrayList;
                    } else {
                        throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + x509Certificate);
                    }
                }
            }
        }
        // Reached only after nine iterations without returning.
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + arrayList);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj == this || ((obj instanceof CertificateChainCleaner) && ((CertificateChainCleaner) obj).trustRootIndex.equals(this.trustRootIndex));
    }

    @Override
    public final int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}
