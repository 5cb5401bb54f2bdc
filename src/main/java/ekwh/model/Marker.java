/*
 * A map marker grouping chargers. Its position is taken from the first charger and stays fixed as
 * others are added.
 */
package ekwh.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Marker implements Iterable<Charger> {
  private double longitudeX;
  private double latitudeY;
  private List<Charger> chargers = new ArrayList<>();

  public Marker(Charger initial) {
    this.longitudeX = initial.getLongitudeX().doubleValue();
    this.latitudeY = initial.getLatitudeY().doubleValue();
    this.chargers.add(initial);
  }

  public double getLongitudeX() {
    return longitudeX;
  }

  public double getLatitudeY() {
    return latitudeY;
  }

  public int getCount() {
    return chargers.size();
  }

  /**
   * Returns the internal list itself, so changes made through it alter this marker's count and
   * iteration.
   */
  public List<Charger> getChargers() {
    return chargers;
  }

  public void add(Charger charger) {
    chargers.add(charger);
  }

  @Override
  public Iterator<Charger> iterator() {
    return chargers.iterator();
  }
}
