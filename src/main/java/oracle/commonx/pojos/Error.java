/*
 * Carries an error text, its cause and an action name, with a null input turned into an empty
 * string.
 */
package oracle.commonx.pojos;

import oracle.commons.utils.errors.Action;

public class Error {
	private final String error;
	private final String cause;
	private final String action;

	public Error(String error, String cause, String action) {
		this.error = error != null ? error : "";
		this.cause = cause != null ? cause : "";
		this.action = action != null ? action : "";
	}

	public String getError() {
		return error;
	}

	public String getCause() {
		return cause;
	}

	/**
	 * The name is upper-cased before lookup, so "retry" and "RETRY" match alike. A name with no
	 * matching Action constant throws IllegalArgumentException, and an empty one gives null.
	 */
	public Action getAction() {
		return action.isEmpty() ? null : Action.valueOf(action.toUpperCase());
	}

	@Override
	public String toString() {
		return new StringBuilder().append(error).append("|").append(cause).append("|").append(action).toString();
	}
}
