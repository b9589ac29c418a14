/*
 * Holds an ExecutionEnv and two flags, all set through chained setters that return this. Until a
 * setter runs, the env stays null and both flags read true.
 */
package oracle.patch.config;

import oracle.commonx.processes.ExecutionEnv;

public class AutoPatchPrefixInfo {
    public AutoPatchPrefixInfo setEnv(ExecutionEnv env) {
        this.env = env;
        return this;
    }

    public AutoPatchPrefixInfo setSidSet(boolean b) {
        this.sidSet = b;
        return this;
    }

    public AutoPatchPrefixInfo setSourceHomeSet(boolean b) {
        this.sourceHomeSet = b;
        return this;
    }

    private ExecutionEnv env = null;
    private boolean sidSet = true;
    private boolean sourceHomeSet = true;

    public ExecutionEnv getEnv() {
        return env;
    }

    public boolean isSidSet() {
        return sidSet;
    }

    public boolean isSourceHomeSet() {
        return sourceHomeSet;
    }
}
