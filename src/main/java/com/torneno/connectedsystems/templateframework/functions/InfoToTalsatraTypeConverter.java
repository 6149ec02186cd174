/*
 * Builds the dictionary describing a connected-system template for expressions, with keys id,
 * name, description, isInternal and version. The localized name and description come from the
 * supplied info object. The id string is parsed into a TemplateId, which supplies the version and,
 * through the registry's connected-system descriptor, the internal flag.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class InfoToTalsatraTypeConverter {

  /**
   * Public key names, so code reading these dictionaries can refer to the same constants.
   */
  public static final String ID_KEY = "id";
  public static final String DISPLAY_NAME_KEY = "name";
  public static final String DESCRIPTION_KEY = "description";
  public static final String IS_INTERNAL_KEY = "isInternal";
  public static final String VERSION_KEY = "version";

  private final ConnectedSystemTemplateRegistry registry;

  public InfoToTalsatraTypeConverter(ConnectedSystemTemplateRegistry registry) {
    this.registry = registry;
  }

  public ImmutableDictionary connectedSystemInfoToMap(String id, ConnectedSystemInfo templateInfo) {
    Value<String> templateId = Type.STRING.valueOf(id);
    Value<String> name = Type.STRING.valueOf(templateInfo.getLocalizedName());
    Value<String> description = Type.STRING.valueOf(templateInfo.getLocalizedDescription());
    // The id is parsed with validation, so a malformed id fails here before any registry lookup.
    TemplateId templateIdPojo = new TemplateIdParser().parseAndValidate(id);
    // The internal flag is wrapped as an expression boolean, which is typed here as
    // Value<Integer>.
    Value<Integer> isInternal = Type.getBooleanValue(registry.getConnectedSystemDescriptor(templateIdPojo).isInternal());
    // Version is stored as text, e.g. a version of 2 becomes the string "2".
    Value<String> version = Type.STRING.valueOf(String.valueOf(templateIdPojo.getVersion()));

    // Keys and values are matched by position, so both arrays must keep the same order and length.
    String[] keys = {ID_KEY, DISPLAY_NAME_KEY, DESCRIPTION_KEY, IS_INTERNAL_KEY, VERSION_KEY};
    Value[] values = {templateId, name, description, isInternal, version};
    return new ImmutableDictionary(keys, values);
  }
}
