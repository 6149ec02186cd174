// Stand-in for the platform: an unmodifiable set keeping the order given.
package com.torneno.core.expr.portable.collections;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSet<E> extends AbstractSet<E> {
  private final Set<E> items;

  private ImmutableSet(Set<E> items) {
    this.items = items;
  }

  public static <E> ImmutableSet<E> ofArray(E[] items) {
    return new ImmutableSet<>(new LinkedHashSet<>(Arrays.asList(items)));
  }

  @Override
  public Iterator<E> iterator() {
    Iterator<E> it = items.iterator();
    return new Iterator<E>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public E next() {
        return it.next();
      }
    };
  }

  @Override
  public int size() {
    return items.size();
  }
}
