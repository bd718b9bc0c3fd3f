/*
 * Holds an activity and a channel invoker together as two public final references, both set once
 * in the constructor.
 */
package app.drag;

import android.app.Activity;

import app.channel.ChannelInvoker;

public final class DragDropHost {
    public final Activity activity;
    public final ChannelInvoker channel;

    public DragDropHost(Activity activity, ChannelInvoker channel) {
        this.activity = activity;
        this.channel = channel;
    }
}
