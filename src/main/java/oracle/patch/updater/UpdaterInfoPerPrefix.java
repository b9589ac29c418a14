/*
 * Keeps per-prefix version state in a static map: add registers a fresh record for a builder's or
 * config's prefix, get and getOrElse look it up, the setters record the latest and chosen
 * versions, and updateReleaseMap copies the chosen version into ApplyRU.releaseMap. A record must
 * be added before getOrElse is called for its prefix, and a setter must run before
 * updateReleaseMap, or the default "N/A" is what gets published.
 */
package oracle.patch.updater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.patch.apply.ApplyRU;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchConfigBuilder;

class UpdaterInfoPerPrefix {
    private int adjustment = 0;
    private String latestVersion = "N/A";
    private String versionToUse = "N/A";
    private final List<Integer> extraBugs = new ArrayList<>();

    /**
     * Shared by every caller in the process and keyed by prefix, so a builder and a config with
     * the same prefix reach one record.
     */
    static final Map<String, UpdaterInfoPerPrefix> map = new HashMap<>();

    private UpdaterInfoPerPrefix() {
    }


    public static void add(final PatchConfigBuilder builder) {
        // Calling add again for a prefix replaces its record, discarding any versions and extra
        // bugs stored so far.
        map.put(builder.getPrefix(), new UpdaterInfoPerPrefix());
    }

    static void add(final PatchConfig config) {
        // A config without a prefix causes IllegalStateException here instead of storing a null
        // key.
        map.put(config.getPrefix().orElseThrow(IllegalStateException::new), new UpdaterInfoPerPrefix());
    }

    public static Optional<UpdaterInfoPerPrefix> get(final PatchConfigBuilder builder) {
        return Optional.ofNullable(map.get(builder.getPrefix()));
    }

    public static UpdaterInfoPerPrefix getOrElse(final PatchConfigBuilder builder) {
        return get(builder).orElseThrow(IllegalStateException::new);
    }

    public static Optional<UpdaterInfoPerPrefix> get(final PatchConfig config) {
        return Optional.ofNullable(map.get(config.getPrefix().orElseThrow(IllegalStateException::new)));
    }

    public static UpdaterInfoPerPrefix getOrElse(final PatchConfig config) {
        return get(config).orElseThrow(IllegalStateException::new);
    }

    public int getAdjustment() {
        return this.adjustment;
    }

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public String getVersionToUse() {
        return this.versionToUse;
    }

    public List<Integer> getExtraBugs() {
        return this.extraBugs;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
        // Setting the latest version also resets versionToUse, so setAdjustment must run
        // afterwards to choose a different version.
        this.versionToUse = latestVersion;
    }

    public void setAdjustment(final String versionToUse, final int adjustment) {
        this.adjustment = adjustment;
        this.versionToUse = versionToUse;
    }

    public void updateReleaseMap(final PatchConfig config) {
        ApplyRU.releaseMap.put(config, this.versionToUse);
    }

    public void addExtraBugs(final List<Integer> extraBugs) {
        this.extraBugs.addAll(extraBugs);
    }

    @Override
    public String toString() {
        return "UpdaterInfoPerPrefix{" + "adjustment=" + this.adjustment + ", latestVersion='" + this.latestVersion + '\'' + ", versionToUse='" + this.versionToUse + '\'' + ", extraBugs=" + this.extraBugs + '}';
    }

}
