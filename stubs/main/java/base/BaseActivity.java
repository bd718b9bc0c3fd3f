// Stand-in for the UI engine's host activity: it only keeps the channels that the app registers.
package base;

import android.app.Activity;

import app.channel.ChannelInvoker;
import channels.MethodHandler;
import channels.StreamHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    public final Map<String, MethodHandler> methodHandlers = new HashMap<>();
    public final Map<String, StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, ChannelInvoker> invokers = new HashMap<>();

    /** The app's side of a method channel: calls the engine by name. One invoker per name. */
    public ChannelInvoker channel(String name) {
        return invokers.computeIfAbsent(name, ChannelInvoker::new);
    }
}
