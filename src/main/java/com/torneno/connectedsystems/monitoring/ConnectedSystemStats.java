/*
 * Counts connected systems by kind, authentication scheme, shortcut setting, version count and
 * stored size, for monitoring. Callers get a ConnectedSystemStatsBuilder, pass each
 * ConnectedSystem to addConnectedSystem, then call build to copy the counters into an immutable
 * ConnectedSystemStats whose getters expose them. Each addConnectedSystem call runs the same set
 * of independent checks, so one system can raise several counters at once, but the authentication
 * counters exclude one another. The builder also passes each system and its computed size to a
 * ConnectedSystemAggregatedStats object, which is shared by reference with every snapshot built
 * and is not copied.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.templateframework.templates.messageintegrations.MessageIntegrationUtils;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.connectedsystems.utils.SharedParameterUtil;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.nio.charset.Charset;

/**
 * Read-only result of a builder run: each primitive count reflects the systems added before build
 * was called, but the aggregated stats object stays live.
 */
public final class ConnectedSystemStats {

  private final int connectedSystemsCount;
  private final int customLogoCount;
  private final int oAuthConnectedSystemsCount;
  private final int basicAuthConnectedSystemsCount;
  private final int amlConnectedSystemsCount;
  private final int baseUrlConnectedSystemsCount;
  private final int httpConnectedSystemsCount;
  private final int openApiConnectedSystemsCount;
  private final int numberOfSdkConnectedSystems;
  private final int numberOfApacheKafkaConnectedSystems;
  private final int numberOfConnectedSystemsWithApiKeyAuthentication;
  private final int numberOfConnectedSystemsWithClientCredentialsAuthentication;
  private final int numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD;
  private final int numberOfConnectedSystemsWithGsaAuthenticationDWD;
  private final int numberOfConnectedSystemsWithAwsSigV4Authentication;
  private final int numberOfConnectedSystemsWithSBAFAuthentication;
  private final int numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders;
  /**
   * Sum of the byte lengths of each system's serialized shared parameters, kept as long because it
   * adds up int sizes over many systems.
   */
  private final long connectedSystemsTotalSize;
  /**
   * Counts each system's stored versions plus one, so it is at least the number of systems added.
   */
  private final int connectedSystemsNumberVersions;
  private final int numberOfWebserviceDataSourceShortcutConnectedSystems;
  private final int numberOfDatabaseDataSourceShortcutConnectedSystems;
  private final ConnectedSystemAggregatedStats connectedSystemAggregatedStats;

  /**
   * Primitive counters are copied here, so later builder calls do not change them, while the
   * aggregated stats field is assigned by reference and keeps reflecting further additions.
   */
  private ConnectedSystemStats(ConnectedSystemStatsBuilder builder) {
    this.connectedSystemsCount = builder.numberOfConnectedSystems;
    this.customLogoCount = builder.numberOfCustomLogos;
    this.oAuthConnectedSystemsCount = builder.numberOfOAuthConnectedSystems;
    this.basicAuthConnectedSystemsCount = builder.numberOfBasicConnectedSystems;
    this.amlConnectedSystemsCount = builder.numberOfAmlConnectedSystems;
    this.baseUrlConnectedSystemsCount = builder.numberOfbaseUrlConnectedSystems;
    this.httpConnectedSystemsCount = builder.numberOfHttpConnectedSystems;
    this.openApiConnectedSystemsCount = builder.numberOfOpenApiConnectedSystems;
    this.numberOfSdkConnectedSystems = builder.numberOfSdkConnectedSystems;
    this.numberOfApacheKafkaConnectedSystems = builder.numberOfApacheKafkaConnectedSystems;
    this.numberOfConnectedSystemsWithApiKeyAuthentication =
        builder.numberOfConnectedSystemsWithApiKeyAuthentication;
    this.numberOfConnectedSystemsWithClientCredentialsAuthentication =
        builder.numberOfConnectedSystemsWithClientCredentialsAuthentication;
    this.numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD =
        builder.numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD;
    this.numberOfConnectedSystemsWithGsaAuthenticationDWD =
        builder.numberOfConnectedSystemsWithGsaAuthenticationDWD;
    this.numberOfConnectedSystemsWithAwsSigV4Authentication =
        builder.numberOfConnectedSystemsWithAwsSigV4Authentication;
    this.numberOfConnectedSystemsWithSBAFAuthentication =
        builder.numberOfConnectedSystemsWithSBAFAuthentication;
    this.numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders =
        builder.numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders;
    this.connectedSystemsTotalSize = builder.connectedSystemsTotalSize;
    this.connectedSystemsNumberVersions = builder.numberOfConnectedSystemVersions;
    this.connectedSystemAggregatedStats = builder.connectedSystemAggregatedStats;
    this.numberOfWebserviceDataSourceShortcutConnectedSystems =
        builder.numberOfWebserviceDataSourceShortcutConnectedSystems;
    this.numberOfDatabaseDataSourceShortcutConnectedSystems =
        builder.numberOfDatabaseDataSourceShortcutConnectedSystems;
  }

