package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.CstLogoInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Provides class containing methods to find logo paths and provide the logo, used by both new and legacy templates in all connected system template scanning
 */
public final class SystemLogoProviderFactory {
  /**
   * This class has only static methods, so it is never instantiated.
   */
  @SuppressWarnings("squid:UnusedPrivateMethod")
  private SystemLogoProviderFactory() {}

  /**
   * Returns a CSTLogoInfo instance that represents the path and logo provider for a system loaded templates
   * @param clazz Class to use to find a logo
   * @return CstLogoInfo instance that contains a way to find and provide the users desired logo
   */
  public static CstLogoInfo getSystemCstLogoInfo(
      Class<?> clazz) {
    final Function<String, InputStream> logoProvider = getLogoProvider(clazz);

    // The class must have a canonical name; local and anonymous classes have none, and replace
    // would throw NullPointerException. For example com.example.MyCst becomes
    // com/example/MyCst.svg where the separator is '/'.
    final String pathName = clazz.getCanonicalName().replace(".", "/") + ".svg";
    return new CstLogoInfo()
      .setDefaultPath(pathName)
      .setLogoProvider(logoProvider);
  }

  /**
   * Returns a CSTLogoInfo instance that represents the path and logo provider for a system loaded legacy templates
   *
   * @param legacyTemplate to use to find a logo
   * @param locale for legacy template instance info
   * @return CstLogoInfo instance that contains a way to find and provide the users desired logo
   */
  public static CstLogoInfo getLegacySystemCstLogoInfo(
      LegacyConnectedSystemTemplate legacyTemplate,
      Locale locale) {
    // The locale only affects which info object supplies the logo paths.
    final LegacyConnectedSystemTemplateInfo info = legacyTemplate.getInfo(locale);
    final List<String> logoPathsList = info.getLogoPathsList();

    CstLogoInfo cstLogoInfo = new CstLogoInfo();
    // With no logo paths no default path is set, and the provider throws for every path it is
    // given.
    if (logoPathsList.isEmpty()) {
      cstLogoInfo.setLogoProvider(path -> {
        throw new RuntimeException("no logo provided by template");   //NOSONAR
      });
    } else {
      // Only the first listed path is used; any further entries are ignored.
      final String logoPath = logoPathsList.get(0);
      // For example "logo.svg" becomes "legacyTemplateLogos/logo.svg" where the separator is '/'.
      final String builtUpLogoPath = "legacyTemplateLogos/" + logoPath;

      cstLogoInfo
          .setLogoProvider(getLogoProvider(legacyTemplate.getClass()))
          .setDefaultPath(builtUpLogoPath);
    }

    return cstLogoInfo;
  }

  /**
   * Provides a Function to provide the logo object for a path
   *
   * @param clazz whose class loader is used to find the logo
   * @return Function to accept a path (from user or default) for the logo and attempt to return the logo object
   */
  private static Function<String, InputStream> getLogoProvider(
      Class<?> clazz) {

    return (String path) -> {
      // The resource is looked up lazily through the template class's own loader, and each call
      // opens a new stream that the caller owns.
      InputStream resourceAsStream = clazz.getClassLoader().getResourceAsStream(path);
      // A missing resource is reported by throwing rather than by returning null.
      if (resourceAsStream == null) {
        throw new RuntimeException("Logo not found at: " + path);
      }
      return resourceAsStream;
    };
  }
}
