/*
 * Turns the hex session slug from the server into a MessageBuffer. The decoded bytes must number
 * at least 1044: a kind byte, four 256-byte blocks, a 16-byte IV and three control bytes. The key
 * block is mixed with the other two blocks over several rounds, and the salt followed by the mixed
 * key is hashed with SHA-256 to give the cipher key.
 */
package com.dorrirex.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SessionParser {
	protected final MessageBuffer parseSession(String sessionSlug)
			throws NoSuchAlgorithmException {

		byte[] input = ByteUtil.fromHex(sessionSlug);

		byte kind = input[0];

		// The blocks sit at fixed offsets: body at 1 to 256, seed at 257 to 512, key at 513 to 768
		// and salt at 769 to 1024, followed by the IV at 1025 to 1040.
		byte[] bodyBytes = Arrays.copyOfRange(input, 1, 257);
		byte[] seedBytes = Arrays.copyOfRange(input, 257, 513);
		byte[] keyBytes = Arrays.copyOfRange(input, 513, 769);
		byte[] saltBytes = Arrays.copyOfRange(input, 769, 1025);
		byte[] ivBytes = Arrays.copyOfRange(input, 1025, 1041);

		// These are signed bytes, so a stored 200 reads as -56. Rounds of 128 or more therefore
		// run no loop, and a negative left or right reverses the direction of rotation.
		byte rounds = input[1041];
		byte left = input[1042];
		byte right = input[1043];

		List<Byte> bodyList = ByteUtil.toByteList(bodyBytes);
		List<Byte> seedList = ByteUtil.toByteList(seedBytes);

		// The key is copied so that keyBytes stays unmixed and is stored as the trailer.
		byte[] transformKey = Arrays.copyOf(keyBytes, 256);

		int index = 0;
		while (index < rounds) {
			// Rotating by -left moves the body left: with left 3, the element at index 3 goes to
			// index 0. The seed list moves right by right, and the rotations build up over the
			// rounds.
			Collections.rotate(bodyList, 0 - left);
			Collections.rotate(seedList, right);

			for (int i = 0; i < transformKey.length; i++) {
				transformKey[i] ^= ((bodyList.get(i) ^ seedList.get(i)));
			}

			index++;
		}

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(saltBytes);

		// Produces 32 bytes, of which both encryptors use the first 16 as the AES key.
		byte[] cipherKey = messageDigest.digest(transformKey);

		MessageBuffer parsedSession = new MessageBuffer();

		parsedSession.setKind(kind);
		parsedSession.setData(bodyBytes);
		parsedSession.setHeader(seedBytes);
		parsedSession.setTrailer(keyBytes);
		parsedSession.setSalt(saltBytes);
		parsedSession.setCipherKey(cipherKey);
		parsedSession.setIv(ivBytes);

		return parsedSession;

	}

}
