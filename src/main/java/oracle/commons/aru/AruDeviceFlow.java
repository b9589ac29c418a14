package oracle.commons.aru;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.ARU100;
import oracle.commons.utils.errors.ARU108;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Device sign-in with the sign-in service: the service gives a user code and an address, the user confirms the
 * code there in a browser while this side asks the service for the token, at the interval the service gives,
 * until the user confirmed it, refused it, or the code expired.
 */
public class AruDeviceFlow {
    /** seconds added to the interval when the service asks to slow down */
    private static final long SLOW_DOWN_STEP = 5;

    private final AruUtils aruUtils;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private final TimeUnit intervalUnit = Utilities.isTestBuild() ? TimeUnit.MILLISECONDS : TimeUnit.SECONDS;

    private AruDeviceFlow(AruUtils aruUtils) {
        this.aruUtils = aruUtils;
        this.logger = aruUtils.getAruLogger();
    }

    public static AruDeviceFlow newInstance() {
        return new AruDeviceFlow(AruUtils.getInstance());
    }

    /**
     * Runs the device sign-in.
     *
     * @return the token the service gave once the user confirmed the sign-in
     * @throws CommonException if the service refused the sign-in (ARU100), the code expired before the user
     *                         confirmed it (ARU108), or a request failed
     * @throws ExecutionException if the sign-in failed in another way
     * @throws InterruptedException if the wait was interrupted
     */
    public BearerToken getToken() throws CommonException, ExecutionException, InterruptedException {
        logger.info(lang.entxt("START"));

        DeviceToken deviceToken = requestDeviceToken();
        logger.info(lang.entxt("LOG_ONE_VALUE", deviceToken));
        StdUtil.println(lang.txt("ARU_DEVICE_FLOW_SIGN_IN", deviceToken.getVerificationUri(), deviceToken.getUserCode()));

        ExecutorService executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory("aru-device-flow"));
        try {
            Future<BearerToken> token = executor.submit(pollForToken(deviceToken));
            return token.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof CommonException) {
                throw (CommonException) e.getCause();
            }
            throw e;
        } finally {
            executor.shutdownNow();
        }
    }

    private DeviceToken requestDeviceToken() throws CommonException {
        HttpRequestDetails details = aruUtils.getDeviceRequestDetails();
        try {
            return DeviceToken.newInstance(aruUtils.getJsonResponse(details));
        } finally {
            details.clear();
        }
    }

    private Callable<BearerToken> pollForToken(DeviceToken deviceToken) {
        return () -> {
            long interval = deviceToken.getInterval();
            final long deadline = System.nanoTime() + intervalUnit.toNanos(deviceToken.getExpiresIn());

            while (System.nanoTime() < deadline) {
                intervalUnit.sleep(interval);

                HttpRequestDetails details = aruUtils.getDevicePollDetails(deviceToken);
                final String response;
                try {
                    response = aruUtils.getJsonResponse(details);
                } finally {
                    details.clear();
                }

                try {
                    BearerToken token = BearerToken.newInstance(response);
                    logger.info(lang.entxt("LOG_ONE_VALUE", token));
                    return token;
                } catch (ARU100 e) {
                    ErrorToken error = e.getErrorToken();
                    if (error.isSlowDown()) {
                        interval += SLOW_DOWN_STEP;
                    } else if (!error.isPending()) {
                        throw e;
                    }
                    logger.info(lang.entxt("LOG_ONE_VALUE", error));
                }
            }
            throw new ARU108();
        };
    }
}
