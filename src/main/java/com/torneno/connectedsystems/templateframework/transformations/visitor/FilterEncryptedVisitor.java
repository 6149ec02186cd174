/*
 * Clears the value of encrypted property states before their children are visited. A Map node
 * whose "#t" entry equals the ENCRYPTED system type name gets its "#v" set to a null string value.
 * Every other node, and the after-visit step, passes through unchanged.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.util.CstfMapFactory;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;

import java.util.Map;

/**
 * Visit an encrypted state node and clear its value.
 */
public class FilterEncryptedVisitor extends AbstractFilteredVisitor<Object> {

    @Override
    protected boolean shouldVisit(final Object node, final Context<Object> context) {
        // Only Map nodes are checked; a map without "#t", or with any other type name, is left
        // alone.
        if (node instanceof Map) {
            Dictionary propertyDescriptor = CstfMapFactory.dictionaryOf((Map) node);
            if (propertyDescriptor.containsKey("#t")) {
                if (SystemType.ENCRYPTED.name().equals(propertyDescriptor.get("#t").getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Object visitBeforeInternal(final Object node, final Context<Object> context) {
        // Dictionary nodes go through CstfMapFactory and other maps are wrapped as
        // ImmutableDictionary; in both cases the result of set replaces the node.
        if (node instanceof Dictionary) {
            Dictionary propertyDescriptor = CstfMapFactory.dictionaryOf((Map) node);
            return propertyDescriptor.set("#v", Type.STRING.nullValue());
        } else {
            ImmutableDictionary propertyDescriptorDic = ImmutableDictionary.of((Map) node);
            return propertyDescriptorDic.set("#v", Type.STRING.nullValue());
        }
    }

    @Override
    protected Object visitAfterInternal(final Object node, final Context<Object> context) {
        return node;
    }
}
