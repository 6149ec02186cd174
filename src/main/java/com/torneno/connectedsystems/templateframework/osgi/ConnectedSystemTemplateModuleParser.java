/*
 * Reads one plugin module's XML through its descriptor and turns it into loaded classes, logo
 * paths and a disabled-by-default flag. Class extraction runs an XPath for the tag mapped to the
 * requested SDK type, loads each class attribute through the plugin, and checks it against that
 * type. Each class is then initialized inside a restricted access-control context, and the whole
 * extraction is timed and logged. Logo lookup probes the plugin for size-suffixed image files next
 * to the class's package path and records a provider that opens them on demand.
 */
package com.torneno.connectedsystems.templateframework.osgi;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.core.expr.portable.string.Strings;
import com.atlassian.plugin.Plugin;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;

public class ConnectedSystemTemplateModuleParser {

  /**
   * ImmutableMap keeps insertion order, so getLogoPaths probes svg, then png, then jpeg, then jpg;
   * an image found for a later extension overwrites a path set by an earlier one.
   */
  public static final Map<String, MediaType> EXTENSION_TO_IMAGE_MEDIA_MAP = ImmutableMap.of(
      "svg", new MediaType("image", "svg+xml"),
      "png", new MediaType("image", "png"),
      "jpeg", new MediaType("image", "jpeg"),
      "jpg", new MediaType("image", "jpeg"));

  private static final Logger LOG = Logger.getLogger(ConnectedSystemTemplateModuleParser.class);
  /**
   * Maps each SDK type accepted by getClasses to the XML tag whose class attributes name its
   * implementations.
   */
  final static Map<Class<?>, String> CLASS_TO_TAG_NAME = ImmutableMap.<Class<?>, String> builder()
      .put(IntegrationTemplate.class, ConnectedSystemXmlConstants.INTEGRATION_TAG_NAME)
      .put(ConnectedSystemTemplate.class, ConnectedSystemXmlConstants.CONNECTED_SYSTEM_TEMPLATE_TAG_NAME)
      .put(ClientApi.class, ConnectedSystemXmlConstants.CLIENT_API_TAG_NAME)
      .build();

  public static final String SECURITY_EXCEPTION_FORMAT = "Plugin class, %s, violates security requirements for connected system template plugins. The following exception was thrown: %s";
  final static String FAILED_TO_LOAD_CLASS = "Failed to load class %s";
  final static String CLASS_TYPE_MISMATCH = "%s is not of type %s";
  final static String MULTIPLE_CONNECTED_SYSTEM_EXCEPTION = "The %s module contains invalid XML. Connected system tags cannot be nested.";
  final static String NO_CONNECTED_SYSTEM_EXCEPTION = "The %s module contains invalid XML. Connected system tags should contain a class attribute.";
  final static String DISABLED_BY_DEFAULT_ATTR_NAME = "disabledByDefault";

  /**
   * Suffixes inserted before the extension: a class a.b.Logo with an svg picker image is looked up
   * as a/b/Logo_50px.svg.
   */
  private static final String PROCESS_MODEL_SIZE = "_40px";
  private static final String PICKER_LOGO_SIZE = "_50px";
  private static final String DIALOG_BOX_SIZE = "_80px";
  private final ConnectedSystemTemplateModuleDescriptor moduleDescriptor;


  public ConnectedSystemTemplateModuleParser(ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
    this.moduleDescriptor = moduleDescriptor;
  }

  public String getPluginKey() {
    return moduleDescriptor.getPluginKey();
  }

