/*
 * The single checked exception type of the client. Its constructors are protected and the class is
 * final, so only code in this package can create one.
 */
package com.dorrirex.client;

public final class GoClientException extends Exception {
	protected GoClientException() {
		super();
	}

	protected GoClientException(String message) {
		super(message);
	}

	protected GoClientException(String message, Throwable throwable) {
		super(message, throwable);
	}

	protected GoClientException(Throwable throwable) {
		super(throwable);
	}
}
