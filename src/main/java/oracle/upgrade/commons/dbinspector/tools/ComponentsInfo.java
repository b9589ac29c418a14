/*
 * Holds a resource-bundle map of strings and a map of component maps keyed by string, in public
 * fields that are set once by the package-private constructor.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Component;

public class ComponentsInfo {

    public Map<String, String> m_compResourceBundle;
    public Map<String, Map<String, Component>> m_compHashMap;

    ComponentsInfo(Map<String, String> compResourceBundle, Map<String, Map<String, Component>> compHashMap) {
        m_compResourceBundle = compResourceBundle;
        m_compHashMap = compHashMap;
    }
}
