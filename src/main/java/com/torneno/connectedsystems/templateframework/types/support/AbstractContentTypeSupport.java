package com.torneno.connectedsystems.templateframework.types.support;

import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DODFrameworkConstants;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.TypeSpecificDiffConfiguration;
import com.torneno.connectedsystems.templateframework.types.StateDiffTransformationResult;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.util.Locale;

/**
 * Base for types whose state value is a numeric content id. The diff service is needed only for
 * diffing.
 */
public abstract class AbstractContentTypeSupport implements TypeSupport {
  private final ConnectedSystemsDiffService connectedSystemsDiffService;

  /*
      Instance fields, so these Id Reference Values are only built when an instance is created.
   */
  private final Value<Id> CS_CONVERSION_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_connectedSystem_contentValueConversionFn"));
  private final Value<Id> INTEG_CONVERSION_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_integ_contentValueConversionFn"));

  protected AbstractContentTypeSupport(ConnectedSystemsDiffService connectedSystemsDiffService) {
    this.connectedSystemsDiffService = connectedSystemsDiffService;
  }

  @Override
  public TypeSpecificDiffConfiguration getAdditionalDiffConfigurations(boolean isConnectedSystem) {
    TypeSpecificDiffConfiguration.Builder builder = TypeSpecificDiffConfiguration.builder();
    builder.handlerFn(DODFrameworkConstants.DOD_SIMPLE_TEXT_HANDLER);
    // Connected systems and integrations use different value conversion functions in diffs. The
    // flag picks one.
    Value<Id> conversionFn = isConnectedSystem ? CS_CONVERSION_FN : INTEG_CONVERSION_FN;
    builder.valueConversionFn(conversionFn);

    return builder.build();
  }

  /**
   * Creates content display data for the object definition diffing.
   * @param stateValue the value to transform for diffing
   * @param locale the locale from the caller context making this diff call
   * @return the content id with its display data, or a null value with the not visible display value
   * if the display data can't be created
   */
  @Override
  public StateDiffTransformationResult transformStateValueForDiff(Value stateValue, Locale locale) {
    // The diff service can be null when built outside the type support bean. Only diffing needs
    // it, so it is checked here and not in the constructor.
    if (connectedSystemsDiffService == null) {
      throw new IllegalStateException("Must use the type support bean to use this operation");
    }
    // A null state value passes through unchanged, with no display data.
    if (stateValue.isNull()) {
      return new StateDiffTransformationResult(stateValue, null);
    }

    // Any Number is accepted as the id.
    Long contentId = ((Number) stateValue.getValue()).longValue();
    Value contentDisplayData;

    try {
      contentDisplayData = connectedSystemsDiffService.createContentDisplayData(contentId, locale);
    } catch (TalsatraException e) {
      // If display data cannot be built, the id is hidden too. The result is a null value plus the
      // not-visible display value.
      Value notVisibleDisplayValue = connectedSystemsDiffService.getNotVisibleDisplayValue();
      return new StateDiffTransformationResult(Type.NULL.nullValue(), notVisibleDisplayValue);
    }

    // The diffed value is an Integer, so the long id is narrowed with intValue.
    return new StateDiffTransformationResult(Type.INTEGER.valueOf(contentId.intValue()), contentDisplayData);
  }

  @Override
  public Object postProcessDeserializedValue(Object value) {
    // Deserialized ids of any Number type become Long. Null stays null.
    if(value == null){
      return null;
    }
    return ((Number)value).longValue();
  }
}
