package com.briririo.remote.tool;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the relay protocol: 128-bit key, ECB, the plain text padded with zero bytes to whole
 * 16-byte blocks (the packet's own length field tells where it ends).
 */
public class AES {
	private static final byte[] KEY = "BriririoRemote01".getBytes();

	public static byte[] Encrypt(byte[] src) {
		int length = (src.length + 15) / 16 * 16;
		byte[] padded = new byte[length == 0 ? 16 : length];
		System.arraycopy(src, 0, padded, 0, src.length);
		return run(Cipher.ENCRYPT_MODE, padded);
	}

	public static byte[] Decrypt(byte[] src) {
		if (src == null || src.length == 0 || src.length % 16 != 0) {
			return null;
		}
		return run(Cipher.DECRYPT_MODE, src);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
