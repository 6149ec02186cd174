package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.torneno.core.expr.portable.Type;

import java.util.HashSet;
import java.util.Set;

/**
 * Transforms all {@link Document}s that match a collection of documentIds to their Talsatra Value Object,
 * so that they can be resolved into the engine. If no documentIds match in the {@link Collection}, returns whatever
 * object it is visiting.
 */
public class TransformDocumentsVisitor extends AbstractFilteredVisitor<Object> {

  private final Set<Integer> idsToTransform;
  private final Set<Integer> foundDocumentIds = new HashSet<>();

  public TransformDocumentsVisitor(Set<Integer> idsToTransform) {
    this.idsToTransform = idsToTransform;
  }

  @Override
  protected boolean shouldVisit(Object node, Context<Object> context) {
    // Documents whose ID is not in idsToTransform are not visited and stay as Document objects.
    return node instanceof Document && idsToTransform.contains(((Document) node).getId());
  }

  @Override
  protected Object visitBeforeInternal(Object node, Context<Object> context) {
    final Document document = (Document) node;
    // Recorded so callers can compare the IDs actually found with the requested set. The set only
    // grows for the life of this visitor.
    foundDocumentIds.add(document.getId());
    return Type.DOCUMENT.valueOf(document.getId());
  }

  @Override
  protected Object visitAfterInternal(Object node, Context<Object> context) {
    return node;
  }

  public Set<Integer> getFoundDocumentIds() {
    // Returns the live set, not a copy.
    return foundDocumentIds;
  }
}
