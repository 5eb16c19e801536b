// Stand-in for the platform's ExoContainer: holds the components, looked up by type.
package org.welvelix.container;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A container of components, each kept under its key.
 */
public class ExoContainer {

  protected final Map<Class<?>, Object> components = new LinkedHashMap<>();

  /**
   * @return the component whose key or instance is of the given type, or null
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    for (Map.Entry<Class<?>, Object> component : components.entrySet()) {
      if (type.isAssignableFrom(component.getKey()) || type.isInstance(component.getValue())) {
        return type.cast(component.getValue());
      }
    }
    return null;
  }

}
