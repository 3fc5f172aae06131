/*
 * Checked exception built from a message or a cause, thrown by the class loader status decoder.
 */
package com.gardedor.core.protocol;

public class GardedorProtocolException extends Exception {
    public GardedorProtocolException(String message) {
        super(message);
    }

    public GardedorProtocolException(Throwable cause) {
        super(cause);
    }
}
