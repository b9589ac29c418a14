package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.CoreReader;
import oracle.commonx.logger.UpgLogger;

public class TDECoreReader extends CoreReader {
    private final KeyStore keyStore = KeyStore.getInstance();
    private final List<String> keystoreAliases;

    public TDECoreReader(
            InputStream stream,
            List<SqlplusReplacement> sqlReplacements,
            List<Consumer<String>> lineConsumers,
            List<Consumer<Character>> charConsumers,
            UpgLogger logger,
            String newLine
    ) {
        super(stream, lineConsumers, charConsumers, Collections.emptyList(), logger, true, newLine);
        this.keystoreAliases = sqlReplacements.stream().map(SqlplusReplacement::getKeystoreAlias).collect(Collectors.toList());
    }

    @Override
    protected void processLine(StringBuilder lineBuilder) {
        // This is an input line with no line break so we need to check to see if any of the secrets are contained in this
        // substring.
        final Sanitizer replacer = new Sanitizer(lineBuilder);
        for (String keystoreAlias : keystoreAliases) {
            try {
                keyStore.usePassword(replacer::sanitize, keystoreAlias);
            } catch (CommonException e) {
                throw new IllegalStateException(e);
            }
        }

        super.processLine(lineBuilder.toString());
    }

    /**
     * Helps determine whether secrets in the keystore are present in the input text.
     */
    private static class Sanitizer {
        private final StringBuilder sb;

        private Sanitizer(StringBuilder sb) {
            this.sb = sb;
        }

        private void sanitize(char[] password) {
            if (password == null) {
                return;
            }

            // Sequentially go through each of the possible starting indexes for the password in the input string.
            for (int idx = 0; idx <= sb.length() - password.length; idx++) {
                int sbIdx = idx;
                int pwIdx = 0;

                // If all password characters match up to the current character counter, then the password is present
                // in the input string beginning at idx.
                while (pwIdx < password.length) {
                    boolean charMatch = sb.charAt(sbIdx) == password[pwIdx];
                    if (!charMatch) {
                        break;
                    }
                    pwIdx++;
                    sbIdx++;
                }

                // This means that the password does not match this starting index.
                if (pwIdx != password.length) {
                    continue;
                }

                // At this point idx..idx + password.length holds the password characters. Replace it with a
                // '*'.
                Utilities.replaceStringBuilder(sb, idx, idx + password.length, "*");
            }
        }
    }
}
