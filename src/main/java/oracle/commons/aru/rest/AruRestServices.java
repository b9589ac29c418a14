package oracle.commons.aru.rest;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.aru.AruUtils;
import oracle.commons.aru.HttpClient;
import oracle.commons.aru.HttpRequestDetails;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.XML100;

/**
 * This class contains the logic to get information from aru
 * Including download
 */
public class AruRestServices {
    /**
     * EndPoint to get information from
     */
    private final EndPoint endPoint;
    /**
     * Http Client to download information
     */
    private final HttpClient client;
    /**
     * QueryCache to cache request to aru
     */
    private static final Map<String, AruSearchXml> queryCache = new HashMap<>();

    private AruRestServices(EndPoint endPoint) {
        this.endPoint = endPoint;
        this.client = Utilities.getHttpClient(AruUtils.getInstance().getAruLogger());
    }

    /**
     * Create instance of AruRestService using a search end point
     * @param builder : search builder
     * @return instance of AruRestService
     */
    public static AruRestServices search(SearchBuilder builder) {
        return new AruRestServices(builder);
    }

    /**
     * Create instance of AruRestService using a download end point
     * @param builder : download builder
     * @return instance of AruRestService
     */
    public static AruRestServices download(DownloadBuilder builder){
        return new AruRestServices(builder);
    }

    /**
     * Create instance of AruRestService using a metadata end point
     * @param builder : metadata builder
     * @return instance of AruRestService
     */
    public static AruRestServices metadata(MetadataBuilder builder){
        return new AruRestServices(builder);
    }

    /**
     * Endpoint getter
     * @return end point url
     */
    String getEndpoint(){
        return this.endPoint.getUri();
    }

    /**
     * This function build a xml response corresponding to the request to ARU
     * If it exists in the QueryCache it returns the unmarshalled object
     * Else it download the request and store it in the queryCache
     * @return xml object representing ARU searching request
     * @throws HTTP100 Http error exception
     * @throws XML100 XML error exception
     */
    public AruSearchXml getSearchXml() throws HTTP100, XML100 {
        String token = AruUtils.getInstance().getBearerTokenOrElse().getAccessToken();
        HttpRequestDetails httpRequestDetails = new HttpRequestDetails(getEndpoint())
                .addHeader("Authorization", "Bearer " + token);

        String location = httpRequestDetails.getLocation();
        AruSearchXml searchXml = queryCache.get(location);

        if (searchXml == null) {
            String response = this.client.request(httpRequestDetails);
            AruSearchXml responseXml = AruSearchXml.createFromSearchResponse(response);
            queryCache.put(location, responseXml);
        }

        return queryCache.get(location);
    }

    /**
     * Downloads the end point content into a file
     * @param dest : Path where to store file temporary
     * @return true once the request has completed
     * @throws HTTP100 Http error exception
     */
    public boolean createFile(Path dest) throws HTTP100{
        HttpRequestDetails httpRequestDetails = new HttpRequestDetails(getEndpoint())
                .setDestination(dest);
        if(endPoint.useToken()) {
            String token = AruUtils.getInstance().getBearerTokenOrElse().getAccessToken();
            httpRequestDetails.addHeader("Authorization", "Bearer " + token);
        }
        if(endPoint.useNoProxy()){
            httpRequestDetails.setUseNoProxy();
        }
        this.client.request(httpRequestDetails);
        return true;
    }

    /**
     * This function can be called to reset QueryCache
     */
    public static void emptyCache(){ queryCache.clear(); }
}
