/*
 * The three status colours shared by charge points, chargers and FormatUtils.colorToDrawable.
 */
package ekwh.model;

/**
 * Status colour of a charge point or charger: GREEN free, RED in use or reserved, GRAY unknown.
 */
public enum ChargerColor {
  GRAY, GREEN, RED
}
