/*
 * Turns an fxlist console command into one of three reports and prints that report when executed;
 * the report is chosen once, in the constructor.
 */
package oracle.upgrade.autoupgrade.console.cmds.fxlist;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Nothing;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

public class FxList
        extends Cmd {
    private final IReport fixUpsList;

    public FxList(final String input, final UpgLogger logger) {
        fixUpsList = reportType(input, logger);
    }

    public IReport reportType(final String input, final UpgLogger logger) {
        // The patterns are tried in order and each is anchored at both ends, so at most one
        // matches: "fxlist -job 7" gives the all-containers report, "fxlist -job 7 -c PDB1" the
        // single-container one, and adding "alter NAME run VALUE" gives AlterFx.
        final Pattern allFixUpsPattern = Pattern.compile("^fxlist -job (\\d+)$", Pattern.CASE_INSENSITIVE);
        final Matcher matcher1 = allFixUpsPattern.matcher(input);
        if (matcher1.find()) {
            return new FxAllContainersReport(matcher1.group(1), logger);
        }

        // Container names may contain word characters, dots, hyphens and dollar signs; keywords
        // match in any case.
        final Pattern dbFixUps = Pattern.compile("^fxlist -job (\\d+) -c ([\\w.\\-$]+)$", Pattern.CASE_INSENSITIVE);
        final Matcher matcher2 = dbFixUps.matcher(input);
        if (matcher2.find()) {
            return new FxContainerReport(matcher2.group(1), matcher2.group(2), logger);
        }

        final Pattern alterFixPattern =
                Pattern.compile("^fxlist -job (\\d+) -c ([\\w.\\-$]+) alter (\\w+) run (\\w+)$", Pattern.CASE_INSENSITIVE);
        final Matcher matcher3 = alterFixPattern.matcher(input);
        if (matcher3.find()) {
            return new AlterFx(matcher3.group(1), matcher3.group(2), matcher3.group(3), matcher3.group(4), logger);
        }

        // Any other text yields Nothing, so fixUpsList is never null when execute() runs.
        return new Nothing();
    }

    @Override
    public void execute() {
        StdUtil.println(this.fixUpsList.report());
    }
}
