/*
 * Encrypts and decrypts files with AES in CBC mode, using one key and one IV that persist across
 * runs in private app files. The shared instance loads the key from a password-protected keystore
 * file and the IV from a raw byte file, creating and storing each on first use. encrypt writes an
 * input's stream to a sibling ".enc" file, and decrypt wraps an input's stream so it yields
 * plaintext. decryptFileAtPath writes plaintext copies into a private "temp" directory, which the
 * cache methods then check, prune or empty by file name.
 */
package com.ixnonia.android.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The MultipleKeyEncryption class provides convenient helper methods to encrypt and decrypt assets with a key
 * kept in a local keystore file.
 */

public class MultipleKeyEncryption implements Serializable, Encryption {

    private static final String TAG = MultipleKeyEncryption.class.getSimpleName();
    private static MultipleKeyEncryption multipleKeyEncryption;
    private static String fileName = "securitymanager";


    /**
     * Transient because a Context cannot be serialized; readObject restores it after
     * deserialization.
     */
    private transient Context context;

    private byte[] k;

    /**
     * Cached once loaded or generated; getEncryptionKey reads the keystore file only while this is
     * null.
     */
    private Key encryptionKey;
    /**
     * Raw IV bytes: 16 when generated here, but when read back their length is whatever the file
     * holds.
     */
    private byte[] encryptionIV;


    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEYSTORE_FILE_ENCRYPTION_KEY = "fileEncryptionKey";
    private static final String KEYSTORE_FILENAME = "file_encryption_keystore";
    private static final String IV_FILENAME = "file_encryption_iv";

    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    private MultipleKeyEncryption() {
        this(CommonUtilsApplication.getContext());
    }

    /**
     * The key is obtained first because generateIv initializes a cipher with encryptionKey. If
     * that fails, generateIv returns null and encryptionIV stays null.
     */
    private MultipleKeyEncryption(Context context) {

        this.context = context;

        encryptionKey = getEncryptionKey();
        if (encryptionKey == null) {
            encryptionKey = generateKey();
        }

        // loads the stored IV into encryptionIV, if there is one
        getEncryptionIV();
        if (encryptionIV == null) {
            encryptionIV = generateIv();
        }

    }

    public static MultipleKeyEncryption getInstance() {
        if (multipleKeyEncryption == null) {
            multipleKeyEncryption = new MultipleKeyEncryption();
        }
        return multipleKeyEncryption;
    }

    /**
     * The context argument is used only when no instance exists yet; later calls ignore it.
     */
    public static MultipleKeyEncryption getInstance(Context c) {
        if (multipleKeyEncryption == null) {
            multipleKeyEncryption = new MultipleKeyEncryption(c);
        }
        return multipleKeyEncryption;
    }

    /**
     * A copy read back from a stream, such as a local book's reader properties, gets the
     * application context again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        context = CommonUtilsApplication.getContext();
    }

    private Key generateKey() {
        Key key = null;
        OutputStream out = null;
        try {
            // Splitting the transformation string yields "AES" as the KeyGenerator algorithm, with
            // a 128-bit key size.
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM.split("/")[0]);
            keyGen.init(128);
            key = keyGen.generateKey();

            out = context.openFileOutput(KEYSTORE_FILENAME, Context.MODE_PRIVATE);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore. The key entry is then added and the
            // whole store written out, replacing any earlier keystore file.
            keyStore.load(null);
            keyStore.setEntry(KEYSTORE_FILE_ENCRYPTION_KEY, new KeyStore.SecretKeyEntry((SecretKey) key), new KeyStore.PasswordProtection(KEYSTORE_PASSWORD));
            keyStore.store(out, KEYSTORE_PASSWORD);

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        // The key is returned even when storing it failed, in which case it is not kept for later
        // runs. It is null only if generating it failed.
        return key;
    }

    private byte[] generateIv() {
        SecureRandom secureRandom = new SecureRandom();
        // 16 bytes matches the AES block size, which CBC requires for its IV.
        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);

        OutputStream out = null;

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
            cipher = null;
        }

        if (cipher == null) return null;

        try {
            // The init only checks that the key is usable; the cipher is not used for anything
            // else.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
        } catch (InvalidKeyException ex) {
            return null;
        }

        try {
            out = context.openFileOutput(IV_FILENAME, Context.MODE_PRIVATE);
            out.write(iv);
        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        // The IV is returned only after it has been written to its file; any write error returns
        // null instead.
        return iv;
    }

    private Key getEncryptionKey() {
        if (encryptionKey == null) {
            Key key = null;
            try {
                InputStream in = context.openFileInput(KEYSTORE_FILENAME);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(in, KEYSTORE_PASSWORD);
                key = keyStore.getKey(KEYSTORE_FILE_ENCRYPTION_KEY, KEYSTORE_PASSWORD);
                in.close();
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
                Log.e(TAG, e.getMessage());
            }
            encryptionKey = key;
        }
        return encryptionKey;
    }

    /**
     * Reads the IV file in 128-byte chunks into a list, then copies the list into an array; a
     * 16-byte file gives one read of 16 and a 16-byte IV. A missing file raises an IOException
     * that is logged, and the method returns null. Each call wraps the cached bytes in a new spec.
     */
    private IvParameterSpec getEncryptionIV() {
        if (encryptionIV == null) {
            try {
                InputStream in = context.openFileInput(IV_FILENAME);

                ArrayList<Byte> ivBytesList = new ArrayList<>();
                byte[] buffer = new byte[128];
                int read;
                // read returns -1 at end of stream, so the > 0 test ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    int index = 0;
                    while (index < read) {
                        ivBytesList.add(buffer[index]);
                        index++;
                    }
                }

                byte[] ivBytes = new byte[ivBytesList.size()];

                int index = 0;
                while (index < ivBytesList.size()) {
                    ivBytes[index] = ivBytesList.get(index);
                    index++;
                }

                encryptionIV = ivBytes;
                in.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (encryptionIV == null) return null;

        return new IvParameterSpec(encryptionIV);
    }

    @Override
    public FileModel encrypt(FileModel input) throws IOException {

        try {

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // A fresh cipher is made on each call because a Cipher holds state. The final padded
            // block is written only when the CipherOutputStream is closed, so out.close() is
            // needed before the file is complete.
            cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(), getEncryptionIV());

            // The output sits beside the input's full path with ".enc" appended. createNewFile
            // leaves an existing file alone, but FileOutputStream then truncates it.
            File encryptedFile = new File(input.getFullPathName() + ".enc");
            encryptedFile.getParentFile().mkdirs();
            encryptedFile.createNewFile();
            OutputStream out = new CipherOutputStream(new FileOutputStream(encryptedFile), cipher);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = input.getInputStream().read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();

        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new IOException(ex);
        }

        // Returns the same input unchanged, since the ciphertext goes only to disk. Cipher setup
        // errors are rethrown as IOException.
        return input;
    }

