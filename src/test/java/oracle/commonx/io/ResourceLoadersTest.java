/*
 * For releases 19, 21 and 23, asks both utilities' options for every resource bundle with that
 * release's file suffix and checks that each bundle has keys. It then loads a fixed list of shared
 * pages and scripts, every statistics script path and every patch config template through
 * ResourceFinder, and checks that none comes back blank.
 */
package oracle.commonx.io;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.ResourceKey;
import oracle.patch.boot.PatchOptions;
import oracle.patch.pojo.PatchConfigTemplate;
import oracle.upgrade.autoupgrade.boot.UpgradeOptions;
import oracle.upgrade.autoupgrade.upgStat.StatScript;

/**
 * Walks the loaders the jobs use, with the names they use, and checks that each finds its resource.
 */
class ResourceLoadersTest {

    @Test
    void everyLoaderFindsItsResource() throws Exception {
        for (String release : List.of("19.0.0", "21.0.0", "23.0.0")) {
            // Each release maps to its own suffix, so a bundle missing for a single release fails
            // with that key and suffix in the message.
            String suffix = Utilities.getFileSuffix(release);
            for (ResourceKey key : ResourceKey.values()) {
                assertFalse(UpgradeOptions.newInstance().getBundle(key, suffix).keySet().isEmpty(), key + suffix);
                assertFalse(PatchOptions.newInstance().getBundle(key, suffix).keySet().isEmpty(), "patch " + key + suffix);
            }
        }

        List<String> names = new ArrayList<>(List.of("common/sql/login.sql", "common/report/layout.html",
                "common/report/container.html", "common/report/check.html", "common/report/fixup_layout.html",
                "templates/status.html", "templates/dashboard.html", "autoupgrade/templates/job.html",
                "autoupgrade/error_mgtm/errors_en.properties"));
        // Script paths and template names come from the enums, so a new constant brings its
        // resource into the check with no change here.
        for (StatScript script : StatScript.values()) {
            names.add(script.getScriptPath());
        }
        for (PatchConfigTemplate template : PatchConfigTemplate.values()) {
            names.add(template.val());
        }
        for (String name : names) {
            assertFalse(new ResourceFinder(name).getResourceAsText().isBlank(), name);
        }
    }
}
