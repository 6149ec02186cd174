package com.torneno.connectedsystems.templateframework.transformations.visitor.softcast;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.DefaultMapper;

import java.util.Map;

/**
 * Used to soft cast two configuration descriptors together. This will merge the 'from'
 * configuration descriptor into the 'to' configuration descriptor if a property exists
 * in both.
 * <p>
 * The resulting {@link ConfigurationDescriptor} only preserves the types
 * and property descriptors of the 'to' {@link ConfigurationDescriptor}.
 * None of the types or property descriptors of the
 * 'from' {@link ConfigurationDescriptor} are merged in.
 */
public class ConfigurationDescriptorSoftCaster {

    /**
     * One mapper per caster, reused by every softCast call on this instance.
     */
    private final DefaultMapper<PropertyState> mapper;

    public ConfigurationDescriptorSoftCaster() {
        this.mapper = new DefaultMapper<>();
    }

    /**
     * Soft casts two configuration descriptors together.
     * @param fromConfigurationDescriptor The from ('old') {@link ConfigurationDescriptor}
     * @param toConfigurationDescriptor The to ('new') {@link ConfigurationDescriptor}
     * @return The resulting soft casted {@link ConfigurationDescriptor}
     */
    public ConfigurationDescriptor softCast(ConfigurationDescriptor fromConfigurationDescriptor,
                                            ConfigurationDescriptor toConfigurationDescriptor) {

        // Only the state is replaced. Types and property descriptors are those of the 'to'
        // descriptor.
        PropertyState propertyState = softCastState(fromConfigurationDescriptor, toConfigurationDescriptor);
        return toConfigurationDescriptor.toBuilder().withState(propertyState).build();
    }

    private PropertyState softCastState(ConfigurationDescriptor fromConfigurationDescriptor,
                                        ConfigurationDescriptor toConfigurationDescriptor) {
        // The top-level type is looked up by unqualified name in the 'to' descriptor's types map.
        String topLevelTypeName = getTopLevelTypeName(toConfigurationDescriptor);
        Map<String, LocalTypeDescriptor> newTypes = toConfigurationDescriptor.getTypes();
        LocalTypeDescriptor topLevelType = newTypes.get(topLevelTypeName);

        // The walk starts from the new root state, so the merged tree has the new descriptor's
        // shape. Old values are pulled in per path by the visitor.
        PropertyState newState = toConfigurationDescriptor.getRootState();
        PropertyStateMergeVisitor propertyStateMergeVisitor = new PropertyStateMergeVisitor(
                fromConfigurationDescriptor, toConfigurationDescriptor);

        // The mapper is expected to hand back a PropertyState for a PropertyState root; the cast
        // fails otherwise.
        PropertyState mergedState = (PropertyState) mapper.transform(newState, propertyStateMergeVisitor);
        StateGenerator stateGenerator = new NonTokenizingStateGenerator(toConfigurationDescriptor.getTypes().values());
        // The merged tree goes through a state generator built from the new descriptor's types, so
        // the returned state is generated for the new top-level type from the merged values.
        return stateGenerator.generateFromExistingState(topLevelType, mergedState);
    }

    private String getTopLevelTypeName(ConfigurationDescriptor newConfigurationDescriptor) {
        TypeReference topLevelTypeRef = newConfigurationDescriptor.getRootState().getType();
        return topLevelTypeRef.getUnqualifiedTypeName();
    }
}
