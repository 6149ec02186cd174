package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.FilterEncryptedVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.util.mergers.CstfDictionaryDiffMerger;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds the list of diff field configurations for the state of two configuration descriptors:
 * left and right are merged, then the merged root property is mapped through its local type.
 */
public class ConfigurationDescriptorConfigurationMapper {
    private final Convert convert;
    private final LocalTypeStateMapper localTypeStateMapper;
    private final DiffConfigurationDescriptorServant diffConfigurationDescriptorServant;
    private final ValueMapperFactory valueMapperFactory;

    // paths to the state within an integration and within a connected system
    private static final String[] integration_state_path = new String[] {"parameters", "state"};
    private static final String[] cs_state_path = new String[] {"sharedParameters", "configurationDescriptor", "state"};

    public ConfigurationDescriptorConfigurationMapper(Convert convert, LocalTypeStateMapper localTypeStateMapper,
                                                      DiffConfigurationDescriptorServant diffConfigurationDescriptorServant,
                                                      ValueMapperFactory valueMapperFactory) {
        this.convert = convert;
        this.localTypeStateMapper = localTypeStateMapper;
        this.diffConfigurationDescriptorServant = diffConfigurationDescriptorServant;
        this.valueMapperFactory = valueMapperFactory;
    }

    /**
     * Merges the left and right configuration descriptors and returns a list of immutable dictionaries which can be used to compare the two configuration descriptors
     * @param leftConfigurationDescriptorDictionary left configuration descriptor dictionary
     * @param rightConfigurationDescriptorDictionary right configuration descriptor dictionary
     * @param mapperContext the mapper context keeping record of the field path, left types map and right types map
     * @return the map list of the two state dictionaries from the configuration descriptors to compare
     */
    public List<ImmutableDictionary> map(Value leftConfigurationDescriptorDictionary, Value rightConfigurationDescriptorDictionary,
                                         DiffConfigurationMapperContext mapperContext) {
        // Encrypted values are filtered out of both sides before merging and before the type
        // lookup, so they never reach the diff configuration.
        FilterEncryptedVisitor filterEncryptedVisitor = new FilterEncryptedVisitor();
        Mapper<Object, Context<Object>> mapper = valueMapperFactory.createValueMapper(false);
        // Each side gets its own fresh Context, so nothing collected while transforming the left
        // value carries over to the right.
        final Value filteredLeftValue = (Value) mapper.transform(leftConfigurationDescriptorDictionary, filterEncryptedVisitor, new Context<>());
        final Value filteredRightValue = (Value) mapper.transform(rightConfigurationDescriptorDictionary, filterEncryptedVisitor, new Context<>());
        Dictionary mergedPropertyState = mergePropertyState(filteredLeftValue, filteredRightValue);
        // The state must have at most one root key, because getConfigurationMap reads only the
        // first entry.
        if (mergedPropertyState.size() > 1) {
            throw new IllegalStateException("Configuration descriptor has more than one root field");
        }
        List<ImmutableDictionary> contents;
        // The list must stay mutable, because callers insert extra fields at index 0.
        if (mergedPropertyState.size() == 0) {
            contents = new ArrayList<>();
        } else {
            Map<String, LocalTypeDescriptor> leftTypes = diffConfigurationDescriptorServant.getTypesMap(filteredLeftValue);
            Map<String, LocalTypeDescriptor> rightTypes = diffConfigurationDescriptorServant.getTypesMap(filteredRightValue);
            // The types must be set before getConfigurationMap, which reads them back from the
            // context to resolve the root type.
            mapperContext.withLeftTypes(leftTypes).withRightTypes(rightTypes);
            contents = getConfigurationMap(mergedPropertyState, mapperContext);
        }
        return contents;
    }

    private List<ImmutableDictionary> getConfigurationMap(Dictionary mergedPropertyState, DiffConfigurationMapperContext mapperContext) {
        Map<String, PropertyState> mergedStateInJavaForm = convert.fromUIForm().toJavaConfigurationForm().convertState((AbstractTalsatraMap) mergedPropertyState);
        // map() only calls this when the merged state has exactly one root key, so next() has an
        // entry to return.
        Map.Entry<String, PropertyState> mergedRootEntry = mergedStateInJavaForm.entrySet().iterator().next();
        PropertyState rootOfMergedState = mergedRootEntry.getValue();
        // The right side's type is preferred, and the left is the fallback for a type defined only
        // on the left; rootType stays null if neither side defines it.
        LocalTypeDescriptor rootType = mapperContext.getRightTypes().get(rootOfMergedState.getType().getUnqualifiedTypeName());
        if (rootType == null) {
            rootType = mapperContext.getLeftTypes().get(rootOfMergedState.getType().getUnqualifiedTypeName());
        }
        // The path prefix depends on whether the object is a connected system or an integration.
        String [] statePathAsArray = mapperContext.isConnectedSystem() ? cs_state_path : integration_state_path; // ensures correct state path
        // The path is copied into an ArrayList because Arrays.asList is fixed-size and backed by
        // the static array, so adding to it would throw.
        List<String> fieldPath = new ArrayList<>(Arrays.asList(statePathAsArray));
        fieldPath.add(mergedRootEntry.getKey());
        // Example for an integration with root key "root": ["parameters", "state", "root", "#v"].
        fieldPath.add("#v"); // field path needed for fetching properties from left and right state
        mapperContext.withFieldPath(fieldPath).withPropertyState(rootOfMergedState);
        return localTypeStateMapper.map(rootType, mapperContext);
    }

    /**
     * merges the state property of the left and right configuration descriptor dictionary and return the merged state dictionary
     * @param leftConfigurationDescriptorValue Value for the left configuration descriptor dictionary
     * @param rightConfigurationDescriptorValue Value for the right configuration descriptor dictionary
     * @return the merged state dictionary
     */
    private Dictionary mergePropertyState(Value leftConfigurationDescriptorValue, Value rightConfigurationDescriptorValue) {
        AbstractTalsatraMap leftConfigurationDescriptorDictionary = (AbstractTalsatraMap) leftConfigurationDescriptorValue.getValue();
        AbstractTalsatraMap rightConfigurationDescriptorDictionary = (AbstractTalsatraMap) rightConfigurationDescriptorValue.getValue();
        // A side whose descriptor holds no map contributes a null state, so a missing side still
        // merges.
        Value<AbstractTalsatraMap> left = leftConfigurationDescriptorDictionary != null
            ? leftConfigurationDescriptorDictionary.get("state") : Type.NULL.nullValue();
        Value<AbstractTalsatraMap> right = rightConfigurationDescriptorDictionary != null
            ? rightConfigurationDescriptorDictionary.get("state") : Type.NULL.nullValue();
        Value<Dictionary> mergedValue = new CstfDictionaryDiffMerger().merge(left, right);
        // A null merge result becomes an empty dictionary, so map() can always call size().
        return Value.isNull(mergedValue) ? (Dictionary) Dictionary.empty().getValue() : (Dictionary) mergedValue.getValue();
    }
}
