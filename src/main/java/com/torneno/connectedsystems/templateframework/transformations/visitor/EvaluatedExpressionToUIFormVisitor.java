package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.UIForm;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Arrays;
import java.util.Optional;
import java.util.Stack;

/**
 * Visitor implementation used to convert from the "evaluated expression configuration descriptor" to
 * the UIForm format.
 *
 * Consider this section of an evaluated configuration descriptor:
 *
 *   "locations": [
 *         {
 *           <stuff about location 1>
 *         },
 *         {
 *           <stuff about location 2>
 *         }
 *   ]
 *
 * "locations" is a list of the LocalType "Location". The UIForm representation of this part of the state would be:
 *
 *   "locations": {
 *     "#t": [
 *       "local!Location"
 *     ],
 *     "#v": [
 *       {
 *         <stuff about location 1 in UIForm format>
 *       },
 *       {
 *         <stuff about location 2 in UIForm format>
 *       }
 *     ]
 *   }
 *
 * The way we pass through this visitor this looks something like:
 *
 * - locations
 *   - 0 <- location 1, here we would see the entire first Location LocalType
 *     - name
 *     - address
 *     - category
 *   - 1 <- location 2, here we would see the entire second Location LocalType
 *     - name
 *     - address
 *     - category
 *
 *  This visitor stores the "expected type" associated with each field we're walking through, and uses
 *  that to store the "expected type" alongside each UIForm type.
 */
public class EvaluatedExpressionToUIFormVisitor implements GenericVisitor<Object, SessionAwareContext> {

  private final TypeRegistry typeRegistry;
  private final Dictionary types;
  /**
   * Holds the expected types along the current path, with the root type at the bottom. Each push
   * in visitBefore is popped in visitAfter. The root's visitAfter pops the constructor's push, so
   * one instance serves a single traversal.
   */
  private final Stack<TypeReference> expectedTypeReferenceStack = new Stack<>();

  public EvaluatedExpressionToUIFormVisitor(TypeRegistry typeRegistry, Dictionary types, TypeReference rootType) {
    this.typeRegistry = typeRegistry;
    this.types = types;
    expectedTypeReferenceStack.push(rootType);
  }

  @Override
  public Object visitBefore(Object node, final SessionAwareContext context) {

    Object pathSegment = context.getStack().peek().getPathSegment();

    // Segments starting with "#" are passed through with no type tracking and no push.
    if (!isPathSegmentForPropertyState(pathSegment)) {
      return node;
    }

    TypeReference parentTypeReference = expectedTypeReferenceStack.peek();

    TypeReference targetTypeReference;
    if (nodeIsRoot(pathSegment)) {
      // The root uses the constructor type, which is already on the stack, so nothing is pushed.
      targetTypeReference = parentTypeReference;

    } else if (nodeIsMapField(pathSegment)) {
      Optional<TypeReference> optionalPropertyTypeReference = getTypeReferenceForProperty(parentTypeReference, (String) pathSegment);

      // A field not declared on the parent LocalType is recorded for trimming and replaced with
      // null, without a push.
      if (!optionalPropertyTypeReference.isPresent()) {
        context.trim();
        return null;
      }

      targetTypeReference = optionalPropertyTypeReference.get();

      // Push the field type onto the stack so the type of the current node is tracked;
      // it is popped again in visitAfter.
      expectedTypeReferenceStack.push(targetTypeReference);

    } else if (nodeIsListItem(pathSegment)) {
      // List items are wrapped in a Value so they can be cast. Root and map-field nodes must
      // already be Values, or the cast below fails.
      node = Value.valueOf(context.getSession(), node);

      targetTypeReference = parentTypeReference.getListItemType();

      // Push the list item type onto the stack so the type of the current node is tracked;
      // it is popped again in visitAfter.
      expectedTypeReferenceStack.push(targetTypeReference);

    } else {
      throw new RuntimeException("Unrecognized node type");
    }

    return castValue(targetTypeReference, (Value) node, context.getSession());
  }

