/*
 * Converts the top-level entries of a dictionary-shaped typed value in both directions. In one
 * direction, Document values become expression text. In the other, expression strings that start
 * with the internal reference-function prefix are evaluated back into values. Both public methods
 * share mapTypedValue, which walks the entries once and replaces only those its predicate accepts.
 * Nested dictionaries are not descended into.
 */
package com.torneno.connectedsystems.converter;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expressions;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.converters.LiteralObjectReferenceConverter;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ConnectedSystemObjectReferenceConverter {
	/**
	 * Only expression strings starting with this prefix are evaluated back into objects; any other
	 * expression is left as text.
	 */
	private static final String REFERENCE_FUNCTION_PREFIX = Domain.SYS + "!reference_talsatra_internal";
	private static final List<Type> CONVERSION_TYPES = ImmutableList.of(Type.DOCUMENT);
	/**
	 * Integer placed in the allow-missing-references binding in mapExpressionToObject.
	 */
	private static final Integer MISSING_REFERENCE_ID = -9001;

	private final LiteralObjectReferenceConverter literalObjectReferenceConverter;

	public ConnectedSystemObjectReferenceConverter(BinderFacade binderFacade, UserService userService) {
		this.literalObjectReferenceConverter = new LiteralObjectReferenceConverter(binderFacade, userService);
	}

	public TypedValue replaceObjectReferencesWithExpressions(TypedValue connectedSystemSharedParametersTv) {
		return mapTypedValue(connectedSystemSharedParametersTv, this::shouldConvertToExpression, this::mapObjectToExpression);
	}

	public TypedValue replaceExpressionsWithObjectReferences(TypedValue connectedSystemDefinitionSharedParametersTv) {
		return mapTypedValue(connectedSystemDefinitionSharedParametersTv, this::shouldConvertToObject, this::mapExpressionToObject);
	}

	/**
	 * The input must unwrap to a Dictionary, or the cast throws ClassCastException. Accepted
	 * entries are overwritten by key in the fluent dictionary, rejected ones keep their original
	 * value, and the result is a new typed value built from it.
	 */
	private TypedValue mapTypedValue(TypedValue inputTv, Function<Value, Boolean> shouldMap, Function<Value, Value> mappingFunction) {
		Value sharedParametersVal = API.typedValueToValue(inputTv);
		Dictionary sharedParametersDict = (Dictionary) Devariant.devariant(sharedParametersVal).getValue();
		FluentDictionary fluentDictionary = FluentDictionary.fromExistingDictionary(sharedParametersDict);
		for (Map.Entry<String, Variant> entry : sharedParametersDict.entrySet()) {
			// Entries are stored as variants, so each is unwrapped before its type is tested.
			Value val = Devariant.devariant(entry.getValue());
			if (shouldMap.apply(val)) {
				Value mappedVal = mappingFunction.apply(val);
				fluentDictionary.put(entry.getKey(), mappedVal);
			}
		}
		return (TypedValue) fluentDictionary.toValue().toTypedValue();
	}

	private boolean shouldConvertToObject(Value val) {
		// The null check comes before the String cast, so an expression value with no text is
		// skipped instead of throwing.
		return Type.EXPRESSION.equals(val.getType()) && val.getValue() != null && ((String) val.getValue()).startsWith(REFERENCE_FUNCTION_PREFIX);
	}

	private Value mapObjectToExpression(Value val) {
		// The converter's returned string becomes the new expression value; the remaining
		// arguments are fixed empty maps and nulls.
		String expression = literalObjectReferenceConverter.convert(val.getType(), val.getValue(), null, 439, ImmutableMap.of(), ImmutableMap.of(), null, null);
		return Type.EXPRESSION.valueOf(expression);
	}

	private boolean shouldConvertToExpression(Value val) {
		// only Document references are supported for SharedValues
		return CONVERSION_TYPES.contains(val.getType());
	}

	/**
	 * Evaluates the stored expression string and returns the evaluation result as the entry's new
	 * value. The bindings set the update-referenced-id flag to true and enable missing-reference
	 * tolerance.
	 */
	private Value mapExpressionToObject(Value val) {
		String expression = (String) val.getValue();
		TalsatraBindings bindings = new TalsatraBindings();
		bindings.set(ReferenceFunction.UPDATE_REFERENCED_ID, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
		// Missing integer references resolve to MISSING_REFERENCE_ID instead of failing the evaluation
		bindings.set(ReferenceFunction.BINDING_ALLOW_MISSING_REFERENCES, FluentDictionary.create().put(Integer.class.getCanonicalName(), Type.INTEGER.valueOf(MISSING_REFERENCE_ID)).toValue());
		// Builds a top-level script context whose only bindings are the two set above.
		TalsatraScriptContext context = TalsatraScriptContextBuilder.init().bindings(bindings).buildTop();
		return Expressions.eval(context, EvalPath.init(), expression);
	}
}
