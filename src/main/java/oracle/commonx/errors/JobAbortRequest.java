package oracle.commonx.errors;

/**
 * This exception is thrown when a task wants to stop the entire job from further processing.
 */
public class JobAbortRequest extends RuntimeException {

}
