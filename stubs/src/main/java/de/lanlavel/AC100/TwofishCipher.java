/*
 * Stand-in for outside code: the Twofish block cipher BsmConnection calls. Only the called
 * members are here (makeKey, encryptBlock, decryptBlock). Each block call handles one 16-byte
 * block (ECB, no IV, no padding) and hands it on to BouncyCastle's TwofishEngine.
 *
 * Twofish keys hold at most 32 bytes, and TwofishEngine takes keys of 16, 24 or 32 bytes. The key
 * source BsmConnection builds (login name + salt) is longer, so makeKey uses its first 32 bytes.
 * A key of any other length is refused with InvalidKeyException.
 *
 * A null key fails as a block cipher with no key does: the block goes to an engine that was never
 * given a key, which throws IllegalStateException.
 */
package de.lanlavel.AC100;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class TwofishCipher {

	private TwofishCipher() {
	}

	/**
	 * Returns the session key: an engine set up for encryption and one for decryption.
	 */
	public static Object makeKey(byte[] k) throws InvalidKeyException {
		KeyParameter key = new KeyParameter(Arrays.copyOf(k, Math.min(k.length, 32)));
		TwofishEngine encryptEngine = new TwofishEngine();
		TwofishEngine decryptEngine = new TwofishEngine();
		try {
			encryptEngine.init(true, key);
			decryptEngine.init(false, key);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		return new TwofishEngine[] { encryptEngine, decryptEngine };
	}

	public static byte[] encryptBlock(byte[] in, int off, Object key) {
		TwofishEngine engine = key == null ? new TwofishEngine() : ((TwofishEngine[]) key)[0];
		byte[] out = new byte[16];
		engine.processBlock(in, off, out, 0);
		return out;
	}

	public static byte[] decryptBlock(byte[] in, int off, Object key) {
		TwofishEngine engine = key == null ? new TwofishEngine() : ((TwofishEngine[]) key)[1];
		byte[] out = new byte[16];
		engine.processBlock(in, off, out, 0);
		return out;
	}
}
