// Stand-in for the platform: the expression engine's part in calling a function.
// POST /suite/functions/{name} with a JSON array of arguments: finds the function of that name
// (or domain!name) among the context's FunctionSupplier beans, turns the arguments into Values
// (object to Dictionary, array to list, string, number, boolean, null; an object naming a type in
// "@type" to a record of that type, or to its "value" cast to that type), calls eval as the request's
// signed-in user, and answers the result as JSON. A ScriptException (or an expression error such as a wrong
// number of arguments) answers 400 with its message, another error 500; an unknown function 404.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.services.spring.ServiceContextProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

@SuppressWarnings("rawtypes")
final class FunctionsServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

  private final Collection<FunctionSupplier> suppliers;

  FunctionsServlet(ApplicationContext context) {
    this.suppliers = context.getBeansOfType(FunctionSupplier.class).values();
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
    int status;
    JsonNode body;
    Function function = find(name);
    JsonNode args = null;
    try {
      args = JSON.readTree(request.getInputStream());
    } catch (IOException e) {
      // answered below as a malformed body
    }
    if (function == null) {
      status = 404;
      body = error("No function " + name);
    } else if (args == null || !args.isArray()) {
      status = 400;
      body = error("The body must be a JSON array of arguments");
    } else {
      try {
        body = toJson(function.eval(EvalPath.init(), toValues(args), scriptContext()));
        status = 200;
      } catch (ScriptException | ExpressionRuntimeException e) {
        status = 400;
        body = error(e.getMessage());
      } catch (RuntimeException e) {
        status = 500;
        body = error(String.valueOf(e));
      }
    }
    response.setStatus(status);
    response.setContentType("application/json");
    JSON.writeValue(response.getOutputStream(), body);
  }

  /** The JSON array's items as Values. */
  static Value[] toValues(JsonNode args) {
    Value[] values = new Value[args.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = toValue(args.get(i));
    }
    return values;
  }

  /**
   * A JSON value as a Value. {"@type": "Name" or "{namespace}Name", ...} is a record of that type;
   * {"@type": "expression" (or another type), "value": ...} the value cast to that type.
   */
  static Value toValue(JsonNode node) {
    if (node.isObject() && node.has("@type")) {
      ObjectNode fields = ((ObjectNode) node).deepCopy();
      Type type = Type.getType(fields.remove("@type").asText());
      Value value = type.isRecordType() ? toValue(fields) : toValue(fields.path("value"));
      return type.cast(value, DefaultSession.getDefaultSession());
    }
    if (node.isObject()) {
      Map<String, Object> entries = new LinkedHashMap<>();
      node.fields().forEachRemaining(e -> entries.put(e.getKey(), toValue(e.getValue())));
      return Value.valueOf(DefaultSession.getDefaultSession(), entries);
    }
    if (node.isArray()) {
      List<Object> items = new ArrayList<>();
      node.forEach(item -> items.add(toValue(item)));
      return Value.valueOf(DefaultSession.getDefaultSession(), items);
    }
    return Value.valueOf(DefaultSession.getDefaultSession(), JSON.convertValue(node, Object.class));
  }

  private Function find(String name) {
    Id wanted = name.contains("!") ? new Id(name) : null;
    for (FunctionSupplier supplier : suppliers) {
      for (Map.Entry<Id, Function> e : supplier.getFunctions().entrySet()) {
        if (wanted != null ? wanted.equals(e.getKey()) : e.getKey().getName().equalsIgnoreCase(name)) {
          return e.getValue();
        }
      }
    }
    return null;
  }

  private static TalsatraScriptContext scriptContext() {
    return TalsatraScriptContextBuilder.init().serviceContext(new ServiceContextProvider().get()).buildTop();
  }

  private static ObjectNode error(String message) {
    return NODES.objectNode().put("error", message);
  }

  /** Maps, records and dictionaries as objects, lists as arrays, booleans as true/false. */
  static JsonNode toJson(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null || v.getValue() == null) {
      return NODES.nullNode();
    }
    Object o = v.getValue();
    if (o instanceof FieldAddressable) {
      FieldAddressable map = (FieldAddressable) o;
      ObjectNode node = NODES.objectNode();
      for (String key : map.getFieldKeys()) {
        node.set(key, toJson(map.getValue(key)));
      }
      return node;
    }
    if (v.getType().isListType()) {
      ArrayNode node = NODES.arrayNode();
      Type elementType = v.getType().typeOf();
      for (Object item : (Object[]) o) {
        node.add(toJson(elementType == Type.VARIANT ? (Value) item : new Value(elementType, item)));
      }
      return node;
    }
    if (v.getType() == Type.TIMESTAMP) {
      return NODES.textNode(Cast.toTimestamp((Double) o).toInstant().toString());
    }
    if (v.getType() == Type.BOOLEAN) {
      return NODES.booleanNode(v.booleanValue());
    }
    if (o instanceof Integer) {
      return NODES.numberNode((Integer) o);
    }
    if (o instanceof Double) {
      return NODES.numberNode((Double) o);
    }
    return NODES.textNode(v.toString());
  }
}