  public int getConnectedSystemsCount() {
    return connectedSystemsCount;
  }

  public int getCustomLogoCount() {
    return customLogoCount;
  }

  public int getOAuthConnectedSystemsCount() {
    return oAuthConnectedSystemsCount;
  }

  public int getBasicAuthConnectedSystemsCount() {
    return basicAuthConnectedSystemsCount;
  }

  public int getAmlConnectedSystemsCount() {
    return amlConnectedSystemsCount;
  }

  public int getBaseUrlConnectedSystemsCount() {
    return baseUrlConnectedSystemsCount;
  }

  public int getHttpConnectedSystemsCount() {
    return httpConnectedSystemsCount;
  }

  public int getOpenApiConnectedSystemsCount() {
    return openApiConnectedSystemsCount;
  }

  public long getConnectedSystemsTotalSize() {
    return connectedSystemsTotalSize;
  }

  public int getConnectedSystemsNumberVersions() {
    return connectedSystemsNumberVersions;
  }

  public int getNumberOfSdkConnectedSystems() {
    return numberOfSdkConnectedSystems;
  }

  public int getNumberOfApacheKafkaConnectedSystems() {
    return numberOfApacheKafkaConnectedSystems;
  }

  public int getNumberOfConnectedSystemsWithApiKeyAuthentication() {
    return numberOfConnectedSystemsWithApiKeyAuthentication;
  }

  public int getNumberOfConnectedSystemsWithClientCredentialsAuthentication() {
    return numberOfConnectedSystemsWithClientCredentialsAuthentication;
  }

  /**
   * The public name spells out domain-wide delegation, while the field and the toString label use
   * the DWD abbreviation.
   */
  public int getNumberOfConnectedSystemsWithGsaAuthenticationWithoutDomainWideDelegation() {
    return numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD;
  }

  public int getNumberOfConnectedSystemsWithGsaAuthenticationWithDomainWideDelegation() {
    return numberOfConnectedSystemsWithGsaAuthenticationDWD;
  }

  public int getNumberOfConnectedSystemsWithAwsSigV4Authentication() {
    return numberOfConnectedSystemsWithAwsSigV4Authentication;
  }

  public int getNumberOfConnectedSystemsWithSBAFAuthentication() {
    return numberOfConnectedSystemsWithSBAFAuthentication;
  }

  public int getNumberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders() {
    return numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders;
  }

  public int getNumberOfWebserviceDataSourceShortcutConnectedSystems() {
    return numberOfWebserviceDataSourceShortcutConnectedSystems;
  }

  public int getNumberOfDatabaseDataSourceShortcutConnectedSystems() {
    return numberOfDatabaseDataSourceShortcutConnectedSystems;
  }

  public ConnectedSystemAggregatedStats getAggregatedStats() {
    return connectedSystemAggregatedStats;
  }

