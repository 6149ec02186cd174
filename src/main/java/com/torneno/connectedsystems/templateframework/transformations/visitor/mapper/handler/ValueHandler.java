package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;
import com.torneno.core.expr.portable.Value;

/**
 * Certain types have their data wrapped via Values. For generalization, this handler will handle applying the
 * {@link com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper} callback handler
 * for a Value type by unwrapping the Value, notifying the callback for any object nodes that are a part of the value,
 * then re-wrapping the data if possible.
 *
 * Note: Certain types, such as struct instances, will lose their "extended" metadata (such as the structs acronym)
 * when re-wrapping (because of the limitations in unwrapping the value, then calling valueOf(), then inserting the
 * data into the tree).
 * The {@link com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper}
 * therefore does not guarantee metadata preservation in this capacity.
 */
public class ValueHandler<U extends Context<Object>> extends AbstractNodeHandler<Object, U> {
    /**
     * This segment starts with "#", so PropertyStateHandler does not count it as a local path
     * segment.
     */
    public static final String PATH_SEGMENT = "#talsatra.type.value";

    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context) {
        Value nodeAsValue = (Value) node;
        Object intermediateNode = nodeAsValue.getValue();
        // The wrapped data is visited under PATH_SEGMENT before the trim check, so the child visit
        // always happens.
        Object result = handleChild.handle(intermediateNode, PATH_SEGMENT);
        // Trimming is decided by the Value's type, not by a key. When it trims, the child result
        // is discarded and null is returned.
        if (context.shouldTrimNode(nodeAsValue.getType())) {
            context.trim();
            return null;
        }
        // A child result that is already a Value passes through. Anything else is rewrapped with
        // the original type's valueOf, which can lose metadata.
        return result instanceof Value ? result : nodeAsValue.getType().valueOf(result);
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        return HandlingAbility.fromBoolean(Value.class.isAssignableFrom(nodeClass));
    }
}
