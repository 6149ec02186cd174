/*
 * Enforces limits on a connected system configuration in two passes, and the first violation
 * throws an IllegalStateException. First, every property descriptor of every local type goes
 * through guards that reject a refresh policy other than NEVER, list types, and expressionable
 * fields. Then the root state tree is mapped with a composite visitor that pairs clearing errors
 * with rejecting expression states. The descriptor guards run before the state walk, so a
 * descriptor problem is reported even when the state is also invalid.
 */
package com.torneno.connectedsystems.templateframework.functions.validation;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templateframework.transformations.visitor.CompositeStateVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.PropertyStateVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ConnectedSystemPropertiesValidator {
    // Checks applied to every property descriptor of every local type
    private final List<Consumer<PropertyDescriptor>>  guards = ImmutableList.of(refreshPolicyGuard(),listTypeGuard(),expressionableGuard());

    /**
     * Wrapped together in a CompositeStateVisitor by checkPropertiesModifiers for the state walk.
     */
    List<PropertyStateVisitor<Context<PropertyState>>> visitors = ImmutableList.of(
            new ClearValidationErrorVisitor(),
            new ThrowOnExpressionStateVisitor()
    );

    public void checkPropertiesModifiers(ConfigurationDescriptor configurationDescriptor)
        throws IllegalStateException {
         Map<String, LocalTypeDescriptor> types = configurationDescriptor.getTypes();
         for (Map.Entry<String, LocalTypeDescriptor> entry : types.entrySet()) {
            List<PropertyDescriptor> properties = entry.getValue().getProperties();
            // Each property goes through the guards in list order: refresh policy, then list type,
            // then expression. The first guard that throws ends the whole check, so later
            // properties and types are not examined.
            properties.forEach(prop -> guards.forEach(guard -> guard.accept(prop)));
        }

        PropertyState rootState = configurationDescriptor.getRootState();
        Mapper<PropertyState, Context<PropertyState>> stateMapper = Mapper.defaultMapper();
        // A fresh Context is made for each call. The mapper's return value is discarded, so only
        // the visitors' side effects matter: cleared errors or a thrown exception.
        stateMapper.transform(rootState, new CompositeStateVisitor(visitors), new Context<>());
    }

    private Consumer<PropertyDescriptor> refreshPolicyGuard() {
        return p -> {
            RefreshPolicy refreshPolicy = p.getRefresh();
            if(refreshPolicy != RefreshPolicy.NEVER) {
                throw new IllegalStateException("RefreshPolicy of Property Descriptors in Connected System Template must be set to RefreshPolicy.NEVER");
            }
        };
    }

    private Consumer<PropertyDescriptor> expressionableGuard() {
        return p -> {
            // Rejects a property that is flagged expressionable, and also one that is not flagged
            // but whose display hint asks for expression rendering.
            if (p.isExpressionable() || (p.getDisplayHint() == DisplayHint.EXPRESSION)) {
                throw new IllegalStateException("Property Descriptors in Connected System Template must not be Expressionable");
            }
        };
    }

    private Consumer<PropertyDescriptor> listTypeGuard() {
        return p -> {
            if(p.getTypeRef().isListType()) {
                throw new IllegalStateException("Property Descriptors in Connected System Template must not be LIST type");
            }
        };
    }


}
