/*
 * Formats a device map as id, name and type text. A missing key prints null, so {id=3, name=Amp}
 * gives id=3 name=Amp type=null.
 */
package app.midi;

import functions.Transform;

import java.util.Map;

public final class DeviceInfoFormatter implements Transform {
    @Override
    public final Object invoke(Object value) {
        Map map = (Map) value;
        Object id = map.get("id");
        Object name = map.get("name");
        Object type = map.get("type");
        return "id=" + id + " name=" + name + " type=" + type;
    }
}
