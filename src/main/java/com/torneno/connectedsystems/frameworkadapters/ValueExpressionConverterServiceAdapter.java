package com.torneno.connectedsystems.frameworkadapters;

import com.torneno.connectedsystems.contracts.ValueExpressionConverterService;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.rules.util.TypedValueExprConverter;
import com.torneno.suiteapi.type.TypedValue;

/**
 * TypedValueExprConverter takes a TypedValue, so every call converts twice: Value to TypedValue,
 * then TypedValue to an execution expression string.
 */
public class ValueExpressionConverterServiceAdapter implements ValueExpressionConverterService {
	/**
	 * Converts a Value into an execution expression by going through its TypedValue form.
	 *
	 * @param value the value to convert
	 * @return the value as an execution expression
	 */
	@Override
	public String valueToExecutionExpr(Value value) {
		//Translate from Value to TypedValue
		TypedValue typesTypedValue = (TypedValue) API.valueToTypedValue(value);
		//Translate from types TypedValue to syntax tree expression.
		String typesAsExpression = TypedValueExprConverter.typedValueToExecutionExpr(typesTypedValue);
		return typesAsExpression;
	}
}
