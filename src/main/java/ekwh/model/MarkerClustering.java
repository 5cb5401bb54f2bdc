/*
 * Groups chargers into markers for a map view. Corners and view dimensions must be set before
 * createMarkers. Each charger joins the first existing marker whose ellipse, centred on that
 * marker's fixed position, contains it; otherwise it starts a new marker. Results therefore depend
 * on the input order.
 */
package ekwh.model;

import java.util.ArrayList;
import java.util.List;

public class MarkerClustering {
  private final int clusterRadius;

  private double leftX;
  private double leftY;
  private double rightX;
  private double rightY;

  private int width;
  private int height;

  public MarkerClustering(int clusterRadius) {
    this.clusterRadius = clusterRadius;
  }

  public MarkerClustering leftCorner(double leftX, double leftY) {
    this.leftX = leftX;
    this.leftY = leftY;
    return this;
  }

  public MarkerClustering rightCorner(double rightX, double rightY) {
    this.rightX = rightX;
    this.rightY = rightY;
    return this;
  }

  public MarkerClustering viewDimensions(int width, int height) {
    this.width = width;
    this.height = height;
    return this;
  }

  public List<Marker> createMarkers(List<Charger> values) {
    Ellipse e = createEllipse();
    List<Marker> result = new ArrayList<>();
    for (Charger c : values) {
      Marker target = null;
      for (Marker m : result) {
        if (e.contains(m, c)) {
          target = m;
          break;
        }
      }
      if (target == null) {
        Marker m = new Marker(c);
        result.add(m);
      } else {
        target.add(c);
      }
    }
    return result;
  }

  private Ellipse createEllipse() {
    // Converts the pixel radius to map units on each axis. For example, radius 40 over a span of
    // 0.8 and a width of 400 gives 0.08.
    return new Ellipse(clusterRadius * (rightX - leftX) / width, clusterRadius * (rightY - leftY) / height);
  }
}
