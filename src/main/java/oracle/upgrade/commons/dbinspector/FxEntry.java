package oracle.upgrade.commons.dbinspector;

import java.io.Serializable;
import java.util.Objects;

/**
 * The class representing a FixUp entry
 *
 * @param <STAGE> the Job Stage
 */
public class FxEntry<STAGE extends Enum<STAGE>> implements Serializable {

    private static final long serialVersionUID = -7735666665081469890L;

    private final String checkName;
    private final STAGE stage;
    private final boolean fixupAvailable;
    private final FxRun runFix;
    private final String severity;

    /**
     * Create an instance of FxEntry
     *
     * @param checkName      the check name
     * @param stage          the stage
     * @param fixupAvailable fix up is available?
     * @param runFix         the fixup correspondent value
     * @param severity       the severity
     */
    FxEntry(String checkName, STAGE stage, boolean fixupAvailable, FxRun runFix, String severity) {
        this.checkName = checkName;
        this.stage = stage;
        this.fixupAvailable = fixupAvailable;
        this.runFix = runFix;
        this.severity = severity;
    }

    /**
     * Create a new instance of {@link FxEntry}
     *
     * @param checkName      the check name
     * @param stage          the stage
     * @param fixupAvailable fix up is available?
     * @param runFix         the fixup correspondent value
     * @param severity       the severity
     * @param <STAGE>        the stage generic class
     * @return a new FxEntry instance
     */
    public static <STAGE extends Enum<STAGE>> FxEntry<STAGE> newInstance(String checkName,
                                                                         STAGE stage,
                                                                         boolean fixupAvailable,
                                                                         FxRun runFix,
                                                                         String severity) {
        return new FxEntry<>(checkName, stage, fixupAvailable, runFix, severity);
    }

    /**
     * Get the check name
     *
     * @return the check name
     */
    public String getCheckName() {
        return checkName;
    }

    /**
     * Get the stage
     *
     * @return the stage
     */
    public STAGE getStage() {
        return stage;
    }

    /**
     * Get the {@code fixupAvailable} value
     *
     * @return fixup available or not
     */
    public boolean getFixupAvailable() {
        return fixupAvailable;
    }

    /**
     * Get the FxRun
     *
     * @return the FxRun
     */
    public FxRun getRunFix() {
        return runFix;
    }

    /**
     * Get the severity
     *
     * @return the severity of the check
     */
    public String getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        return "FxEntry{" +
                "checkName='" + checkName + '\'' +
                ", stage=" + stage +
                ", fixupAvailable=" + fixupAvailable +
                ", runFix=" + runFix +
                ", severity='" + severity + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FxEntry)) {
            return false;
        }
        FxEntry<?> oo = (FxEntry<?>) o;
        return this.getCheckName().equals(oo.getCheckName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getCheckName());
    }
}
