/*
 * A checked exception for a server answer that cannot be used. Both constructors pass the message,
 * and the cause when given, straight to Exception.
 */
package retrofit.http;

/**
 * The server answered with something that cannot be used. The message, if any, is meant to be
 * shown to the user; it is passed to Callback.serverError().
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 0L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
