// Stand-in for the platform's PortalContainer: boots the components that configuration files declare.
package org.welvelix.container;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * The portal's container. Each {@code <component>} of its configuration files is built by its
 * widest constructor, each argument found by type in the container ({@link InitParams} gets the
 * component's own), and kept under its {@code <key>}, or its {@code <type>}. Each
 * {@code <component-plugin>} of an {@code <external-component-plugins>} is built the same way and
 * handed, with its name, to the {@code <set-method>} of its target component. Each
 * {@code <spring-bean>} is then created by Spring, from the components as beans named by their
 * keys' full class names.
 */
public class PortalContainer extends ExoContainer {

  private final Map<Class<?>, Element> declarations = new LinkedHashMap<>();

  /**
   * Boots the container from configuration files on the classpath, and makes it current.
   */
  public PortalContainer(String... configurations) throws Exception {
    ExoContainerContext.setCurrentContainer(this);
    DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    List<Element> plugins = new ArrayList<>();
    List<Element> springBeans = new ArrayList<>();
    for (String configuration : configurations) {
      try (InputStream in = getClass().getClassLoader().getResourceAsStream(configuration)) {
        Element root = parser.parse(in).getDocumentElement();
        for (Element component : children(root, "component")) {
          String key = value(component, "key");
          declarations.put(Class.forName(key == null ? value(component, "type") : key), component);
        }
        plugins.addAll(children(root, "external-component-plugins"));
        springBeans.addAll(children(root, "spring-bean"));
      }
    }
    for (Class<?> key : declarations.keySet()) {
      getComponentInstanceOfType(key);
    }
    for (Element external : plugins) {
      Object target = getComponentInstanceOfType(Class.forName(value(external, "target-component")));
      for (Element plugin : children(external, "component-plugin")) {
        Object instance = create(plugin);
        String setMethod = value(plugin, "set-method");
        for (Method method : target.getClass().getMethods()) {
          if (method.getName().equals(setMethod) && method.getParameterCount() == 2) {
            method.invoke(target, value(plugin, "name"), instance);
          }
        }
      }
    }
    if (!springBeans.isEmpty()) {
      AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
      components.forEach((key, component) -> spring.getBeanFactory().registerSingleton(key.getName(), component));
      for (Element bean : springBeans) {
        spring.register(Class.forName(value(bean, "type")));
      }
      spring.refresh();
    }
  }

  public static String getCurrentPortalContainerName() {
    return "portal";
  }

  public static String getCurrentRestContextName() {
    return "rest";
  }

  /**
   * @return the component of the given type, created at its first lookup
   */
  @Override
  public <T> T getComponentInstanceOfType(Class<T> type) {
    T component = super.getComponentInstanceOfType(type);
    if (component != null) {
      return component;
    }
    for (Map.Entry<Class<?>, Element> declaration : declarations.entrySet()) {
      if (type.isAssignableFrom(declaration.getKey())) {
        try {
          Object instance = create(declaration.getValue());
          components.put(declaration.getKey(), instance);
          return type.cast(instance);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create the component " + declaration.getKey().getName(), e);
        }
      }
    }
    return null;
  }

  private Object create(Element declaration) throws ReflectiveOperationException {
    Constructor<?> widest = null;
    for (Constructor<?> constructor : Class.forName(value(declaration, "type")).getConstructors()) {
      if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
        widest = constructor;
      }
    }
    Class<?>[] types = widest.getParameterTypes();
    Object[] arguments = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      arguments[i] = types[i] == InitParams.class ? initParams(declaration) : getComponentInstanceOfType(types[i]);
    }
    return widest.newInstance(arguments);
  }

  private static InitParams initParams(Element declaration) {
    InitParams initParams = new InitParams();
    for (Element params : children(declaration, "init-params")) {
      for (Element valueParam : children(params, "value-param")) {
        ValueParam param = new ValueParam();
        param.setName(value(valueParam, "name"));
        param.setValue(value(valueParam, "value"));
        initParams.addParameter(param);
      }
    }
    return initParams;
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && element.getTagName().equals(name)) {
        children.add(element);
      }
    }
    return children;
  }

  private static String value(Element parent, String name) {
    List<Element> children = children(parent, name);
    return children.isEmpty() ? null : children.get(0).getTextContent().trim();
  }

}
