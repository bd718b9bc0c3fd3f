// Stand-in for the UI engine's event channel handler type.
package channels;

public interface StreamHandler {
    void onListen(EventSink sink);

    void onCancel();
}
