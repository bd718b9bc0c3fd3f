/*
 * Builds the map sent for one controller's state.
 */
package support;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EventFactory {
    /** A controller's whole state as one event. */
    public static Map create(int deviceId, List axes, int buttons) {
        // LinkedHashMap keeps the keys in the order deviceId, axes, buttons when the map is
        // iterated.
        Map event = new LinkedHashMap();
        event.put("deviceId", deviceId);
        event.put("axes", axes);
        event.put("buttons", buttons);
        return event;
    }
}
