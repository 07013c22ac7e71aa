/*
 * Wraps another FileObject so its contents are stored encrypted and, by default, its names too.
 * Every stored file is an 8-byte header, then a 16-byte IV, then AES-CTR ciphertext:
 * openOutputStream writes this layout, and openInputStreamAt checks it and decrypts it. Names are
 * encrypted with AES-ECB under the same key, Base64-encoded and given a .aes suffix, then
 * decrypted or filtered out again when a folder is listed. The key is derived from a password with
 * PBKDF2 and copied into a static default, which the delegate-only and URI-only constructors pick
 * up, so the last password set applies to objects created later. Objects built from a URI find
 * their delegate lazily through resolveDelegate.
 */
package com.brabevo.vfs.provider.crypt;

import android.util.Log;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFileObject extends AbstractFileObject {
    public static final String tag = EncryptedFileObject.class.getSimpleName();

    /**
     * Magic bytes at the start of every encrypted file; verifyHeader rejects any stream that does
     * not begin with them.
     */
    private static final byte[] header = new byte[] { 'S', '4', '0', 'E',
            'F', 'F', '2', 0 };
    /**
     * Fixed PBKDF2 salt used by passwordToKey, so the same password yields the same key on every
     * run.
     */
    private static final byte[] salt = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0,
            0x0, 0x0, 0x0 };

    /**
     * Key from the most recent password constructor or setPassword call, shared by all instances
     * and used where no key is passed in.
     */
    private static Key defaultKey;
    private Key secretKey;
    /**
     * Four bytes appended to each plaintext name before encryption; decryptName treats a name
     * whose decrypted tail differs as written under another key.
     */
    private static byte[] marker = { 0, 0, 1, 0 };

    /**
     * Underlying object holding the ciphertext; null for URI-built objects until the first call
     * that needs it.
     */
    private FileObject delegate;
    /**
     * ECB cipher reused by encryptName, which re-initialises it on each call.
     */
    private Cipher cipher;
    /**
     * URL-safe Base64 with no line breaks, so encrypted names contain no slash characters.
     */
    private org.apache.commons.codec.binary.Base64 codec;
    /**
     * When false, names pass through unencrypted, and getChildren keeps plain entries alongside
     * wrapped .aes ones.
     */
    private boolean encryptNames = true;
    private boolean appendSuffix = true;

    public EncryptedFileObject(FileObject delegate) {
        this(delegate, defaultKey, true);
    }

    public EncryptedFileObject(FileObject delegate, char[] password) {
        this(delegate, password, true);
    }

    public EncryptedFileObject(FileObject delegate, char[] password,
            boolean encryptNames) {
        this.delegate = delegate;
        this.encryptNames = encryptNames;
        URI uri = delegate.getUri();
        String query = uri.getQuery();
        // Tags the URI with w=c, which resolveDelegate strips again to recover the delegate's URI;
        // for example, a?x=1 becomes a?x=1&w=c.
        query = query == null ? "w=c" : query + "&w=c";
        try {
            this.uri = new URI(uri.getScheme(), uri.getAuthority(),
                    uri.getPath(), query, null);
        } catch (URISyntaxException e) {
            // A malformed URI is only printed, and construction continues.
            e.printStackTrace();
        }
        try {
            secretKey = passwordToKey(password);
            // Also replaces the shared default key, which affects objects built later without a
            // key.
            defaultKey = secretKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        initCiphers();
    }
    
    /**
     * Used for wrapped children so they share this object's key without repeating the PBKDF2
     * derivation.
     */
    EncryptedFileObject(FileObject delegate, Key secretKey,
            boolean encryptNames) {
        this.delegate = delegate;
        this.encryptNames = encryptNames;
        URI uri = delegate.getUri();
        String query = uri.getQuery();
        query = query == null ? "w=c" : query + "&w=c";
        try {
            this.uri = new URI(uri.getScheme(), uri.getAuthority(),
                    uri.getPath(), query, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        this.secretKey = secretKey;
        initCiphers();
    }

    /**
     * The delegate stays null and is resolved from the URI on first use; the key is whatever
     * default was last set.
     */
    public EncryptedFileObject(URI uri) {
        super(uri);
        secretKey = defaultKey;
        initCiphers();
    }

    /**
     * Removes the w=c and fs=crypt query parts, keeps the others in order, then resolves the
     * remaining URI through the registry. For example, ?a=1&w=c&b=2 becomes ?a=1&b=2, and a query
     * of only w=c becomes empty.
     */
    private FileObject resolveDelegate(URI uri) {
        try {
            String query = uri.getQuery();
            if (query != null) {
                StringBuilder newQuery = new StringBuilder();
                String[] parts = query.split("&");
                for (String part : parts) {
                    if (!part.equals("w=c") && !part.equals("fs=crypt")) {
                        if (newQuery.length() != 0)
                            newQuery.append('&');
                        newQuery.append(part);
                    }
                }
                query = newQuery.toString();
            }
            URI newUri = new URI(uri.getScheme(), uri.getAuthority(),
                    uri.getPath(), query, null);
            return FileSystemRegistry.getFileSystem().resolveDirectory(newUri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1 produces dkLen bits (128 from passwordToKey), and these are wrapped as
     * an AES key spec.
     */
    private Key deriveKey(char[] passphrase, byte[] salt, int iterations,
            int dkLen) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory sKeyFactory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        KeySpec keyspec = new PBEKeySpec(passphrase, salt, iterations, dkLen);
        SecretKey sKey = sKeyFactory.generateSecret(keyspec);
        SecretKeySpec aes = new SecretKeySpec(sKey.getEncoded(), "AES");
        return aes;
    }

    /**
     * Loops because read may return fewer bytes than asked; it stops early at end of stream,
     * leaving the rest of data unchanged.
     */
    private void readFully(InputStream in, byte[] data) throws IOException {
        int offset = 0, len = data.length;
        while (offset < len) {
            int count = in.read(data, offset, len - offset);
            if (count == -1)
                break;
            offset += count;
        }
    }

    /**
     * Reads the 16-byte IV that follows the header, using the same short-read loop as readFully;
     * bytes past end of stream stay zero.
     */
    private IvParameterSpec readIv(InputStream in) throws IOException {
        byte[] iv = new byte[16];
        int offset = 0, len = iv.length;
        while (offset < len) {
            int count = in.read(iv, offset, len - offset);
            if (count == -1)
                break;
            offset += count;
        }
        return new IvParameterSpec(iv);
    }

    /**
     * Advances a CTR counter by adj blocks by treating the IV as an unsigned 128-bit number.
     * toByteArray may return 17 bytes (a leading sign byte) or fewer than 16, so the low n bytes
     * are right-aligned into a 16-byte array; this also drops any carry past 128 bits. For
     * example, an IV ending in 00 FF plus 1 ends in 01 00.
     */
    private IvParameterSpec offsetIv(IvParameterSpec iv, long adj) {
        BigInteger i = new BigInteger(1, iv.getIV());
        BigInteger j = new BigInteger(String.valueOf(adj));
        i = i.add(j);
        byte[] b = i.toByteArray();
        byte[] out = new byte[16];
        int n = Math.min(b.length, 16);
        System.arraycopy(b, b.length - n, out, 16 - n, n);
        iv = new IvParameterSpec(out);
        return iv;
    }

    private Key passwordToKey(char[] passwd) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        return deriveKey(passwd, salt, 1000, 128);
    }

    /**
     * Reads header.length bytes into a fresh zeroed array, so both a short stream and a different
     * prefix fail the comparison and raise IOException.
     */
    private void verifyHeader(InputStream in) throws IOException {
        byte[] header2 = new byte[header.length];
        readFully(in, header2);
        if (!Arrays.equals(header2, header))
            throw new IOException("Invalid file format");
    }

    /**
     * Reverses encryptName: it drops the .aes suffix, Base64-decodes, decrypts with ECB, then
     * checks the last four bytes against marker. It returns the UTF-8 text before the marker, or
     * null if the marker differs; a wrong key can also surface as BadPaddingException, which
     * callers handle.
     */
    private String decryptName(String encoded) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Strip off the suffix for decoding
        if (encoded.endsWith(".aes")) {
            int encodedLength = encoded.length() - ".aes".length();
            encoded = encoded.substring(0, encodedLength);
        }
        byte[] data = this.codec.decode(encoded);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedFinal = cipher.doFinal(data);
        // make sure it has the marker at end
        int dataLength = decryptedFinal.length-marker.length;
        boolean valid = true;
        for(int i=0;i<marker.length;i++) {
            if(decryptedFinal[dataLength+i] != marker[i]) {
                valid = false;
                break;
            }
        }
        if(valid == true) {
            return
                    new String(decryptedFinal, 0, dataLength,Charset.forName("UTF-8"));
        } else {
            // not encrypted with this key
            return null;
        }
    }

    /**
     * ECB under one key is deterministic, so the same name always encodes to the same stored name;
     * resolveChild and rename rely on this to reach existing entries. For example, abc plus marker
     * is 7 bytes, PKCS5-padded to one 16-byte block, which becomes 22 unpadded Base64 characters
     * followed by .aes.
     */
    public String encryptName(String s) throws IOException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(s.getBytes(Charset.forName("UTF-8")));
        os.write(marker);
        os.close();
        byte[] encrypted = cipher.doFinal(os.toByteArray());
        String encoded = codec.encodeToString(encrypted);
        if (this.appendSuffix)
            encoded += ".aes";
        return encoded;
    }

    /**
     * Derives a new key for this object and for the shared default; derivation failures become
     * IllegalArgumentException.
     */
    public void setPassword(char[] password) {
        try {
            this.secretKey = passwordToKey(password);
            defaultKey = this.secretKey;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException();
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException();
        }
        initCiphers();
    }

    /**
     * Every constructor and setPassword call this before any name operation; if AES/ECB is
     * unavailable the error is only printed and cipher stays null.
     */
    private void initCiphers() {
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        this.codec = new org.apache.commons.codec.binary.Base64(-1, null, true);
    }

    @Override
    public long getLength() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        // Plaintext length is the stored size minus the 8-byte header and 16-byte IV, since CTR
        // adds no padding; for example, 124 stored bytes give 100.
        return delegate.getLength() - (header.length + 16);
    }
    
    @Override
    public long getFileSize() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        // Reports the stored size with header and IV included, unlike getLength.
        return delegate.getFileSize();
    }

    @Override
    public String getName() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        String name = delegate.getName();
        // A name that decrypts without the marker comes back as null; crypto failures are wrapped
        // in IOException.
        if (encryptNames) {
            try {
                String decryptedName = decryptName(name);
                name = decryptedName;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return name;
    }

    @Override
    public boolean isFolder() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        return delegate.isFolder();
    }

    @Override
    public long getLastModified() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        return delegate.getLastModified();
    }

    /**
     * Lists the delegate and wraps entries with this object's key. With encryptNames on, only .aes
     * names that decrypt with the marker are kept, so files under another key and unencrypted
     * files are hidden. With it off, .aes entries are wrapped and other entries are returned as
     * they are. Entries whose names throw a security exception are logged and skipped.
     */
    @Override
    public FileObject[] getChildren() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        FileObject[] children = delegate.getChildren();
        List<FileObject> result = new LinkedList<FileObject>();
        for (int i = 0; i < children.length; i++) {
            try {
                String name = children[i].getName();
                if (name.endsWith(".aes")) {
                    if (encryptNames) {
                        String decyptedName = decryptName(name);
                        // skip names encrypted with another key
                        if (decyptedName != null)
                            result.add(new EncryptedFileObject(children[i],
                                    secretKey, encryptNames));
                    } else {
                        result.add(new EncryptedFileObject(children[i],
                                secretKey, encryptNames));
                    }
                } else if (!encryptNames) {
                    result.add(children[i]);
                }
            } catch (GeneralSecurityException e) {
                Log.d(tag,
                        "Unable to decrypt name " + children[i].getName());
            }
        }
        return result.toArray(new FileObject[result.size()]);
    }

    /**
     * Matches against decrypted names, so each call decrypts the whole listing; throws
     * FileNotFoundException when nothing matches.
     */
    @Override
    public FileObject getChild(String name) throws IOException {
        FileObject[] children = getChildren();
        FileObject result = null;
        for (FileObject child : children) {
            if (child.getName().equals(name)) {
                result = child;
                break;
            }
        }
        if (result == null)
            throw new FileNotFoundException();
        else
            return result;
    }

    @Override
    public FileObject resolveChild(String name) throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        String sanitized = name;
        try {
            if (encryptNames) {
                // Encrypting gives the same stored name that encryptName produced when the entry
                // was written.
                sanitized = encryptName(name);
            }
            FileObject delegateChild = delegate.resolveChild(sanitized);
            return new EncryptedFileObject(delegateChild, secretKey,
                    encryptNames);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage());
        }

    }

    @Override
    public void delete() throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        delegate.delete();
    }

    @Override
    public void rename(String name) throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        String sanitized = name;
        try {
            if (encryptNames) {
                // Uses the same deterministic encryption as resolveChild, so later lookups by the
                // plaintext name find the renamed entry.
                sanitized = encryptName(name);
            }
            delegate.rename(sanitized);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return this.openInputStreamAt(0);
    }

    /**
     * Checks the header and reads the IV from a first stream. For a nonzero offset it jumps to the
     * 16-byte block that contains the offset: it advances the IV counter by the block count,
     * reopens the delegate at that block's ciphertext, and skips the remainder by reading
     * decrypted bytes.
     */
    @Override
    public InputStream openInputStreamAt(long offset) throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        InputStream input = delegate.openInputStream();
        try {
            verifyHeader(input);
        } catch (IOException e) {
            // Closes the stream before rethrowing so a file with a bad header does not leave it
            // open.
            input.close();
            throw e;
        }
        IvParameterSpec ivSpec = readIv(input);
        if (offset > 0) {
            // For example, offset 40 gives off 2 and adj 32: the counter moves forward by 2, the
            // delegate reopens at 8+16+32 = 56, and 8 bytes are left to skip.
            long off = offset / 16;
            long adj = off * 16;
            ivSpec = offsetIv(ivSpec, off);
            // In CTR mode each block's keystream depends only on the key and counter, which is
            // what lets decryption start mid-file.
            input.close();
            input = delegate.openInputStreamAt(header.length + 16 + adj);
            offset -= adj;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            input = new CipherInputStream(input, cipher);
            // Reading through the cipher stream keeps its keystream position aligned with the
            // skipped plaintext bytes.
            while (offset > 0) {
                input.read();
                offset -= 1;
            }
            return input;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the header, then the cipher's IV, then returns a stream that encrypts everything
     * written after; this is the layout openInputStreamAt reads back. Closing the returned
     * CipherOutputStream also closes the delegate stream.
     */
    @Override
    public OutputStream openOutputStream(String name) throws IOException {
        if (delegate == null)
            delegate = resolveDelegate(uri);
        String sanitized = name;
        try {
            if (encryptNames) {
                sanitized = encryptName(name);
            }
            OutputStream os = delegate.openOutputStream(sanitized);

            // encryption header
            os.write(header);
            // followed by the CTR iv

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // No IV is passed in, so the provider chooses one; it has to be written out because
            // decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = cipher.getIV();
            os.write(iv);
            
            return new CipherOutputStream(os, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage());
        }
    }
}
