// Stand-in for the platform's ConfigurationUnit: one configuration file of a kernel test.
package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationUnit {

  ContainerScope scope();

  String path();

}
