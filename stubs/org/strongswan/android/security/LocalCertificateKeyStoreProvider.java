// Stand-in for strongSwan's local certificate key-store provider, which is not served: registers the
// "LocalCertificateStore" KeyStore type (LocalCertificateKeyStoreSpi).
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {

    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore for certificates the user imported");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
