/*
 * Holds what TypeSupport.transformStateValueForDiff returns: the value to compare and optional
 * metadata. The default implementation passes the value through and leaves the metadata null.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.torneno.core.expr.portable.Value;

public class StateDiffTransformationResult {

    final Value transformedValue;

    final Value metadata;

    public StateDiffTransformationResult(Value transformedValue, Value metadata) {
        this.transformedValue = transformedValue;
        this.metadata = metadata;
    }

    public Value getTransformedValue() {
        return transformedValue;
    }

    public Value getMetadata(){
        return metadata;
    }
}