  @Override
  public String toString() {
    // Labels do not always match the field names: the basic count prints as
    // basicConnectedSystemsCount and the SBAF count as
    // numberOfConnectedSystemsWithSamlBearerAssertionAuthentication, so anything reading these
    // logs must match the labels.
    return "ConnectedSystemStats ["
        + "connectedSystemsCount="
        + connectedSystemsCount
        + ", customLogoCount="
        + customLogoCount
        + ", oAuthConnectedSystemsCount="
        + oAuthConnectedSystemsCount
        + ", basicConnectedSystemsCount="
        + basicAuthConnectedSystemsCount
        + ", amlConnectedSystemCount="
        + amlConnectedSystemsCount
        + ", baseUrlConnectedSystemsCount="
        + baseUrlConnectedSystemsCount
        + ", httpConnectedSystemsCount="
        + httpConnectedSystemsCount
        + ", openApiConnectedSystemsCount="
        + openApiConnectedSystemsCount
        + ", connectedSystemsTotalSize(bytes)="
        + connectedSystemsTotalSize
        + ", connectedSystemsNumberVersions="
        + connectedSystemsNumberVersions
        + ", numberOfSdkConnectedSystems="
        + numberOfSdkConnectedSystems
        + ", numberOfApacheKafkaConnectedSystems="
        + numberOfApacheKafkaConnectedSystems
        + ", numberOfConnectedSystemsWithApiKeyAuthentication="
        + numberOfConnectedSystemsWithApiKeyAuthentication
        + ", numberOfConnectedSystemsWithClientCredentialsAuthentication="
        + numberOfConnectedSystemsWithClientCredentialsAuthentication
        + ", numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD="
        + numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD
        + ", numberOfConnectedSystemsWithGsaAuthenticationWithDWD="
        + numberOfConnectedSystemsWithGsaAuthenticationDWD
        + ", numberOfConnectedSystemsWithAwsSigV4Authentication="
        + numberOfConnectedSystemsWithAwsSigV4Authentication
        + ", numberOfConnectedSystemsWithSamlBearerAssertionAuthentication="
        + numberOfConnectedSystemsWithSBAFAuthentication
        + ", numberOfWebserviceDataSourceShortcutConnectedSystems="
        + numberOfWebserviceDataSourceShortcutConnectedSystems
        + ", numberOfDatabaseDataSourceShortcutConnectedSystems="
        + numberOfDatabaseDataSourceShortcutConnectedSystems
        + "]";
  }

  /**
   * Every counter starts at zero and only grows; build can be called at any point, even before any
   * system is added, and called again later for a newer snapshot.
   */
  public static class ConnectedSystemStatsBuilder {

    private int numberOfConnectedSystems = 0;
    private int numberOfCustomLogos = 0;
    private int numberOfOAuthConnectedSystems = 0;
    private int numberOfBasicConnectedSystems = 0;
    private int numberOfAmlConnectedSystems = 0;
    private int numberOfbaseUrlConnectedSystems = 0;
    private int numberOfHttpConnectedSystems = 0;
    private int numberOfOpenApiConnectedSystems = 0;
    private int numberOfSdkConnectedSystems = 0;
    private int numberOfApacheKafkaConnectedSystems = 0;
    private int numberOfConnectedSystemsWithApiKeyAuthentication = 0;
    private int numberOfConnectedSystemsWithClientCredentialsAuthentication = 0;
    private int numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD = 0;
    private int numberOfConnectedSystemsWithGsaAuthenticationDWD = 0;
    private int numberOfConnectedSystemsWithAwsSigV4Authentication = 0;
    private int numberOfConnectedSystemsWithSBAFAuthentication = 0;
    private int numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders = 0;
    private long connectedSystemsTotalSize = 0L;
    private int numberOfConnectedSystemVersions = 0;
    private int numberOfWebserviceDataSourceShortcutConnectedSystems = 0;
    private int numberOfDatabaseDataSourceShortcutConnectedSystems = 0;
    /**
     * Created eagerly and public, so this one instance receives every add call and is handed to
     * each snapshot built from this builder.
     */
    public ConnectedSystemAggregatedStats connectedSystemAggregatedStats =
        new ConnectedSystemAggregatedStats();

    public static ConnectedSystemStatsBuilder builder() {
      return new ConnectedSystemStatsBuilder();
    }

