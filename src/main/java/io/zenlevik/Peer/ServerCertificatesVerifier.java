/*
 * Parses a byte array holding one or more encoded X.509 certificates into a chain and checks it
 * against the platform's default trust anchors. It returns true only when the default X509 trust
 * manager accepts the chain. Empty or null input, a parse failure, a non-X.509 entry, a missing
 * trust manager or a rejected chain all give false.
 */
package io.zenlevik.Peer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ServerCertificatesVerifier {

    private static final String TAG = "ZenleVikAndroid_" + ServerCertificatesVerifier.class.getSimpleName();

    /**
     * The first parsed certificate is treated as the server's leaf certificate. The algorithm of
     * its public key is passed as the auth type.
     */
    boolean verify(byte[] certificates) {
        if (certificates == null || certificates.length == 0) {
            return false;
        }

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            return false;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(certificates);
        try {
            Collection<? extends Certificate> chain = cf.generateCertificates(is);
            if (chain.isEmpty()) {
                return false;
            }
            // The array is sized from the parsed collection and filled in iteration order, so the
            // chain order follows the order in the input bytes.
            X509Certificate[] x509Chain = new X509Certificate[chain.size()];
            int i = 0;
            for (Certificate c : chain) {
                if (!(c instanceof X509Certificate)) {
                    return false;
                }
                x509Chain[i++] = (X509Certificate) c;
            }
            // verify the chain against the platform's trusted certificate authorities.
            X509TrustManager trustManager = getDefaultTrustManager();
            if (trustManager == null) {
                return false;
            }
            // A rejected chain makes checkServerTrusted throw CertificateException, which the
            // catch below turns into false.
            trustManager.checkServerTrusted(x509Chain, x509Chain[0].getPublicKey().getAlgorithm());
        } catch (CertificateException e) {
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        // Reached only when parsing and the trust check both finished without an exception.
        return true;
    }

    /**
     * Passing a null KeyStore initialises the factory with the system's default trust anchors. The
     * first X509TrustManager found is returned; if there is none, or initialisation fails, the
     * result is null.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
        }
        return null;
    }
}
