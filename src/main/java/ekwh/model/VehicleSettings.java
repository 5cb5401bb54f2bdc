/*
 * Holds a vehicle's battery capacity, minimum and maximum current and phase count, all as strings.
 * getEntityMap builds the raw map under the same keys the getters read, and no value is parsed or
 * checked in either direction.
 */
package ekwh.model;

import java.util.HashMap;
import java.util.Map;

public class VehicleSettings extends BaseObject {
  public static final String BATTERY_CAPACITY = "batteryCapacity";
  public static final String MIN_CURRENT = "minCurrent";
  public static final String MAX_CURRENT = "maxCurrent";
  public static final String PHASES = "phases";

  public VehicleSettings(Entity entity) {
    super(entity);
  }

  public static Map<String, Object> getEntityMap(String batteryCapacity, String minCurrent, String maxCurrent, String phases) {
    Map<String, Object> temp = new HashMap<>(4);
    temp.put(BATTERY_CAPACITY, batteryCapacity);
    temp.put(MIN_CURRENT, minCurrent);
    temp.put(MAX_CURRENT, maxCurrent);
    temp.put(PHASES, phases);
    return temp;
  }

  public String getBatteryCapacity() {
    return getString(BATTERY_CAPACITY);
  }

  public String getMinCurrent() {
    return getString(MIN_CURRENT);
  }

  public String getMaxCurrent() {
    return getString(MAX_CURRENT);
  }

  public String getPhases() {
    return getString(PHASES);
  }
}
