/*
 * Read-only view of one charge point over its entity. Texts and flags are read by fixed keys on
 * each call. The raw status stays private and is exposed only through isAvailable and a
 * ChargerColor, which Charger combines into a station colour.
 */
package ekwh.model;

public class ChargePoint extends BaseObject {
  private static final String NAME = "name";
  private static final String STATUS = "status";
  private static final String STATUS_MSG = "statusMsg";
  private static final String BOOKABLE = "bookable";
  private static final String LOAD_MANAGED = "loadManaged";
  private static final String TIMEBASED_BILLING = "timebasedBilling";
  private static final String DIRECT_PAYMENT = "directPayment";
  private static final String FREE_CHARGING = "freeCharging";
  private static final String VIRTUAL_METER = "virtualMeter";
  private static final String MAX_CHARGING_POWER = "maxChargingPower";
  private static final String PLUG_TYPES = "plugTypes";
  private static final String PLUG_TYPE = "plugType";

  /**
   * Compared case-sensitively, so a lower-case "free" is not available and colours GRAY.
   */
  private static final String STATUS_FREE = "FREE";

  public ChargePoint(Entity entity) {
    super(entity);
  }

  public String getName() {
    return getString(NAME);
  }

  private String getStatus() {
    return getString(STATUS);
  }

  /**
   * Human-readable status text, localised by the server.
   */
  public String getStatusMsg() {
    return getString(STATUS_MSG);
  }

  /**
   * Only the exact text FREE is available. Any other status, or none at all, returns false.
   */
  public boolean isAvailable() {
    return STATUS_FREE.equals(getStatus());
  }

  /**
   * Never null: FREE is GREEN, OCCUPIED, CHARGING and RESERVED are RED, any other or no status is
   * GRAY.
   */
  public ChargerColor getColor() {
    String status = getStatus();
    if (STATUS_FREE.equals(status)) {
      return ChargerColor.GREEN;
    } else if ("OCCUPIED".equals(status) || "CHARGING".equals(status) || "RESERVED".equals(status)) {
      return ChargerColor.RED;
    }
    return ChargerColor.GRAY;
  }

  public boolean isBookable() {
    // These flags go through getBoolean, so a missing key reads as false: a point without bookable
    // is not bookable.
    return getBoolean(BOOKABLE);
  }

  public boolean isLoadManaged() {
    return getBoolean(LOAD_MANAGED);
  }

  public boolean isTimebasedBilling() {
    return getBoolean(TIMEBASED_BILLING);
  }

  public boolean isDirectPaymentAvailable() {
    return getBoolean(DIRECT_PAYMENT);
  }

  public boolean isFreeChargingAvailable() {
    return getBoolean(FREE_CHARGING);
  }

  public boolean isVirtualMeterAvailable() {
    return getBoolean(VIRTUAL_METER);
  }

  /**
   * Display text as sent, e.g. "22 kW".
   */
  public String getMaxChargingPower() {
    return getString(MAX_CHARGING_POWER);
  }

  /**
   * Comma-separated text, e.g. "Type 2, Schuko"; JSON arrays of strings cannot be read.
   */
  public String getPlugTypes() {
    return getString(PLUG_TYPES);
  }

  /**
   * Read from its own plugType key, separate from the comma-separated plugTypes text.
   */
  public String getPlugType() {
    return getString(PLUG_TYPE);
  }
}
