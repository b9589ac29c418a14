package oracle.commonx.utils.errors;

/**
 * Thrown by a startup link that has done all the work the command line asked for (clearing the recovery data,
 * loading credentials, downloading files), so that the utility stops its startup without error.
 */
public class BootStopRequest extends RuntimeException {
    private static final long serialVersionUID = 4787062227019893113L;

    public BootStopRequest() {
        super();
    }

    public BootStopRequest(String message) {
        super(message);
    }
}
