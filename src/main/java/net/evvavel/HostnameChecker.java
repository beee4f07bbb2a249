/*
 * Decides whether the peer's certificate is valid for the host name used to connect. verify takes
 * the first peer certificate, and matchesHost compares the host with the certificate's subject
 * alternative names. For an IP literal it uses IP-address entries (type 7) with case-insensitive
 * equality. For other hosts it uses DNS-name entries (type 2) through matchesWildcardPattern.
 */
package net.evvavel;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.ThreadUtils;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class HostnameChecker implements HostnameVerifier {
    public static final HostnameChecker INSTANCE = new HostnameChecker();

    @Override
    public final boolean verify(String str, SSLSession sSLSession) {
        try {
            // Element 0 is the peer's own certificate. An SSLException, including an unverified
            // peer, yields false rather than propagating.
            return matchesHost(str, (X509Certificate) sSLSession.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

    public static boolean matchesHost(String str, X509Certificate x509Certificate) {
        // When the host is an IP literal, DNS-name entries are never consulted.
        if (ThreadUtils.IP_ADDRESS_PATTERN.matcher(str).matches()) {
            for (String str2 : getSubjectAltNamesOfType(x509Certificate, 7)) {
                if (str.equalsIgnoreCase(str2)) {
                    return true;
                }
            }
            return false;
        }
        // Locale.US keeps lowercasing free of locale-specific rules, such as the Turkish dotted
        // and dotless i.
        String lowerCase = str.toLowerCase(Locale.US);
        for (String str3 : getSubjectAltNamesOfType(x509Certificate, 2)) {
            if (matchesWildcardPattern(lowerCase, str3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry is a [type, value] list; entries shorter than two, of another type, or with a
     * null value are skipped. A certificate with no such names, or one that fails to parse, yields
     * an empty list.
     */
    public static List<String> getSubjectAltNamesOfType(X509Certificate x509Certificate, int i) {
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.emptyList();
            }
            for (List<?> list : subjectAlternativeNames) {
                if (!(list == null || list.size() < 2)) {
                    Integer num = (Integer) list.get(0);
                    if (!(num == null || num.intValue() != i)) {
                        String str = (String) list.get(1);
                        if (str != null) {
                            arrayList.add(str);
                        }
                    }
                }
            }
            return arrayList;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private static boolean matchesWildcardPattern(String str, String str2) {
        // An empty name, a leading dot or a trailing double dot on either side rejects the match.
        if (str == null || str.length() == 0 || str.startsWith(".") || str.endsWith("..") || str2 == null || str2.length() == 0 || str2.startsWith(".") || str2.endsWith("..")) {
            return false;
        }
        // Both sides get a trailing dot, so "a.com" and "a.com." compare equal.
        if (!str.endsWith(".")) {
            str = str + '.';
        }
        if (!str2.endsWith(".")) {
            str2 = str2 + '.';
        }
        String lowerCase = str2.toLowerCase(Locale.US);
        if (!lowerCase.contains("*")) {
            return str.equals(lowerCase);
        }
        // A wildcard is allowed only as the whole leftmost label, and only once (42 is '*'). A
        // bare "*." is rejected, and the host must be at least as long as the pattern.
        if (!lowerCase.startsWith("*.") || lowerCase.indexOf(42, 1) != -1 || str.length() < lowerCase.length() || "*.".equals(lowerCase)) {
            return false;
        }
        String substring = lowerCase.substring(1);
        if (!str.endsWith(substring)) {
            return false;
        }
        // The part covered by the wildcard must hold no dot (46). With pattern "*.b.com.", suffix
        // ".b.com." has 7 characters. Host "a.b.com." gives length 1, and lastIndexOf('.', 0) is
        // -1, so it matches. Host "x.a.b.com." gives length 3 and finds '.' at 1, so it fails.
        int length = str.length() - substring.length();
        return length <= 0 || str.lastIndexOf(46, length + -1) == -1;
    }

    /**
     * IP-address entries come first, then DNS-name entries, each in certificate order.
     */
    public static ArrayList getSubjectAltNames(X509Certificate x509Certificate) {
        List<String> subjectAltNamesOfType = getSubjectAltNamesOfType(x509Certificate, 7);
        List<String> subjectAltNamesOfType2 = getSubjectAltNamesOfType(x509Certificate, 2);
        ArrayList arrayList = new ArrayList(subjectAltNamesOfType.size() + subjectAltNamesOfType2.size());
        arrayList.addAll(subjectAltNamesOfType);
        arrayList.addAll(subjectAltNamesOfType2);
        return arrayList;
    }
}
