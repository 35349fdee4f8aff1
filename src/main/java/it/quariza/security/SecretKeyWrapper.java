/*
 * Keeps one AES key per alias and turns strings into Base64 text and back with AES-GCM. The
 * constructor finds or creates the key once. encryptString writes the cipher's fresh IV ahead of
 * the ciphertext, and decryptString splits that layout again using IV_LENGTH. Each call builds its
 * own Cipher, so calls share only the key.
 */
package it.quariza.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Encrypts short strings (AES-GCM, Base64 text of IV + ciphertext) with a key kept under an alias.
 */
public class SecretKeyWrapper {
	private static final String KEY_STORE = "AndroidKeyStore";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * decryptString takes exactly this many leading bytes as the IV, so it must equal the length
	 * encryptString gets from cipher.getIV().
	 */
	private static final int IV_LENGTH = 12;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SecretKey key;

	public SecretKeyWrapper(Context context, String alias) throws GeneralSecurityException, IOException {
		// AndroidKeyStore when the device has it; else (e.g. Robolectric) an AES key generated once and
		// kept in the app's private storage under the alias.
		if (Build.VERSION.SDK_INT >= 23 && java.security.Security.getProvider(KEY_STORE) != null) {
			KeyStore ks = KeyStore.getInstance(KEY_STORE);
			// An AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
			ks.load(null);
			// A key is generated only on the first use of an alias; later instances reuse it, so
			// text encrypted earlier still decrypts.
			if (!ks.containsAlias(alias)) {
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
				generator.init(new KeyGenParameterSpec.Builder(alias,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
				generator.generateKey();
			}
			key = (SecretKey) ks.getKey(alias, null);
		} else {
			File file = new File(context.getFilesDir(), alias);
			// The key file is written once and reused in the same way as the keystore alias; a
			// 256-bit key is 32 bytes.
			if (!file.exists()) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				FileUtils.writeByteArrayToFile(file, generator.generateKey().getEncoded());
			}
			// The file's bytes are taken as the raw key, so the key size is the file's length.
			key = new SecretKeySpec(FileUtils.readFileToByteArray(file), "AES");
		}
	}

	public String encryptString(String plain) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The IV is read after init, which picks a new one each call, so the same string encrypts
		// differently every time.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
		// The layout is IV then ciphertext plus tag: "hello" gives 12 + 5 + 16 = 33 bytes, which
		// is 44 Base64 characters.
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * @throws GeneralSecurityException also when the text is not Base64 or too short
	 */
	public String decryptString(String encoded) throws GeneralSecurityException {
		byte[] data;
		try {
			data = Base64.decode(encoded, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
		// Input no longer than the IV holds no ciphertext, so it is rejected here before the
		// cipher sees it.
		if (data.length <= IV_LENGTH)
			throw new GeneralSecurityException("encrypted text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// A 128-bit tag; doFinal throws AEADBadTagException, a GeneralSecurityException, when the
		// data or the key do not match.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
	}
}
