package org.belbera.yaac.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.SignableMessage;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.QueryResponder;

/**
 * The program's key store: the user's own keys and other stations' keys, in a password-protected
 * Java key store file (.yaac/yaac.keystore in the user's home directory). Secret keys are shared
 * with other stations and sign and verify messages (HMAC-SHA256); private keys and certificate
 * chains (such as LoTW's) are kept for import and export. The aliases, kinds of keys and the
 * callsigns each key is associated with can be read before the store is opened; the keys
 * themselves only once {@link #open(char[])} has been given the password.
 */
public final class YAACKeyManager
{
    /**
     * Kinds of entries in the key store.
     */
    public enum KeyType
    {
        /** a secret key shared with other stations, for signing messages */
        SECRET,
        /** a private key with its certificate chain */
        PRIVATE,
        /** a certificate of someone else's public key */
        PUBLIC
    }

    private static final String KEYSTORE_TYPE = "JCEKS";
    private static final String SECRET_KEY_ALGORITHM = "HmacSHA256";
    private static final String ASSOCIATIONS = "KeyAssociations";

    private static final YAACKeyManager instance = new YAACKeyManager();

    private final File keystoreFile;
    private KeyStore keyStore;
    /** the key store's password, null until it has been opened */
    private char[] password = null;

    private YAACKeyManager()
    {
        keystoreFile = new File(new File(System.getProperty("user.home"), ".yaac"), "yaac.keystore");
        try
        {
            keyStore = load(null);
        }
        catch (IOException | GeneralSecurityException e)
        {
            System.out.println(new Date() + ": unable to read key store " + keystoreFile + ": " + e);
            try
            {
                keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                keyStore.load(null, null);
            }
            catch (IOException | GeneralSecurityException e2)
            {
                throw new IllegalStateException(e2);
            }
        }
    }

    /**
     * @return the one key manager
     */
    public static YAACKeyManager getInstance()
    {
        return instance;
    }

