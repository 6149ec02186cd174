package com.torneno.connectedsystems.templateframework.transformations.visitor;

/**
 * A context that cannot be trimmed. Any calls to trim will throw an {@link UnsupportedOperationException}
 */
public class UntrimmableContext<T> extends Context<T> {
  /**
   * trim() always throws, and both shouldTrimNode overloads return false, so no node is removed
   * under this context.
   */
  @Override
  public void trim() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean shouldTrimNode(Object node) {
    return false;
  }

  @Override
  public boolean shouldTrimNode() {
    return false;
  }
}
