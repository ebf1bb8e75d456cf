/*
 * Unchecked exception that carries the caller's message unchanged.
 */
package app.boot;

public final class ProtocolException extends RuntimeException {
    public ProtocolException(String msg) {
        super(msg);
    }
}
