/*
 * Tests how SessionParser splits 1044 bytes of hex into session fields: bytes 1–256 become the
 * data, 257–512 the header and 1025–1040 the IV. With zero rounds, set at byte 1041, the cipher
 * key is SHA-256 over bytes 769–1024 followed by 513–768.
 */
package com.dorrirex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionParserTest {

	private final byte[] raw = new byte[1044];

	private MessageBuffer parse(int rounds) throws Exception {
		new Random().nextBytes(raw);
		raw[0] = 1;
		raw[1041] = (byte) rounds;
		// Upper-case hex tests that the parser accepts either case.
		return new SessionParser().parseSession(ByteUtil.toHex(raw).toUpperCase());
	}

	@Test
	public void blocksLandInTheirFieldsAndTheCipherKeyHashesSaltThenKey() throws Exception {
		MessageBuffer session = parse(0);

		assertArrayEquals(Arrays.copyOfRange(raw, 1, 257), session.getData());
		assertArrayEquals(Arrays.copyOfRange(raw, 257, 513), session.getHeader());
		assertArrayEquals(Arrays.copyOfRange(raw, 1025, 1041), session.getIv());
		assertArrayEquals(expectedUnrotatedCipherKey(), session.getCipherKey());
	}

	@Test
	public void roundsRotateTheBlocksIntoTheKey() throws Exception {
		MessageBuffer session = parse(3);

		// Only shows that three rounds change the key, not what the key becomes.
		assertFalse(Arrays.equals(expectedUnrotatedCipherKey(), session.getCipherKey()));
	}

	private byte[] expectedUnrotatedCipherKey() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// update and then digest hash the two ranges as one input, the later range first.
		digest.update(Arrays.copyOfRange(raw, 769, 1025));
		return digest.digest(Arrays.copyOfRange(raw, 513, 769));
	}
}
