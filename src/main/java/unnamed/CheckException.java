/*
 * A checked exception that carries a numeric code along with its message and cause.
 */
package unnamed;

public class CheckException extends Exception {
    public final int code;

    public CheckException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
