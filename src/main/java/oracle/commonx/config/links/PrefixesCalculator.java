package oracle.commonx.config.links;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;

/**
 * Works out the entries of the configuration file (the prefixes that name a database) and makes a builder
 * for each, in the order of their prefixes; the later links fill the builders.
 *
 * <p>
 * The link is typed by the builder it makes, not by the gear: it joins the links of any gear whose builders
 * are of that type.
 *
 * @param <BUILDER> builder of the configuration of an entry
 */
@SuppressWarnings("rawtypes")
public final class PrefixesCalculator<BUILDER extends ConfigBuilder<?>> extends CLILink {

    private static final String GLOBAL_PREFIX = "global.";

    private final Language lang = Language.getInstance();
    private final Supplier<BUILDER> builderSupplier;

    /**
     * @param builderSupplier makes the builder of an entry
     */
    public PrefixesCalculator(Supplier<BUILDER> builderSupplier) {
        this.builderSupplier = builderSupplier;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void process(CommonGear rawGear) {
        final CommonGear<?, ?, BUILDER, ?> gear = (CommonGear<?, ?, BUILDER, ?>) rawGear;
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        final Set<String> prefixes = new TreeSet<>(gear.getDirtyPrefixes());
        final FileParser parser = gear.getConfigFileParser();
        if (parser != null) {
            // entries whose SID an earlier link worked out
            final String sidSuffix = "." + CommonConfigParameters.sid.getName();
            parser.getProperties().stringPropertyNames().stream()
                    .filter(key -> key.endsWith(sidSuffix) && !key.startsWith(GLOBAL_PREFIX))
                    .map(key -> key.substring(0, key.length() - sidSuffix.length()))
                    .filter(prefix -> !prefix.isEmpty() && !prefix.contains("."))
                    .forEach(prefixes::add);
        }
        final Map<String, BUILDER> builderMap = gear.getBuilderMap();
        for (String prefix : prefixes) {
            builderMap.computeIfAbsent(prefix, p -> builderSupplier.get());
            logger.info(lang.entxt("LOG_ONE_VALUE", prefix));
        }
        nextLink(rawGear);
    }
}
