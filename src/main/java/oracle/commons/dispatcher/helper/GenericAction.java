package oracle.commons.dispatcher.helper;

/**
 * Generic Action. Can be added as a direct method for plans / jobs.
 *
 * @param <E> the element type
 */
public interface GenericAction<E extends Exception> {

	/**
	 * Execute the action.
	 *
	 * @throws E the e
	 */
	void executeAction() throws E;
}
