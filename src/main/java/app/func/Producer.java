/*
 * A no-argument source of one object; Lazy calls it on its first getValue.
 */
package app.func;

public interface Producer {
    Object produce();
}
