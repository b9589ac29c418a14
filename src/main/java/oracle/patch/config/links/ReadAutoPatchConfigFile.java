/*
 * On first execution only, runs a semantic check of each prefix's parameters and gathers every
 * failing prefix's error list before reporting. As a result, all invalid prefixes reach
 * evaluateErrors together rather than stopping at the first one. It then prints parameter values,
 * warns about unused properties, and passes the gear on.
 */
package oracle.patch.config.links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.SemanticParser;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettingsGear;

/**
 * After having built PatchConfigs the next step is to perform some sanity
 * checks on the parameters specified by the user.
 */
public class ReadAutoPatchConfigFile extends CLILink<PatchSettingsGear> {
	private final Language lang = Language.getInstance();

	@Override
	public void process(PatchSettingsGear g) {
		final UpgLogger logger = g.getLogger();

		if (!g.isFirstExecution()) {
			logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
			nextLink(g);
			return;
		}

		// Only invalid prefixes get an entry, so an empty map means every prefix passed.
		final Map<String, List<String>> errors = new HashMap<>();
		for (Map.Entry<String, PatchConfigBuilder> e : g.getBuilderMap().entrySet()) {
			String prefix = e.getKey();
			// A new parser is created for each prefix, so errors never carry over between
			// prefixes.
			final SemanticParser<PatchSettingsGear> parser = new SemanticParser<>(prefix, g);
			parser.analyze();
			
			if (!parser.isValid()) {
				errors.put(prefix, parser.errors());
			}
		}

		// Overall analysis
		CommonConfigUtils.printParameterValues(g);
		CommonConfigUtils.evaluateErrors(errors, logger);

		// check for possible typos in parameter names
		g.getConfigFileParser().getProperties().printWarningForUnusedProperties(logger);
		
		nextLink(g);
	}
}
