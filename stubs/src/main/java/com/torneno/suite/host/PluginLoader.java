// Stand-in for the platform: the plug-in loader. It reads every plug-in XML on the class path
// (plugins/*.xml), hands each module element to the reader registered for its name, and starts
// the plug-in's bundle activator. Readers for more module kinds can be added with addModuleReader.
package com.torneno.suite.host;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.BundleActivator;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PluginLoader {
  static final String PLUGIN_XMLS = "classpath*:plugins/*.xml";

  /** Reads one kind of module element of a plug-in XML. */
  public interface ModuleReader {
    void read(Plugin plugin, Element module) throws Exception;
  }

  /** A loaded plug-in: its messages, enumerations and datatypes. */
  public static final class Plugin {
    private final String key;
    private ResourceBundle messages;
    private final Map<String, List<String>> enumerations = new HashMap<>();
    private final Map<String, Datatype> datatypes = new HashMap<>();

    Plugin(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    /** The message of a key of the plug-in's bundle; the key itself when the bundle lacks it. */
    public String message(String messageKey, Object... args) {
      String pattern = messageKey;
      try {
        if (messages != null && messageKey != null) {
          pattern = messages.getString(messageKey);
        }
      } catch (MissingResourceException e) {
        return args == null || args.length == 0 ? messageKey : messageKey + " " + Arrays.toString(args);
      }
      return MessageFormat.format(pattern, args);
    }

    /** A datatype the plug-in declares, by local or qualified ({namespace}name) name. */
    public Datatype datatype(String name) {
      return datatypes.get(name);
    }
  }

  /** A smart service a plug-in registers. */
  public static final class SmartService {
    final Plugin plugin;
    final Class<? extends TalsatraSmartService> type;

    SmartService(Plugin plugin, Class<? extends TalsatraSmartService> type) {
      this.plugin = plugin;
      this.type = type;
    }
  }

  private final Map<String, ModuleReader> readers = new LinkedHashMap<>();
  private final Map<String, SmartService> smartServices = new HashMap<>();

  public PluginLoader() {
    readers.put("resource", this::readResource);
    readers.put("datatype", this::readDatatype);
    readers.put("enumeration", this::readEnumeration);
    readers.put("smart-service", this::readSmartService);
    readers.put("bundle-activator", this::startActivator);
  }

  public PluginLoader addModuleReader(String element, ModuleReader reader) {
    readers.put(element, reader);
    return this;
  }

  public PluginLoader load() throws Exception {
    for (Resource resource : new PathMatchingResourcePatternResolver().getResources(PLUGIN_XMLS)) {
      try (InputStream in = resource.getInputStream()) {
        load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
      }
    }
    return this;
  }

  public SmartService smartService(String key) {
    return smartServices.get(key);
  }

  private void load(Element root) throws Exception {
    Plugin plugin = new Plugin(root.getAttribute("key"));
    NodeList modules = root.getChildNodes();
    for (int i = 0; i < modules.getLength(); i++) {
      Node node = modules.item(i);
      ModuleReader reader = readers.get(node.getNodeName());
      if (node instanceof Element && reader != null) {
        reader.read(plugin, (Element) node);
      }
    }
    checkEnumerations(plugin);
  }

  private void readResource(Plugin plugin, Element module) {
    if ("i18n".equals(module.getAttribute("type"))) {
      plugin.messages = ResourceBundle.getBundle(module.getAttribute("location"));
    }
  }

  private void readEnumeration(Plugin plugin, Element module) {
    List<String> values = new ArrayList<>();
    NodeList items = module.getElementsByTagName("item");
    for (int i = 0; i < items.getLength(); i++) {
      values.add(((Element) items.item(i)).getAttribute("value"));
    }
    plugin.enumerations.put(module.getAttribute("key"), values);
  }

  private void readSmartService(Plugin plugin, Element module) throws ClassNotFoundException {
    Class<? extends TalsatraSmartService> type =
        Class.forName(module.getAttribute("class")).asSubclass(TalsatraSmartService.class);
    smartServices.put(module.getAttribute("key"), new SmartService(plugin, type));
  }

  private void startActivator(Plugin plugin, Element module) throws Exception {
    BundleActivator activator = (BundleActivator) Class.forName(module.getAttribute("class"))
        .getDeclaredConstructor().newInstance();
    // There is no OSGi framework here, so the activator gets no bundle context.
    activator.start(null);
  }

  /** Each @Input(enumeration) of the plug-in's smart services must name an enumeration it declares. */
  private void checkEnumerations(Plugin plugin) {
    for (SmartService service : smartServices.values()) {
      for (Method method : service.plugin == plugin ? service.type.getMethods() : new Method[0]) {
        Input input = method.getAnnotation(Input.class);
        if (input != null && !input.enumeration().isEmpty() && !plugin.enumerations.containsKey(input.enumeration())) {
          throw new IllegalStateException(
              "Plug-in " + plugin.key + " does not declare the enumeration " + input.enumeration());
        }
      }
    }
  }

  /** Registers a datatype for each JAXB type class, with its fields in propOrder. */
  private void readDatatype(Plugin plugin, Element module) throws Exception {
    NodeList classes = module.getElementsByTagName("typeClass");
    for (int i = 0; i < classes.getLength(); i++) {
      register(plugin, Class.forName(classes.item(i).getTextContent().trim()));
    }
  }

  private Datatype register(Plugin plugin, Class<?> type) throws NoSuchFieldException {
    XmlType xmlType = type.getAnnotation(XmlType.class);
    QName name = new QName(xmlType.namespace(), xmlType.name());
    Datatype datatype = TypeService.find(name);
    if (datatype == null) {
      List<NamedTypedValue> fields = new ArrayList<>();
      for (String field : xmlType.propOrder()) {
        fields.add(new NamedTypedValue(field, fieldType(plugin, type.getDeclaredField(field))));
      }
      datatype = TypeService.register(new Datatype(Type.nextId(), name, fields.toArray(new NamedTypedValue[0]), null));
    }
    plugin.datatypes.put(name.getLocalPart(), datatype);
    plugin.datatypes.put(name.toString(), datatype);
    return datatype;
  }

  /**
   * The type id of a field: a JAXB type's datatype, a list type of one, or none (null) for a
   * plain value or a list of any type.
   */
  private Long fieldType(Plugin plugin, Field field) throws NoSuchFieldException {
    if (field.getType().isAnnotationPresent(XmlType.class)) {
      return register(plugin, field.getType()).getId();
    }
    if (List.class.equals(field.getType()) && field.getGenericType() instanceof ParameterizedType) {
      Object item = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
      if (item instanceof Class && ((Class<?>) item).isAnnotationPresent(XmlType.class)) {
        Datatype itemType = register(plugin, (Class<?>) item);
        if (itemType.getList() == null) {
          QName listName = new QName(itemType.getQualifiedName().getNamespaceURI(), itemType.getName() + "?list");
          itemType.setList(TypeService.register(new Datatype(Type.nextId(), listName, null, itemType.getId())).getId());
        }
        return itemType.getList();
      }
    }
    return null;
  }
}
