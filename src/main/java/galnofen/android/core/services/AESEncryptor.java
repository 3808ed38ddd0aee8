package galnofen.android.core.services;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a key made from a secret (the application's api key). The same value
 * always gives the same stored form, so stored values can be looked up by their encrypted form.
 */
public class AESEncryptor implements Encryptor {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AESEncryptor(String secret) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
		iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
	}

	@Override
	public String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	@Override
	public String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		return new String(run(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, iv);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
