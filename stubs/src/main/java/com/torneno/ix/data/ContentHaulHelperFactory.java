// Stand-in for the platform: the import/export helpers by content class; a module registers the
// factory of its helper, the import asks for the helper of each object it hauls.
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

  /** The helper for the content's class, initialized, or null when no module registered one. */
  public static ContentHaulHelper getHelper(Content content, ContentHaul haul) {
    BiFunction<Content, ContentHaul, ContentHaulHelper> factory = FACTORIES.get(content.getClass());
    if (factory == null) {
      return null;
    }
    ContentHaulHelper helper = factory.apply(content, haul);
    helper.init();
    return helper;
  }
}
