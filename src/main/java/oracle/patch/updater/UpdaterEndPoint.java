/*
 * Names four relative service paths, an external and an internal pair, each pair holding a
 * registration path and a requests path; each constant keeps its path string and getEndPoint hands
 * it back unchanged.
 */
package oracle.patch.updater;

public enum UpdaterEndPoint {

    /**
     * External registration endpoint.
     */
    EXTERNAL_REGISTER_ENDPOINT("v2/patchplanner/registration"),

    /**
     * External request endpoint.
     */
    EXTERNAL_REQUEST_ENDPOINT("v2/patchplanner/requests"),

    /**
     * Internal registration endpoint.
     */
    INTERNAL_REGISTER_ENDPOINT("OUAInternal/registration"),

    /**
     * Internal request endpoint.
     */
    INTERNAL_REQUEST_ENDPOINT("OUAInternal/requests");

    private final String endPoint;

    private UpdaterEndPoint(final String endPoint) {
        this.endPoint = endPoint;
    }

    public String getEndPoint() {
        return this.endPoint;
    }

}