    @Override
    public FileModel decrypt(FileModel input) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(), getEncryptionIV());
            input.setInputStream(new CipherInputStream(input.getInputStream(), cipher));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        }

        return input;
    }

    public void decryptFileAtPath(String filePath) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(), getEncryptionIV());

            // Removes a fixed URL prefix so the remainder is used as a local path. The method
            // returns silently when no ".enc" sibling exists.
            filePath = filePath.replace("http://localhost:8080", "");
            File encryptedFile = new File(filePath + ".enc");
            if (!encryptedFile.exists()) return;

            InputStream in = new FileInputStream(encryptedFile);
            // Plaintext is written into the temp directory under the encrypted file's name with
            // ".enc" removed. replace removes every occurrence, so "a.enc.mp4.enc" becomes
            // "a.mp4".
            OutputStream out = new CipherOutputStream(new FileOutputStream(getDirectoryForTemporaryVideos().getAbsolutePath() + "/" + encryptedFile.getName().replace(".enc", "")), cipher);

            byte[] buffer = new byte[1024];
            int length;

            try {
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Closing out first flushes the final decrypted block before the input is closed.
                out.close();
                in.close();
            }

        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void decryptFilesAtPaths(List<String> filePaths) {
        for (String filePath : filePaths) {
            decryptFileAtPath(filePath);
        }
    }

    /**
     * Only the last path segment is compared, so a URL and a local path ending in the same file
     * name both match.
     */
    public boolean isVideoInCache(String videoUrl) {
        File videoFile = new File(videoUrl);
        File checkFile = new File(getDirectoryForTemporaryVideos().getAbsolutePath() + "/" + videoFile.getName());
        return checkFile.exists();
    }

    public void clearVideoCache() {
        File[] filesInrDirectory = getDirectoryForTemporaryVideos().listFiles();
        for (File file : filesInrDirectory) {
            file.delete();
        }
    }

    /**
     * Entries may be full video URLs; only their file names are compared with the cached file
     * names, as in isVideoInCache.
     */
    public void removeVideosFromCache(List<String> videoUrls) {
        File[] filesInrDirectory = getDirectoryForTemporaryVideos().listFiles();
        for (File file : filesInrDirectory) {
            for (String videoUrl : videoUrls) {
                if (file.getName().equals(new File(videoUrl).getName())) {
                    file.delete();
                }
            }

        }
    }

    /**
     * Unlike removeVideosFromCache, whole entries are compared with file names, so entries must be
     * bare names: "clip.mp4" keeps that file, but a full path ending in clip.mp4 does not.
     */
    public void removeAllButTheseVideosFromCache(List<String> videoUrls) {
        File[] filesInrDirectory = getDirectoryForTemporaryVideos().listFiles();
        for (File file : filesInrDirectory) {
            if (!videoUrls.contains(file.getName())) {
                file.delete();
            }
        }
    }

    /**
     * getDir creates the directory in the app's private storage if it is missing, then returns it.
     */
    public File getDirectoryForTemporaryVideos() {
        File baseDir = context.getDir("temp", Context.MODE_PRIVATE);

        return baseDir;
    }

}
