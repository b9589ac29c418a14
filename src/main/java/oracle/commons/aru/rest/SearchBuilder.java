/*
 * Builds the query string for a product-update search and turns it into a bearer-token request
 * URL. Each add method appends one "&name=value" pair, so calls can be chained in any order and
 * repeated. getUri then drops the first '&' and puts the rest after "search?" on the resource
 * server site. For example, addBug(123).addPlatform(226) gives "bug=123&platform=226".
 */
package oracle.commons.aru.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import oracle.commons.aru.AruUtils;
import oracle.commons.aru.search.patch_type;

public class SearchBuilder implements EndPoint {
    private final StringBuilder parameters = new StringBuilder();

    @Override
    public String getUri() {
        // The host is read from the identity server configuration on every call, so the URI
        // follows later configuration changes; parameters added after a call show up in the next
        // one.
        return String.format(
                "https://%s/Orion/Services/search?%s",
                AruUtils.getInstance().getIdentityServer().getResourceServer().getSite(),
                getParamRequest()
        );
    }

    @Override
    public boolean useToken() {
        return true;
    }

    @Override
    public boolean useNoProxy() {
        return false;
    }

    public SearchBuilder addBug(long id){
        // Every pair starts with '&'; getParamRequest strips only the first one, so the joined
        // string has no leading separator.
        parameters.append("&bug=").append(id);
        return this;
    }

    public SearchBuilder addPlatform(int platformId){
        parameters.append("&platform=").append(platformId);
        return this;
    }

    public SearchBuilder addRelease(String releaseId){
        parameters.append("&release=").append(releaseId);
        return this;
    }

    /**
     * Each release becomes its own "&release=" pair rather than a comma list; an empty list adds
     * nothing.
     */
    public SearchBuilder addReleaseList(List<String> releases){
        releases.forEach(this::addRelease);
        return this;
    }

    public SearchBuilder addProductFamily(int familyId){
        parameters.append("&product_family=").append(familyId);
        return this;
    }

    public SearchBuilder addPatchType(patch_type patchType){
        // The server takes lowercase type names, so PATCHSET is sent as "patchset".
        parameters.append("&patch_type=").append(patchType.name().toLowerCase());
        return this;
    }

    public SearchBuilder addDescription(String description){
        String formattedDescription;
        try {
            // URLEncoder turns spaces into '+', which becomes "%20" here, so "a b" is sent as
            // "a%20b". Any '%' in the input, encoded as "%25", is turned back into a bare '%'.
            formattedDescription = URLEncoder.encode(description, "UTF-8").replace("+", "%20").replace("%25", "%");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch only wraps the
            // checked exception.
            throw new IllegalStateException(e);
        }
         parameters.append("&description=").append(formattedDescription);
         return this;
    }

    public SearchBuilder addShowFixesBugs(boolean showFixesBugs){
        parameters.append("&show_fixes_bugs=").append(showFixesBugs ? "1" : "0");
        return this;
    }

    private String getParamRequest(){
        // An empty builder returns "", leaving the URI ending in "search?".
        return parameters.length() > 0 ? parameters.substring(1) : "";
    }
}
