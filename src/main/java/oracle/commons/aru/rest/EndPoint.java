package oracle.commons.aru.rest;

/**
 * An address of the download server that {@link AruRestServices} requests.
 */
public interface EndPoint {

    /**
     * @return the full address of the request
     */
    String getUri();

    /**
     * @return true if the request must carry the bearer token of the sign-in service
     */
    boolean useToken();

    /**
     * @return true if the request must not go through the https proxy
     */
    boolean useNoProxy();
}
