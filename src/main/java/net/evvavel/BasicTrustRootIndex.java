/*
 * Indexes trusted certificates by subject name and, for a given certificate, finds the trusted one
 * that signed it. The constructor groups certificates under their subject principal.
 * findTrustedIssuer looks up the given certificate's issuer name, then checks its signature
 * against each candidate's public key.
 */
package net.evvavel;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
    /**
     * Linked collections keep insertion order for subjects and for each set, so candidates are
     * tried in the order they were passed in; equal certificates collapse into one entry.
     */
    public final LinkedHashMap<X500Principal, Set<X509Certificate>> subjectToCerts = new LinkedHashMap<>();

    public BasicTrustRootIndex(X509Certificate... x509CertificateArr) {
        for (X509Certificate x509Certificate : x509CertificateArr) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Set<X509Certificate> set = this.subjectToCerts.get(subjectX500Principal);
            if (set == null) {
                set = new LinkedHashSet<>(1);
                this.subjectToCerts.put(subjectX500Principal, set);
            }
            set.add(x509Certificate);
        }
    }

    @Override
    public final X509Certificate findTrustedIssuer(X509Certificate x509Certificate) {
        // A matching name alone is not enough; the signature check below decides which candidate,
        // if any, is returned.
        Set<X509Certificate> set = this.subjectToCerts.get(x509Certificate.getIssuerX500Principal());
        if (set == null) {
            return null;
        }
        Iterator<X509Certificate> it = set.iterator();
        while (it.hasNext()) {
            X509Certificate next = it.next();
            PublicKey publicKey = next.getPublicKey();
            // A failed verify moves on to the next certificate with that subject; the result is
            // null when none verifies or no subject matches.
            try {
                x509Certificate.verify(publicKey);
                return next;
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two indexes are equal when their subject-to-certificate maps are equal, and hashCode
        // comes from the same map.
        return obj == this || ((obj instanceof BasicTrustRootIndex) && ((BasicTrustRootIndex) obj).subjectToCerts.equals(this.subjectToCerts));
    }

    @Override
    public final int hashCode() {
        return this.subjectToCerts.hashCode();
    }
}
