package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Parameter;

/**
 * Initialization parameters of one container as a {@link ParametersTask} found them.
 */
public class ParametersUnit {

    public final String conName;

    public final Map<String, Parameter> parameterMap;

    public ParametersUnit(String conName, Map<String, Parameter> parameterMap) {
        this.conName = conName;
        this.parameterMap = parameterMap;
    }
}
