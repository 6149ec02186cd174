/*
 * Builds relative URIs for a connected system template's logo. It URL-encodes the template id and
 * inserts it, together with a location segment ("picker" or "dialogBox"), into a REST path. If
 * encoding throws, it falls back to a static default-logo path. Callers prepend the base URI
 * themselves.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ConnectedSystemTemplateUriBuilder {

  public static final String APPLICATION_IMAGE_PATH = "/applications/img/";

  public static final String PICKER_ENDPOINT = "picker";

  public static final String DIALOG_BOX_ENDPOINT = "dialogBox";

  /**
   * The first %s is the encoded template id and the second is the location; for example
   * "system.http" and "picker" give
   * /rest/a/integrations/latest/connectedSystem/type/system.http/logo/picker.
   */
  private static final String PLUGIN_LOGO_FORMAT = "/rest/a/integrations/latest/connectedSystem/type/%s/logo/%s";

  public static final String DEFAULT_CS_LOGO = "connected_system_sdk_default_logo80px.png";

  public String getPickerLogoUri(TemplateId connectedSystemTemplateId) {
    return getLogoUri(connectedSystemTemplateId, PICKER_ENDPOINT);
  }

  public String getDialogBoxLogoUri(TemplateId connectedSystemTemplateId) {
    return getLogoUri(connectedSystemTemplateId, DIALOG_BOX_ENDPOINT);
  }

  private String getLogoUri(TemplateId connectedSystemTemplateId, String logoLocation) {
    try {
      // Form encoding turns characters such as '/' into %2F and spaces into '+', so the id stays a
      // single path segment; '.' is left as is.
      final String encodedTemplateId = URLEncoder.encode(
          connectedSystemTemplateId.getStringId(),
          StandardCharsets.UTF_8.name());
      return String.format(PLUGIN_LOGO_FORMAT, encodedTemplateId, logoLocation);
    } catch (UnsupportedEncodingException e) {
      // The fallback is /applications/img/connected_system_sdk_default_logo80px.png.
      return getSystemLogoFSPath(DEFAULT_CS_LOGO);
    }
  }

  private String getSystemLogoFSPath(String path) {
    return APPLICATION_IMAGE_PATH + path;
  }

}
