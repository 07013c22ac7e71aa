/*
 * Decrypts each file under the sources into a plaintext copy beside it, and deletes the encrypted
 * original unless the task was cancelled. Each file is first tried in the header-based format.
 * openDecryptedStream checks the header, derives an AES key from the password and salt, and checks
 * the password with verifyKey; writeLegacy then drops the last extension from the name. Any
 * IOException in that attempt makes decryptEntry retry through EncryptedFileObject, whose stream
 * writeOutput copies under that object's name. Folders are walked first and then renamed.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.provider.crypt.EncryptedFileObject;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptTask extends TransferTask {

	/**
	 * Used for the header-based key derivation and handed to every EncryptedFileObject. This field
	 * holds the caller's array itself.
	 */
	private char[] password;

	/**
	 * File header: bytes 0 - 5 "S40EFF", byte 6 the format version as a digit
	 * (0 - 2), byte 7 zero, followed by an 8 byte salt, a 16 byte IV and the
	 * AES/CBC encrypted data.
	 * 
	 * The key is derived from the password and the salt with
	 * PBKDF2WithHmacSHA1, 1000 iterations and 128 bit key length. The
	 * decrypted data starts with the key bytes to verify the password.
	 */
	private static final byte[] MAGIC = new byte[] {
			'S', '4', '0', 'E', 'F', 'F',
			'1', 0
	};

	public DecryptTask(URI[] sources, char[] password) {
		this(sources, password, false);
	}

	public DecryptTask(URI[] sources, char[] password, boolean preserve) {
		super(sources, preserve);
		this.password = password;
	}

	// Tries the legacy format first, then the encrypted file provider.
	private void decryptEntry(FileObject source) throws IOException {
		URI parentUri = UriHelper.parentUri(source.getUri());
		FileObject parent = FileSystemRegistry.getFileSystem().resolve(parentUri);
		try {
			// The catch below also covers IOExceptions raised while writing the legacy output, not
			// only header and password failures.
			FileObject targetFile = decryptLegacy(source, parent);
			if (isCancelled() && targetFile != null) {
				targetFile.delete();
			}
		} catch (IOException ex) {
			// By this point the legacy attempt's stream has been closed by its finally. The retry
			// opens the source again from its first byte.
			FileObject targetFile = decryptFile(new EncryptedFileObject(source, password), parent);
			if (isCancelled() && targetFile != null) {
				targetFile.delete();
			}
		}
	}

	@Override
	protected void transferFile(FileObject source) throws IOException {
		beginFile(source);
		decryptEntry(source);
		if (!isCancelled()) {
			source.delete();
		}
	}

	@Override
	protected void transferDirectory(FileObject directory) throws IOException {
		super.transferDirectory(directory);
		// The decrypted folder gets the name reported by an EncryptedFileObject built over it with
		// the extra true flag.
		directory.rename(new EncryptedFileObject(directory, password, true).getName());
	}

	private FileObject decryptFile(FileObject source, FileObject parent) throws IOException {
		InputStream in = source.openInputStream();
		try {
			return writeOutput(in, source, parent);
		} finally {
			closeQuietly(in);
		}
	}

	@Deprecated
	private FileObject decryptLegacy(FileObject source, FileObject parent) throws IOException {
		InputStream in = openDecryptedStream(source);
		try {
			return writeLegacy(in, source, parent);
		} finally {
			closeQuietly(in);
		}
	}

	private InputStream openDecryptedStream(FileObject source) throws IOException {
		InputStream result;
		// An EncryptedFileObject's stream is returned as it is, with no header or key checks.
		if (source instanceof EncryptedFileObject) {
			result = source.openInputStream();
		} else {
			InputStream in = source.openInputStream();
			try {

				// The order is fixed. Header, 8-byte salt and 16-byte IV are read from the raw
				// stream before CipherInputStream wraps it, so the cipher sees only the encrypted
				// body.
				readHeader(in);
				byte[] salt = readSalt(in);
				Key key = deriveKey(password, salt, 1000, 128);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				cipher.init(Cipher.DECRYPT_MODE, key, readIv(in));
				result = new CipherInputStream(in, cipher);
				// This consumes the leading key bytes, so the returned stream starts at the
				// plaintext payload.
				verifyKey(result, key);
			} catch (GeneralSecurityException secEx) {
				closeQuietly(in);
				throw new IOException(secEx.getMessage());
			} catch (IOException ioEx) {
				closeQuietly(in);
				throw ioEx;
			}
		}
		return result;
	}

	private byte[] readSalt(InputStream in) throws IOException {
		byte[] salt = new byte[8];
		readFully(in, salt);
		return salt;
	}

	private IvParameterSpec readIv(InputStream in) throws IOException {
		byte[] ivSpec = new byte[16];
		readFully(in, ivSpec);
		IvParameterSpec iv = new IvParameterSpec(ivSpec);
		return iv;
	}

	private Key deriveKey(char[] password, byte[] salt, int iterations, int keyLength)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keyLength);
		SecretKey secret = factory.generateSecret(keySpec);
		byte[] secretEncoded = secret.getEncoded();
		Key key = new SecretKeySpec(secretEncoded, "AES");
		return key;
	}

	/**
	 * The initial initialization of the cipher won't catch the wrong password.
	 * So read some bytes and decrypt it before returning to caller
	 * 
	 * @param in
	 *            {@link InputStream}
	 * @param key
	 *            the key whose bytes are expected at the start of the data
	 * @throws IOException
	 */
	private void verifyKey(InputStream in, Key key) throws IOException {
		// With the 128-bit key this checks 16 bytes. A stream that ends early returns -1, which
		// never equals a masked byte, so a short file fails as well.
		byte[] keyBytes = key.getEncoded();
		for (byte b : keyBytes) {
			int value = in.read();
			// b & 0xFF maps the signed byte into read()'s 0-255 range; for example, byte -1
			// becomes 255.
			if (value != (b & 0xFF)) {
				throw new IntentIOException("Invalid file: Incorrect password?", null);
			}
		}
	}

	private int readHeader(InputStream in) throws IOException {
		byte[] header = new byte[MAGIC.length];
		readFully(in, header);
		boolean magicLineCorrect = true;
		// Only the first six bytes are compared with MAGIC. The version byte and the final byte
		// are not matched.
		for (int i = 0; i < MAGIC.length - 2; i++) {
			if (header[i] != MAGIC[i]) {
				magicLineCorrect = false;
				break;
			}
		}
		// The version byte is read as an ASCII digit: '2' gives 2. A non-digit falls outside 0-2
		// and is rejected below.
		int version = header[MAGIC.length - 2] - '0';
		if (!magicLineCorrect || version < 0 || version > 2) {
			throw new IOException("Invalid file format");
		}
		return version;
	}

	private void readFully(InputStream in, byte[] b) throws IOException {
		int totalCount = b.length;
		int bytesRead = 0;
		// A single read may return fewer bytes than asked, so this loops until the array is full.
		// At end of stream it stops and leaves the remaining bytes as they were.
		while (bytesRead < totalCount) {
			int count = in.read(b, bytesRead, totalCount - bytesRead);
			if (count == -1) {
				break;
			}
			bytesRead += count;
		}
	}

	/**
	 * Writes decrypted {@link InputStream} to the actual file
	 */
	protected FileObject writeOutput(InputStream in, FileObject source, FileObject parent) throws IOException {
		// The name comes from the object passed in, which for decryptFile is the
		// EncryptedFileObject wrapper rather than the raw file.
		String targetName = source.getName();
		String targetPart = targetName + ".part";

		OutputStream out;
		if (preserve) {
			out = parent.openOutputStreamAt(targetPart, source.getCreatedTime(), source.getLastModified());
		} else {
			out = parent.openOutputStream(targetPart);
		}
		try {
			copyStream(in, out);
			// Closing inside the try lets a close failure reach decryptEntry.
			out.close();
		} finally {
			closeQuietly(out);
		}

		FileObject targetFile;
		if (out instanceof FileObjectOutputStream) {
			targetFile = ((FileObjectOutputStream) out).getFileObject();
		} else {
			targetFile = parent.getChild(targetPart);
		}
		// The rename happens only after the full copy, so a finished name never points at a
		// partial file.
		targetFile.rename(targetName);
		return targetFile;
	}

	@Deprecated
	protected FileObject writeLegacy(InputStream in, FileObject source, FileObject parent) throws IOException {
		// Drops the last extension; for example, a.txt.x is written as a.txt. A name with no dot
		// makes stripExtension throw IllegalArgumentException.
		String targetName = stripExtension(source.getName());
		String targetPart = targetName + ".part";

		OutputStream out;
		if (preserve) {
			out = parent.openOutputStreamAt(targetPart, source.getCreatedTime(), source.getLastModified());
		} else {
			out = parent.openOutputStream(targetPart);
		}
		try {
			copyStream(in, out);
			out.close();
		} finally {
			closeQuietly(out);
		}

		FileObject targetFile;
		if (out instanceof FileObjectOutputStream) {
			targetFile = ((FileObjectOutputStream) out).getFileObject();
		} else {
			targetFile = parent.getChild(targetPart);
		}
		targetFile.rename(targetName);
		return targetFile;
	}
}
