/*
 * Gives model classes typed read access to a wrapped Entity. Every getter goes through getString.
 * getInteger, getDouble and getBoolean parse that text, and getNested returns the child entity of
 * a sub-object. Values are read from the entity on each call, so toJson returns exactly the data
 * received.
 */
package ekwh.model;

import java.io.Serializable;

/**
 * Base of every model and response class. All values are read from the wrapped Entity, which may
 * be null; then every getter returns null (false for booleans).
 */
public abstract class BaseObject implements Serializable {
  protected final Entity entity;

  protected BaseObject(Entity entity) {
    this.entity = entity;
  }

  /**
   * Null when the entity or the key is missing. Numbers and booleans come back as their text.
   */
  protected String getString(String key) {
    return entity == null ? null : entity.getString(key);
  }

  /**
   * Null when absent; a value that is not an integer throws NumberFormatException.
   */
  protected Integer getInteger(String key) {
    String value = getString(key);
    // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4.0" throws.
    return value == null ? null : Integer.valueOf(value.trim());
  }

  /**
   * Null when absent; a value that is not a number throws NumberFormatException.
   */
  protected Double getDouble(String key) {
    String value = getString(key);
    return value == null ? null : Double.valueOf(value.trim());
  }

  /**
   * True for a JSON true and for the string "true" (maps built in the app store booleans as
   * strings); anything else, absent included, is false.
   */
  protected boolean getBoolean(String key) {
    return Boolean.parseBoolean(getString(key));
  }

  protected Entity getNested(String key) {
    return entity == null ? null : entity.getEntity(key);
  }

  /**
   * The JSON object text of the entity, readable again with JSONEntity.parse.
   */
  public String toJson() {
    return entity == null ? null : entity.toEntityString();
  }
}
