// Stand-in for the platform: its route for a connected system template's logos, the URLs the framework's logo functions
// answer. GET /suite/rest/a/integrations/latest/connectedSystem/type/{templateId}/logo/{picker|dialogBox|processModel}
// answers the logo of the template's CstLogoInfo (from the framework's registry) with the media type of its extension;
// an unknown template (or a logo its provider cannot find) answers 404.
package com.torneno.suite.host;

import com.torneno.connectedsystems.templateframework.osgi.multiauth.LogoInfoFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

final class TemplateLogosServlet extends HttpServlet {
  private final ConnectedSystemTemplateRegistry registry;

  TemplateLogosServlet(ConnectedSystemTemplateRegistry registry) {
    this.registry = registry;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String[] path = String.valueOf(request.getPathInfo()).split("/");
    CstLogoInfo.CstLogo logo;
    try {
      CstLogoInfo info = registry.getConnectedSystemTemplateInfo(TemplateId.parse(path[1]), request.getLocale()).getCstLogoInfo();
      logo = switch (path.length == 4 && "logo".equals(path[2]) ? path[3] : "") {
        case "picker" -> info.getPickerLogo();
        case "dialogBox" -> info.getDialogBoxLogo();
        case "processModel" -> info.getProcessModelLogo();
        default -> throw new IllegalArgumentException("No such logo: " + request.getPathInfo());
      };
    } catch (RuntimeException e) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
      return;
    }
    MediaType type = LogoInfoFactory.EXTENSION_TO_IMAGE_MEDIA_MAP.get(logo.getPath().replaceFirst(".*\\.", ""));
    response.setContentType(type.getType() + "/" + type.getSubtype());
    try (InputStream contents = logo.getLogoContents()) {
      contents.transferTo(response.getOutputStream());
    }
  }
}
