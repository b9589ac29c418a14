package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;

/**
 * Base of the rules: a rule that is broken leaves the reason in {@link #message} (translated) and
 * {@link #messageEN} (English).
 *
 * @param <CONFIG> configuration of a job
 */
public abstract class AbstractValidable<CONFIG extends CommonConfig> implements Validable<CONFIG> {

    /**
     * Reason of the failure, translated; null while the rule is not broken
     */
    protected String message = null;

    /**
     * Reason of the failure, in English; null while the rule is not broken
     */
    protected String messageEN = null;

    protected final Language lang = Language.getInstance();

    /**
     * Records why the rule is broken.
     *
     * @param key    message key of the reason
     * @param values values of the message
     */
    protected void setBrokenRule(String key, Object... values) {
        message = lang.txt(key, values);
        messageEN = lang.entxt(key, values);
    }

    /**
     * Forgets the reason of an earlier failure, before the rule is checked again.
     */
    protected void clearBrokenRule() {
        message = null;
        messageEN = null;
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(this.message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(this.messageEN);
    }
}
