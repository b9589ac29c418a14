/*
 * Checks every coded error class against the message bundles of each utility that can raise it.
 * The error classes are found by walking the compiled classes folder for top-level classes whose
 * names match the error pattern and which carry a non-empty message annotation. Each utility's
 * options are installed through BootSettings with fresh dictionaries. Each error's key, its simple
 * name plus ".CAUSE", is then looked up with the values v0..vn. An error fails when the bundle
 * lacks the key, leaves a place unfilled or drops a value the annotation shows. Options and
 * dictionaries are reset after each test, so the next test starts from the commons bundles alone.
 */
package oracle.commons.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commonx.lang.Language;
import oracle.patch.boot.PatchOptions;
import oracle.upgrade.autoupgrade.boot.UpgradeOptions;

class CodedErrorTest {

    /**
     * Matches a numbered place such as {0} or {12} and captures its number.
     */
    private static final Pattern PLACE = Pattern.compile("\\{(\\d+)}");

    /**
     * Utility options and loaded dictionaries are static state; resetting them keeps one test's
     * utility from leaking into the next.
     */
    @AfterEach
    void resetUtility() {
        BootSettings.resetOptions();
        Language.resetDictionaries();
    }

    @Test
    void aCodedErrorIsNamedAfterItsClassAndCarriesItsValuesInItsMessage() {
        // Which bundles are consulted depends on the installed utility, so it is set before the
        // error's texts are read.
        use(UpgradeOptions::newInstance);
        COM101 error = new COM101("PDB1");

        assertEquals("COM-101", error.getError());
        String annotated = COM101.class.getAnnotation(AutoUpgExceptionMsg.class).msg();
        // Filling the annotation's single place by hand, "{0}" becoming "PDB1", must give exactly
        // the custom cause.
        assertEquals(annotated.replace("{0}", "PDB1"), error.getCustomCause(true));
        assertTrue(error.getMessage().contains(error.getCustomCause(false)), error.getMessage());
    }

    @Test
    void everyAnnotatedErrorHasItsMessageWithTheSamePlacesInItsUtilitysBundles() throws Exception {
        List<Class<?>> errors = annotatedErrors();
        // A floor on the count stops an empty walk from letting the check pass with no errors
        // checked at all.
        assertTrue(errors.size() > 100, "coded errors found: " + errors.size());

        List<String> faults = new ArrayList<>();
        // Each utility is checked only with errors it can raise: the upgrade run drops classes
        // under oracle.patch., the patch run those under oracle.upgrade., and common errors are
        // checked under both. Faults are collected, not asserted one by one, so one failure lists
        // them all.
        check(UpgradeOptions::newInstance, errors.stream()
                .filter(c -> !c.getName().startsWith("oracle.patch.")).collect(Collectors.toList()), faults);
        check(PatchOptions::newInstance, errors.stream()
                .filter(c -> !c.getName().startsWith("oracle.upgrade.")).collect(Collectors.toList()), faults);
        assertEquals(List.of(), faults);
    }

    private static void check(Supplier<? extends UtilityOptions<?, ?, ?>> utility, List<Class<?>> errors, List<String> faults) {
        use(utility);
        Language lang = Language.getInstance();
        String name = BootSettings.utilityName.get();
        for (Class<?> error : errors) {
            String annotated = error.getAnnotation(AutoUpgExceptionMsg.class).msg();
            // the key CommonException looks up for the error
            String key = error.getSimpleName() + ".CAUSE";
            Object[] values = placeValues(annotated);
            // A key no bundle holds comes back as the key itself, which the text.equals(key) test
            // below reads as missing.
            String text = lang.entxt(key, values);
            // each value the annotated text shows is shown by the bundle's text too
            boolean valuesShown = Arrays.stream(values).map(String.class::cast)
                    .allMatch(v -> !annotated.contains("{" + v.substring(1) + "}") || text.contains(v));
            // A {n} left in the result means the bundle uses a place beyond those the annotation
            // fills.
            if (text.equals(key) || PLACE.matcher(text).find() || !valuesShown) {
                faults.add(name + " " + key + " = " + text + " (annotation: " + annotated + ")");
            }
        }
    }

    /** Values for places {0}..{n} of the annotated text, n its highest place. */
    private static Object[] placeValues(String annotated) {
        // Starting at -1 yields an empty array for a text with no places.
        int highest = -1;
        Matcher matcher = PLACE.matcher(annotated);
        while (matcher.find()) {
            highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
        }
        // Example: "{0} in {2}" gives highest 2 and values v0, v1, v2, with v1 filling a place the
        // annotation never shows.
        Object[] values = new Object[highest + 1];
        for (int i = 0; i <= highest; i++) {
            values[i] = "v" + i;
        }
        return values;
    }

    private static void use(Supplier<? extends UtilityOptions<?, ?, ?>> utility) {
        BootSettings.setOptions(utility);
        Language.resetDictionaries();
    }

    /** The coded error classes of the build: named like {@code COM101}, carrying a message annotation. */
    private static List<Class<?>> annotatedErrors() throws Exception {
        // The folder the compiled CommonException was loaded from is the walk's root; this expects
        // a folder of class files, not a jar.
        Path classes = Paths.get(CommonException.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> errors = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes.resolve("oracle"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String simple = file.getFileName().toString();
                // Inner classes and names that do not match the error pattern are skipped before
                // any class is loaded.
                if (!simple.endsWith(".class") || simple.contains("$")
                        || !CommonException.EXCEPTION_NAME_PATTERN.matcher(simple.replace(".class", "")).matches()) {
                    continue;
                }
                // The binary name is built by swapping '/' for '.', which holds only where paths
                // use forward slashes.
                String className = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
                // Loading without initializing keeps the static initializers of the error classes
                // from running.
                Class<?> type = Class.forName(className, false, CodedErrorTest.class.getClassLoader());
                AutoUpgExceptionMsg msg = type.getAnnotation(AutoUpgExceptionMsg.class);
                // Kept only when the message is non-empty, the class is a concrete CommonException
                // and it is not marked to be skipped.
                if (msg != null && !msg.msg().isEmpty() && CommonException.class.isAssignableFrom(type)
                        && !Modifier.isAbstract(type.getModifiers()) && type.getAnnotation(SkipExceptionMsg.class) == null) {
                    errors.add(type);
                }
            }
        }
        return errors;
    }
}
