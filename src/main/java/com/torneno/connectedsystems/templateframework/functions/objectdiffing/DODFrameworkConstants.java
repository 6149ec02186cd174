/*
 * Holds the dictionary keys and the system-domain Id references that diff configuration uses to
 * name display handlers, value converters, show-when functions, empty messages and banners. Each
 * Id is wrapped once as an ID_REFERENCE Value when the class loads, and the same instance is
 * shared by every reader. The class only holds these values and does no work.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Class to hold all the constants and the Values for any Keys and/or Ids to be used
 * in Object Diffing.
 *
 */
public final class DODFrameworkConstants {

  /**
   * No instances are ever needed, because every member is static.
   */
  private DODFrameworkConstants() {
    //Private constructor to prevent initialization of this constants class
  }

  /**
   * A single space rather than an empty string serves as the blank label literal.
   */
  static final String EMPTY_LABEL_LITERAL = " ";
  static final String LABEL_LITERAL_KEY = "labelLiteral";
  static final String CONTENTS_KEY = "contents";
  static final String FIELD_KEY = "field";
  public static final String HANDLER_KEY = "handler";
  /**
   * CreateLocalTypeDictionaryForDiffAnalysis stores a system type's conversion function under this
   * key in each property map.
   */
  public static final String VALUE_CONVERSION_FN_KEY = "valueConversionFn";
  static final String SHOW_WHEN_FN_KEY = "showWhenFn";
  static final String EMPTY_MESSAGE_FN_KEY = "emptyMessageFn";
  /**
   * Each Value below refers to a function by its Id name and does not call it; the scripting side
   * resolves the name at run time.
   */
  static final Value<Id> DOD_UTIL_REMOTE_SHOWWHEN_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_util_remoteDiffShowWhen"));
  /**
   * This Id backs ExpressionHandler.BASIC_TEXT_HANDLER, the fallback for properties that are
   * neither list nor local types.
   */
  public static final Value<Id> DOD_TEXT_HANDLER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_handler_richTextHandler"));
  public static final Value<Id> DOD_SIMPLE_TEXT_HANDLER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_handler_richTextSimpleHandler"));
  /**
   * The dropdown label conversion has a connected-system variant and an integration variant, which
   * differ only by the referenced Id.
   */
  public static final Value<Id> DOD_CS_DROPDOWN_CONVERSION_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_connectedSystem_dropdownLabelConversion"));
  public static final Value<Id> DOD_INTEG_DROPDOWN_CONVERSION_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_integ_dropdownLabelConversion"));

  //Integration Designer
  static final Value<Id> DOD_INTEGRATION_TYPE_CONVERTER_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_integ_integrationTypeConverter"));
  /**
   * These integration-designer references are package-private, unlike the public connected-system
   * converters below.
   */
  static final Value<Id> DOD_INTEGRATION_TYPE_SHOWWHEN_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_integ_integrationTypeShowWhen"));
  static final Value<Id> DOD_CSP_EMPTY_MESSAGE_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_util_cspEmptyMessageFn"));
  static final Value<Id> DOD_INTEG_LOCALTYPE_HANDLER_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_integ_localTypeGridHandler"));

  //Connected Systems
  public static final Value<Id> DOD_CONNECTEDSYSTEM_ENCRYPTED_TEXT_CONVERTER_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_cs_cspEncryptedTextConverter"));
  public static final Value<Id> DOD_CONNECTEDSYSTEM_REMOTE_IMPORT_CUSTOMIZABLE_CONVERTER_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_cs_cspRemoteImportCustomizableTextConverter"));
  public static final Value<Id> DOD_CONNECTEDSYSTEM_CONNECTED_SYSTEM_TEMPLATE_KEY_CONVERTER_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_cs_connectedSystemTemplateKeyConverter"));
  public static final Value<Id> DOD_CONNECTEDSYSTEM_CONNECTED_SYSTEM_TEMPLATE_KEY_SHOWWHEN_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_config_cs_connectedSystemTemplateKeyShowWhen"));
  static final Value<Id> DOD_INTEG_CS_EMPTY_MESSAGE_FN = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_integ_connection_emptyMessageForConnectedSystem"));
  static final Value<Id> DOD_INTEG_WARNINGBANNER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_integ_warningBanner"));
  static final Value<Id> DOD_CSP_AUTHENTICATIONWARNINGBANNER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_csp_authenticationWarningBanner"));
  /**
   * The right-side-null and left-side-null handlers back the matching ExpressionHandler constants
   * for diffs where one side is absent.
   */
  static final Value<Id> DOD_CSP_RIGHT_SIDE_AS_NULL_EXPRESSION_HANDLER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_connectedSystem_diffRightSideAsNullExpressionHandler"));
  static final Value<Id> DOD_CSP_LEFT_SIDE_AS_NULL_EXPRESSION_HANDLER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_connectedSystem_diffLeftSideAsNullExpressionHandler"));
  /**
   * This Id backs ExpressionHandler.BASIC_CODE_MIRROR, which ExpressionHandlerMapper picks for
   * list and local types.
   */
  static final Value<Id> DOD_CSP_EXPRESSION_HANDLER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_handler_codeMirrorFieldHandler"));
  static final Value<Id> DOD_CONNECTEDSYSTEM_IMPORT_CUSTOMIZABLE_WARNING_BANNER = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, "dod_connectedSystem_importCustomizableWarningBanner"));
}
