/*
 * Configures expression writing for HTTP integration arguments. Form-part inputs are wrapped in a
 * conversion function. Encrypted text, dictionaries, name-value items and lists, basic-auth
 * records and expressions each go to their own writer. ExecutionExpressionBuilder reads both maps
 * while converting each appended value.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.HttpFormPartInputConstants;
import com.torneno.core.expr.portable.cdt.NameValueConstants;
import com.torneno.core.expr.portable.cdt.OutboundIntegrationAuthBasicConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HttpIntegrationExpressionBuilder extends ExecutionExpressionBuilder{
  /**
   * When a form-part input value is written, it is wrapped in a!httpFormPartInputToFormPart.
   */
  private static final Map<Type, String> WRAPPING_RULES = ImmutableMap.of(
      Type.getType(HttpFormPartInputConstants.QNAME), "a!httpFormPartInputToFormPart"
  );

  /**
   * Class for writing out ENCRYPTED_TEXT value as string
   */
  private static final EncryptedTextConverter ENCRYPTED_TEXT_CONVERTER = new EncryptedTextConverter();
  /**
   * These converters are created once for the class and reused by every getCustomConverters call.
   */
  private static final OutboundIntegrationDictionaryConverter INTEGRATION_DICTIONARY_CONVERTER = new OutboundIntegrationDictionaryConverter();
  private static final OutboundIntegrationNameValueListConverter INTEGRATION_NAME_VALUE_LIST_CONVERTER = new OutboundIntegrationNameValueListConverter();
  private static final OutboundIntegrationRecordConverter INTEGRATION_RECORD_CONVERTER = new OutboundIntegrationRecordConverter();
  
  @Override
  public Map<Type, ExpressionWriter> getCustomConverters() {
    // A new immutable map is built on each call. The name-value and expression writers are also
    // new each time. The name-value list type and the single name-value type are separate keys, so
    // lists and single items go to different writers.
    return ImmutableMap.<Type,ExpressionWriter>builder()
        .put(Type.ENCRYPTED_TEXT, ENCRYPTED_TEXT_CONVERTER)
        .put(Type.DICTIONARY, INTEGRATION_DICTIONARY_CONVERTER)
        .put(Type.getType(NameValueConstants.QNAME).listOf(), INTEGRATION_NAME_VALUE_LIST_CONVERTER)
        .put(Type.getType(OutboundIntegrationAuthBasicConstants.QNAME), INTEGRATION_RECORD_CONVERTER)
        .put(Type.getType(NameValueConstants.QNAME), new OutboundIntegrationNameValueConverter())
        .put(Type.EXPRESSION, new IntegrationExpressionValueConverter())
        .build();
  }

  @Override
  public Map<Type, String> getWrappingRules() {
    return WRAPPING_RULES;
  }
}
