package callbacks;

import methods.MethodResult;

/** Answers its result once: with the value when there is no error, else with a "USB" error. */
public final class PendingResult {
    public final MethodResult result;
    public final int kind;
    private boolean answered;

    public PendingResult(MethodResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    public void complete(Object value, String error) {
        if (answered) return;
        answered = true;
        if (error == null) {
            result.success(value);
        } else {
            result.error("USB", error, null);
        }
    }
}
