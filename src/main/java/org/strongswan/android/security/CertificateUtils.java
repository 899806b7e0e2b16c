/*
 * Decrypts a configuration value, parses it as an X.509 certificate, saves it to the local
 * certificate store and resets the trusted certificate manager.
 */
package org.strongswan.android.security;

import android.content.Context;

import com.logging.util.Logger;
import com.free.base.utils.ConfigUtils;
import com.free.base.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.strongswan.android.logic.TrustedCertificateManager;

public class CertificateUtils {
	/* decodes the bundled certificate and adds it to the local certificate store */
	public static void importMyCertificate(Context context) {
		// Stays null if decrypting or parsing throws; storeCertificate still runs with it.
		X509Certificate cert = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			String keys = CryptoUtils.decrypt(ConfigUtils.getValue("ike_readme"));
			cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(keys.getBytes()));
			Logger.info("证书导入成功...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		storeCertificate(cert);
	}

	public static boolean storeCertificate(X509Certificate cert) {
		try {
			KeyStore store = KeyStore.getInstance("LocalCertificateStore");
			// KeyStore requires load before entries are set; null arguments mean there is no
			// stream to read.
			store.load(null, null);
			store.setCertificateEntry(null, cert);
			// Reached only when the entry was set; any exception skips it and returns false.
			TrustedCertificateManager.getInstance().reset();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
