// Stand-in for the platform's ConfiguredBy: the configuration files a kernel test boots.
package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.ElementType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfiguredBy {

  ConfigurationUnit[] value();

}
