/*
 * Tests ScoreEncryptor against a session parsed from 1044 random bytes. Also supplies decrypt and
 * assertZerosToTheEnd, which ClaimTest uses to open claim URLs. decrypt rebuilds the AES-CBC
 * cipher from the session's key and IV and checks the fixed layout that comes before the payload.
 */
package com.dorrirex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptorTest {

	private static final String GAME_ID = GoClientSessionTest.GAME_ID;

	private final MessageBuffer session;

	public EncryptorTest() throws Exception {
		byte[] raw = new byte[1044];
		new SecureRandom().nextBytes(raw);
		// SessionParserTest places the rounds count at byte 1041; here it is fixed at 2 instead of
		// left random.
		raw[1041] = 2;
		session = new SessionParser().parseSession(ByteUtil.toHex(raw));
	}

	@Test
	public void aScoreCarriesTheDataBlockAndTheScoreEncryptedWithTheSessionKey() throws Exception {
		String encrypted = new ScoreEncryptor().encryptScore(session, GAME_ID, 4200, 7, 1.5);

		ByteBuffer plain = decrypt(session, encrypted, session.getData());
		// 336 is 304 bytes of layout plus 32: the long, int and double take 20, leaving 12 zero
		// bytes.
		assertEquals(336, plain.capacity());
		assertEquals(4200, plain.getLong());
		assertEquals(7, plain.getInt());
		assertEquals(1.5, plain.getDouble(), 0);
		assertZerosToTheEnd(plain);
	}

	/**
	 * Checks that encrypted is "01", the block's hex and a ciphertext that holds 16 random bytes,
	 * the block and the game id; returns the plain text positioned after them.
	 */
	static ByteBuffer decrypt(MessageBuffer session, String encrypted, byte[] block) throws Exception {
		String prefix = "01" + ByteUtil.toHex(block);
		assertTrue(encrypted.startsWith(prefix));

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// Only the first 16 of the cipher key's bytes are used, which gives AES-128, and NoPadding
		// requires the ciphertext length to be a multiple of 16.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(session.getCipherKey(), 16), "AES"),
				new IvParameterSpec(session.getIv()));
		byte[] plain = cipher.doFinal(ByteUtil.fromHex(encrypted.substring(prefix.length())));

		assertArrayEquals(block, Arrays.copyOfRange(plain, 16, 272));
		assertArrayEquals(ByteUtil.fromHex(GAME_ID), Arrays.copyOfRange(plain, 272, 304));
		// Skips the 16 random bytes, the 256-byte block and the 32-byte game id, so reading starts
		// at byte 304.
		return ByteBuffer.wrap(plain).position(304);
	}

	static void assertZerosToTheEnd(ByteBuffer plain) {
		while (plain.hasRemaining())
			assertEquals(0, plain.get());
	}
}