  /**
   * Get the paths for plugin resources
   * 
   * @return logo paths for a module descriptor
   */
  public CstLogoInfo getLogoPaths(Class<?> clazz) {
    CstLogoInfo cstLogoInfo = new CstLogoInfo();
    cstLogoInfo.setLogoProvider(getConnectedSystemLogoProvider());
    // Turns the canonical class name into a resource path, so a.b.Logo becomes a/b/Logo; a class
    // with no canonical name, such as an anonymous one, makes getCanonicalName return null and
    // this line throws.
    final String path = clazz.getCanonicalName().replace(".", "/");
    cstLogoInfo.setLastModifiedTime(new Date());
    for (String ext : EXTENSION_TO_IMAGE_MEDIA_MAP.keySet()) {
      // Leaves a %s slot for the size suffix, giving a/b/Logo%s.png for the png pass.
      final String pathFormatString = path + "%s." + ext;
      cstLogoInfo = setProcessModelPath(pathFormatString, cstLogoInfo);
      cstLogoInfo = setPickerLogoPath(pathFormatString, cstLogoInfo);
      cstLogoInfo = setDialogBoxPath(pathFormatString, cstLogoInfo);
    }
    return cstLogoInfo;
  }

  private Function<String, InputStream> getConnectedSystemLogoProvider() {
    // Opens the resource only when the returned function is applied, and throws
    // IllegalArgumentException naming the path and plugin key if the plugin has no such file.
    return (path) -> {
      InputStream resourceAsStream = moduleDescriptor.getPlugin().getResourceAsStream(path);
      if (resourceAsStream == null) {
        throw new IllegalArgumentException(String.format("File(%s) was not found in plugin: %s", path, getPluginKey()));
      }
      return resourceAsStream;
    };
  }

