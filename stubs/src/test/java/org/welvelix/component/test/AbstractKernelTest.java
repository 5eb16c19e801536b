// Stand-in for the platform's AbstractKernelTest: a test on a container booted from its configuration.
package org.welvelix.component.test;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.TestCase;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;

/**
 * Boots, once per test class, the portal container from the files that the class's
 * {@link ConfiguredBy} names.
 */
public abstract class AbstractKernelTest extends TestCase {

  private static final Map<Class<?>, PortalContainer> CONTAINERS = new ConcurrentHashMap<>();

  /**
   * @return the container of this test class, made current
   */
  protected PortalContainer getContainer() {
    PortalContainer container = CONTAINERS.computeIfAbsent(getClass(), AbstractKernelTest::boot);
    ExoContainerContext.setCurrentContainer(container);
    return container;
  }

  private static PortalContainer boot(Class<?> testClass) {
    String[] paths = Arrays.stream(testClass.getAnnotation(ConfiguredBy.class).value())
                           .map(ConfigurationUnit::path)
                           .toArray(String[]::new);
    try {
      return new PortalContainer(paths);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot boot the container of " + testClass.getName(), e);
    }
  }

}
