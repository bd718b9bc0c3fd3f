// Stand-in for the UI engine's event sink, handed to a stream handler on listen.
package channels;

public interface EventSink {
    void success(Object event);
}
