/*
 * Checked exception whose constructors are protected, so only code in this package can create it.
 */
package com.dorrirex.client;

public final class ClientException extends Exception {
    protected ClientException() {
        super();
    }

    protected ClientException(final String message) {
        super(message);
    }

    protected ClientException(final Throwable cause) {
        super(cause);
    }
}
