/*
 * Contract for one step that rewrites a configuration dictionary, given the session, before it is
 * saved.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public interface PrePersistConfigurationTransformation {
  Value<Dictionary> transform(Value<Dictionary> configurationDescriptor, Session session);
}
