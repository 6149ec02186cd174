/*
 * Produces sample expression text for a type reference, for example a default value for each field
 * of a record. generateExpression starts a recursive descent. Local types expand into braces with
 * one key: value line per visible property. List types wrap one sample item in braces. System
 * types get a default expression from the type service, plus a comment from CommentFactory
 * describing the property. A set of local type names on the current path stops self-referencing
 * types from recursing forever, and indentation grows two spaces per level.
 */
package com.torneno.connectedsystems.templateframework.generate;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TypeReferenceExpressionGenerator {

  public static final String STRING_GENERATED_EXPRESSION = "\"text\"";
  public static final String INTEGER_GENERATED_EXPRESSSION = "100";
  public static final String DOUBLE_GENERATED_EXPRESSION = "3.14";
  public static final String BOOLEAN_GENERATED_EXPRESSION = "true";

  public static final String INDENTATION = "  ";
  public static final String COMMENT_FORMAT = "/*%s*/";
  public static final String INDENTED_COMMENT_FORMAT = "  /*%s*/";

  /**
   * Local type descriptors keyed by unqualified name, looked up whenever a reference is a local
   * type.
   */
  private Map<String, LocalTypeDescriptor> types;
  private final CommentFactory commentFactory;
  private final Locale designerLocale;
  private final CstfTypeService cstfTypeService;

  public TypeReferenceExpressionGenerator(ConfigurationDescriptor cd, CommentFactory commentFactory,
      Locale designerLocale, CstfTypeService cstfTypeService) {
    this.types = cd.getTypes();
    this.commentFactory = commentFactory;
    this.designerLocale = designerLocale;
    this.cstfTypeService = cstfTypeService;
  }

  public String generateExpression(TypeReference type) {
    // Starts at level 0 with an empty path and no descriptor. Only the expression text is
    // returned, so any comment on the top-level value is dropped.
    Set<String> visitedTypes = new HashSet<>();
    return generateExpressionForType(type, 0, visitedTypes, null).getExpression();
  }

  /**
   * If this is a LocalType, then visitedTypes is checked to prevent infinite recursion.
   * For system types, the Property Descriptor is used to generate the comment.
   */
  private ExprAndComment generateExpressionForType(TypeReference typeReference, int tabLevel,
      Set<String> visitedTypes, PropertyDescriptor p) {
    if (typeReference.isLocalType()) {
      LocalTypeDescriptor localTypeDescriptor = this.types.get(typeReference.getUnqualifiedTypeName());
      if (localTypeDescriptor == null) {
        // A local reference with no matching descriptor in the configuration fails at once instead
        // of producing partial text.
        throw new IllegalArgumentException(typeReference.getUnqualifiedTypeName() + " is not a valid type");
      }
      return generateLocalType(localTypeDescriptor, tabLevel, visitedTypes);
    } else if (typeReference.isListType()) {
      return generateListType(typeReference.getListItemType(), tabLevel, visitedTypes);
    } else {
      return generateSystemType(typeReference.toSystemType(), p);
    }
  }

  private ExprAndComment generateLocalType(LocalTypeDescriptor localTypeDescriptor, int tabLevel,
      Set<String> visitedTypes) {
    List<PropertyDescriptor> properties = localTypeDescriptor.getProperties();
    StringBuilder stringBuilder = new StringBuilder();
    if (visitedTypes.contains(localTypeDescriptor.getName())) {
      String localTypeNameComment = String.format(COMMENT_FORMAT, localTypeDescriptor.getName());
      stringBuilder.append("{")
        .append(localTypeNameComment)
        .append("}");
      return new ExprAndComment(stringBuilder.toString());
    }
    // Copies the set instead of adding to the shared one, so sibling properties do not see each
    // other's types as visited. Only ancestors on the path count.
    HashSet<String> visitedCopy = new HashSet<>(visitedTypes);
    visitedCopy.add(localTypeDescriptor.getName());
    stringBuilder.append("{\n");
    int count = 0;

    List<PropertyDescriptor> filteredPropertyDescriptors =
        filterHiddenDescriptors(properties);

    for (PropertyDescriptor p : filteredPropertyDescriptors) {
      // Properties sit one level deeper than the braces. At level 1, each property line gets four
      // spaces and the closing brace gets two.
      stringBuilder.append(getTabs(tabLevel+1));
      String key = p.getKey();

      ExprAndComment exprAndComment =
          generateExpressionForType(p.getTypeRef(), tabLevel+1, visitedCopy, p);

      stringBuilder.append(key).append(": ").append(exprAndComment.getExpression());
      // Adds a comma after every property except the last, placed between the value and its
      // comment. For example, three properties give commas on the first two lines only.
      if (count < filteredPropertyDescriptors.size() - 1) {
        stringBuilder.append(",");
      }
      stringBuilder.append(exprAndComment.getComment())
           .append("\n");
      count++;
    }
    stringBuilder.append(getTabs(tabLevel)).append("}");
    return new ExprAndComment(stringBuilder.toString());
  }

  private List<PropertyDescriptor> filterHiddenDescriptors(List<PropertyDescriptor> properties) {
    return properties
      .stream()
      .filter(p -> !p.isHidden())
      .collect(Collectors.toList());
  }


  /**
   * Braces around one sample item, indented one step past the current level. The item is generated
   * with no descriptor, so a system-type item carries no comment.
   */
  private ExprAndComment generateListType(TypeReference listItemType, int tabLevel, Set<String> visitedTypes) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("{\n");
    StringBuilder tabs = getTabs(tabLevel);
    // Current tabs plus INDENTATION give the same indent as getTabs(tabLevel + 1), which matches
    // the tab level passed for the item.
    stringBuilder
        .append(tabs)
        .append(INDENTATION);
    // no Property Descriptor to generate the comment from inside a list
    ExprAndComment expressionForListItemType = generateExpressionForType(listItemType, tabLevel + 1, visitedTypes, null);
    stringBuilder
        .append(expressionForListItemType.getExpression())
        .append(expressionForListItemType.getComment())
        .append("\n");
    stringBuilder.append(tabs);
    stringBuilder.append("}");
    return new ExprAndComment(stringBuilder.toString());
  }

  /**
   * Only system types reach here; local and list types are handled separately.
   */
  private ExprAndComment generateSystemType(SystemType systemType, PropertyDescriptor p) {
    // Comment generation receives the property descriptor, which is null for list items and the
    // top-level call and then yields no comment.
    String expression = cstfTypeService.generateDefaultExpression(systemType);
    String comment = commentFactory.generateComment(p, designerLocale);
    return new ExprAndComment(expression, comment);
  }

  /**
   * Two spaces per level, so level 3 yields six spaces. Level 0 yields an empty builder because
   * the range is empty.
   */
  private StringBuilder getTabs(int tabLevel) {
    StringBuilder tabBuilder = new StringBuilder();
    IntStream.range(0, tabLevel)
        .forEach(i -> tabBuilder.append("  "));
    return tabBuilder;
  }

  private static class ExprAndComment {
    private final String expression;
    private final String comment;

    ExprAndComment(String expression) {
      this(expression, null);
    }

    ExprAndComment(String expression, String comment) {
      this.expression = expression;
      this.comment = comment;
    }

    public String getExpression() {
      return expression;
    }

    public String getComment() {
      if (comment == null || comment.isEmpty()) {
        return "";
      }
      return String.format(INDENTED_COMMENT_FORMAT, comment);
    }
  }
}
