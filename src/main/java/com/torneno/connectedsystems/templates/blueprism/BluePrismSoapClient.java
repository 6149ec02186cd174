/*
 * Sends a SOAP envelope to a Blue Prism endpoint by HTTP POST and turns the reply into a
 * BluePrismResponse. sendRequest serialises the element, attaches the caller's user name and
 * password as credentials and opens a client built for the given proxy settings. It then checks
 * the reply for HTTP errors and SOAP faults before mapping its XML into a result map through
 * BluePrismResponseMapper. Failures are returned inside the response rather than thrown.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.torneno.connectedsystems.templates.blueprism.integrations.ProxyDataConverter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class BluePrismSoapClient {

    public static final String FAULTSTRING_ELEMENT_NAME = "faultstring";
    public static final ContentType BLUEPRISM_CONTENT_TYPE = ContentType.create(ContentType.APPLICATION_XML.getMimeType(), Consts.UTF_8);

    private final Function<ProxyConfigurationData, InternalHttpClient> clientFactory;
    private final BluePrismResponseMapper bluePrismResponseMapper;

    public BluePrismSoapClient(final Function<ProxyConfigurationData, InternalHttpClient> clientFactory, BluePrismResponseMapper bluePrismResponseMapper){
        this.clientFactory = clientFactory;
        this.bluePrismResponseMapper = bluePrismResponseMapper;
    }

    public BluePrismSoapClient() {
        // Each call wraps a new InternalHttpClientBase configured from the proxy settings via
        // ProxyDataConverter.
        this.clientFactory = proxyData -> new InternalHttpClientBase(ProxyDataConverter.convert(proxyData));
        this.bluePrismResponseMapper = new BluePrismResponseMapper();
    }

    public BluePrismResponse sendRequest(Element soapXml, SoapRequestContext info, ProxyConfigurationData proxyConfigurationData){
        HttpEntity entity = createEntity(soapXml);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to whatever host and realm challenges the
        // request.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(info.getUserName(), info.getPassword()));
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);
        // Declared outside the try so that whatever was received before a failure still reaches
        // the error response; either may be null.
        HttpResponse httpResponse = null;
        String entityString = null;
        // The client is closed by try-with-resources after each request, whether it succeeds or
        // fails.
        try (InternalHttpClient client = clientFactory.apply(proxyConfigurationData)) {
            URI httpPostUri = new URI(info.getEndpoint());
            HttpPost httpPost = new HttpPost(httpPostUri);
            httpPost.setEntity(entity);
            httpResponse = client.execute(httpPost, context);
            entityString = getEntityString(httpResponse);
            // SOAP 1.1 answers a fault with HTTP 500, so a fault's body is checked for the fault, not the status.
            if (!entityString.contains(FAULTSTRING_ELEMENT_NAME)) {
                BluePrismCheckResponseErrors.checkForHttpErrors(httpResponse);
            }
            // Runs whichever branch was taken above, and comes before mapping so a fault body is
            // never parsed as a result.
            BluePrismCheckResponseErrors.checkForSoapFaultErrors(entityString);
            Map<String,Object> resultMap = getResultMap(entityString, info.getTypes());
            return new BluePrismResponse(httpResponse, entityString, resultMap);
        } catch (Exception e) {
            return new BluePrismResponse(httpResponse, entityString, e);
        }
    }

    private Map<String, Object> getResultMap(String entityString, Map<String, LocalTypeDescriptor> types) {
        Map<String,Object> resultMap = new HashMap<>();
        SAXBuilder saxBuilder = new SAXBuilder();
        // Whitespace-only text between elements is dropped so the mapper sees only meaningful
        // children.
        saxBuilder.setIgnoringBoundaryWhitespace(true);
        // These three features stop the parser from resolving external entities or loading an
        // external DTD named in the response.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A null or empty body yields an empty map rather than a parse error.
        if(!Strings.isNullOrEmpty(entityString)) {
            try {
                Reader entityReader = new StringReader(entityString);
                Document document = saxBuilder.build(entityReader);
                return bluePrismResponseMapper.mapResponse(document.getRootElement(), types);
            } catch (JDOMException | IOException e) {
                throw new IllegalStateException("Malformed SOAP response");
            }
        }
        return resultMap;
    }

    @VisibleForTesting
    HttpEntity createEntity(Element soapXml) {
        // Uses XMLOutputter's default format, and the entity is sent as application/xml in UTF-8.
        String xml = new XMLOutputter().outputString(soapXml);
        return new StringEntity(xml, BLUEPRISM_CONTENT_TYPE);
    }

    private String getEntityString(HttpResponse httpResponse) throws IOException {
        // Decodes with the charset in the response Content-Type; when none is declared,
        // EntityUtils applies its own default.
        ContentType responseContentType = ContentType.getOrDefault(httpResponse.getEntity());
        return EntityUtils.toString(httpResponse.getEntity(), responseContentType.getCharset());
    }

}
