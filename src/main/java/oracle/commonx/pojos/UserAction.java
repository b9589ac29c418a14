/*
 * Describes a user-supplied script together with its script type and a critical flag. Three
 * factories fix the flags: invalid, valid with a script, or valid but undefined with no script.
 */
package oracle.commonx.pojos;

import java.io.Serializable;

public class UserAction implements Serializable {
	private static final long serialVersionUID = -350501449936528485L;

	public enum Type {
		SQL, SHELL, CMD, BATCH, POWERSHELL
	}

	private final String script;
	private final Type actionType;
	private final boolean valid;
	private final boolean undefined;
	private final boolean critical;

	private UserAction(String script, Type actionType, boolean valid, boolean critical, boolean undefined) {
		this.script = script;
		this.actionType = actionType;
		this.valid = valid;
		this.critical = critical;
		this.undefined = undefined;
	}

	public static UserAction newInvalidUserAction() {
		// Every field is null or false, so the only way to tell this action apart is isValid
		// returning false.
		return new UserAction(null, null, false, false, false);
	}

	public static UserAction newUserAction(String script, Type type, boolean critical) {
		return new UserAction(script, type, true, critical, false);
	}

	public static UserAction newValidEmptyUserAction() {
		// This is valid yet undefined and carries no script or type, unlike an action built by
		// newUserAction.
		return new UserAction(null, null, true, false, true);
	}

	public String getScript() {
		return script;
	}

	public Type getActionType() {
		return actionType;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isCritical() {
		return critical;
	}

	public boolean isUndefined() {
		return undefined;
	}

	@Override
	public String toString() {
		// Script-less actions print as "null N".
		return script + " " + (critical ? "Y" : "N");
	}
}
