/*
 * Records the field names seen in a JSON body as a tree of nested maps and turns that tree into
 * selectable nested choices with paths under fv!result.body. startValue adds the last path segment
 * under the map on top of a stack and pushes a new level for objects; endValue pops that level, so
 * an object's fields nest under its key. Scalar values are ignored. getSchema, called from
 * cleanup, walks the tree and returns the choice hierarchy along with a flat list of every path.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonType;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.NestedChoice;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class JsonSchemaListener extends AbstractPublisher implements JsonListener {

  private ExtendedTypeService extendedTypeService;
  private Map<String, Map> root;
  /**
   * Maps of the objects currently open, innermost on top; init seeds the stack with root.
   */
  private Stack<Map<String, Map>> mapPath;

  public JsonSchemaListener(ExtendedTypeService extendedTypeService) {
    this.extendedTypeService = extendedTypeService;
  }

  @Override
  public void init() {
    this.root = new LinkedHashMap<String, Map>();
    this.mapPath = new Stack<Map<String, Map>>();
    this.mapPath.push(root);
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    Map<String, Map> current = this.mapPath.peek();
    String name = path[path.length - 1];
    // Reusing an existing entry merges fields when the same name recurs under one parent. For
    // example, objects seen twice at one name, with fields a and b, contribute both a and b.
    Map<String, Map> map = current.getOrDefault(name, new LinkedHashMap<String, Map>());
    current.put(name, map);

    // Only objects open a level; arrays do not, so entries inside an array land in the array's
    // parent level, keyed by their own last segment.
    if (type == JsonType.OBJECT) {
      this.mapPath.push(map);
    }
  }

  @Override
  public void endValue(String[] path, JsonType type) {
    if (type == JsonType.OBJECT) {
      this.mapPath.pop();
    }
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
  }

  @Override
  public void numberValue(BigDecimal value) {
  }

  @Override
  public void booleanValue(boolean value) {
  }

  @Override
  public void nullValue() {
  }

  @Override
  public void cleanup() {
    publishResults(getSchema());
  }

  public CompositeJsonSchema getSchema() {
    String rootPath = "fv!result.body";
    NestedChoice rootNestedChoice = getNestedChoice(rootPath, rootPath);
    List<String> choicesList = new ArrayList<>();
    choicesList.add(rootPath);

    // Iterative walk starting from the entry under ".": each popped entry builds choices for its
    // map's keys and pushes them. Each map's fields are therefore listed together, after their
    // parent, and the last-in-first-out stack expands the last field's subtree first.
    Stack<MapToChoiceByKeyTuple> converterStack = new Stack<>();
    converterStack.push(new MapToChoiceByKeyTuple(root.get("."), rootNestedChoice, rootPath));
    while (!converterStack.isEmpty()) {
      MapToChoiceByKeyTuple currentConversion = converterStack.pop();
      List<NestedChoice> currentChildren = new ArrayList<NestedChoice>();
      for (String fieldName : currentConversion.map.keySet()) {

        // Example: field b inside field a gives fv!result.body.a.b.
        String childPath = currentConversion.key + "." + fieldName;
        NestedChoice nestedChoice = getNestedChoice(childPath, fieldName);
        choicesList.add(childPath);

        currentChildren.add(nestedChoice);
        converterStack.push(new MapToChoiceByKeyTuple(currentConversion.map.get(fieldName), nestedChoice, childPath));
      }
      // Leaf fields get an empty child list.
      currentConversion.nestedChoice.setNestedChoices(currentChildren);
    }
    return new CompositeJsonSchema(new NestedChoiceCollection(rootNestedChoice), choicesList);
  }

  /**
   * Debug view of the field tree as JSON; a serialization failure is returned as its text instead
   * of being thrown.
   */
  public String toString() {
    String output;
    try {
      output = new ObjectMapper().writeValueAsString(root.get("."));
    } catch (Exception exception) {
      output = exception.toString();
    }
    return output;
  }

  /**
   * The label is the field name, while the selection label and the id carry the full path.
   */
  private NestedChoice getNestedChoice(String path, String fieldName) {
    NestedChoice nestedChoice = new NestedChoice(extendedTypeService);
    nestedChoice.setLabel(fieldName);
    nestedChoice.setSelectionLabel(path);
    nestedChoice.setId(new TypedValue(TalsatraTypeLong.STRING, path));
    nestedChoice.setSelectable(true);
    return nestedChoice;
  }

  /**
   * Pending work for getSchema: a field map, the choice to fill with its children, and that
   * choice's path.
   */
  static class MapToChoiceByKeyTuple {
    Map<String, Map> map;
    NestedChoice nestedChoice;
    String key;
    MapToChoiceByKeyTuple(Map<String, Map> map, NestedChoice nestedChoice, String key) {
      this.map = map;
      this.nestedChoice = nestedChoice;
      this.key = key;
    }
  }
}
