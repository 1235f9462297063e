/*
 * Encrypts a score claim the same way ScoreEncryptor encrypts a check-in, but with the session
 * header in place of the session data and with no multiplier. It returns hex of a leading byte 1,
 * the header in clear, and the AES/CBC/NoPadding ciphertext made with the session's first 16 key
 * bytes and its IV.
 */
package com.dorrirex.client;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SessionEncryptor {
	private SecureRandom random = null;

	public SessionEncryptor() throws GoClientException {
		super();

		try {
			// This is a separate generator from ScoreEncryptor's and supplies the 16-byte nonce of
			// each claim.
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new GoClientException("Number generator not supported");
		}
	}

	protected final String encryptClaim(MessageBuffer session,
			String gameId, long score, int level) throws ClientException {

		try {
			byte[] nonceBuffer = new byte[16];
			random.nextBytes(nonceBuffer);

			// The score and level are written big-endian, matching their layout in the check-in
			// plaintext.
			byte[] scoreBuffer = ByteBuffer.allocate(8).putLong(score)
					.array();
			byte[] levelBuffer = ByteBuffer.allocate(4).putInt(level).array();

			byte[] keyBytes = Arrays.copyOfRange(session.getCipherKey(), 0, 16);
			
			SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
		
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(
					session.getIv()));

			List<Byte> claimBuffer = new LinkedList<Byte>();
			
			claimBuffer.addAll(ByteUtil.toByteList(nonceBuffer));
			// The header from SessionParser is the 256-byte seed block, so it is included both in
			// the encrypted plaintext and in the clear prefix of the result.
			claimBuffer.addAll(ByteUtil.toByteList(session.getHeader()));
			
			byte[] gameByteBuffer = ByteUtil.fromHex(gameId);
			// A game id that is not exactly 64 hex characters fails here with ClientException, and
			// claimScoreUrl wraps that as GoClientException.
			if (gameByteBuffer.length != 32)
				throw new ClientException("Game id too short");
			
			claimBuffer.addAll(ByteUtil.toByteList(gameByteBuffer));

			claimBuffer.addAll(ByteUtil.toByteList(scoreBuffer));

			claimBuffer.addAll(ByteUtil.toByteList(levelBuffer));

			// With a 256-byte header, the plaintext is 16+256+32+8+4 = 316 bytes. 316 % 16 = 12,
			// so 4 zeros bring it to 320, a whole number of 16-byte AES blocks.
			int length = 16;
			int remainder = claimBuffer.size() % length;
			int padding = length - remainder;
			int index = 0;

			while (index < padding) {
				claimBuffer.add(ByteConstants.zeroByte);
				index++;
			}

			System.out.println("Before encryption: "
					+ ByteUtil.toHex(claimBuffer));
			byte[] ciphertextBytes = cipher.doFinal(ByteUtil
					.toByteArray(claimBuffer));
			System.out.println("After encryption: "
					+ ByteUtil.toHex(ciphertextBytes));

			// The returned string is used unchanged as the query value in claimScoreUrl.
			return ByteUtil.toHex((byte) 1)	
					+ ByteUtil.toHex(session.getHeader()) 
					+ ByteUtil.toHex(ciphertextBytes);

		} catch (NoSuchAlgorithmException e) {
			throw new ClientException(e);
		} catch (NoSuchPaddingException e) {
			throw new ClientException(e);
		} catch (InvalidKeyException e) {
			throw new ClientException(e);
		} catch (IllegalBlockSizeException e) {
			throw new ClientException(e);
		} catch (BadPaddingException e) {
			throw new ClientException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ClientException(e);
		}

	}

}
