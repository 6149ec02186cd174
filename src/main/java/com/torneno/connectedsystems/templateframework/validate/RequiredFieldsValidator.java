package com.torneno.connectedsystems.templateframework.validate;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class that handles validating 'required' fields.
 */
public class RequiredFieldsValidator {

    /**
     * Returns the path string of every required property whose value is null, walking nested local
     * types from the root type's properties.
     */
    public List<String> validate(ConfigurationDescriptor configuration) {
        String rootTypeName = configuration.getRootState()
            .getType()
            .getUnqualifiedTypeName();
        List<String> missingKeys = new ArrayList<>();
        // the root type is looked up by its unqualified type name
        for (PropertyDescriptor descriptor : configuration.getTypes().get(rootTypeName).getProperties()) {
            // Each top-level path starts with just the property's key.
            List<String> subMissingKeys = validate(configuration, descriptor, new PropertyPath(descriptor.getKey()));
            missingKeys.addAll(subMissingKeys);
        }

        return missingKeys;
    }

    private List<String> validate(ConfigurationDescriptor configuration, PropertyDescriptor descriptor, PropertyPath path) {
        Map<String, LocalTypeDescriptor> types = configuration.getTypes();
        List<String> missingKeys = new ArrayList<>();
        // if the property is a local type, we can assume the type exists within the configuration descriptor
        if (descriptor instanceof LocalTypePropertyDescriptor) {
            LocalTypePropertyDescriptor localTypePropertyDescriptor = (LocalTypePropertyDescriptor) descriptor;
            String type = localTypePropertyDescriptor.getTypeRef().getUnqualifiedTypeName();
            // An unset (null) object hides its children, so their required fields are not
            // reported.
            Object localTypeValue = configuration.getRootState().getValueAtPath(path);
            // if the local type is null, then don't check beneath it
            if (localTypeValue != null) {
                // iterate through each property and validate
                for (PropertyDescriptor d : types.get(type).getProperties()) {
                    // The path grows by one segment per nesting level.
                    List<String> subMissingKeys = validate(configuration, d, path.addSegment(d.getKey()));
                    missingKeys.addAll(subMissingKeys);
                }
            }
        }

        // The property itself is checked after its children, so a parent's path follows its
        // children's paths in the list.
        if (descriptor.isRequired()) {
            Object value = configuration.getRootState().getValueAtPath(path);
            // it's ok if the value is empty, it just can't be null
            if (value == null) {
                missingKeys.add(path.toString());
            }
        }

        return missingKeys;
    }
}
