/*
 * Read-only view of a charging session. Scalar fields are read by key on each call. getCharger
 * wraps the nested charger entity, getProfile maps text to the Profile enum, and getDeparture
 * turns an epoch-millisecond number into a Date.
 */
package ekwh.model;

import java.util.Date;

/**
 * A charging session as the server sends it, or as data/Session rebuilds it from a stored row
 * (then only id, chargePointName, duration, consumption, status, terminated and a charger with
 * street, zipCode and city are present).
 */
public class ChargingSession extends BaseObject {
  private static final String ID = "id";
  private static final String CHARGE_POINT_NAME = "chargePointName";
  private static final String DURATION = "duration";
  private static final String CONSUMPTION = "consumption";
  private static final String STATUS = "status";
  private static final String TERMINATED = "terminated";
  private static final String CHARGER = "charger";
  private static final String PROFILE = "profile";
  private static final String DEPARTURE = "departure";

  public ChargingSession(Entity entity) {
    super(entity);
  }

  public String getId() {
    return getString(ID);
  }

  public String getChargePointName() {
    return getString(CHARGE_POINT_NAME);
  }

  /**
   * Elapsed time as display text from the server, e.g. "00:42:10".
   */
  public String getDuration() {
    return getString(DURATION);
  }

  /**
   * kWh as sent, a plain decimal with '.', e.g. "7.35". It is stored locally and read back as is.
   */
  public String getConsumption() {
    return getString(CONSUMPTION);
  }

  /**
   * The same kWh value, for parsing (CO2 savings).
   */
  public String getConsumptionPlain() {
    // Reads the same key as getConsumption, so both return identical text, and parsing is left to
    // the caller.
    return getString(CONSUMPTION);
  }

  public String getStatus() {
    return getString(STATUS);
  }

  /**
   * Accepts a JSON true and the string "true".
   */
  public boolean isTerminated() {
    return getBoolean(TERMINATED);
  }

  /**
   * Null when the session has no charger.
   */
  public Charger getCharger() {
    Entity charger = getNested(CHARGER);
    return charger == null ? null : new Charger(charger);
  }

  /**
   * Null when absent or not a Profile name.
   */
  public Profile getProfile() {
    String profile = getString(PROFILE);
    if (profile == null) {
      return null;
    }
    try {
      // valueOf is exact and case-sensitive, so a lower-case profile name gives null, just like an
      // unknown one.
      return Profile.valueOf(profile);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The planned departure, sent as epoch milliseconds; null when absent.
   */
  public Date getDeparture() {
    String departure = getString(DEPARTURE);
    // Surrounding spaces are trimmed, so "60000" gives one minute after the epoch. A decimal such
    // as "1.5" throws NumberFormatException.
    return departure == null ? null : new Date(Long.parseLong(departure.trim()));
  }
}
