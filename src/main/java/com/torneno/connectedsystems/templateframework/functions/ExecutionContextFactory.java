/*
 * Assembles ExecutionContext objects from services held in fields plus values supplied on each
 * call. Both public methods lead into one private method. That method picks the designer locale,
 * chooses a document download service and fills an ExecutionContextBuilder. The child variant
 * first looks up the caller's access to the connected system and, for OAuth connections, an access
 * token. The attempt number is never set here, so built contexts keep the builder's default of 1.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

public class ExecutionContextFactory {

  private final ConnectedSystemService connectedSystemService;
  private final ProxyConfigurationData proxyConfigurationData;
  private final CstOAuthTokenService cstOAuthTokenService;
  private final Supplier<DocumentDownloadService> documentDownloadServiceSupplier;
  private final PluginConfigurationFactory pluginConfigurationFactory;
  private final DataSourceConnectionTester dataSourceConnectionTester;
  private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;

  public ExecutionContextFactory(ConnectedSystemService connectedSystemService,
                                 ProxyConfigurationData proxyConfigurationData,
                                 CstOAuthTokenService cstOAuthTokenService,
                                 Supplier<DocumentDownloadService> documentDownloadServiceSupplier,
                                 PluginConfigurationFactory pluginConfigurationFactory,
                                 DataSourceConnectionTester dataSourceConnectionTester,
                                 ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    this.connectedSystemService = connectedSystemService;
    // Proxy data is the only constructor argument checked for null; every context built receives
    // it.
    this.proxyConfigurationData = Objects.requireNonNull(proxyConfigurationData, "Proxy data should never be null");
    this.cstOAuthTokenService = cstOAuthTokenService;
    this.documentDownloadServiceSupplier = documentDownloadServiceSupplier;
    this.pluginConfigurationFactory = pluginConfigurationFactory;
    this.dataSourceConnectionTester = dataSourceConnectionTester;
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
  }

  public ExecutionContext getExecutionContextForConnectedSystem(Session executionSession,
                                                                String connectedSystemTemplateId,
                                                                boolean isDiagnosticsEnabled) {
    // A connected system execution always reports access as true, carries no token and cannot
    // receive documents, so it gets the throwing download service. The template id still selects
    // the plugin configuration.
    return getExecutionContext(executionSession, connectedSystemTemplateId, true, null, isDiagnosticsEnabled, false);
  }

  public ExecutionContext getExecutionContextForConnectedSystemChild(Session executionSession,
                                                                     ConnectedSystemData connectedSystemData,
                                                                     boolean isDiagnosticsEnabled,
                                                                     boolean connectionIsOAuthType,
                                                                     boolean canReceiveDocuments)
    throws CstOAuthTokenServiceException {
    // Without connected system data, the context gets a null template id, no access and no token,
    // and neither service is queried.
    if (connectedSystemData == null) {
      return getExecutionContext(executionSession, null, false, null, isDiagnosticsEnabled, canReceiveDocuments);
    }
    boolean hasAccessToConnectedSystem = connectedSystemService.getHasAccessToConnectedSystem(connectedSystemData.getId());
    // The token lookup runs only for OAuth connections, and its CstOAuthTokenServiceException
    // propagates to the caller. Other connections leave the token null, which the context exposes
    // as an empty Optional.
    String accessToken = connectionIsOAuthType
        ? cstOAuthTokenService.getAccessToken(connectedSystemData.getUuid())
        : null;
    return getExecutionContext(executionSession, connectedSystemData.getConnectedSystemTemplateId(), hasAccessToConnectedSystem, accessToken, isDiagnosticsEnabled, canReceiveDocuments);
  }

  private ExecutionContext getExecutionContext(Session executionSession,
                                               String connectedSystemTemplateId,
                                               boolean hasAccessToConnectedSystem,
                                               String accessToken,
                                               boolean isDiagnosticsEnabled,
                                               boolean canReceiveDocuments) {
    // A null session falls back to Locale.US.
    Locale designerLocale = executionSession == null ? Locale.US : executionSession.getLocale();
    final DocumentDownloadService documentDownloadService = getDocumentDownloadService(canReceiveDocuments);
    // Every context gets the same proxy data and connection tester. The plugin configuration is
    // looked up on each call by template id, which may be null. Autoscale follows isEPExEnabled()
    // on the feature toggles, read at the time of each call.
    final ExecutionContextBuilder executionContextBuilder = ExecutionContextBuilder.get()
        .designerLocale(designerLocale)
        .diagnosticsEnabled(isDiagnosticsEnabled)
        .hasAccessToConnectedSystem(hasAccessToConnectedSystem)
        .proxyConfigurationData(proxyConfigurationData)
        .accessToken(accessToken)
        .documentDownloadService(documentDownloadService)
        .pluginConfiguration(pluginConfigurationFactory.getConfiguration(connectedSystemTemplateId))
        .dataSourceConnectionTester(dataSourceConnectionTester)
        .setIsAutoscaleEnabled(connectedSystemFeatureToggles.isEPExEnabled());

    return executionContextBuilder
        .build();
  }

  private DocumentDownloadService getDocumentDownloadService(boolean canReceiveDocuments) {
    final DocumentDownloadService documentDownloadService;
    if (canReceiveDocuments) {
      // The supplier is queried once for each context that can receive documents, not once at
      // construction.
      documentDownloadService = documentDownloadServiceSupplier.get();
    } else {
      // Otherwise a lambda is used whose every call throws UnsupportedOperationException. Callers
      // therefore get a non-null service, and the error appears only when a download is attempted.
      documentDownloadService = (content, folderId, filename) -> {
        throw new UnsupportedOperationException("Document download is only supported on calls to the execute() method of \"WRITE\" IntegrationTemplates");
      };
    }
    return documentDownloadService;
  }
}
