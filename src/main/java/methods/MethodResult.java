package methods;

/**
 * A reply to a method call; the engine subclasses it for its own replies. A chained reply, made
 * while an earlier one still waits, hands each answer to that earlier one (delegate) and then to next.
 */
public class MethodResult {
    public final MethodResult delegate;
    public final MethodResult next;

    public MethodResult() {
        this(null, null);
    }

    public MethodResult(MethodResult prior, MethodResult next) {
        this.delegate = prior;
        this.next = next;
    }

    public void success(Object value) {
        if (delegate != null) delegate.success(value);
        if (next != null) next.success(value);
    }

    public void error(String code, String message, Object details) {
        if (delegate != null) delegate.error(code, message, details);
        if (next != null) next.error(code, message, details);
    }

    public void notImplemented() {
        if (delegate != null) delegate.notImplemented();
        if (next != null) next.notImplemented();
    }
}
