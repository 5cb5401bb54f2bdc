/*
 * Holds a count of minutes and formats it as zero-padded hours and minutes. Hours are not capped,
 * so 1500 minutes gives "25:00 h" and 5 gives "00:05 h".
 */
package ekwh.model;

import java.io.Serializable;

/**
 * A charge time in whole minutes, as offered by the duration spinners.
 */
public class Duration implements Serializable {
  private final int minutes;

  public Duration(int minutes) {
    this.minutes = minutes;
  }

  public int getDurationInMinutes() {
    return minutes;
  }

  /**
   * Zero-padded hours and minutes with an "h", e.g. 90 minutes gives "01:30 h".
   */
  @Override
  public String toString() {
    int hours = minutes / 60;
    int rest = minutes % 60;
    return (hours < 10 ? "0" + hours : "" + hours) + ":" + (rest < 10 ? "0" + rest : "" + rest) + " h";
  }
}
