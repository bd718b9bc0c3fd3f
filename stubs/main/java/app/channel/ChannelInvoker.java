// Stand-in for the UI engine's side of a method channel: each call the app makes on the engine is
// recorded and printed, and nothing is answered.
package app.channel;

import java.util.ArrayList;
import java.util.List;

public final class ChannelInvoker {
    public final String name;
    /** Each call as {method, arguments}, in order. */
    public final List<Object[]> calls = new ArrayList<>();

    public ChannelInvoker(String name) {
        this.name = name;
    }

    public void invoke(String method, Object arguments, Object callback) {
        calls.add(new Object[]{method, arguments});
        System.out.println("engine <- " + name.substring(name.lastIndexOf('/') + 1) + " " + method + " " + arguments);
    }
}
