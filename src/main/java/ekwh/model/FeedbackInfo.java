/*
 * Holds a feedback contact with an email and a phone number, both read as strings; getEntityMap
 * builds the matching raw map under the same keys.
 */
package ekwh.model;

import java.util.HashMap;
import java.util.Map;

public class FeedbackInfo extends BaseObject {
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";

  public FeedbackInfo(Entity entity) {
    super(entity);
  }

  public static Map<String, Object> getEntityMap(String email, String phone) {
    Map<String, Object> temp = new HashMap<>(2);
    temp.put(EMAIL, email);
    temp.put(PHONE, phone);
    return temp;
  }

  public String getEmail() {
    return getString(EMAIL);
  }

  public String getPhone() {
    return getString(PHONE);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FeedbackInfo that = (FeedbackInfo) o;

    // Equality and hash use only the email, so two entries with the same email but different
    // phones are equal.
    return getEmail() != null ? getEmail().equals(that.getEmail()) : that.getEmail() == null;

  }

  @Override
  public int hashCode() {
    return getEmail() != null ? getEmail().hashCode() : 0;
  }
}
