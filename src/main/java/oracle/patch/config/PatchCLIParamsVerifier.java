/*
 * Checks command-line arguments by handing them to the shared CLIParamsVerifier, together with a
 * PatchStrictParser factory.
 */
package oracle.patch.config;

import oracle.commonx.config.CLIParamsVerifier;

/**
 * This class is used as a simple CLI parameter verifier. It instantiate
 * and mask the kind of parsers have been provided such a way the caller
 * have only to parse the CLI options and ask for errors and any other
 * information to print them as needed.
 */
public final class PatchCLIParamsVerifier extends CLIParamsVerifier {

    public PatchCLIParamsVerifier(String[] args) {
        super(args, PatchStrictParser::new);
    }
}
