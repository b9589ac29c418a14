package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Component;

/**
 * Components and container details of one container as a {@link ComponentTask} found them.
 */
public class ComponentUnit {

    public final String conName;

    public final Map<String, Component> componentMap;

    public final MiscPdbInfo miscPdbInfo;

    public ComponentUnit(String conName, Map<String, Component> componentMap, MiscPdbInfo miscPdbInfo) {
        this.conName = conName;
        this.componentMap = componentMap;
        this.miscPdbInfo = miscPdbInfo;
    }
}
