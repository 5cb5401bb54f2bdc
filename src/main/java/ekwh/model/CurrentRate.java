/*
 * Read-only view of one selectable current rate. Equality and hashing use only its id, and
 * toString shows the label followed by the value and unit in parentheses.
 */
package ekwh.model;

public class CurrentRate extends BaseObject {
  private static final String ID = "id";
  private static final String VALUE = "value";
  private static final String UNIT = "unit";
  private static final String LABEL = "label";

  public CurrentRate(Entity entity) {
    super(entity);
  }

  public String getId() {
    return getString(ID);
  }

  public double getValue() {
    return getDouble(VALUE);
  }

  public String getUnit() {
    return getString(UNIT);
  }

  public String getLabel() {
    return getString(LABEL);
  }

  /**
   * A purely integer label gets an "A" suffix, so "16" becomes "16A". Any other label, or null,
   * comes back unchanged.
   */
  public String getLabelWithCurrentUnit() {
    String label = getString(LABEL);
    try {
      int i = Integer.valueOf(label);
      label = i + "A";
    } catch (Exception ignored) {
    }
    return label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CurrentRate that = (CurrentRate) o;

    return getId() != null ? getId().equals(that.getId()) : that.getId() == null;

  }

  @Override
  public int hashCode() {
    return getId() != null ? getId().hashCode() : 0;
  }

  @Override
  public String toString() {
    return getLabelWithCurrentUnit() + " (" + getValue() + " " + getUnit() + ")";
  }
}
