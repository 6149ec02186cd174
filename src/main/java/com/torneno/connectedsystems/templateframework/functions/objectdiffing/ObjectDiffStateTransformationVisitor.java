/*
 * Visitor that rewrites typed state nodes for diffing during ObjectDiffConfigurationTransformer's
 * walk. For each map node carrying a "#t" type name, it looks up that type's TypeSupport. If one
 * exists, the node's "#v" value is replaced by the type's diff form, computed with the session's
 * locale. Any metadata returned goes into the context's diff metadata map, keyed by the
 * transformed value's 64-bit hash. Nodes of unknown types are returned unchanged, and the
 * after-visit step does nothing. The context must hold entries under SESSION_KEY and
 * DIFF_METADATA_KEY.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.visitor.AbstractFilteredVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.types.StateDiffTransformationResult;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Map;
import java.util.Optional;

public class ObjectDiffStateTransformationVisitor extends AbstractFilteredVisitor<Object> {

  private final TypeRegistry typeRegistry;

  public ObjectDiffStateTransformationVisitor(TypeRegistry typeRegistry) {
    this.typeRegistry = typeRegistry;
  }

  /**
   * Only Talsatra maps holding a "#t" key are visited, and all other nodes pass through unchanged.
   */
  @Override
  protected boolean shouldVisit(Object node, Context<Object> context) {
    boolean isMap = node instanceof AbstractTalsatraMap;
    if (isMap) {
      AbstractTalsatraMap nodeAsMap = (AbstractTalsatraMap) node;
      return nodeAsMap.containsKey("#t");
    }
    return false;
  }

  @Override
  protected Object visitBeforeInternal(Object node, Context<Object> context) {
    AbstractTalsatraMap nodeAsMap = (AbstractTalsatraMap) node;
    // The "#t" value is read as a string type reference; shouldVisit has already ensured that the
    // key exists.
    String typeName = (String) nodeAsMap.get("#t").getValue();
    TypeReference typeReference = TypeReference.parse(typeName);
    Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(typeReference);
    return optionalTypeSupport
        .map(
            typeSupport -> {
              Value stateValue = nodeAsMap.get("#v");
              Session session = (Session) context.get(ObjectDiffConfigurationTransformer.SESSION_KEY);
              StateDiffTransformationResult stateDiffTransformationResult =
                  typeSupport.transformStateValueForDiff(stateValue, session.getLocale());
              Value transformedValue = stateDiffTransformationResult.getTransformedValue();
              Value metadata = stateDiffTransformationResult.getMetadata();
              // Metadata is optional, and a null result records nothing.
              if (metadata != null) {
                putMetadataInContext(context, transformedValue, metadata);
              }

              // Replaces "#v" with the transformed value.
              return nodeAsMap.setAll(new String[] {"#v"}, new Value[] {transformedValue});
            })
        .orElse(nodeAsMap);
  }

  @Override
  protected Object visitAfterInternal(Object node, Context<Object> context) {
    return node;
  }

  /**
   * Values whose hashes are equal share one entry, so the last metadata put under that hash is the
   * one kept.
   */
  @SuppressWarnings("unchecked")
  private void putMetadataInContext(
      Context<Object> context, Value transformedValue, Value metadata) {
    Map<String, Value> metadataMap =
        (Map<String, Value>) context.get(ObjectDiffConfigurationTransformer.DIFF_METADATA_KEY);
    // Add metadata to diffContext
    metadataMap.put(transformedValue.get64BitHash(), metadata);
  }
}
