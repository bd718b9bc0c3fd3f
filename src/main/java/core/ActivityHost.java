/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package core;

public interface ActivityHost {
}
