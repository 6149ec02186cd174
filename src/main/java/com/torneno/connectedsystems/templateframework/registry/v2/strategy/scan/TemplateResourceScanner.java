/*
 * Finds template classes on the classpath and groups them by Java package. scanResources resolves
 * the configured pattern to resources, loads each readable one as a class through the given class
 * loader, drops abstract ones, and sorts the rest by whether they implement the connected system,
 * integration template or client API type. A package may hold at most one connected system class
 * but any number of the other two kinds. The three package-keyed collections are returned together
 * in a DiscoveryResults.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.DiscoveryResults;
import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * Scan for resource files on the classpath according to the provided pattern and filter the resulting file
 * resources for those that are loadable classes extending the base Template interface found in this package.
 * Return the Java Class objects for these classes, and their packages.
 */
public class TemplateResourceScanner {

  private static final Class<?> CONNECTED_SYSTEM_TEMPLATE_CLASS = ConnectedSystemTemplate.class;
  private static final Class<?> INTEGRATION_TEMPLATE_CLASS = IntegrationTemplate.class;
  private static final Class<?> CLIENT_API_CLASS = ClientApi.class;
  public static final String CONNECTED_SYSTEM_PER_PACKAGE_LIMIT_EXCEEDED =
      "More than one connected system per package is not allowed.";

  /**
   * Spring location pattern that decides which classpath resources are examined at all.
   */
  private final String includedTemplatesPattern;
  /**
   * Caches class metadata per resource and is built on the same class loader that later loads the
   * classes.
   */
  private final MetadataReaderFactory metadataReaderFactory;
  private final ClassLoader classLoader;

  public TemplateResourceScanner(String includedTemplatesPattern, ClassLoader classLoader) {
    this.includedTemplatesPattern = includedTemplatesPattern;
    this.classLoader = classLoader;
    metadataReaderFactory = new CachingMetadataReaderFactory(classLoader);
  }

  /**
   * Each call builds a new resolver and fresh collections, so nothing is kept between calls except
   * the metadata reader's cache.
   */
  public DiscoveryResults scanResources() {
    ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver(classLoader);
    Collection<Resource> resources = getResources(resourcePatternResolver);
    Map<String, Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassMap = new HashMap<>();
    ArrayListMultimap<String, Class<? extends IntegrationTemplate>> integrationTemplateClassMultimap = ArrayListMultimap.create();
    ArrayListMultimap<String, Class<? extends ClientApi>> clientApiClassMultimap = ArrayListMultimap.create();

    for (Resource resource : resources) {
      // Resources that cannot be read are skipped without raising an error.
      if (resource.isReadable()) {
        try {
          // Metadata is read, and the class is loaded and initialized, through the given class
          // loader.
          Class<?> clazz = getClassFromResource(resource);
          // Modifier.isAbstract is true for abstract classes and for interfaces, so only concrete
          // classes reach the type checks below.
          if (Modifier.isAbstract(clazz.getModifiers())) {
            continue;
          }
          // The package name is the key in all three collections, so classes from one package
          // share a single key across them.
          String packageName = clazz.getPackage().getName();


          // The three type checks are independent, so a class implementing more than one of these
          // types is recorded in each matching collection.
          if (CONNECTED_SYSTEM_TEMPLATE_CLASS.isAssignableFrom(clazz)) {
            // found a loadable concrete connected system template class
            // Skip it if this same class is already recorded for the package
            if (clazz.equals(connectedSystemTemplateClassMap.get(packageName))) {
              continue;
            }
            // compute throws when the package already maps to a different class; for example, with
            // connected system classes A and then B in one package, A is stored, B triggers the
            // exception, and the whole scan stops.
            connectedSystemTemplateClassMap.compute(packageName, (key, existingVal) -> {
              if (existingVal != null) {
                throw new RuntimeException(CONNECTED_SYSTEM_PER_PACKAGE_LIMIT_EXCEEDED);
              }
              return (Class<? extends ConnectedSystemTemplate>) clazz;
            });
          }
          if (INTEGRATION_TEMPLATE_CLASS.isAssignableFrom(clazz)) {
            // found a loadable concrete integration template class, add to integration template class list
            integrationTemplateClassMultimap.put(packageName, (Class<? extends IntegrationTemplate>) clazz);
          }
          // Like integration templates, client APIs allow many classes per package, and the
          // multimap keeps them in the order they were found.
          if (CLIENT_API_CLASS.isAssignableFrom(clazz)) {
            clientApiClassMultimap.put(packageName, (Class<? extends ClientApi>) clazz);
          }
        } catch (IOException | ClassNotFoundException e) {
          // Checked read and load failures abort the whole scan as an unchecked exception that
          // carries the original cause.
          throw new RuntimeException(e);
        }
      }
    }
    return new DiscoveryResults(connectedSystemTemplateClassMap, integrationTemplateClassMultimap, clientApiClassMultimap);
  }

  /**
   * Takes the class name from the resource's class metadata rather than from its file path, then
   * looks the class up by that name.
   */
  Class<?> getClassFromResource(Resource resource) throws IOException, ClassNotFoundException {
    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
    String className = metadataReader.getClassMetadata().getClassName();
    return Class.forName(className, true, classLoader);
  }

  List<Resource> getResources(ResourcePatternResolver resourcePatternResolver) {
    List<Resource> resources = new ArrayList<>();
    try {
      // A null array from the resolver leaves the list empty, and an IOException is rethrown
      // unchecked.
      Optional.ofNullable(resourcePatternResolver.getResources(includedTemplatesPattern))
          .ifPresent(foundResources -> resources.addAll(Arrays.asList(foundResources)));
      return resources;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
