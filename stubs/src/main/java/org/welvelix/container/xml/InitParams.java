// Stand-in for the platform's InitParams: the parameters a component is configured with.
package org.welvelix.container.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The init parameters of a component, by name.
 */
public class InitParams {

  private final Map<String, ValueParam> parameters = new HashMap<>();

  public void addParameter(ValueParam parameter) {
    parameters.put(parameter.getName(), parameter);
  }

  public ValueParam getValueParam(String name) {
    return parameters.get(name);
  }

}
