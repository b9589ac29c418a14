/*
 * Maps each updater environment (development, UAT, production) to a base site and its register and
 * request endpoints, all three sharing the external endpoints; getRegisterSite and getRequestSite
 * build full URIs by resolving the chosen endpoint against the site.
 */
package oracle.patch.updater;

import java.net.URI;
import java.net.URISyntaxException;

public enum UpdaterSite {
	DEV("https://updater-dev.example/", UpdaterEndPoint.EXTERNAL_REGISTER_ENDPOINT, UpdaterEndPoint.EXTERNAL_REQUEST_ENDPOINT),
	UAT("https://updater-uat.example/", UpdaterEndPoint.EXTERNAL_REGISTER_ENDPOINT, UpdaterEndPoint.EXTERNAL_REQUEST_ENDPOINT),
	PRODUCTION("https://updater.example/", UpdaterEndPoint.EXTERNAL_REGISTER_ENDPOINT, UpdaterEndPoint.EXTERNAL_REQUEST_ENDPOINT) ;
	private final String site;
	private final UpdaterEndPoint registerEndpoint;
	private final UpdaterEndPoint requestEndpoint;

	UpdaterSite(String site, UpdaterEndPoint registerEndpoint, UpdaterEndPoint requestEndpoint) {
		this.site = site;
		this.registerEndpoint = registerEndpoint;
		this.requestEndpoint = requestEndpoint;
	}

	String getSite() {
		return site;
	}

	UpdaterEndPoint getRegisterEndpoint() {
		return registerEndpoint;
	}

	UpdaterEndPoint getRequestEndpoint() {
		return requestEndpoint;
	}

	URI getRegisterSite() {
		try {
			// URI.resolve merges the endpoint with the base site, so a relative endpoint lands
			// under the site root; a malformed site string surfaces as an unchecked
			// RuntimeException on every call.
			return (new URI(site)).resolve(registerEndpoint.getEndPoint());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	URI getRequestSite() {
		try {
			return (new URI(site)).resolve(requestEndpoint.getEndPoint());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
}
