/*
 * Turns per-container TDE records into password infos, one SID at a time. Records with isolated
 * keystores are analyzed individually. All other records of a SID are merged into one united
 * record and analyzed once. Afterwards, each target CDB is analyzed together with the password
 * infos already computed for its child SIDs. Every result is appended to one list: for each SID
 * its isolated entries and then its united entry, followed by the target entries.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeystoreMode;

class BasicTdeInfoCombiner {
    /**
     * Shared placeholder container that every merged record receives through
     * BasicTdeInfo.unitedInstance.
     */
    static final Container UNITED_CONTAINER = Container.newContainer("1", "0", "0", null,
            false, false, false, "N/A", false, false, "1");

    private final KeyStore keystore;
    private final List<BasicTdeInfo> basicInfoList;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    BasicTdeInfoCombiner(final List<BasicTdeInfo> basicInfoList, final KeyStore keystore, final UpgLogger logger) {
        this.keystore = keystore;
        this.basicInfoList = basicInfoList;
        this.logger = logger;
    }

    /**
     * sidList sets the processing order, and a SID with no matching records adds nothing.
     * targetMap maps each target CDB SID to its child source SIDs.
     */
    List<TDEPasswordInfo> combineAndPopulate(final List<String> sidList,
                                             final Map<String, List<String>> targetMap) {
        logger.info(lang.entxt("START"));

        basicInfoList.forEach((tdeInfo) -> logger.info(tdeInfo.toString()));

        final List<TDEPasswordInfo> tdePasswordInfoList = new ArrayList<>();
        for (String sid : sidList) {
            final List<BasicTdeInfo> isoList = basicInfoList.stream().filter((tdeInfo) -> tdeInfo.getSid().equals(sid))
                    .filter(BasicTdeInfo::isIsolatedPdb).collect(Collectors.toList());

            logger.info(String.valueOf(isoList.size()));

            for (BasicTdeInfo tdeInfo : isoList) {
                final Optional<AbstractPasswordInfo<CommonConfig>> analyzeSource = BootSettings.getOptions()
                        .analyzeSource(keystore, tdeInfo, logger);

                // An empty Optional from analyzeSource adds nothing. Otherwise the computed
                // password info is appended.
                analyzeSource.ifPresent((passwordInfo) -> tdePasswordInfoList.add(passwordInfo.compute()));
            }

            final List<BasicTdeInfo> unitedList = basicInfoList.stream().filter((tdeInfo) -> tdeInfo.getSid().equals(sid))
                    .filter((tdeInfo) -> !tdeInfo.isIsolatedPdb()).collect(Collectors.toList());

            logger.info(String.valueOf(unitedList.size()));
            // A SID with only isolated PDBs gets no united entry.
            if (unitedList.isEmpty()) {
                continue;
            }

            final BasicTdeInfo combinedInfo = combineList(unitedList, logger);
            final Optional<AbstractPasswordInfo<CommonConfig>> analyzeSource = BootSettings.getOptions()
                    .analyzeSource(keystore, combinedInfo, logger);
            analyzeSource.ifPresent((abstractPasswordInfo) -> tdePasswordInfoList.add(abstractPasswordInfo.compute()));
        }

        targetMap.forEach((targetCdb, childSids) -> {
            // The target CDB SID must occur in basicInfoList or IllegalStateException is thrown.
            // findAny may return any record with that SID.
            final BasicTdeInfo tdeInfo = getTdeInfoOrElse(basicInfoList, targetCdb);

            // For each child SID, this gathers every password info in the list whose SID matches,
            // including isolated and united entries.
            final List<TDEPasswordInfo> sourcePwInfoList = childSids.stream()
                    .map((childSid) -> getPwInfoList(tdePasswordInfoList, childSid))
                    .flatMap(Collection::stream).collect(Collectors.toList());

            final Optional<AbstractPasswordInfo<CommonConfig>> analyzeTargetCDB = BootSettings.getOptions()
                    .analyzeTargetCDB(keystore, tdeInfo, sourcePwInfoList, logger);
            analyzeTargetCDB.ifPresent((abstractPasswordInfo) -> tdePasswordInfoList.add(abstractPasswordInfo.compute()));
        });

        logger.info(lang.entxt("END"));
        return tdePasswordInfoList;
    }

    /**
     * Identity fields, meaning SID, status, details and directories, come from the record ordered
     * first by TDEUtils.sortByContainer. The flags are merged across all records: failed if any
     * record failed, and hasTde if any record has TDE. tdeInitialized ranks YES over UNKNOWN over
     * NO, so [NO, UNKNOWN] gives UNKNOWN and [UNKNOWN, YES] gives YES.
     */
    BasicTdeInfo combineList(final List<BasicTdeInfo> unitedList, final UpgLogger logger) {
        logger.info(lang.entxt("START"));

        unitedList.forEach(tdeInfo -> logger.info(tdeInfo.toString()));

        // An empty list already fails here, because its distinct-SID count is 0, so the
        // orElseThrow below is reached only with at least one record.
        sanityChecks(unitedList);

        final BasicTdeInfo usableInfo = unitedList.stream()
                .min((t, u) -> TDEUtils.sortByContainer(t.getContainer(), u.getContainer()))
                .orElseThrow(IllegalStateException::new);

        final boolean hasFailedInstance = unitedList.stream().anyMatch(BasicTdeInfo::isFailedInstance);
        final boolean hasTde = unitedList.stream().anyMatch(BasicTdeInfo::hasTde);
        final TdeInitialized tdeInitialized;
        if (unitedList.stream().anyMatch((info) -> info.getTdeInitialized() == TdeInitialized.YES)) {
            tdeInitialized = TdeInitialized.YES;
        } else if (unitedList.stream().anyMatch((info) -> info.getTdeInitialized() == TdeInitialized.UNKNOWN)) {
            tdeInitialized = TdeInitialized.UNKNOWN;
        } else {
            tdeInitialized = TdeInitialized.NO;
        }

        final BasicTdeInfo newInfo = BasicTdeInfo.unitedInstance(usableInfo.getSid(), usableInfo.getDbStatus(),
                usableInfo.getKeyStoreDetails().orElse(null), hasTde, tdeInitialized,
                usableInfo.getWalletRootDir().orElse(null), usableInfo.getExtKeystoreDir().orElse(null), hasFailedInstance);

        logger.info(lang.entxt("LOG_ONE_VALUE", newInfo.toString()));
        logger.info(lang.entxt("STOP"));

        return newInfo;
    }

    /**
     * The list must hold exactly one SID, at most one non-PDB container, no isolated keystore
     * among non-failed records, and at most one distinct external keystore directory among
     * non-failed records. The exception text lists the four counts; for example, two roots give
     * "[1 2 0 1]".
     */
    private void sanityChecks(final List<BasicTdeInfo> tdeInfoList) {
        logger.info(lang.entxt("START"));
        final long distinctSids = tdeInfoList.stream().map(BasicTdeInfo::getSid).distinct().count();
        final long rootCount = tdeInfoList.stream().map(BasicTdeInfo::getContainer).filter((container) -> !TDEUtils.containerIsPdb(container))
                .count();
        // A non-failed record without keystore details throws IllegalStateException here.
        final long isoCount = tdeInfoList.stream().filter((tdeInfo) -> !tdeInfo.isFailedInstance())
                .map(BasicTdeInfo::getKeyStoreDetails).map((detailsO) -> detailsO.orElseThrow(IllegalStateException::new))
                .map(KeyStoreDetails::getKeystoreMode).filter((mode) -> mode == KeystoreMode.ISOLATED).count();
        final long distinctSeps = tdeInfoList.stream().filter((tdeInfo) -> !tdeInfo.isFailedInstance())
                .map(BasicTdeInfo::getExtKeystoreDir).map((sepsO) -> sepsO.isPresent() ? sepsO.get() : "N/A").distinct().count();

        if (distinctSids != 1 || rootCount > 1 || isoCount > 0 || distinctSeps > 1) {
            throw new IllegalStateException(String.format("[%s %s %s %s]", distinctSids, rootCount, isoCount, distinctSeps));
        }
        logger.info(lang.entxt("STOP"));
    }

    private BasicTdeInfo getTdeInfoOrElse(final List<BasicTdeInfo> basicInfos, final String sid) {
        return basicInfos.stream().filter((info) -> info.getSid().equals(sid)).findAny()
                .orElseThrow(IllegalStateException::new);
    }

    private List<TDEPasswordInfo> getPwInfoList(final List<TDEPasswordInfo> pwInfos, final String sid) {
        return pwInfos.stream().filter((info) -> info.getSid().equals(sid)).collect(Collectors.toList());
    }
}