    /**
     * Increments the total once per call, then runs each category check. The size is computed once
     * and reused for both the byte total and the aggregated stats, so the two agree. For example,
     * an OpenAPI system with a logo and OAuth raises the total, logo, OAuth and OpenAPI counters,
     * but not HTTP (exact match on system.http) or SDK (system.http prefix). Returns this for
     * chaining.
     */
    public ConnectedSystemStatsBuilder addConnectedSystem(ConnectedSystem cs) {
      numberOfConnectedSystems++;
      updateNumberOfCustomLogos(cs);
      updateNumberOfAuthenticatedSystems(cs);
      updateNumberOfAmlConnectedSystems(cs);
      updateNumberOfBaseUrls(cs);
      updateNumberOfHttpConnectedSystems(cs);
      updatedNumberOfOpenApiConnectedSystems(cs);
      updatedNumberOfConnectedSystemVersions(cs);
      updateNumberOfSdkConnectedSystems(cs);
      updateNumberOfApacheKafkaConnectedSystems(cs);
      updateNumberOfShortcuts(cs);
      int csSize = calculateConnectedSystemSize(cs);
      updateTotalConnectedSystemSize(csSize);
      updateConnectedSystemAggregatedData(cs, csSize);

      return this;
    }

    private void updateNumberOfShortcuts(ConnectedSystem cs) {
      Boolean isRtdShortcutEnabled = cs.getEnableRtdShortcut();
      String integrationType = cs.getIntegrationType();

      // The flag is unboxed only after the null check, which avoids a NullPointerException; a null
      // integration type, or a flag that is null or false, counts toward neither shortcut counter.
      if (isRtdShortcutEnabled != null && isRtdShortcutEnabled && integrationType != null) {
        // Only a type beginning with plugin.[DataSource]. counts as a database shortcut; any other
        // non-null type, HTTP included, goes to the web service counter.
        if (integrationType.startsWith("plugin.[DataSource].")) {
          numberOfDatabaseDataSourceShortcutConnectedSystems++;
        } else {
          numberOfWebserviceDataSourceShortcutConnectedSystems++;
        }
      }
    }

    private void updateNumberOfAmlConnectedSystems(ConnectedSystem cs) {
      // Exact string match with the constant first, so a null type does not throw.
      if ("system.aws.ml".equals(cs.getIntegrationType())) {
        numberOfAmlConnectedSystems++;
      }
    }

    /**
     * The else-if chain makes these counters mutually exclusive: a system is counted under the
     * first scheme it matches in this order, and a system matching none adds to no authentication
     * counter. Reordering the checks changes the counts wherever the predicates overlap.
     */
    private void updateNumberOfAuthenticatedSystems(ConnectedSystem cs) {
      if (ConnectedSystemAuthUtil.isOAuth(cs)) {
        numberOfOAuthConnectedSystems++;
      } else if (ConnectedSystemAuthUtil.isBasic(cs)) {
        numberOfBasicConnectedSystems++;
      } else if (ConnectedSystemAuthUtil.isApiKey(cs)) {
        numberOfConnectedSystemsWithApiKeyAuthentication++;
      } else if (ConnectedSystemAuthUtil.isOAuthClientCredential(cs)) {
        numberOfConnectedSystemsWithClientCredentialsAuthentication++;
      } else if (ConnectedSystemAuthUtil.isGoogleServiceAccount(cs)) {
        // Google service account systems are split in two, so the DWD and non-DWD counters
        // together give the total for that scheme.
        if (ConnectedSystemAuthUtil.isDomainWideDelegationChecked(cs)) {
          numberOfConnectedSystemsWithGsaAuthenticationDWD++;
        } else {
          numberOfConnectedSystemsWithGsaAuthenticationWithoutDWD++;
        }
      } else if (ConnectedSystemAuthUtil.isAws4Auth(cs)) {
        numberOfConnectedSystemsWithAwsSigV4Authentication++;
      } else if (ConnectedSystemAuthUtil.isOAuthSamlBearerAssertionAsAuthzGrant(cs)) {
        numberOfConnectedSystemsWithSBAFAuthentication++;
        // Custom-header systems are a subset already counted in the SBAF counter. The cast
        // requires the auth details value to be a Dictionary; otherwise a ClassCastException
        // escapes addConnectedSystem, and the counters updated earlier in that call stay
        // incremented.
        if (ConnectedSystemAuthUtil.hasCustomHeaders(
            (Dictionary) ConnectedSystemAuthUtil.getAuthDetailsFromCS(cs).getValue())) {
          numberOfConnectedSystemsWithSBAFAuthenticationWithCustomHeaders++;
        }
      }
    }