  private CstLogoInfo setProcessModelPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setProcessModelPath, pathFormatString, PROCESS_MODEL_SIZE);
  }

  private CstLogoInfo setPickerLogoPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setPickerPath, pathFormatString, PICKER_LOGO_SIZE);
  }

  private CstLogoInfo setDialogBoxPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setDialogBoxPath, pathFormatString, DIALOG_BOX_SIZE);
  }

  /**
   * When the formatted path exists in the plugin, it calls the size-specific setter and then
   * setDefaultPath with the same path, so the default ends up as the last image found across all
   * sizes and extensions. If the path is missing, the info passed in is returned unchanged.
   */
  private CstLogoInfo setLogoPath(CstLogoInfo cstLogoInfo, Function<String, CstLogoInfo> setFnc, String pathFormatString, String size) {
    final String fullPath = String.format(pathFormatString, size);
    Plugin plugin = moduleDescriptor.getPlugin();
    if (plugin.getResource(fullPath) != null) {
      return setFnc.apply(fullPath).setDefaultPath(fullPath);
    }
    return cstLogoInfo;
  }

  /**
   * Get the connected templates from this module descriptor. There should only be one of these per
   * module descriptor in all valid use cases
   * 
   * @return A single connectedsystem class
   */
  @SuppressWarnings("unchecked")
  public Class<? extends ConnectedSystemTemplate> getConnectedSystemClass() {
    // The cast is unchecked, but getClasses has already verified that each entry is assignable to
    // ConnectedSystemTemplate.
    List<Class<? extends ConnectedSystemTemplate>> classes = (List<Class<? extends ConnectedSystemTemplate>>) getClasses(ConnectedSystemTemplate.class);
    // The XPath uses descendant-or-self, so nested connected-system-template tags each add a class
    // and land here.
    if (classes.size() > 1) {
      throw new RuntimeException(String.format(MULTIPLE_CONNECTED_SYSTEM_EXCEPTION, moduleDescriptor.getName()));
    }
    // A tag without a class attribute matches nothing in the XPath, so it is reported through this
    // zero-result case.
    if (classes.size() < 1) {
      throw new RuntimeException(String.format(NO_CONNECTED_SYSTEM_EXCEPTION, moduleDescriptor.getName()));
    }

    return classes.get(0);
  }

  /**
   * Get the classes by the type provided. These are defined by a descriptors in the module
   * descriptor xml
   * 
   * @param type comes from the type maps defined in this class to get the classes we are looking
   *          for by funneling a tag name
   * @return list of all classes defined by the descendants of that type.
   */
  @SuppressWarnings("unchecked")
  public <T> List<Class<? extends T>> getClasses(final Class<T> type) {
    return (List<Class<? extends T>>) logClassExtractionTimings(
        () -> {
          // Callers pass one of the three types in CLASS_TO_TAG_NAME; the type picks the tag to
          // search for.
          final String tag = CLASS_TO_TAG_NAME.get(type);
          List<Class<? extends T>> classes = new ArrayList<>();
          List<String> classNames = extractClassNames(tag);
          for (String className : classNames) {
            // Each class is loaded and statically initialized here, so the logged time covers
            // class loading as well as the XML query.
            Class<?> clazz = loadClass(className, moduleDescriptor);
            if (type.isAssignableFrom(clazz)) {
              classes.add((Class<? extends T>) clazz);
            } else {
              // A single class of the wrong type aborts the whole extraction rather than being
              // skipped.
              throw new RuntimeException(String.format(CLASS_TYPE_MISMATCH, className, type.getName()));
            }
          }
          return classes;
        },
        type.getName());

  }

  /**
   * Check if this module is designated as disabled-by-default in the plugin descriptor.
   * 
   * @return true if this module is disabled by default
   */
  public boolean moduleIsDisabledByDefault() {
    String disabledByDefault = moduleDescriptor.getModuleManifest().attributeValue(DISABLED_BY_DEFAULT_ATTR_NAME);
    // A missing or empty attribute yields false; otherwise Boolean.valueOf returns true only for
    // "true" in any letter case, so "yes" or "1" count as false.
    return !Strings.isNullOrEmpty(disabledByDefault) && Boolean.valueOf(disabledByDefault);
  }

  public ConnectedSystemTemplateModuleDescriptor getModuleDescriptor() {
    return moduleDescriptor;
  }

  /**
   * Runs the supplier and logs its elapsed milliseconds at info level with the module name; an
   * exception from the supplier propagates, and no timing is logged.
   */
  private <T> T logClassExtractionTimings(final Supplier<T> methodToTime, final String className) {
    Stopwatch executionTimer = Stopwatch.createStarted();
    T result = methodToTime.get();
    executionTimer.stop();
    if (LOG.isInfoEnabled()) {
      LOG.info(String.format("Extracted %s classes for registration for the '%s' module in %dms",
          className, moduleDescriptor.getName(), executionTimer.elapsed(TimeUnit.MILLISECONDS)));
    }
    return result;
  }

  private List<String> extractClassNames(String tag) {
    List<String> classNames = new ArrayList<>();
    // For the tag connected-system-template, this selects the class attribute of the manifest root
    // if it has that name, or of any descendant with that name, in document order.
    DocumentHelper.createXPath(String.format("descendant-or-self::%s/@class", tag))
        .selectNodes(moduleDescriptor.getModuleManifest())
        .forEach(node -> classNames.add(((Attribute) node).getValue()));
    return classNames;
  }

  private Class<?> loadClass(String className, ConnectedSystemTemplateModuleDescriptor moduleDescriptor) {
    try {
      // getClass() is passed as the calling class for the plugin's class lookup; a null result is
      // turned into a RuntimeException naming the class.
      Class<?> clazz = moduleDescriptor.getPlugin().loadClass(className, getClass());
      if (clazz == null) {
        throw new RuntimeException(String.format(FAILED_TO_LOAD_CLASS, className));
      }

      // The context holds only the loaded class's own protection domain, so code run under it gets
      // no more permissions than the plugin class has.
      final AccessControlContext contextToApply = new AccessControlContext(new ProtectionDomain[] { clazz.getProtectionDomain() });
      AccessController.doPrivileged(new PrivilegedAction<Class>() {
        public Class run() {
          try {
            // Passing true forces static initializers to run now, under the restricted context,
            // rather than later under the caller's permissions.
            return Class.forName(className, true, clazz.getClassLoader());
          } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
          } catch (ExceptionInInitializerError e) {
            // A security violation during static initialization is logged with
            // SECURITY_EXCEPTION_FORMAT before being rethrown; any other initializer failure is
            // rethrown without that log entry.
            if (AccessControlException.class.isAssignableFrom(e.getException().getClass())) {
              LOG.error(String.format(SECURITY_EXCEPTION_FORMAT, className, e.getException().toString()));
            }
            throw new RuntimeException(e);
          }
        }
      }, contextToApply);
      // Returns the class obtained from the plugin; the Class.forName result only serves to
      // trigger initialization.
      return clazz;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
