// Stand-in for the platform's ContainerScope: the container a configuration file is for.
package org.welvelix.component.test;

public enum ContainerScope {
  PORTAL
}
