/*
 * Tests session creation, expiry and check-in against the server named by the
 * com.dorrirex.client.server system property. Every test first expires the shared singleton's
 * session, so none inherits one. GAME_ID is also reused by the other test classes.
 */
package com.dorrirex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the stand-in server that stubs/with-server starts. */
@RunWith(RobolectricTestRunner.class)
public class GoClientSessionTest {

	/**
	 * 64 hex digits decode to the 32 bytes that checkin accepts, and the upper-case tail exercises
	 * parsing of either case.
	 */
	static final String GAME_ID = "00112233445566778899aabbccddeeff00112233445566778899AABBCCDDEEFF";

	private GoClientImpl client;

	@Before
	public void expireFirst() throws Exception {
		client = GoClientImpl.getInstance();
		client.expireSession();
	}

	@Test
	public void aSessionIsCreatedAndExpired() throws Exception {
		assertTrue(client.createSession(GAME_ID, 0, 0));
		assertTrue(client.sessionCreated());

		client.expireSession();
		assertFalse(client.sessionCreated());
	}

	@Test
	public void aServerAnsweringNullGivesNoSession() throws Exception {
		// An empty game id gives false and no session rather than an exception.
		assertFalse(client.createSession("", 0, 0));
		assertFalse(client.sessionCreated());
	}

	@Test
	public void anUnreachableServerThrows() throws Exception {
		String server = System.getProperty("com.dorrirex.client.server");
		int freePort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so
		// createSession cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		System.setProperty("com.dorrirex.client.server", "http://127.0.0.1:" + freePort);
		try {
			assertThrows(GoClientException.class, () -> client.createSession(GAME_ID, 0, 0));
		} finally {
			// Restored in finally so that later tests reach the configured server again even if
			// the assertion fails.
			System.setProperty("com.dorrirex.client.server", server);
		}
	}

	@Test
	public void aCheckinAfterASessionIsAccepted() throws Exception {
		client.createSession(GAME_ID, 0, 0);
		client.checkin(4200, 7, 1.5);
	}

	@Test
	public void aCheckinWithoutASessionThrows() {
		// expireFirst left no session, so checkin throws.
		assertThrows(GoClientException.class, () -> client.checkin(4200, 7, 1.5));
	}

	@Test
	public void aCheckinWithAGameIdOfOtherThan32BytesThrows() throws Exception {
		// Dropping two hex digits leaves 31 bytes: the session is still created, but checkin
		// refuses the id.
		assertTrue(client.createSession(GAME_ID.substring(2), 0, 0));
		assertThrows(GoClientException.class, () -> client.checkin(4200, 7, 1.5));
	}
}
