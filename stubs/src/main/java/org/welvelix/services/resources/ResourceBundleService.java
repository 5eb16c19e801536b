// Stand-in for the platform's ResourceBundleService: the portal's bundles, from the classpath.
package org.welvelix.services.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Stream;

import org.welvelix.container.xml.InitParams;

/**
 * Merges the named bundles of the classpath, in a locale. The shared ones are named by the init
 * param {@code shared.bundles}, separated by commas.
 */
public class ResourceBundleService {

  private final String[] sharedBundleNames;

  public ResourceBundleService(InitParams initParams) {
    sharedBundleNames = initParams.getValueParam("shared.bundles").getValue().split("\\s*,\\s*");
  }

  public String[] getSharedResourceBundleNames() {
    return sharedBundleNames.clone();
  }

  public ResourceBundle getResourceBundle(String[] names, Locale locale) {
    List<ResourceBundle> bundles = Stream.of(names).map(name -> ResourceBundle.getBundle(name, locale)).toList();
    return new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        return bundles.stream().filter(bundle -> bundle.containsKey(key)).map(bundle -> bundle.getObject(key)).findFirst().orElse(null);
      }

      @Override
      public Enumeration<String> getKeys() {
        Set<String> keys = new HashSet<>();
        bundles.forEach(bundle -> keys.addAll(bundle.keySet()));
        return Collections.enumeration(keys);
      }

      @Override
      public Locale getLocale() {
        return bundles.isEmpty() ? locale : bundles.get(0).getLocale();
      }
    };
  }

}
