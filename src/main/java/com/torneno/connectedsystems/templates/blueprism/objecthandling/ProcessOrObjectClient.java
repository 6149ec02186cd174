/*
 * Fetches the object list from a Blue Prism host and wraps it in a GetProcessesOrObjectResult. The
 * host URL is first checked for a well-formed http or https address. A BluePrismClient is then
 * built from the context's proxy settings through the factory and asked for the object info.
 * Failures of the listed exception types come back as error results carrying localized messages
 * rather than propagating.
 */
package com.torneno.connectedsystems.templates.blueprism.objecthandling;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.torneno.connectedsystems.templates.blueprism.BluePrismClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismConnectionErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismLocalizer;
import com.torneno.connectedsystems.templates.blueprism.ProcessOrObjectInfo;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.integrations.ProxyDataConverter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.function.Function;

import org.jdom2.JDOMException;

/** Used to get the Blue Prism process and object information. */
public class ProcessOrObjectClient {

    /**
     * Maps the execution context's proxy settings to a ready client, so another client source can
     * be supplied through the first constructor.
     */
    private final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory;

    public ProcessOrObjectClient(
            Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory) {
        this.bluePrismClientFactory = bluePrismClientFactory;
    }

    public ProcessOrObjectClient() {
        // The default factory builds each client on an InternalHttpClientBase configured with the
        // proxy data after ProxyDataConverter converts it.
        bluePrismClientFactory =
                (proxyData) ->
                        BluePrismClient.create(
                                new InternalHttpClientBase(ProxyDataConverter.convert(proxyData)));
    }

    public GetProcessesOrObjectResult getBluePrismObjectInfo(
            ExecutionContext executionContext, String host, BluePrismLocalizer localizer) {
        ProxyConfigurationData proxyConfigurationData =
                executionContext.getProxyConfigurationData();
        // Validating before creating the client means a bad host returns an error without opening
        // a client.
        GetProcessesOrObjectResult getObjectError = getObjectError(host, localizer);
        if (getObjectError != null) {
            return getObjectError;
        }
        // try-with-resources closes the client once the call finishes, including when it throws.
        try (BluePrismClient bluePrismClient =
                bluePrismClientFactory.apply(proxyConfigurationData)) {
            final List<ProcessOrObjectInfo> objectInfo = bluePrismClient.getObjectInfo(host);
            return GetProcessesOrObjectResult.createSuccess(objectInfo);
        } catch (URISyntaxException
                | JDOMException
                | IOException
                | BluePrismHttpException
                | IllegalArgumentException
                | HtmlParseException e) {
            // Connection errors are worded for the designer's locale from the execution context,
            // while host validation errors use the localizer that is passed in.
            String errorMessage =
                    new BluePrismConnectionErrorFactory(executionContext.getDesignerLocale())
                            .getErrorMessage(e);
            return GetProcessesOrObjectResult.createError(errorMessage);
        }
    }

    private GetProcessesOrObjectResult getObjectError(
            String host, BluePrismLocalizer localizer) {
        try {
            URL url = new URL(host);

            String protocol = url.getProtocol();
            if (!("http".equals(protocol) || "https".equals(protocol))) {
                return GetProcessesOrObjectResult.createError(
                        localizer.getText("error.connection.hostUrlIllegalProtocol"));
            }
        } catch (MalformedURLException e) {
            return GetProcessesOrObjectResult.createError(
                    localizer.getText("error.connection.hostUrlMalformed"));
        }
        return null;
    }
}
