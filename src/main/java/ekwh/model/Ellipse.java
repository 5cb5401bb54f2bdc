package ekwh.model;

/**
 * Axis-aligned ellipse centered at the origin, used to test whether a point lies within given radii.
 */
class Ellipse {
  /**
   * Stores the inverse squared radii, so each contains check needs only multiplications. Points
   * exactly on the boundary count as inside.
   */
  private final double invRadiusXSquared;
  private final double invRadiusYSquared;

  public Ellipse(double radiusX, double radiusY) {
    this.invRadiusXSquared = 1d / (radiusX * radiusX);
    this.invRadiusYSquared = 1d / (radiusY * radiusY);
  }

  public boolean contains(Charger c) {
    return contains(c.getLongitudeX().doubleValue(), c.getLatitudeY().doubleValue());
  }

  boolean contains(double x, double y) {
    return invRadiusXSquared * x * x + invRadiusYSquared * y * y <= 1;
  }

  /**
   * The test uses the charger's offset from the marker's position, not absolute coordinates.
   */
  public boolean contains(Marker center, Charger within) {
    return contains(within.getLongitudeX().doubleValue() - center.getLongitudeX(),
        within.getLatitudeY().doubleValue() - center.getLatitudeY());
  }
}
