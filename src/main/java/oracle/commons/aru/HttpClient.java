package oracle.commons.aru;

import oracle.commons.utils.errors.HTTP100;

/**
 * Client which sends the requests to the sign-in service and to the download server.
 */
public interface HttpClient {

    /**
     * @param details what to send and where
     * @return the body of the answer
     * @throws HTTP100 when the request fails
     */
    String request(HttpRequestDetails details) throws HTTP100;
}