  @Override
  public Object visitAfter(final Object node, final SessionAwareContext context) {

    Object pathSegment = context.getStack().peek().getPathSegment();

    if (isPathSegmentForPropertyState(pathSegment)) {
      Value nodeAsValue = (Value) node;

      // This pop pairs with the push in visitBefore, or with the constructor push for the root.
      Value<Dictionary> dictionaryValue = UIForm.value(expectedTypeReferenceStack.pop(), nodeAsValue);
      Dictionary dictionary = dictionaryValue.getValue();

      // List items are returned as bare dictionaries; all other nodes are wrapped in a Value.
      if (nodeIsListItem(pathSegment)) {
        return dictionary;
      }

      return Type.DICTIONARY.valueOf(dictionary);

    } else if (nodeIsListStorage(context)) {
      if (node == null) {
        return Type.LIST_OF_DICTIONARY.valueOf(null);
      }
      return Type.LIST_OF_DICTIONARY.valueOf(
          Arrays.stream((Object[]) node).toArray(Dictionary[]::new)
      );
    }

    return node;
  }

  private boolean isPathSegmentForPropertyState(Object pathSegment) {
    // A null segment is the root, a Number is a list index, and a String not starting with "#" is
    // a field name.
    return pathSegment == null
        || (pathSegment instanceof String && !((String) pathSegment).startsWith("#"))
        || pathSegment instanceof Number;
  }

  private static boolean nodeIsMapField(Object pathSegment) {
    return pathSegment instanceof String;
  }

  private static boolean nodeIsRoot(Object pathSegment) {
    return pathSegment == null;
  }

  private boolean nodeIsListStorage(final SessionAwareContext context) {
    Optional<Object> parentNode = getParentNode(context);

    return parentNode.isPresent()
        && parentNode.get() instanceof Value
        && expectedTypeReferenceStack.peek().isListType();
  }

  private static boolean nodeIsListItem(Object pathSegment) {
    return pathSegment instanceof Number;
  }

  private static boolean shouldBePropertyStateDictionary(Object pathSegment) {
    return pathSegment == null
        || (nodeIsMapField(pathSegment)
            && !"#talsatra.type.value".equals(pathSegment))
        || nodeIsListItem(pathSegment);
  }

  private Optional<TypeReference> getTypeReferenceForProperty(final TypeReference parentTypeReference,
      final String key) {
    String parentTypeName = parentTypeReference.getUnqualifiedTypeName();
    // Property definitions are read from types under the parent's unqualified type name.
    Dictionary parentType = (Dictionary) types.get(parentTypeName).getValue();
    Optional<Dictionary> propertyDefinition = lookUpPropertyDescriptor(parentType, key);
    return propertyDefinition.map(pd -> TypeReference.parse((String) pd.getValue("type").getValue()));
  }

  private Optional<Dictionary> lookUpPropertyDescriptor(Dictionary typeDictionary, String propertyName) {
    Dictionary[] properties = (Dictionary[]) typeDictionary.get("properties").getRuntimeValue().getValue();

    return Arrays.stream(properties)
        .filter(prop -> propertyName.equals(prop.get("key").getValue()))
        .findAny();
  }

  private Optional<Object> getParentNode(Context<Object> context) {
    // The root has only one frame, so it has no parent.
    if (context.getStack().size() < 2) {
      return Optional.empty();
    }

    return Optional.ofNullable(context.getStack().get(context.getStack().size() - 2).getObject());
  }

  private Value castValue(final TypeReference targetType, final Value valueToCast,
      final Session session) {
    // A registered TypeSupport takes priority over the built-in system, local and list casts.
    Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(targetType);

    if (optionalTypeSupport.isPresent()) {
      return optionalTypeSupport.get().cast(valueToCast, session);

    } else if (targetType.isSystemType()) {
      return Convert.CstfSystemTypes.getTalsatraType(targetType.toSystemType()).cast(valueToCast, session);

    } else if (targetType.isLocalType()) {
      // A LocalType is cast to a plain dictionary. Its fields are cast individually as the walk
      // descends into them.
      return Type.DICTIONARY.cast(valueToCast, session);

    } else if (targetType.isListType()) {
      TypeReference itemType = targetType.getListItemType();

      if (itemType.isLocalType()) {
        return Type.LIST_OF_DICTIONARY.cast(valueToCast, session);

      } else {
        return Convert.CstfSystemTypes.getTalsatraType(itemType.toSystemType())
            .listOf()
            .cast(valueToCast, session);
      }
    }

    throw new IllegalStateException("Unrecognized type reference: " + targetType.toString());
  }

}
