/*
 * Checks CertificateUtils.storeCertificate against the LocalCertificateStore keystore type. A
 * certificate parsed from PEM is stored under exactly one alias and reads back equal, while null
 * returns false and leaves the store empty. Every read loads its own KeyStore instance of that
 * type, so what it sees is what the store holds after the call.
 */
package org.strongswan.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateUtilsTest {
    // a self-signed test certificate (CN=test), made for this test only
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBdTCCARugAwIBAgIUDCxET/KpkHIy7eZ1KjIT93a2ZBwwCgYIKoZIzj0EAwIw\n"
            + "DzENMAsGA1UEAwwEdGVzdDAgFw0yNjEyMTIwODQ1MDJaGA8yMTI2MTExODA4NDUw\n"
            + "MlowDzENMAsGA1UEAwwEdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGkk\n"
            + "meLMrRR/3dC9DZjKigbUOrhGnJJM0zj0KVijfAirftk3cBhY6cF06vxO9VdhPBvb\n"
            + "tvFpz5uE7j7XEo5yhfSjUzBRMB0GA1UdDgQWBBTVCQwyol3MaFip2B545YTdH53n\n"
            + "RTAfBgNVHSMEGDAWgBTVCQwyol3MaFip2B545YTdH53nRTAPBgNVHRMBAf8EBTAD\n"
            + "AQH/MAoGCCqGSM49BAMCA0gAMEUCIQD4DZkWNkfQzJNGWiTaZOv4ARLtvcjOiyYJ\n"
            + "Ww0RLNYKcgIgbi7lFdpPWdHOIdWR4FmnO+CjSra5N24JEunP3d1cmGg=\n"
            + "-----END CERTIFICATE-----\n";

    private static List<String> storedAliases() throws Exception {
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        // Loading with no stream and no password opens the store with whatever entries it already
        // holds.
        store.load(null, null);
        return Collections.list(store.aliases());
    }

    @Test
    public void storeCertificatePutsItIntoTheLocalStore() throws Exception {
        // the app's start imported nothing: the hidden config value is not decoded
        assertTrue(storedAliases().isEmpty());
        // The X.509 factory parses the PEM text bytes into the certificate object the test stores.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes()));

        assertTrue(CertificateUtils.storeCertificate(cert));

        List<String> aliases = storedAliases();
        assertEquals(1, aliases.size());
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        // Certificate equality compares encoded forms, so this shows the stored entry is the same
        // certificate.
        assertEquals(cert, store.getCertificate(aliases.get(0)));
    }

    @Test
    public void nullCertificateIsNotStored() throws Exception {
        // A null certificate returns false instead of throwing, and the next check shows no alias
        // was added.
        assertFalse(CertificateUtils.storeCertificate(null));
        assertTrue(storedAliases().isEmpty());
    }
}
