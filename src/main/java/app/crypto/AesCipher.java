/*
 * Holds a caller's key and initialises a static AES/CBC/NoPadding cipher for encryption with it; a
 * per-thread supplier of uninitialised ciphers of the same transformation is also kept.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	public static Cipher cipher;

	public final byte[] key;

	public static final ThreadLocal threadCipher = new ThreadLocal() {
		@Override
		public final Object initialValue() {
			try {
				return Cipher.getInstance("AES/CBC/NoPadding");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	};

	public AesCipher(byte[] key) {
		this.key = key;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			// the IV is a copy of the key
			byte[] IV = new byte[key.length];
			System.arraycopy(key, 0, IV, 0, key.length);
			// Init succeeds only for a 16-byte key, because the IV is sized from the key and CBC
			// needs an IV of exactly one 16-byte block.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
