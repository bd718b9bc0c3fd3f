/*
 * Holds one public, mutable EventSink field, which stays null until something assigns it.
 */
package listeners;

import channels.EventSink;

public class ListenerHost {
    public EventSink sink;
}
