/*
 * Converts an evaluated expression Value into its UI-form Value. A visitor built from the type
 * registry, the given type dictionary and the root type does the per-node work. A mapper from
 * ValueMapperFactory walks the value and passes a context carrying the session along.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.visitor.EvaluatedExpressionToUIFormVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.SessionAwareContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class TransformFromEvaluatedExpressionToUIForm {
    private final TypeRegistry typeRegistry;
    private final ValueMapperFactory valueMapperFactory;

    public TransformFromEvaluatedExpressionToUIForm(TypeRegistry typeRegistry, ValueMapperFactory valueMapperFactory) {
        this.typeRegistry = typeRegistry;
        this.valueMapperFactory = valueMapperFactory;
    }

    /**
     * A new visitor, context and mapper are made on each call, so nothing from one call is held by
     * this object. The mapper's result is cast to Value.
     */
    public Value transformState(Value state, Dictionary types, TypeReference rootType, Session session) {

        EvaluatedExpressionToUIFormVisitor evaluatedExpressionToUIForm
                = new EvaluatedExpressionToUIFormVisitor(typeRegistry, types, rootType);

        SessionAwareContext context = new SessionAwareContext(session);
        Mapper<Object,SessionAwareContext> castingMapper = valueMapperFactory.createValueMapper();
        return (Value) castingMapper.transform(state, evaluatedExpressionToUIForm, context);
    }



}
