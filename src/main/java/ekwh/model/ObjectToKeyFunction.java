/*
 * Derives a key of type K from an object of type T.
 */
package ekwh.model;

public interface ObjectToKeyFunction<K, T> {
  K getKey(T object);
}
