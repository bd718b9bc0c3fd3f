// Stand-in for the UI engine's method channel handler type.
package channels;

import methods.MethodCall;
import methods.MethodResult;

public interface MethodHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
