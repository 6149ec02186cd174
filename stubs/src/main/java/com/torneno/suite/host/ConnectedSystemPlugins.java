// Stand-in for the platform: the plug-in framework's part for connected systems. The plug-in
// loader hands each <connected-system> element of a plug-in XML to this reader, which makes the
// project's ConnectedSystemModuleDescriptor for it (with the plug-in as its bundle) and enables it,
// so that the multi-auth discovery strategy registers its templates; a <connected-system-template>
// element (one template, its integrations nested, ids from their annotations) goes the same way to
// the OSGi discovery strategy; each <jdbc-driver> element
// installs a JDBC driver plug-in (when its driver is on the class path) and registers the JDBC
// connected system for it. When the server stops, the modules are disabled and the drivers
// unregistered again. Each plug-in is a bundle of its own: the packages of the classes
// its XML names are loaded by the plug-in's class loader, and its root resources (resources*.properties,
// logos) live under plugins/<plugin key>/ on the class path.
package com.torneno.suite.host;

import com.torneno.connectedsystems.templateframework.jdbc.JdbcConnectedSystemDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemTemplateModuleDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.ConnectedSystemModuleDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.suite.datasource.JdbcDriverPlugins;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.io.DOMReader;
import org.eclipse.jetty.util.component.LifeCycle;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ConnectedSystemPlugins implements LifeCycle.Listener {
  static final String MODULE = "connected-system";
  static final String JDBC_DRIVER = "jdbc-driver";
  /** The single-template module: one connected system template with its integrations nested. */
  static final String TEMPLATE_MODULE = "connected-system-template";

  /** Makes a module object by its class name. */
  private static final ModuleFactory MODULE_FACTORY = new ModuleFactory() {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) {
      try {
        return (T) moduleDescriptor.getPlugin().loadClass(name, getClass()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create module " + name, e);
      }
    }
  };

  private final OsgiMultiAuthDiscoveryStrategy discoveryStrategy;
  private final Map<String, Bundle> bundles = new HashMap<>();
  private final Map<org.w3c.dom.Document, org.dom4j.Document> dom4jDocuments = new IdentityHashMap<>();
  private final OsgiDiscoveryStrategy templateDiscoveryStrategy;
  private final List<ModuleDescriptor<?>> enabled = Collections.synchronizedList(new ArrayList<>());
  private final JdbcDriverPlugins jdbcDrivers;
  private final JdbcConnectedSystemDiscoveryStrategy jdbcStrategy;
  private final List<String> registeredDrivers = Collections.synchronizedList(new ArrayList<>());

  public ConnectedSystemPlugins(ApplicationContext context) {
    this.discoveryStrategy = context.getBeanProvider(OsgiMultiAuthDiscoveryStrategy.class).getIfAvailable();
    this.templateDiscoveryStrategy = context.getBeanProvider(OsgiDiscoveryStrategy.class).getIfAvailable();
    this.jdbcDrivers = context.getBeanProvider(JdbcDriverPlugins.class).getIfAvailable();
    this.jdbcStrategy = context.getBeanProvider(JdbcConnectedSystemDiscoveryStrategy.class).getIfAvailable();
  }

  /** Adds the module kinds to the loader whose services are in the context. */
  public PluginLoader addTo(PluginLoader loader) {
    if (discoveryStrategy != null) {
      loader.addModuleReader(MODULE, this::read);
    }
    if (templateDiscoveryStrategy != null) {
      loader.addModuleReader(TEMPLATE_MODULE, this::readTemplate);
    }
    return jdbcDrivers == null ? loader : loader.addModuleReader(JDBC_DRIVER, this::readDriver);
  }

  private void readDriver(PluginLoader.Plugin plugin, Element module) {
    if (jdbcDrivers.install(plugin.getKey(), module.getAttribute("class")) && jdbcStrategy != null) {
      Bundle bundle = bundles.computeIfAbsent(plugin.getKey(), key -> new Bundle(key, Set.of()));
      jdbcStrategy.registerJdbcConnectedSystemForDriver(plugin.getKey(), new CstLogoInfo().setLogoProvider(bundle::getResourceAsStream));
      registeredDrivers.add(plugin.getKey());
    }
  }

  private void read(PluginLoader.Plugin plugin, Element module) throws Exception {
    enable(new ConnectedSystemModuleDescriptor(MODULE_FACTORY, discoveryStrategy), plugin, module);
  }

  private void readTemplate(PluginLoader.Plugin plugin, Element module) throws Exception {
    enable(new ConnectedSystemTemplateModuleDescriptor(MODULE_FACTORY, templateDiscoveryStrategy), plugin, module);
  }

  /** Initializes the module's descriptor with the plug-in's bundle and enables it. */
  private void enable(AbstractModuleDescriptor<?> descriptor, PluginLoader.Plugin plugin, Element module) {
    Bundle bundle = bundles.computeIfAbsent(plugin.getKey(), key -> new Bundle(key, packagesNamedBy(module)));
    descriptor.init(bundle, dom4j(module));
    descriptor.enabled();
    enabled.add(descriptor);
  }

  @Override
  public void lifeCycleStopping(LifeCycle event) {
    synchronized (enabled) {
      for (int i = enabled.size() - 1; i >= 0; i--) {
        enabled.get(i).disabled();
      }
      enabled.clear();
    }
    synchronized (registeredDrivers) {
      registeredDrivers.forEach(driverKey -> jdbcStrategy.unregisterJdbcConnectedSystemForDriver(driverKey));
      registeredDrivers.clear();
    }
  }

  /** The packages of every class the plug-in's XML names. */
  private static Set<String> packagesNamedBy(Element module) {
    Set<String> packages = new LinkedHashSet<>();
    NodeList elements = module.getOwnerDocument().getElementsByTagName("*");
    for (int i = 0; i < elements.getLength(); i++) {
      String className = ((Element) elements.item(i)).getAttribute("class");
      if (className.lastIndexOf('.') > 0) {
        packages.add(className.substring(0, className.lastIndexOf('.') + 1));
      }
    }
    return packages;
  }

  /** The same module element as dom4j reads it (each plug-in XML read once). */
  private org.dom4j.Element dom4j(Element module) {
    org.dom4j.Element root = dom4jDocuments.computeIfAbsent(module.getOwnerDocument(), document -> new DOMReader().read(document))
        .getRootElement();
    int index = 0;
    for (org.w3c.dom.Node node = module.getPreviousSibling(); node != null; node = node.getPreviousSibling()) {
      index += node instanceof Element && node.getNodeName().equals(module.getNodeName()) ? 1 : 0;
    }
    return root.elements(module.getNodeName()).get(index);
  }

  /** An installed plug-in: its key and its class loader. */
  static final class Bundle implements Plugin {
    private final String key;
    private final BundleClassLoader classLoader;

    Bundle(String key, Set<String> packages) {
      this.key = key;
      this.classLoader = new BundleClassLoader(key, packages, ConnectedSystemPlugins.class.getClassLoader());
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String clazz, Class<?> callingClass) throws ClassNotFoundException {
      return (Class<T>) classLoader.loadClass(clazz);
    }

    @Override
    public ClassLoader getClassLoader() {
      return classLoader;
    }

    @Override
    public URL getResource(String path) {
      return classLoader.getResource(path);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
      return classLoader.getResourceAsStream(name);
    }
  }

  /**
   * Loads the plug-in's own packages itself (their classes see this loader as theirs) and everything
   * else from the host; finds resources under plugins/<key>/ first.
   */
  static final class BundleClassLoader extends ClassLoader {
    private final String root;
    private final Set<String> packages;

    BundleClassLoader(String key, Set<String> packages, ClassLoader host) {
      super("plugin " + key, host);
      this.root = "plugins/" + key + "/";
      this.packages = packages;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (packages.stream().noneMatch(name::startsWith)) {
        return super.loadClass(name, resolve);
      }
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
              throw new ClassNotFoundException(name);
            }
            byte[] bytes = in.readAllBytes();
            loaded = defineClass(name, bytes, 0, bytes.length);
          } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        if (resolve) {
          resolveClass(loaded);
        }
        return loaded;
      }
    }

    @Override
    public URL getResource(String name) {
      URL own = getParent().getResource(root + name);
      return own != null ? own : super.getResource(name);
    }
  }
}
