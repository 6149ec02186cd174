/*
 * Casts a stored-form configuration state into typed values by reusing the recursive walk of
 * StoredFormStateTransformer and replacing its leaf handlers. System-type leaves go through
 * castPrimitive, which passes encrypted text through, rejects non-null expressions, turns
 * TALSATRA_VALUE properties into JSON strings and otherwise casts with the default session. Local
 * and list results from the base walk get a "#t" key holding the target type's string form.
 * Expressions anywhere in the tree are accepted only when null.
 */
package com.torneno.connectedsystems.templateframework.transformations.legacy;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.Utils;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.rpa.conversion.bindings.RpaBindingJsonMapper;

/**
 * Casts stored-form state into typed values. System-type properties are cast to their Talsatra type,
 * and local and list types come back as dictionaries tagged with "#t".
 */
public final class CastingTransformer extends StoredFormStateTransformer {
  /**
   * Serialises the value cast for a TALSATRA_VALUE property into the JSON string that
   * castPrimitive returns.
   */
  private final RpaBindingJsonMapper rpaBindingJsonMapper;

  public CastingTransformer(AbstractTalsatraMap<? extends Value> configurationDescriptorInStoredForm, RpaBindingJsonMapper rpaBindingJsonMapper) {
    super(configurationDescriptorInStoredForm);
    this.rpaBindingJsonMapper = rpaBindingJsonMapper;
  }

  @Override
  protected Value convertSystemTypeProperty(Value value, SystemType targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor) {
    return castPrimitive(value, targetTypeReference, propertyDescriptor);
  }

  @Override
  protected Value convertExpressionProperty(Value value, TypeReference targetTypeReference, AbstractTalsatraMap<? extends Value> propertyDescriptor) {
    // A null expression becomes the target type's default null value, and a non-null one throws,
    // because an unevaluated expression cannot be cast.
    return throwIfNotNullExpression(value, Utils.getDefaultNullValueForType(targetTypeReference));
  }

  @Override
  public Value convert(Value valueToConvert, TypeReference targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor) {

    // System types are sent to castPrimitive before the base dispatch runs, so here an
    // Expression-typed value with a system target is handled by castPrimitive and not by
    // convertExpressionProperty.
    if (targetTypeReference.isSystemType()) {
      return convertSystemTypeProperty(valueToConvert, targetTypeReference.toSystemType(), propertyDescriptor);
    }

    // The base walk calls back into this overridden convert for every property and list item, so
    // nested local and list values are tagged with "#t" as well.
    Dictionary castStateDictionary = (Dictionary) super.convert(valueToConvert, targetTypeReference, propertyDescriptor).getValue();
    if (castStateDictionary != null) {
      return Type.DICTIONARY.valueOf(castStateDictionary.set("#t", Type.STRING.valueOf(targetTypeReference.toString())));
    }

    // When the base walk yields no dictionary, a typed null dictionary is returned without a "#t"
    // key.
    return Type.DICTIONARY.nullValue();
  }

  private Value castPrimitive(Value primitiveValue, SystemType targetTypeReference, AbstractTalsatraMap<? extends Value> propertyDescriptor) {
    Session defaultSession = DefaultSession.getDefaultSession();
    Type targetTalsatraType = Convert.CstfSystemTypes.getTalsatraType(targetTypeReference);
    if (Type.ENCRYPTED_TEXT.equals(targetTalsatraType)) {
      return primitiveValue; // encrypted values are passed through without casting
    } else if (Type.EXPRESSION.equals(targetTalsatraType)) {
      // A property whose mapped type is Expression may only hold null, which becomes the generic
      // null value.
      return throwIfNotNullExpression(primitiveValue, Type.NULL.nullValue());
    } else if (SystemType.TALSATRA_VALUE.equals(targetTypeReference)){
      // The concrete type comes from the descriptor's qualifiedTypeName, and the cast result is
      // returned as a JSON string rather than as a value of that type.
      String qualifiedTypeName = (String) propertyDescriptor.getAtKey("qualifiedTypeName");
      Value<Object> castedValue = Type.getType(qualifiedTypeName).cast(primitiveValue, defaultSession);
      String jsonMapper = rpaBindingJsonMapper.toJson(castedValue);
      return Type.STRING.valueOf(jsonMapper);
    }
    // Every other system type is a plain cast to its mapped Talsatra type in the default session.
    return targetTalsatraType
            .cast(primitiveValue, defaultSession);
  }

  /**
   * Shared by both expression paths: only a null expression is accepted, and it is replaced by
   * ifNull.
   */
  private static Value throwIfNotNullExpression(Value expressionValue, Value ifNull) {
    if (expressionValue.isNull()) {
      return ifNull;
    } else {
      throw new IllegalStateException("Cannot cast an unevaluated expression");
    }
  }
}
