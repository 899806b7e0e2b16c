// Stand-in for strongSwan's "LocalCertificateStore" key store, which is not served: keeps X.509
// certificates (no keys) as files in the app's files dir, each under an alias made from the
// certificate ("local:" + SHA-1 of its encoding); the alias a caller passes is not used.
package org.strongswan.android.security;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Each lookup turns a "local:" alias back into a file name in the certificates folder and reads
 * that file on every call, so an alias without the prefix, or with no matching file, gives null or
 * false. Size and alias listing both come from the folder's file names. Key entries are refused
 * with a KeyStoreException or answered with null. engineStore throws because each certificate is
 * written to its file as soon as it is set.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private static final String ALIAS_PREFIX = "local:";

    private static File dir() {
        File dir = new File(Utils.getApp().getFilesDir(), "certificates");
        dir.mkdirs();
        return dir;
    }

    private static File file(String alias) {
        if (alias == null || !alias.startsWith(ALIAS_PREFIX)) {
            return null;
        }
        File file = new File(dir(), alias.substring(ALIAS_PREFIX.length()));
        return file.isFile() ? file : null;
    }

    private static String aliasOf(Certificate cert) throws Exception {
        StringBuilder hex = new StringBuilder(ALIAS_PREFIX);
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File file = file(alias);
        if (file == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException("Only X.509 certificates can be stored");
        }
        try {
            String name = aliasOf(cert).substring(ALIAS_PREFIX.length());
            try (OutputStream out = new FileOutputStream(new File(dir(), name))) {
                out.write(cert.getEncoded());
            }
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        File file = file(alias);
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        List<String> aliases = new ArrayList<>();
        String[] names = dir().list();
        for (String name : names != null ? names : new String[0]) {
            aliases.add(ALIAS_PREFIX + name);
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return file(alias) != null;
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            String alias = aliasOf(cert);
            return engineContainsAlias(alias) ? alias : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = file(alias);
        return file != null ? new Date(file.lastModified()) : null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Only certificates are stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Only certificates are stored");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Entries are kept as files when set");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // nothing to read: entries are read from their files when asked for
    }
}
