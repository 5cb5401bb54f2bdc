/*
 * Read-only view of a charging station. Address, position, distance and provider come straight
 * from entity keys, and the chargePoints array becomes ChargePoint objects. getChargePointMap
 * builds the charge point map once, and every list, lookup and colour method reads through it.
 * Name lookups try an exact match before a case-insensitive one, and the station colour is derived
 * from its points' colours.
 */
package ekwh.model;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A charging station with its charge points. Everything is read from the entity, so a charger
 * rebuilt from its own toJson() (favourites) is the same charger.
 */
public class Charger extends BaseObject {
  private static final String NAME = "name";
  private static final String STREET = "street";
  private static final String ZIP_CODE = "zipCode";
  private static final String CITY = "city";
  /**
   * Latitude is read from the Y coordinate key and longitude from the X coordinate key.
   */
  private static final String LATITUDE_Y = "gpsY";
  private static final String LONGITUDE_X = "gpsX";
  private static final String DISTANCE = "distance";
  private static final String ACCESSIBILITY = "accessibility";
  private static final String ACCESSIBILITY_LABEL = "accessibilityLabel";
  private static final String OPENING_HOURS = "openingHours";
  private static final String SUPPLEMENT = "supplement";
  private static final String PROVIDER = "provider";
  private static final String CHARGE_POINTS = "chargePoints";

  /**
   * Built from the entity on first use; not serialized.
   */
  private transient Map<String, ChargePoint> chargePointMap;

  public Charger(Entity entity) {
    super(entity);
  }

  public String getName() {
    return getString(NAME);
  }

  public String getStreet() {
    return getString(STREET);
  }

  public String getZipCode() {
    return getString(ZIP_CODE);
  }

  public String getCity() {
    return getString(CITY);
  }

  /**
   * Zip code and city joined by a space, missing parts left out, e.g. "10115 Berlin"; empty when
   * both are missing. data/Session splits this text at the first space again.
   */
  public String getZipCodeAndCity() {
    String zipCode = getZipCode();
    String city = getCity();
    // Each missing part becomes empty and trim drops the spare space, so zip only gives "10115"
    // and city only gives "Berlin".
    return ((zipCode == null ? "" : zipCode) + " " + (city == null ? "" : city)).trim();
  }

  public Double getLatitudeY() {
    return getDouble(LATITUDE_Y);
  }

  public Double getLongitudeX() {
    return getDouble(LONGITUDE_X);
  }

  /**
   * The distance in km with one decimal, without unit (callers append " km"); "-" when unknown.
   */
  public String getDistanceString() {
    Double distance = getDouble(DISTANCE);
    // Formatted in the default locale, so 2.36 gives "2.4" or "2,4". A non-numeric distance throws
    // from getDouble instead of giving "-".
    return distance == null ? "-" : new DecimalFormat("0.0").format(distance);
  }

  /**
   * The server's label, or else the accessibility name (FREE_ACCESS, PAID_ACCESS, RESTRICTED).
   */
  public String getAccessibilityLabel() {
    String label = getString(ACCESSIBILITY_LABEL);
    return label != null ? label : getString(ACCESSIBILITY);
  }

  public String getOpeningHours() {
    return getString(OPENING_HOURS);
  }

  public String getSupplement() {
    return getString(SUPPLEMENT);
  }

  /**
   * Never null; its name is null when the charger has no provider.
   */
  public Provider getProvider() {
    // A missing provider still gives a Provider, over a null entity, so callers can call getName
    // without a null check.
    return new Provider(getNested(PROVIDER));
  }

  /**
   * Charge points keyed by name, in the order of the "chargePoints" array. Never null; empty when
   * the array is missing.
   */
  public Map<String, ChargePoint> getChargePointMap() {
    // After the first build, the same map instance is returned on every call. A deserialized
    // charger has a null transient field and builds it again.
    if (chargePointMap == null) {
      Map<String, ChargePoint> map = new LinkedHashMap<>();
      if (entity != null && entity.isArray(CHARGE_POINTS)) {
        for (Entity e : entity.getArray(CHARGE_POINTS)) {
          if (e != null) {
            ChargePoint chargePoint = new ChargePoint(e);
            // Points are keyed by name. A later point with the same name replaces the earlier one
            // but keeps its position, and a nameless point is stored under the null key.
            map.put(chargePoint.getName(), chargePoint);
          }
        }
      }
      chargePointMap = map;
    }
    return chargePointMap;
  }

  public Set<Map.Entry<String, ChargePoint>> getChargePoints() {
    return getChargePointMap().entrySet();
  }

  public List<ChargePoint> getChargePointList() {
    // Returns a copy, so changing the list leaves the cached map untouched.
    return new ArrayList<>(getChargePointMap().values());
  }

  /**
   * Looks the name up exactly first, then ignoring case (the name may be typed by the user).
   * Null when the charger has no such charge point.
   */
  public ChargePoint getChargePoint(String name) {
    Map<String, ChargePoint> map = getChargePointMap();
    // With points "A1" and "B2", "a1" misses the exact get and then matches "A1" in the loop. A
    // null name tries only the exact get, which finds a nameless point.
    ChargePoint chargePoint = map.get(name);
    if (chargePoint == null && name != null) {
      for (Map.Entry<String, ChargePoint> entry : map.entrySet()) {
        if (name.equalsIgnoreCase(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return chargePoint;
  }

  public boolean hasChargePoint(String name) {
    return getChargePoint(name) != null;
  }

  /**
   * GREEN if any charge point is GREEN, else RED if any is RED, else GRAY. Never null.
   */
  public ChargerColor getColor() {
    // Starts at GRAY and returns at the first GREEN point, so a charger without points stays GRAY
    // and points RED and GRAY give RED.
    ChargerColor color = ChargerColor.GRAY;
    for (ChargePoint chargePoint : getChargePointMap().values()) {
      ChargerColor pointColor = chargePoint.getColor();
      if (pointColor == ChargerColor.GREEN) {
        return ChargerColor.GREEN;
      } else if (pointColor == ChargerColor.RED) {
        color = ChargerColor.RED;
      }
    }
    return color;
  }

  public static class Provider extends BaseObject {
    private static final String NAME = "name";

    public Provider(Entity entity) {
      super(entity);
    }

    public String getName() {
      return getString(NAME);
    }
  }
}
