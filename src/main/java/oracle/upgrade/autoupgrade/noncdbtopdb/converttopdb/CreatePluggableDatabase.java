/*
 * Creates the new PDB in the root of the target CDB, unless a PDB of the same name already shows
 * in V$PDBS, as after an earlier run that stopped past the create. In both cases the container is
 * then marked plugged in and the configuration switched to the CDB, so later steps work on the new
 * PDB. The statement is built with its keystore placeholders filled into a list, then run through
 * executeWithSecrets so the secrets never appear in its text. A SQL failure in the existence check
 * or in the create becomes UPG3004.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3004;
import oracle.upgrade.autoupgrade.utils.errors.UPG3011;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreAliasHelper;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.SqlplusReplacement;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEUtils;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 * Creates the new PDB in the target CDB from the description (or unplug) XML file of the
 * container, copying or reusing its data files as the configuration says; an XML file holding the
 * encrypted TDE keys is opened with the keystore password and the secret of the unplug.
 */
public class CreatePluggableDatabase extends AbstractNonCDBToPDB implements DrainStep {

    public CreatePluggableDatabase(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        final String xmlFile = getNonCDBToPDBProperties().getXmlDescFullPath();
        updateMessageAndDetails(getMessage(), lang.txt("NCDB_CREATE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        try {
            // The name is compared case-insensitively and single quotes are doubled, so a name
            // O'HR is queried as 'O''HR'.
            final String count = getExecuteSql(true).simpleQuery("CDB$ROOT", String.format(
                    "select count(*) from sys.v$pdbs where upper(name) = upper('%s');",
                    targetPdbName.replace("'", "''")));
            // A null answer counts as no PDB and falls through to the create; any count other than
            // "0" means a PDB of that name exists, and the step skips the create.
            if (count != null && !count.trim().equals("0")) {
                upgLogger.info(lang.entxt("NCDB_CREATE_PDB_EXISTS", targetPdbName, upgcfg.getTargetCdb()));
                markPluggedIn();
                return;
            }
        } catch (SQLException e) {
            throw new UPG3004(lang.entxt("NCDB_CREATE_PDB_FAILED", targetPdbName, e.getMessage()));
        }

        // getCreateStatement fills this list as a side effect; it must be built before the
        // statement runs, or the placeholders stay unresolved.
        final List<SqlplusReplacement> replacements = new ArrayList<>();
        final String statement = getCreateStatement(xmlFile, replacements);
        upgLogger.info(lang.entxt("NCDB_CREATE_PDB", targetPdbName, upgcfg.getTargetCdb()));
        try {
            // executeWithSecrets raises the first error the SQL*Plus output reports as an
            // SQLException, which is turned into UPG3004 here.
            executeWithSecrets(Collections.singletonList(statement), replacements, "CDB$ROOT",
                    ExecutionEnv.SelectDB.TARGET_CDB);
        } catch (SQLException e) {
            throw new UPG3004(lang.entxt("NCDB_CREATE_PDB_FAILED", targetPdbName, e.getMessage()));
        }
        // Marked only after the create succeeded; on a failure the job still works on the source.
        markPluggedIn();
        pulse();
        upgLogger.info(lang.entxt("NCDB_CREATE_PDB_DONE", targetPdbName, upgcfg.getTargetCdb()));
    }

    private void markPluggedIn() {
        // With no container only the configuration is switched.
        if (getNonCDBToPDBProperties().getContainer() != null) {
            getNonCDBToPDBProperties().getContainer().setPluggedIn(true);
        }
        // from now on the job works on a PDB of the target CDB
        upgcfg.setCDBAfterPdbCreation(upgLogger);
    }

    /**
     * @param xmlFile      the description XML file
     * @param replacements gets the keystore variables the statement uses
     * @return the CREATE PLUGGABLE DATABASE statement
     * @throws UPG3011 when the TDE state of the container can not be read
     */
    private String getCreateStatement(String xmlFile, List<SqlplusReplacement> replacements) throws UPG3011 {
        // Without a container there are no PDB options, so the statement falls back to NOCOPY and
        // no parallel clause.
        final PDBOptions pdbOptions = getNonCDBToPDBProperties().getContainer() != null
                ? upgcfg.getPdbOptions(getNonCDBToPDBProperties().getContainer()) : null;
        final StringBuilder sb = new StringBuilder(String.format("create pluggable database \"%s\" using '%s'",
                targetPdbName, xmlFile.replace("'", "''")));
        // The conversion option gives the copy or nocopy clause; without one, NOCOPY reuses the
        // data files where they are.
        if (pdbOptions != null && pdbOptions.getConversionOption() != null) {
            sb.append(' ').append(pdbOptions.getConversionOption().getCopyNoCopyExpression());
        } else {
            sb.append(" NOCOPY");
        }
        sb.append(" TEMPFILE REUSE");
        // Decides which TDE syntax isXmlEncryptRequired judges by, from the source version at
        // conversion.
        final boolean useTde122Syntax = TDEUtils.sourceVersionAtConversionIsMin122(upgcfg);
        // Only the unplug case can carry encrypted keys in the XML file; a non-CDB never gets the
        // keystore clause. requireTdeContext takes the context kept in the job, else works it out
        // again.
        if (isUnplugCase && requireTdeContext().isXmlEncryptRequired(useTde122Syntax)) {
            final KeyStoreAliasHelper aliasHelper = requireTdeContext().getAliasHelper(upgcfg);
            // The password and the secret stay as &pw and &secret in the text and are replaced
            // from the keystore aliases of the target CDB when the statement runs.
            sb.append(" keystore identified by &pw decrypt using &secret");
            replacements.add(SqlplusReplacement.keystoreReplacement("&pw",
                    aliasHelper.getAlias(PasswordGroup.TDE, ExecutionEnv.SelectDB.TARGET_CDB)));
            replacements.add(SqlplusReplacement.keystoreReplacement("&secret",
                    aliasHelper.getAlias(PasswordGroup.SECRET, ExecutionEnv.SelectDB.TARGET_CDB)));
        }
        // Zero or a negative value leaves the clause out; a value of 4 appends " parallel 4".
        if (pdbOptions != null && pdbOptions.getPdbParallelClause() > 0) {
            sb.append(" parallel ").append(pdbOptions.getPdbParallelClause());
        }
        // For example: create pluggable database "PDB1" using 'a.xml' NOCOPY TEMPFILE REUSE
        // parallel 4;
        return sb.append(';').toString();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    @Override
    public String getMessage() {
        return lang.txt("NCDB_CREATE_PDB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.empty();
    }
}
