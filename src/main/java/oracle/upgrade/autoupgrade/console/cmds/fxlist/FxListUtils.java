/*
 * Formats fix-up lists for the fxlist reports. processContainer writes a header line for one
 * container. It then writes either the table from formatList or a line saying the job holds no
 * fix-up list for that container. formatList turns the entries of one stage into a three-column
 * table.
 */
package oracle.upgrade.autoupgrade.console.cmds.fxlist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commonx.console.cmds.status.StatusUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.autoupgrade.utils.ux.Threecord;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FxListUtils {
    public static String formatList(final List<FxEntry<Stage>> list, final Stage stage, final UpgLogger logger) {
        Language lang = Language.getInstance();

        // Only entries of the given stage that have a fix-up available and a run value other than
        // NOT_AVAILABLE are shown. They are sorted by check name in String's case-sensitive order,
        // so "B" comes before "a".
        List<FxEntry<Stage>> fixUpsList =
                list.stream()
                        .filter(fxEntry -> fxEntry.getStage() == stage)
                        .filter(FxEntry::getFixupAvailable)
                        .filter(fxEntry -> fxEntry.getRunFix() != FxRun.NOT_AVAILABLE)
                        .sorted(Comparator.comparing(FxEntry::getCheckName))
                        .collect(Collectors.toList());
        List<Threecord<String, String, String>> records = new ArrayList<>();

        for (FxEntry<Stage> entry : fixUpsList) {
            // Each row holds the check name, severity and FxRun constant name, in the order of the
            // FX_M5, FX_M6 and FX_M7 columns.
            records.add(
                    Threecord.newInstance(entry.getCheckName(),
                            entry.getSeverity(),
                            entry.getRunFix().name()));
        }

        TableBuilder<Threecord<String, String, String>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("FX_M5"), Threecord::col0);
        tableBuilder.addColumn(lang.txt("FX_M6"), Threecord::col1);
        tableBuilder.addColumn(lang.txt("FX_M7"), Threecord::col2);

        // The table is indented by two tabs, one more than the container header, and ends with a
        // newline.
        return
                StatusUtils.formatTable("\t\t",
                        tableBuilder.createString(records),
                        logger) + Constants.NEW_LINE;
    }

    public static void processContainer(final StringBuilder sb, final String conName, final Stage stage,
            final UpgLogger logger, UpgradeJob job) {
        Language lang = Language.getInstance();

        sb.append("\t").append(lang.txt("FX_M3", conName)).append(Constants.NEW_LINE);

        // The list is read again on each call, so the precheck and postcheck passes each get the
        // full list and keep only their own stage.
        Optional<List<FxEntry<Stage>>> opcFxList = job.getFromDB(conName, ContextValues.fix_ups_list);
        if (opcFxList.isPresent()) {
            sb.append(formatList(opcFxList.get(), stage, logger));
        } else {
            sb.append("\t\t").append(lang.txt("FX_M4")).append(Constants.NEW_LINE);
        }
    }
}
