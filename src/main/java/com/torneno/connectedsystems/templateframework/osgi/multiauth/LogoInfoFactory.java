/*
 * Builds the logo info for a connected system from image files in its plugin. The connected system
 * key gives a base path. For every supported extension and each of three sizes, the code checks
 * whether the plugin holds that file and records each one it finds. The attached provider later
 * opens such paths from the same plugin. The modification time comes from the injected date
 * supplier, so it is fixed when the info is built.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.templateframework.osgi.multiauth.xml.ConnectedSystemXml;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;
import com.atlassian.plugin.Plugin;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.core.MediaType;

public class LogoInfoFactory {
  private Supplier<Date> dateServer;
  private ConnectedSystemModuleDescriptor moduleDescriptor;
  public LogoInfoFactory(Supplier<Date> dateServer, ConnectedSystemModuleDescriptor moduleDescriptor) {
    this.dateServer = dateServer;
    this.moduleDescriptor = moduleDescriptor;
  }
  /**
   * ImmutableMap keeps insertion order, so extensions are tried as svg, png, jpeg, jpg; a file
   * found for a later extension replaces the path set for an earlier one.
   */
  public static final Map<String, MediaType> EXTENSION_TO_IMAGE_MEDIA_MAP =
      ImmutableMap.of(
          "svg", new MediaType("image", "svg+xml"),
          "png", new MediaType("image", "png"),
          "jpeg", new MediaType("image", "jpeg"),
          "jpg", new MediaType("image", "jpeg")
      );

  private static final String PROCESS_MODEL_SIZE = "_40px";
  private static final String PICKER_LOGO_SIZE = "_50px";
  private static final String DIALOG_BOX_SIZE = "_80px";

  public CstLogoInfo getCstLogoInfo(ConnectedSystemXml connectedSystemXml) {
    CstLogoInfo cstLogoInfo = new CstLogoInfo();

    cstLogoInfo.setLogoProvider(getConnectedSystemLogoProvider());

    String unfilteredName = connectedSystemXml.getKey();
    // For example, the key "a.b.cs" gives "a/b/cs" where the separator is "/". The separator
    // is always "/", as plugin resource paths require.
    String expectedFileName = unfilteredName.replace(".", "/");
    cstLogoInfo.setLastModifiedTime(getNow());
    // Use format string to replace %s with the size suffix (_40px, _50px or _80px).
    for (String ext : EXTENSION_TO_IMAGE_MEDIA_MAP.keySet()) {
      // For example, key a.b.cs with png gives a/b/cs%s.png, which setLogoPath turns into
      // a/b/cs_40px.png, a/b/cs_50px.png and a/b/cs_80px.png.
      String pathFormatString = expectedFileName + "%s." + ext;
      cstLogoInfo = setProcessModelPath(pathFormatString, cstLogoInfo);
      cstLogoInfo = setPickerLogoPath(pathFormatString, cstLogoInfo);
      cstLogoInfo = setDialogBoxPath(pathFormatString, cstLogoInfo);
    }
    return cstLogoInfo;
  }

  private Date getNow() {
    return dateServer.get();
  }

  private Function<String, InputStream> getConnectedSystemLogoProvider() {
    return path -> {
      // Throws rather than returning null when the plugin has no such resource, naming the path
      // and plugin key.
      InputStream resourceAsStream = moduleDescriptor.getPlugin().getResourceAsStream(path);
      if (resourceAsStream == null) {
        throw new IllegalArgumentException(String.format("File(%s) was not found in plugin: %s", path, getPluginKey()));
      }
      return resourceAsStream;
    };
  }

  private String getPluginKey() {
    return moduleDescriptor.getPluginKey();
  }

  private CstLogoInfo setProcessModelPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setProcessModelPath, pathFormatString, PROCESS_MODEL_SIZE);
  }

  private CstLogoInfo setPickerLogoPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setPickerPath, pathFormatString, PICKER_LOGO_SIZE);
  }

  private CstLogoInfo setDialogBoxPath(String pathFormatString, CstLogoInfo cstLogoInfo) {
    return setLogoPath(cstLogoInfo, cstLogoInfo::setDialogBoxPath, pathFormatString, DIALOG_BOX_SIZE);
  }

  /**
   * Returns the info unchanged when the file is missing. Otherwise the setter's result also gets
   * the path as its default, so the default ends up as the last file found, in the order process
   * model, picker, dialog box within each extension.
   */
  private CstLogoInfo setLogoPath(
      CstLogoInfo cstLogoInfo,
      Function<String, CstLogoInfo> setFnc,
      String pathFormatString, String size){
    String fullPath = String.format(pathFormatString, size);
    Plugin plugin = moduleDescriptor.getPlugin();
    if (plugin.getResource(fullPath) != null) {
      return setFnc.apply(fullPath).setDefaultPath(fullPath);
    }
    return cstLogoInfo;
  }
}
