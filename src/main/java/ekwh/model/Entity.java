/*
 * Abstract string-keyed read access to structured data: plain strings, nested entities, arrays of
 * entities or strings, key and array checks, and a string form of the whole.
 */
package ekwh.model;

import java.io.Serializable;
import java.util.List;

/**
 * Simple and ultra-thin data access layer.
 */
public abstract class Entity implements Serializable {
  public abstract String getString(String key);

  public abstract boolean has(String key);

  public abstract List<String> getPrimitiveArray(String key);

  public abstract Entity getEntity(String key);

  public abstract Iterable<Entity> getArray(String key);

  public abstract String toEntityString();

  public abstract boolean isArray(String key);
}
