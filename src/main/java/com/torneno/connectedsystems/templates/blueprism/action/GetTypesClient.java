/*
 * For one operation of a named object, fetches the object's WSDL and derives two things from it:
 * the local type descriptors and the property descriptors for that operation. A single fetched
 * document serves both the type parser and the part mapper. Errors are reduced to one localized
 * message, as in GetActionsClient. Each call creates its own client from the context's proxy
 * settings and closes it before returning.
 */
package com.torneno.connectedsystems.templates.blueprism.action;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.torneno.connectedsystems.templates.blueprism.BluePrismClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismConnectionErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismPartMapper;
import com.torneno.connectedsystems.templates.blueprism.BluePrismTypeParser;
import com.torneno.connectedsystems.templates.blueprism.integrations.ProxyDataConverter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public class GetTypesClient {

  /**
   * Applied once per call to build a client that is closed when getTypes returns.
   */
  private final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory;

  private final BluePrismPartMapper bluePrismPartMapper;
  private final BluePrismTypeParser bluePrismTypeParser;

  public GetTypesClient(Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory,
      BluePrismPartMapper bluePrismPartMapper, BluePrismTypeParser bluePrismTypeParser) {
    this.bluePrismClientFactory = bluePrismClientFactory;
    this.bluePrismPartMapper = bluePrismPartMapper;
    this.bluePrismTypeParser = bluePrismTypeParser;
  }

  /**
   * Default wiring: builds the HTTP client from the converted proxy data, plus fresh parser and
   * mapper instances.
   */
  public GetTypesClient() {
    this.bluePrismClientFactory = proxyData ->
        BluePrismClient.create(new InternalHttpClientBase(ProxyDataConverter.convert(proxyData)));
    this.bluePrismPartMapper = new BluePrismPartMapper();
    this.bluePrismTypeParser = new BluePrismTypeParser();
  }

  public GetTypesResult getTypes(ExecutionContext executionContext,
      String wsdlEndpoint, String objectName, String opName) {
    try (BluePrismClient bluePrismClient = bluePrismClientFactory
        .apply(executionContext.getProxyConfigurationData())) {
      Document wsdl = bluePrismClient.getWsdl(wsdlEndpoint, objectName);
      // Both this step and the next read the same document with the same operation name, so the
      // WSDL is fetched only once.
      List<LocalTypeDescriptor> types = bluePrismTypeParser.parseTypes(wsdl, opName);
      List<PropertyDescriptor> properties = bluePrismPartMapper.getPropertyDescriptorsForAction(wsdl, opName);
      return GetTypesResult.forSuccess(types, properties);
    } catch (IOException | JDOMException | URISyntaxException | MissingWsdlException e) {
      String errorMessage = new BluePrismConnectionErrorFactory(executionContext.getDesignerLocale()).getErrorMessage(e);
      return GetTypesResult.forError(Collections.singletonList(errorMessage));
    }
  }

}
