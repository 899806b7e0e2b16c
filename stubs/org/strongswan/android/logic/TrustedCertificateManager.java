// Stand-in for strongSwan's TrustedCertificateManager, which is not served: keeps the certificates of
// the "LocalCertificateStore" key store by alias; reset() reloads them after the store changed.
package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static TrustedCertificateManager instance;
    private Map<String, X509Certificate> certificates = new HashMap<>();

    public static synchronized TrustedCertificateManager getInstance() {
        if (instance == null) {
            instance = new TrustedCertificateManager();
        }
        return instance;
    }

    public synchronized void reset() {
        Map<String, X509Certificate> loaded = new HashMap<>();
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            for (String alias : Collections.list(store.aliases())) {
                loaded.put(alias, (X509Certificate) store.getCertificate(alias));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        certificates = loaded;
    }
}
