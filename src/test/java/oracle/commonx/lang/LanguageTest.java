/*
 * Checks how Language resolves texts: arguments fill numbered places, an unknown key comes back
 * unchanged, and the running utility's bundles join the commons ones only once dictionaries are
 * reloaded after its options are set.
 */
package oracle.commonx.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.commons.boot.BootSettings;
import oracle.patch.boot.PatchOptions;

class LanguageTest {

    /**
     * Running both before and after each test means no test sees options or dictionaries left by
     * another.
     */
    @BeforeEach
    @AfterEach
    void freshDictionaries() {
        BootSettings.resetOptions();
        Language.resetDictionaries();
    }

    @Test
    void textOfAKeyTakesItsArgumentsInTheirPlacesAndAnUnknownKeyComesBackAsIs() {
        Language lang = Language.getInstance();

        // commons bundle: UCM_27=Parameter {0} is not a valid folder for {1}
        assertEquals("Parameter oracle_home is not a valid folder for upg1", lang.txt("UCM_27", "oracle_home", "upg1"));
        assertEquals("Parameter oracle_home is not a valid folder for upg1", lang.entxt("UCM_27", "oracle_home", "upg1"));
        assertEquals("NO_SUCH_KEY_ANYWHERE", lang.txt("NO_SUCH_KEY_ANYWHERE", "x"));
    }

    @Test
    void theRunningUtilitysBundlesAreLoadedAfterTheCommonOnes() {
        // the commons bundle alone does not hold the patch utility's keys
        assertEquals("YES_NO_FAIL", Language.getInstance().txt("YES_NO_FAIL", "download", "p1"));

        BootSettings.setOptions(PatchOptions::newInstance);
        // Without this reset the dictionaries loaded before the patch options were set stay in
        // use, and the patch key stays unknown.
        Language.resetDictionaries();

        assertEquals("Parameter download must be yes or no for p1", Language.getInstance().txt("YES_NO_FAIL", "download", "p1"));
    }
}
