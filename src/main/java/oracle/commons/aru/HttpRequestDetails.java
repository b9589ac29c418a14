/*
 * Describes one HTTP request as a mutable builder that callers fill in and then read back: target
 * location, method, content type, headers, form fields, an optional download destination and proxy
 * and verbosity flags. Each setter returns this so calls can be chained. The getters hand out the
 * live maps rather than copies. Form values are held as char arrays so that clear() can pass each
 * one to Utilities.clearCharArray once the request has been sent.
 */
package oracle.commons.aru;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.helpers.Encoder;
import oracle.commons.helpers.Utilities;
import oracle.commons.http.ContentType;
import oracle.commons.http.RequestMethod;

public class HttpRequestDetails {
    private final String location;
    /**
     * HashMap, so the order of getFullHeaders output is unspecified.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * LinkedHashMap keeps fields in insertion order; re-adding a key replaces its value but keeps
     * its first position.
     */
    private final Map<String, char[]> urlEncodings = new LinkedHashMap<>();
    private final RequestMethod requestMethod;
    private final ContentType contentType;

    private Path dest = null;
    private boolean useNoProxy = false;
    private boolean verbose = false;

    static final String CONTENT_TYPE = "Content-Type";

    public HttpRequestDetails(String location, RequestMethod requestMethod, ContentType contentType) {
        this.location = location;
        this.requestMethod = requestMethod;
        this.contentType = contentType;

        // A null content type means no Content-Type header is set; the one-argument constructor
        // relies on this for plain GET requests.
        if (contentType != null) {
            headers.put(CONTENT_TYPE, contentType.getType());
        }
    }

    public HttpRequestDetails(String location) {
        this(location, RequestMethod.GET, null);
    }

    public HttpRequestDetails setDestination(Path dest) {
        this.dest = dest;
        return this;
    }

    public HttpRequestDetails addHeader(String key, String value) {
        // Replaces any existing value for the key, including the Content-Type set by the
        // constructor.
        this.headers.put(key, value);
        return this;
    }

    public HttpRequestDetails addUrlEncode(String key, String value) {
        // A null value throws NullPointerException from toCharArray.
        return addUrlEncode(key, value.toCharArray());
    }

    public HttpRequestDetails addUrlEncode(String key, char[] value) {
        // The value is stored only after passing through Encoder.encode.
        urlEncodings.put(key, Encoder.encode(value));
        return this;
    }

    public HttpRequestDetails addPostData(char[] value) {
        // Stores the raw body under the fixed key "N/A" without Encoder.encode, so a second call
        // replaces the first body.
        urlEncodings.put("N/A", value);
        return this;
    }

    public HttpRequestDetails setUseNoProxy() {
        this.useNoProxy = true;
        return this;
    }

    public HttpRequestDetails setVerbose() {
        this.verbose = true;
        return this;
    }


    public String getLocation() {
        // Throws NullPointerException when the request was built with a null location.
        return Objects.requireNonNull(location);
    }

    public Optional<Path> getDest() {
        return Optional.ofNullable(dest);
    }

    public Map<String, String> getHeaderMap() {
        return headers;
    }

    public List<String> getFullHeaders() {
        return headers.entrySet().stream()
                .map(e -> String.format("%s: %s", e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    public Map<String, char[]> getUrlEncodings() {
        return urlEncodings;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public boolean isUseNoProxy() {
        return useNoProxy;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void clear() {
        // Only the form values are passed on; headers, which are plain Strings, stay unchanged.
        urlEncodings.values().forEach(Utilities::clearCharArray);
    }

    @Override
    public String toString() {
        // The char[] values in urlEncodings print as array identities rather than their contents.
        return "HttpRequestDetails{" +
                "location='" + location + '\'' +
                ", headers=" + headers +
                ", urlEncodings=" + urlEncodings +
                ", dest=" + dest +
                ", useNoProxy=" + useNoProxy +
                ", verbose=" + verbose +
                ", requestMethod=" + requestMethod +
                ", contentType=" + contentType +
                '}';
    }
}
