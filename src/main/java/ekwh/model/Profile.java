/*
 * Two profile kinds: LOAD_MANAGED and DEFAULT.
 */
package ekwh.model;

public enum Profile {
  LOAD_MANAGED, DEFAULT
}
