// Stand-in for the platform: the process engine's part in running a smart service.
// POST /suite/smart-services/{key} with a JSON object of inputs: builds the service a plug-in
// registers under that key with the platform services its constructor takes, sets each input
// given (or its default value) through its @Input setter, runs validate and then run, and answers
// the outputs (its getters) as a JSON object. Validation errors answer 400 with the messages; a
// SmartServiceException (the node pauses) answers 500 with its user and alert messages.
// A value of a plug-in datatype (a TypedValue input) is a JSON object naming its type in "@type".
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.suite.host.PluginLoader.Plugin;
import com.torneno.suite.host.PluginLoader.SmartService;
import com.torneno.suiteapi.common.Name;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.Input;
import com.torneno.suiteapi.process.framework.MessageContainer;
import com.torneno.suiteapi.process.framework.SmartServiceContext;
import com.torneno.suiteapi.process.framework.TalsatraSmartService;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

final class SmartServicesServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final ApplicationContext context;
  private final PluginLoader plugins;

  SmartServicesServlet(ApplicationContext context, PluginLoader plugins) {
    this.context = context;
    this.plugins = plugins;
  }

  /** A status and a JSON answer. */
  static final class Result {
    final int status;
    final JsonNode body;

    Result(int status, JsonNode body) {
      this.status = status;
      this.body = body;
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String key = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
    Result result;
    try {
      result = run(key, JSON.readTree(request.getInputStream()), HostSettings.get("process.username", "administrator"));
    } catch (IOException e) {
      result = error(400, "The body is not a JSON object: " + e.getMessage());
    }
    response.setStatus(result.status);
    response.setContentType("application/json");
    JSON.writeValue(response.getOutputStream(), result.body);
  }

  Result run(String key, JsonNode inputs, String username) {
    SmartService service = plugins.smartService(key);
    if (service == null) {
      return error(404, "No smart service " + key);
    }
    if (inputs == null || !inputs.isObject()) {
      return error(400, "The body must be a JSON object of inputs");
    }
    TalsatraSmartService instance;
    try {
      instance = build(service.type, () -> username);
      String unknown = setInputs(instance, service.plugin, (ObjectNode) inputs);
      if (unknown != null) {
        return error(400, "No input " + unknown);
      }
    } catch (IllegalArgumentException e) {
      return error(400, e.getMessage());
    } catch (RuntimeException e) {
      return error(500, e.toString());
    } catch (InvocationTargetException e) {
      return error(500, String.valueOf(e.getCause()));
    } catch (ReflectiveOperationException e) {
      return error(500, e.toString());
    }
    try {
      MessageContainer messages = new MessageContainer();
      instance.validate(messages);
      if (!messages.getErrors().isEmpty()) {
        ObjectNode body = JSON.createObjectNode();
        for (MessageContainer.Message message : messages.getErrors()) {
          body.withArray("errors").addObject().put("input", message.getInput())
              .put("message", service.plugin.message(message.getKey(), message.getArgs()));
        }
        return new Result(400, body);
      }
      instance.run();
      return new Result(200, outputs(instance));
    } catch (SmartServiceException e) {
      ObjectNode body = JSON.createObjectNode();
      body.put("error", e.getUserKey() == null ? e.getMessage() : service.plugin.message(e.getUserKey(), e.getUserArgs()));
      body.put("alert", e.getAlertKey() == null ? e.getMessage() : service.plugin.message(e.getAlertKey(), e.getAlertArgs()));
      return new Result(500, body);
    } catch (RuntimeException e) {
      return error(500, e.toString());
    }
  }

  /** The constructor with the most parameters, each a platform service. */
  private TalsatraSmartService build(Class<? extends TalsatraSmartService> type, SmartServiceContext smartServiceContext)
      throws ReflectiveOperationException {
    Constructor<?> constructor = Stream.of(type.getConstructors())
        .max(Comparator.comparingInt(Constructor::getParameterCount))
        .orElseThrow(() -> new NoSuchMethodException(type + " has no public constructor"));
    Class<?>[] parameters = constructor.getParameterTypes();
    Object[] services = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      services[i] = SmartServiceContext.class.equals(parameters[i]) ? smartServiceContext : service(parameters[i]);
    }
    return (TalsatraSmartService) constructor.newInstance(services);
  }

  /** A platform service: the Spring context's bean of that type, else a new instance. */
  private Object service(Class<?> type) throws ReflectiveOperationException {
    Object bean = context.getBeanProvider(type).getIfAvailable();
    return bean != null ? bean : type.getDeclaredConstructor().newInstance();
  }

  /** Sets the given inputs and the defaults of the others; answers the name of an unknown input. */
  private String setInputs(TalsatraSmartService instance, Plugin plugin, ObjectNode inputs)
      throws ReflectiveOperationException {
    List<Method> setters = Stream.of(instance.getClass().getMethods()).filter(SmartServicesServlet::isInput).collect(Collectors.toList());
    Set<String> names = setters.stream().map(SmartServicesServlet::inputName).collect(Collectors.toSet());
    for (Iterator<String> given = inputs.fieldNames(); given.hasNext();) {
      String name = given.next();
      if (!names.contains(name)) {
        return name;
      }
    }
    for (Method setter : setters) {
      String name = inputName(setter);
      String defaultValue = setter.getAnnotation(Input.class).defaultValue();
      JsonNode value = inputs.has(name) ? inputs.get(name) : defaultValue.isEmpty() ? null : JSON.getNodeFactory().textNode(defaultValue);
      if (value != null) {
        setter.invoke(instance, convert(value, setter.getParameterTypes()[0], plugin));
      }
    }
    return null;
  }

  private static boolean isInput(Method method) {
    return method.isAnnotationPresent(Input.class) && method.getParameterCount() == 1;
  }

  private static String inputName(Method setter) {
    Name name = setter.getAnnotation(Name.class);
    return name != null ? name.value() : setter.getName().substring(3);
  }

  private static Object convert(JsonNode value, Class<?> type, Plugin plugin) {
    if (value.isNull()) {
      return null;
    }
    if (TypedValue[].class.equals(type)) {
      TypedValue[] values = new TypedValue[value.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = typedValue(value.get(i), plugin);
      }
      return values;
    }
    if (TypedValue.class.equals(type)) {
      return typedValue(value, plugin);
    }
    return JSON.convertValue(value, type);
  }

  /** A value of a plug-in datatype: the fields in the datatype's order, as CDT values are held. */
  private static TypedValue typedValue(JsonNode value, Plugin plugin) {
    Datatype datatype = plugin.datatype(value.path("@type").asText());
    if (datatype == null) {
      throw new IllegalArgumentException("Unknown @type in " + value);
    }
    return new TypedValue(datatype.getId(), fields(value, datatype, plugin));
  }

  private static Object[] fields(JsonNode value, Datatype datatype, Plugin plugin) {
    NamedTypedValue[] properties = datatype.getInstanceProperties();
    Object[] fields = new Object[properties.length];
    for (int i = 0; i < properties.length; i++) {
      JsonNode field = value.get(properties[i].getName());
      Datatype type = TypeService.find(properties[i].getInstanceType());
      if (field == null || field.isNull()) {
        continue;
      }
      if (type != null && type.isListType()) {
        Datatype itemType = TypeService.find(type.getTypeof());
        Object[][] items = new Object[field.size()][];
        for (int j = 0; j < items.length; j++) {
          items[j] = fields(field.get(j), itemType, plugin);
        }
        fields[i] = items;
      } else if (type != null) {
        fields[i] = fields(field, type, plugin);
      } else if (field.isArray()) {
        fields[i] = convert(field, TypedValue[].class, plugin);
      } else {
        fields[i] = JSON.convertValue(field, Object.class);
      }
    }
    return fields;
  }

  /** The outputs: each public getter of the service's own classes, by its @Name or property name. */
  private static ObjectNode outputs(TalsatraSmartService instance) {
    ObjectNode body = JSON.createObjectNode();
    for (Method getter : instance.getClass().getMethods()) {
      if (getter.getName().startsWith("get") && getter.getParameterCount() == 0
          && TalsatraSmartService.class.isAssignableFrom(getter.getDeclaringClass())
          && !TalsatraSmartService.class.equals(getter.getDeclaringClass()) && !Modifier.isStatic(getter.getModifiers())) {
        Name name = getter.getAnnotation(Name.class);
        try {
          body.set(name != null ? name.value() : getter.getName().substring(3), JSON.valueToTree(getter.invoke(instance)));
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return body;
  }

  private static Result error(int status, String message) {
    return new Result(status, JSON.createObjectNode().put("error", message));
  }
}