    private KeyStore load(char[] storePassword) throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        if (keystoreFile.exists())
        {
            InputStream is = new FileInputStream(keystoreFile);
            try
            {
                ks.load(is, storePassword);
            }
            finally
            {
                is.close();
            }
        }
        else
        {
            ks.load(null, null);
        }
        return ks;
    }

    /**
     * @return true if the key store file exists (so opening it needs its password, rather than
     *         choosing one)
     */
    public boolean keystoreExists()
    {
        return keystoreFile.exists();
    }

    /**
     * @return true once the key store has been opened with its password
     */
    public synchronized boolean isOpen()
    {
        return password != null;
    }

    /**
     * Opens the key store with its password; a store that does not exist yet will be created
     * with this password when the first key is added.
     *
     * @param storePassword the password
     * @throws IOException if the password is wrong or the file cannot be read
     * @throws GeneralSecurityException if the file is not a key store
     */
    public synchronized void open(char[] storePassword) throws IOException, GeneralSecurityException
    {
        keyStore = load(storePassword);
        password = storePassword.clone();
    }

    private void save() throws KeyStoreException
    {
        if (password == null)
        {
            throw new KeyStoreException("key store is not open");
        }
        File dir = keystoreFile.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new KeyStoreException("unable to create directory " + dir);
        }
        File tmp = new File(dir, keystoreFile.getName() + ".new");
        try
        {
            OutputStream os = new FileOutputStream(tmp);
            try
            {
                keyStore.store(os, password);
            }
            finally
            {
                os.close();
            }
            if (!tmp.renameTo(keystoreFile))
            {
                throw new IOException("unable to replace " + keystoreFile);
            }
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new KeyStoreException("unable to save key store " + keystoreFile, e);
        }
    }

    /**
     * @return the aliases of every key, sorted
     */
    public synchronized String[] getAliases()
    {
        try
        {
            ArrayList<String> aliases = Collections.list(keyStore.aliases());
            Collections.sort(aliases);
            return aliases.toArray(new String[aliases.size()]);
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param alias a key's alias
     * @return the kind of key, or null if there is no such key
     */
    public synchronized KeyType getKeyType(String alias)
    {
        try
        {
            if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
            {
                return KeyType.SECRET;
            }
            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
            {
                return KeyType.PRIVATE;
            }
            if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class))
            {
                return KeyType.PUBLIC;
            }
            return null;
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param callsign a station's callsign
     * @param type kind of key wanted
     * @return the aliases of the keys of that kind associated with the callsign; empty if none
     */
    public synchronized String[] findMatchingKeys(String callsign, KeyType type)
    {
        ArrayList<String> matches = new ArrayList<String>();
        if (callsign != null)
        {
            for (String alias : getAliases())
            {
                String[] associations = getAssociations(alias);
                if (associations != null && type == getKeyType(alias))
                {
                    for (String associated : associations)
                    {
                        if (associated.equalsIgnoreCase(callsign.trim()))
                        {
                            matches.add(alias);
                            break;
                        }
                    }
                }
            }
        }
        return matches.toArray(new String[matches.size()]);
    }

    /**
     * @param alias a key's alias
     * @return the callsigns the key is associated with, or null if none
     */
    public String[] getAssociations(String alias)
    {
        String list = YAAC.getPreferences().node(ASSOCIATIONS).get(alias, null);
        if (list == null || list.length() == 0)
        {
            return null;
        }
        return AX25Message.split(list, ',');
    }

    /**
     * Sets the callsigns a key signs and verifies messages for, and verifies again the signed
     * messages that were waiting for a key.
     *
     * @param alias a key's alias
     * @param callsigns the associated callsigns
     */
    public void setAssociations(String alias, String[] callsigns)
    {
        Preferences prefs = YAAC.getPreferences().node(ASSOCIATIONS);
        if (callsigns == null || callsigns.length == 0)
        {
            prefs.remove(alias);
        }
        else
        {
            prefs.put(alias, String.join(",", callsigns));
            QueryResponder.getInstance().reverifyMessages();
        }
    }

    /**
     * Creates a new random secret key.
     *
     * @param alias name of the key
     * @throws KeyStoreException if the key store is not open or cannot be saved
     */
    public synchronized void createSecretKey(String alias) throws KeyStoreException
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance(SECRET_KEY_ALGORITHM);
            generator.init(256);
            insertSecretKey(alias, generator.generateKey().getEncoded());
        }
        catch (GeneralSecurityException e)
        {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Adds a secret key given as its raw bytes (as another station exported it).
     *
     * @param alias name of the key
     * @param rawKey the key's bytes
     * @throws KeyStoreException if the bytes are empty, or the key store is not open or cannot be
     *             saved
     */
    public synchronized void insertSecretKey(String alias, byte[] rawKey) throws KeyStoreException
    {
        if (password == null)
        {
            throw new KeyStoreException("key store is not open");
        }
        if (rawKey == null || rawKey.length == 0)
        {
            throw new KeyStoreException("empty key");
        }
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(rawKey, SECRET_KEY_ALGORITHM)),
            new KeyStore.PasswordProtection(password));
        save();
    }

    /**
     * Adds a certificate chain of someone else's public key: its first certificate under the
     * alias, each further one under the alias followed by "." and its position.
     *
     * @param alias name of the key
     * @param chain the certificates, end entity first
     * @throws KeyStoreException if the chain is empty, or the key store is not open or cannot be
     *             saved
     */
    public synchronized void insertPublicCertificateChain(String alias, CertPath chain) throws KeyStoreException
    {
        if (password == null)
        {
            throw new KeyStoreException("key store is not open");
        }
        List<? extends Certificate> certificates = chain.getCertificates();
        if (certificates.isEmpty())
        {
            throw new KeyStoreException("no certificate");
        }
        for (int i = 0; i < certificates.size(); i++)
        {
            keyStore.setCertificateEntry(i == 0 ? alias : alias + '.' + i, certificates.get(i));
        }
        save();
    }

    /**
     * Adds a private key with its certificate chain; without a key, only the chain's certificate
     * is added.
     *
     * @param alias name of the key
     * @param key the private key, or null
     * @param chain the key's certificate chain
     * @throws KeyStoreException if the key store is not open or cannot be saved
     */
    public synchronized void insertPrivateKey(String alias, PrivateKey key, Certificate[] chain) throws KeyStoreException
    {
        if (password == null)
        {
            throw new KeyStoreException("key store is not open");
        }
        if (key != null)
        {
            keyStore.setKeyEntry(alias, key, password, chain);
        }
        else if (chain != null && chain.length > 0)
        {
            keyStore.setCertificateEntry(alias, chain[0]);
        }
        else
        {
            throw new KeyStoreException("neither key nor certificate");
        }
        save();
    }

    /**
     * @param alias a key's alias
     * @return the key (a javax.crypto.SecretKey for a secret key), or null if there is no such key
     *         or the key store is not open
     */
    public synchronized Key getKey(String alias)
    {
        if (password == null)
        {
            return null;
        }
        try
        {
            return keyStore.getKey(alias, password);
        }
        catch (GeneralSecurityException e)
        {
            System.out.println(new Date() + ": unable to read key " + alias + ": " + e);
            return null;
        }
    }

    /**
     * Removes a key and its associations.
     *
     * @param alias a key's alias
     * @throws KeyStoreException if the key store is not open or cannot be saved
     */
    public synchronized void deleteKey(String alias) throws KeyStoreException
    {
        if (password == null)
        {
            throw new KeyStoreException("key store is not open");
        }
        keyStore.deleteEntry(alias);
        save();
        YAAC.getPreferences().node(ASSOCIATIONS).remove(alias);
    }

    /**
     * Verifies the signature of a received message with the secret keys associated with its
     * sender.
     *
     * @param mm a signed message
     * @return VALID_SIGNATURE if one of the keys made the signature, else INVALID_SIGNATURE
     * @throws GeneralSecurityException if the key store is not open
     */
    public SignableMessage.SignatureState verify(MessageMessage mm) throws GeneralSecurityException
    {
        if (!isOpen())
        {
            throw new KeyStoreException("key store is not open");
        }
        byte[] signature = mm.getSignature();
        if (signature != null)
        {
            for (String alias : findMatchingKeys(mm.originatingCallsign, KeyType.SECRET))
            {
                Key key = getKey(alias);
                if (key != null && MessageDigest.isEqual(signature, mm.computeSignature(key)))
                {
                    return SignableMessage.SignatureState.VALID_SIGNATURE;
                }
            }
        }
        return SignableMessage.SignatureState.INVALID_SIGNATURE;
    }
}
