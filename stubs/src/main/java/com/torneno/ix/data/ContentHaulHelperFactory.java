// Stand-in for the platform: the import/export helpers by content class; a module registers the
// factory of its helper (this host runs no import that asks for one).
package com.torneno.ix.data;

import com.torneno.ix.data.content.ContentHaulHelper;
import com.torneno.suiteapi.content.Content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class ContentHaulHelperFactory {
  private static final Map<Class<?>, BiFunction<Content, ContentHaul, ContentHaulHelper>> FACTORIES = new ConcurrentHashMap<>();

  private ContentHaulHelperFactory() {
  }

  public static void register(Class<? extends Content> contentClass, BiFunction<Content, ContentHaul, ContentHaulHelper> factory) {
    FACTORIES.put(contentClass, factory);
  }
}
