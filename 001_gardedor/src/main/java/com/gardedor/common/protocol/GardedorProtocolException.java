/*
 * Checked exception raised when decoding a protocol payload meets malformed or truncated data.
 */
package com.gardedor.common.protocol;

public class GardedorProtocolException extends Exception {

    public GardedorProtocolException(String message) {
        super(message);
    }

    public GardedorProtocolException(Throwable cause) {
        super(cause);
    }

}
