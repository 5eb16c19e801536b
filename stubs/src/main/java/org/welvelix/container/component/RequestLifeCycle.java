// Stand-in for the platform's RequestLifeCycle: the span of a request, which ends its entity manager.
package org.welvelix.container.component;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;

/**
 * Begins and ends a request on a container; its entity manager is opened at its first use and
 * closed when the request ends.
 */
public final class RequestLifeCycle {

  private static final ThreadLocal<ExoContainer> CONTAINER = new ThreadLocal<>();

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    CONTAINER.set(container);
  }

  public static void end() {
    ExoContainer container = CONTAINER.get();
    CONTAINER.remove();
    EntityManagerService entityManagerService = container.getComponentInstanceOfType(EntityManagerService.class);
    if (entityManagerService != null) {
      entityManagerService.endRequest();
    }
  }

}
