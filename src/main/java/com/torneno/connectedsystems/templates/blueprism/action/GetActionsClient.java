/*
 * Fetches the WSDL for one named object and turns its operations into a list of choices. Failures
 * come back as a result that holds one localized error message, not as an exception. Each call
 * applies the client factory to the execution context's proxy settings, fetches the document and
 * passes it to the part mapper. Either outcome is wrapped in a GetActionsResult.
 */
package com.torneno.connectedsystems.templates.blueprism.action;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.torneno.connectedsystems.templates.blueprism.BluePrismClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismConnectionErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismPartMapper;
import com.torneno.connectedsystems.templates.blueprism.integrations.ProxyDataConverter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public class GetActionsClient {

  /**
   * Applied once per getActions call. The client it returns lives only for that call.
   */
  private final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory;

  private BluePrismPartMapper bluePrismPartMapper;

  /**
   * Lets callers supply their own factory and mapper in place of the default wiring.
   */
  public GetActionsClient(Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory,
      BluePrismPartMapper bluePrismPartMapper) {
    this.bluePrismClientFactory = bluePrismClientFactory;
    this.bluePrismPartMapper = bluePrismPartMapper;
  }

  /**
   * Default wiring: each client sits on an HTTP client built from the proxy data, after
   * ProxyDataConverter converts it.
   */
  public GetActionsClient() {
    this.bluePrismClientFactory = proxyData ->
        BluePrismClient.create(new InternalHttpClientBase(ProxyDataConverter.convert(proxyData)));
    this.bluePrismPartMapper = new BluePrismPartMapper();
  }

  public GetActionsResult getActions(ExecutionContext executionContext,
      String wsdlEndpoint, String objectName) {
    // Try-with-resources closes the client on both the success path and the error path.
    try (BluePrismClient bluePrismClient = bluePrismClientFactory
        .apply(executionContext.getProxyConfigurationData())) {
      Document wsdl = bluePrismClient.getWsdl(wsdlEndpoint, objectName);
      List<Choice> actions = bluePrismPartMapper.getOperationsAsChoices(wsdl);
      return GetActionsResult.forSuccess(actions);
    } catch (IOException | JDOMException | URISyntaxException | MissingWsdlException e) {
      String errorMessage = new BluePrismConnectionErrorFactory(executionContext.getDesignerLocale()).getErrorMessage(e);
      return GetActionsResult.forError(Collections.singletonList(errorMessage));
    }
  }

}
