/*
 * Models a contract's login credentials, with a logo, a booking-authorized flag and a nested set
 * of charging constraints. The Builder produces a raw map in the same shape the getters read.
 * Booleans and numbers are stored as strings, and constraints sit under their own nested key.
 * Constraints turns the sentinel -1 written for unset numeric values back into "not present". Two
 * Credentials are equal when their contract ids match, whatever their password or other fields.
 */
package ekwh.model;

import java.util.HashMap;
import java.util.Map;

public class Credentials extends BaseObject {
  public static final String CONTRACT_ID = "contractId";
  public static final String PASSWORD = "password";
  public static final String LOGO = "logo";
  public static final String CONSTRAINTS = "constraints";
  public static final String BOOKING_AUTHORIZED = "bookingAuthorized";

  public Credentials(Entity entity) {
    super(entity);
  }

  public String getContractId() {
    return getString(CONTRACT_ID);
  }

  public String getPassword() {
    return getString(PASSWORD);
  }

  public String getLogo() {
    return getString(LOGO);
  }

  /**
   * Wraps a fresh Constraints around the nested entity on each call.
   */
  public Constraints getConstraints() {
    return new Constraints(getNested(CONSTRAINTS));
  }

  public boolean isBookingAuthorized() {
    return getBoolean(BOOKING_AUTHORIZED);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Credentials that = (Credentials) o;

    return getContractId() != null ? getContractId().equals(that.getContractId()) : that.getContractId() == null;

  }

  @Override
  public int hashCode() {
    return getContractId() != null ? getContractId().hashCode() : 0;
  }

  /**
   * Collects values for a new credentials map; build can be called repeatedly and returns a new
   * map each time.
   */
  public static class Builder {
    private String contractId;
    private String password;
    private boolean bookingAuthorized;
    private String encodedLogo;
    private Integer chargingCurrent;
    private Integer bookingDuration;
    private boolean timebasedCharging;

    public Credentials.Builder setContractId(String contractId) {
      this.contractId = contractId;
      return this;
    }

    public Credentials.Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Credentials.Builder setEncodedLogo(String encodedLogo) {
      this.encodedLogo = encodedLogo;
      return this;
    }

    public Builder setBookingAuthorized(boolean bookingAuthorized) {
      this.bookingAuthorized = bookingAuthorized;
      return this;
    }

    public Builder setChargingCurrent(Integer chargingCurrent) {
      this.chargingCurrent = chargingCurrent;
      return this;
    }

    public Builder setBookingDuration(Integer bookingDuration) {
      this.bookingDuration = bookingDuration;
      return this;
    }

    public Builder setTimebasedCharging(boolean timebasedCharging) {
      this.timebasedCharging = timebasedCharging;
      return this;
    }

    public Map<String, Object> build() {
      Map<String, Object> credentials = new HashMap<>(3);
      credentials.put(CONTRACT_ID, this.contractId);
      credentials.put(PASSWORD, this.password);
      // Stored as the string "true" or "false", not as a Boolean.
      credentials.put(BOOKING_AUTHORIZED, "" + this.bookingAuthorized);

      // The logo key is left out entirely when no logo is set.
      if (this.encodedLogo != null) {
        credentials.put(LOGO, this.encodedLogo);
      }

      Map<String, Object> constraints = new HashMap<>();
      // An unset current or duration is written as "-1", which the Constraints present-checks
      // treat as absent. Timebased charging always gets a value, false by default.
      constraints.put(Constraints.CHARGING_CURRENT, this.chargingCurrent == null ? ( -1 ) + "" : "" + this.chargingCurrent);
      constraints.put(Constraints.BOOKING_DURATION, this.bookingDuration == null ? ( -1 ) + "" : "" + this.bookingDuration);
      constraints.put(Constraints.TIMEBASED_CHARGING, "" + this.timebasedCharging);
      credentials.put(CONSTRAINTS, constraints);
      return credentials;
    }
  }

  public static class Constraints extends BaseObject {
    public static final String CHARGING_CURRENT = "charging";
    public static final String BOOKING_DURATION = "booking";
    public static final String TIMEBASED_CHARGING = "timebasedCharging";

    public Constraints(Entity entity) {
      super(entity);
    }

    public Integer getChargingCurrent() {
      return getInteger(CHARGING_CURRENT);
    }

    /**
     * True only when the key exists and its value is not -1. For example, "16" is present, but the
     * "-1" the Builder writes is not.
     */
    public boolean isChargingCurrentPresent() {
      return entity.has(CHARGING_CURRENT) && !getChargingCurrent().equals(-1);
    }

    public Integer getBookingDurationMinutes() {
      return getInteger(BOOKING_DURATION);
    }

    public boolean isBookingDurationMinutesPresent() {
      return entity.has(BOOKING_DURATION) && !getBookingDurationMinutes().equals(-1);
    }

    public boolean getTimebasedCharging() {
      return getBoolean(TIMEBASED_CHARGING);
    }

    /**
     * Unlike the other two checks, any stored value counts as present, including "false".
     */
    public boolean isTimebasedChargingPresent() {
      return entity.has(TIMEBASED_CHARGING);
    }
  }
}
