/*
 * A one-argument mapping applied to each item by the list and array join helpers.
 */
package functions;

public interface Transform {
    Object invoke(Object value);
}