    private void updateNumberOfCustomLogos(ConnectedSystem cs) {
      // Any non-null logo id counts as a custom logo.
      if (cs.getLogoId() != null) {
        numberOfCustomLogos++;
      }
    }

    private void updateNumberOfBaseUrls(ConnectedSystem cs) {
      // Counts systems whose shared parameters yield a non-null base URL.
      if (SharedParameterUtil.getBaseUrl(cs) != null) {
        numberOfbaseUrlConnectedSystems++;
      }
    }

    private void updateNumberOfHttpConnectedSystems(ConnectedSystem cs) {
      // Exact match, so system.http.openapi is not counted here.
      if ("system.http".equals(cs.getIntegrationType())) {
        numberOfHttpConnectedSystems++;
      }
    }

    private void updatedNumberOfOpenApiConnectedSystems(ConnectedSystem cs) {
      // Counted apart from plain HTTP because the HTTP check uses equals rather than a prefix.
      if ("system.http.openapi".equals(cs.getIntegrationType())) {
        numberOfOpenApiConnectedSystems++;
      }
    }

    /**
     * Size is the byte length of the shared parameters' string form after conversion to a Value,
     * encoded with the JVM default charset, so the same data can measure differently on JVMs with
     * different defaults; in UTF-8 ten ASCII characters take 10 bytes, but a non-ASCII character
     * takes more than one. No shared parameters gives 0.
     */
    private int calculateConnectedSystemSize(ConnectedSystem cs) {
      TypedValue sharedParameters = cs.getSharedConfigParameters();

      // determine number of bytes connected_system.shared_parameters takes up
      if (sharedParameters != null) {
        Value<Object> value = API.typedValueToValue(sharedParameters);
        String serializedSharedParameters = value.toString();
        byte[] bytes = serializedSharedParameters.getBytes(Charset.defaultCharset());
        return bytes.length;
      }
      return 0;
    }

    private void updatedNumberOfConnectedSystemVersions(ConnectedSystem cs) {
      // Adds the stored version count plus one and treats null as zero stored versions: 3 adds 4,
      // null adds 1. The compound assignment narrows the long result back to int.
      numberOfConnectedSystemVersions +=
          cs.getNumberOfVersions() == null ? 1L : cs.getNumberOfVersions().longValue() + 1L;
    }

    /**
     * Any type without the "system.http" prefix counts as SDK, including "system.aws.ml". A null
     * integration type is not counted.
     */
    private void updateNumberOfSdkConnectedSystems(ConnectedSystem cs) {
      String integrationType = cs.getIntegrationType();
      if (integrationType != null && !integrationType.startsWith("system.http")) {
        numberOfSdkConnectedSystems++;
      }
    }

    private void updateNumberOfApacheKafkaConnectedSystems(ConnectedSystem cs) {
      // Kafka detection is left entirely to the message-integration helper, which receives the raw
      // integration type, possibly null.
      if (MessageIntegrationUtils.isKafkaConnectedSystem(cs.getIntegrationType())) {
        numberOfApacheKafkaConnectedSystems++;
      }
    }

    private void updateTotalConnectedSystemSize(int csSize) {
      // Summed as long so that many large systems do not overflow the int range.
      connectedSystemsTotalSize += csSize;
    }

    private void updateConnectedSystemAggregatedData(ConnectedSystem cs, int csSize) {
      connectedSystemAggregatedStats.add(cs, csSize);
    }

    /**
     * Each call creates a new snapshot from the current counters, and the builder stays usable
     * afterwards.
     */
    public ConnectedSystemStats build() {
      return new ConnectedSystemStats(this);
    }
  }
}
