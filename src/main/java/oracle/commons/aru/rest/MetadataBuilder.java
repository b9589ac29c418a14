/*
 * Builds the address of a metadata request to the download server. The caller picks a table with
 * setTable, and getUri then joins the resource server's site with that table's name. Requests
 * carry the sign-in token and may go through the https proxy.
 */
package oracle.commons.aru.rest;

import java.util.Objects;

import oracle.commons.aru.AruUtils;

/**
 * Request of one metadata table of the download server (e.g. the list of releases).
 */
public class MetadataBuilder implements EndPoint {

    /**
     * The metadata tables the download server gives.
     */
    public enum MetadataTable {
        RELEASES("aru_releases");

        private final String tableName;

        MetadataTable(String tableName) {
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }
    }

    private MetadataTable table;

    public MetadataBuilder setTable(MetadataTable table) {
        this.table = table;
        return this;
    }

    @Override
    public String getUri() {
        // Throws NullPointerException if setTable was never called or was given null. The site is
        // read from the current identity server on each call.
        return String.format(
                "https://%s/Orion/Services/metadata?table=%s",
                AruUtils.getInstance().getIdentityServer().getResourceServer().getSite(),
                Objects.requireNonNull(table).getTableName()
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
}
