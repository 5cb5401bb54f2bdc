/*
 * Read-only view of payment request settings, exposing the portal id, aid, mid, external reference
 * and hash. Each is read as a string from the wrapped entity under a private key.
 */
package ekwh.model;

public class PayOneRequestConfig extends BaseObject {
  private static final String PORTAL_ID = "portalId";
  private static final String AID = "aid";
  private static final String MID = "mid";
  private static final String EXTERNAL_REFERENCE = "externalReference";
  private static final String HASH = "hash";

  public PayOneRequestConfig(Entity entity) {
    super(entity);
  }

  public String getPortalId() {
    return getString(PORTAL_ID);
  }

  public String getAid() {
    return getString(AID);
  }

  public String getMid() {
    return getString(MID);
  }

  public String getExternalReference() {
    return getString(EXTERNAL_REFERENCE);
  }

  public String getHash() {
    return getString(HASH);
  }
}
