/*
 * Wraps an entity holding fuel-versus-electric figures for one fuel type and computes CO2 savings
 * from them. getEntityMap builds the matching raw map with all five values as strings, and the
 * getters read them back typed. Equality and hashing depend only on the fuel type.
 */
package ekwh.model;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class Co2Savings extends BaseObject {
  public static final String FUEL_TYPE = "fuelType";
  public static final String CONSUMPTION_FUEL = "consumptionFuel";
  public static final String CONSUMPTION_ELECTRIC = "consumptionElectric";
  public static final String CO2_FUEL = "co2Fuel";
  public static final String CO2_ELECTRIC = "co2Electric";

  public Co2Savings(Entity entity) {
    super(entity);
  }

  public static Map<String, Object> getEntityMap(String fuelType, String consumptionFuel, String consumptionElectric, String co2Fuel, String co2Electric) {
    Map<String, Object> temp = new HashMap<>(5);
    temp.put(FUEL_TYPE, fuelType);
    temp.put(CONSUMPTION_FUEL, consumptionFuel);
    temp.put(CONSUMPTION_ELECTRIC, consumptionElectric);
    temp.put(CO2_FUEL, co2Fuel);
    temp.put(CO2_ELECTRIC, co2Electric);
    return temp;
  }

  public String getFuelType() {
    return getString(FUEL_TYPE);
  }

  public int getConsumptionFuel() {
    return getInteger(CONSUMPTION_FUEL);
  }

  public double getConsumptionElectric() {
    return getDouble(CONSUMPTION_ELECTRIC);
  }

  public double getCo2Fuel() {
    return getDouble(CO2_FUEL);
  }

  public double getCo2Electric() {
    return getDouble(CO2_ELECTRIC);
  }

  public String getSaving(String consumptionKwh) {
    String s = "0.0";
    try {
      Double con = Double.valueOf(consumptionKwh);
      // Fuel CO2 for the distance the energy covers, minus electric CO2 for that energy. For
      // example, 10 kWh at electric consumption 20 gives 50; times fuel 6/100 times co2Fuel 2.5
      // gives 7.5; minus 10 × co2Electric 0.5 leaves 2.5.
      double result = con / getConsumptionElectric() * 100d * (getConsumptionFuel() / 100d * getCo2Fuel()) - con * getCo2Electric();
      // Keeps at most two fraction digits with no trailing zeros, so 2.5 prints as "2.5", using
      // the default locale's separator. Any parse failure, including a null input, leaves "0.0".
      s = new DecimalFormat("##.##").format(result);
    } catch (Exception ignored) {
    }
    return s;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Co2Savings that = (Co2Savings) o;

    return getFuelType() != null ? getFuelType().equals(that.getFuelType()) : that.getFuelType() == null;

  }

  @Override
  public int hashCode() {
    return getFuelType() != null ? getFuelType().hashCode() : 0;
  }
}
