/*
 * Collects the parts of an HTTP request (path segments, query parameters, form fields, headers and
 * an optional payload) and turns them into a URI and a body for BaseRequest. Subclasses call the
 * protected add methods from their fluent setters and then call prepare, which appends the query
 * string to the path and encodes the form fields into the body. The URI is created from the path
 * once, on the first getUri call, so nothing appended to the path after that reaches it. There is
 * also an MD5 hex digest helper.
 */
package ekwh.model.request;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The self-referencing type parameter lets inherited setters return the concrete builder, so
 * subclass setters can be chained after base ones.
 */
public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> implements Serializable {

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String ACCEPT = "Accept";
    public static final String APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8 = "application/x-www-form-urlencoded;charset=UTF-8";
    public static final String APPLICATION_JSON = "application/json";
    /**
     * This is a mutable static default for the no-argument constructor, which copies it into
     * pathInfo, so changing it affects only builders created afterwards.
     */
    public static String baseUri = "https://www.charging-service.example/charging/api/v2_1";
    /**
     * Insertion order sets the order of parameters in the URL. Adding a key a second time keeps
     * its first position but takes the newer value.
     */
    private final Map<String, Object> queryParams = new LinkedHashMap<>();
    private final Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Sorted by key, so the body lists fields alphabetically whatever the call order. Adding
     * password and then contractId still encodes as contractId=...&password=....
     */
    private final SortedMap<String, String> formData = new TreeMap<>();
    private URI uri;
    private String body;
    /**
     * True only while the most recent path operation was addPathListEntry. It decides whether the
     * next entry joins the current segment.
     */
    private boolean listEntry = false;
    private Object payload;
    private RequestType requestType = RequestType.ICON_V2;

    private StringBuilder pathInfo;

    protected BaseRequestBuilder() {
        this.pathInfo = new StringBuilder(baseUri);
    }

    protected BaseRequestBuilder(String baseUri) {
        this.pathInfo = new StringBuilder(baseUri);
    }

    /**
     * Each segment is URL-encoded on its own, so a "/" inside a name becomes %2F instead of
     * starting a new segment.
     */
    protected final T addPath(String path, String... paths) {
        this.pathInfo.append('/').append(encode(path));
        for (String extraPath : paths) {
            this.pathInfo.append('/').append(encode(extraPath));
        }
        // This is reset so that a later list entry opens a new segment instead of joining one that
        // came before this path.
        this.listEntry = false;
        return self();
    }

    // Consecutive entries are joined with commas into a single path segment.
    protected final T addPathListEntry(String value) {
        // Example: addPathListEntry("A") and then addPathListEntry("B") give ".../A,B". The comma
        // is left unencoded, while each value is encoded.
        if (this.listEntry) {
            this.pathInfo.append(",");
            this.pathInfo.append(encode(value));
        } else {
            this.addPath(value);
            this.listEntry = true;
        }
        return self();
    }

    private static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch branch is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("URLEncoder does not support UTF-8", e);
        }
    }

    protected T addHeader(String key, String value) {
        this.requestHeaders.put(key, value);
        return self();
    }

    protected T addHeaders(Map<String, String> requestHeaderMap) {
        this.requestHeaders.putAll(requestHeaderMap);
        return self();
    }

    /**
     * Null values are skipped, so optional fields that were never set don't appear in the body.
     * The value is converted with toString at the moment it is added.
     */
    protected T addFormData(String key, Object value) {
        if (value != null) {
            this.formData.put(key, value.toString());
        }
        return self();
    }

    protected T removeFormData(String key) {
        if (key != null) {
            formData.remove(key);
        }
        return self();
    }

    /**
     * The enum constant's name becomes the key, so Fields.durationMin is sent as "durationMin".
     */
    protected T addFormData(Enum name, String value) {
        return this.addFormData(name.name(), value);
    }

    protected T addQueryParam(String key, Object value) {
        if (value != null) {
            this.queryParams.put(key, value);
        }
        return self();
    }

    protected T addQueryParam(Enum key, Object value) {
        if (value != null)
            this.addQueryParam(key.name(), value);
        return self();
    }

    protected T setPayload(Object payload) {
        this.payload = payload;
        return self();
    }

    protected T setRequestType(RequestType requestType) {
        this.requestType = requestType;
        return self();
    }

    /**
     * Call this once, after all parameters are added and before getUri. A second call would append
     * another "?" and query string, and a URI already cached would miss the query. The body stays
     * null when there are no form fields.
     */
    protected final void prepare() {
        if (!this.queryParams.isEmpty()) {
            this.pathInfo.append('?');
            urlEncodeParams(this.pathInfo, this.queryParams);
        }
        if (!this.formData.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            urlEncodeParams(sb, this.formData);
            this.body = sb.toString();
        }
    }

    /**
     * Writes key=value pairs joined by '&', with both sides URL-encoded. Entries with null values
     * are skipped without adding a separator. Example: {a=1, b="x y"} becomes "a=1&b=x+y".
     */
    public static void urlEncodeParams(StringBuilder builder, Map<String, ?> params) {
        boolean first = true;
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                if (!first) {
                    builder.append('&');
                } else {
                    first = false;
                }
                builder.append(encode(entry.getKey())).
                        append('=').
                        append(encode(String.valueOf(entry.getValue())));
            }
        }
    }

    protected abstract T self();

    protected URI getUri() {
        if (this.uri == null) {
            this.uri = URI.create(this.pathInfo.toString());
        }
        return this.uri;
    }

    protected String getBody() {
        return this.body;
    }

    protected Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    protected SortedMap<String, String> getFormData() {
        return formData;
    }

    protected Object getPayload() {
        return this.payload;
    }

    protected RequestType getRequestType() {
        return requestType;
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset, always
     * 32 characters. It returns null for null input or when MD5 is unavailable.
     */
    protected static String digest(String input) {
        String s = null;
        MessageDigest md;
        if (input != null) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return s;
            }

            md.update(input.getBytes());
            s = byteToHexString(md.digest()).toLowerCase();
        }
        return s;
    }

    private static String byteToHexString(byte[] array) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : array) {
            // Masking with 0xff turns a negative byte into its unsigned value, so -1 gives "ff"
            // rather than a sign-extended string.
            final int intVal = b & 0xff;
            // Values below 0x10 get a leading zero, so 0x0a gives "0a" and each byte always takes
            // two characters.
            if (intVal < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(intVal));
        }
        return hexString.toString();
    }
}
