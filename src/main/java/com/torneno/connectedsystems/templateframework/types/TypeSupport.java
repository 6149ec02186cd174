package com.torneno.connectedsystems.templateframework.types;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DODFrameworkConstants;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.TypeSpecificDiffConfiguration;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;

/**
 * Per-type extension point. The registry keys each support on getSystemType and getTalsatraType, so
 * each value should be unique among registered supports.
 */
public interface TypeSupport {

    SystemType getSystemType();

    Value toTalsatraValue(Object value);

    Type getTalsatraType();

    PropertyDescriptorBuilder getPropertyDescriptorBuilder();

    /**
     * By default values are cast through the Talsatra type returned by getTalsatraType.
     */
    default Value cast(Value valueToCast, Session session) {
        return getTalsatraType().cast(valueToCast, session);
    }

    default Object postProcessDeserializedValue(Object value) {
        return value;
    }

    /**
     * The default is the text handler, whatever the flag says.
     */
    default TypeSpecificDiffConfiguration getAdditionalDiffConfigurations(boolean isConnectedSystem) {
        return TypeSpecificDiffConfiguration.builder().handlerFn(DODFrameworkConstants.DOD_TEXT_HANDLER).build();
    }

    /**
     * The default returns the value unchanged, with null metadata.
     */
    default StateDiffTransformationResult transformStateValueForDiff(Value value, Locale locale) {
        return new StateDiffTransformationResult(value, null);
    }

    Value<Id> getUiField();

    /**
     * Used for new properties ahead of the built-in defaults in CstfTypeServiceImpl.
     */
    String getDefaultExpression();

}
