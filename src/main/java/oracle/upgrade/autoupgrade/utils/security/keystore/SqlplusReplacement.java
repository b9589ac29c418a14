/*
 * Pairs a script variable name with the keystore alias holding its value. Instances come only from
 * keystoreReplacement, and TDECoreReader reads the aliases to mask those secrets in process
 * output.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

public class SqlplusReplacement {
    private final String variableName;
    private final String keystoreAlias;

    private SqlplusReplacement(String variableName, String keystoreAlias) {
        this.variableName = variableName;
        this.keystoreAlias = keystoreAlias;
    }

    public static SqlplusReplacement keystoreReplacement(String variableName, String keystoreAlias) {
        return new SqlplusReplacement(variableName, keystoreAlias);
    }

    String getVariableName() {
        return variableName;
    }

    String getKeystoreAlias() {
        return keystoreAlias;
    }

    /**
     * Shows only the variable name and alias; no secret value is held here.
     */
    @Override
    public String toString() {
        return "SqlplusReplacement{" +
                "variableName='" + variableName + '\'' +
                ", keystoreAlias='" + keystoreAlias + '\'' +
                '}';
    }
}
