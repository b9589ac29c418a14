package oracle.commons.aru.rest;

import java.util.Objects;

import oracle.commons.aru.AruUtils;

/**
 * Download of one file whose address was given by a search of the download server.
 */
public class DownloadBuilder implements EndPoint {
    private String link;

    /**
     * The address the search gave for the file ({@code host} followed by the location).
     *
     * @param link address of the file
     * @return this builder
     */
    public DownloadBuilder setLink(String link) {
        this.link = link;
        return this;
    }

    @Override
    public String getUri() {
        return AruUtils.getInstance().getIdentityServer().getResourceServer()
                .translateDownloadUrl(Objects.requireNonNull(link));
    }

    @Override
    public boolean useToken() {
        return true;
    }

    @Override
    public boolean useNoProxy() {
        return false;
    }
}
