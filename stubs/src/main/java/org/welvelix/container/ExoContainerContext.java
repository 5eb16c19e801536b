// Stand-in for the platform's ExoContainerContext: the current container and its services.
package org.welvelix.container;

/**
 * Keeps the container that the running code belongs to.
 */
public final class ExoContainerContext {

  private static volatile ExoContainer currentContainer;

  private ExoContainerContext() {
  }

  public static ExoContainer getCurrentContainer() {
    return currentContainer;
  }

  public static void setCurrentContainer(ExoContainer container) {
    currentContainer = container;
  }

  /**
   * @return the component of the given type in the current container
   */
  public static <T> T getService(Class<T> type) {
    return currentContainer.getComponentInstanceOfType(type);
  }

}
