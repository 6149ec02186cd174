/*
 * Fetches data from a Blue Prism server over a caller-supplied InternalHttpClient: the HTML
 * listing of its web services and the WSDL document of one selected process or object. Every URL
 * is built from the host by formatWebservice, which yields "<host>/ws/". A WSDL URL appends the
 * last path segment of the selected URL to that base. getWsdlResult parses the WSDL into type and
 * property descriptors and reports every failure as an error result, while getWsdl returns the raw
 * Document and throws instead. close closes the wrapped client, so an instance is meant for a
 * single try-with-resources scope.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.torneno.connectedsystems.templates.blueprism.action.MissingWsdlException;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.BluePrismHtmlParser;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.HtmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class BluePrismClient implements AutoCloseable {
    private final InternalHttpClient client;

    private final BluePrismHtmlParser bluePrismHtmlParser;
    /**
     * Parses the WSDL's type definitions into LocalTypeDescriptors; getWsdlResult always passes
     * null as its second argument.
     */
    private BluePrismTypeParser prismProcessSoapParser = new BluePrismTypeParser();
    private BluePrismPartMapper bluePrismPartMapper = new BluePrismPartMapper();

    public BluePrismClient(InternalHttpClient client) {
        this.client = client;
        bluePrismHtmlParser = new BluePrismHtmlParser();
    }

    public static BluePrismClient create(InternalHttpClient internalHttpClient) {
        return new BluePrismClient(internalHttpClient);
    }

    /**
     * For a URL directed at a selected object or process, send a get request for its wsdl file and derive its
     * inputs/outputs.
     *
     */
    public WsdlResult getWsdlResult(String host, String selectedProcessUrl) {
        String urlToWsdlFile = getPathToWsdl(host, selectedProcessUrl);
        try {
            URIBuilder uriBuilder = new URIBuilder(urlToWsdlFile);
            HttpRequestBase getWsdlRequest = new HttpGet(uriBuilder.build());
            HttpResponse response = client.execute(getWsdlRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream wsdl = response.getEntity().getContent();
                Document definition = getWsdlDefinition(wsdl);
                // Types and parts are both read from the same parsed Document, so the WSDL is
                // fetched and parsed only once.
                List<LocalTypeDescriptor> localTypeDescriptors = prismProcessSoapParser.parseTypes(definition, null);
                List<PropertyDescriptor> parts = bluePrismPartMapper.getPropertyDescriptorsForProcess(definition);
                return WsdlResult.createSuccess(parts, localTypeDescriptors);
            } else {
                // Any status other than 200 yields an error result that carries the code, for
                // example "WSDL not found: 404".
                return WsdlResult.createError(Collections.singletonList("WSDL not found: " + statusCode));
            }
        } catch (URISyntaxException | IOException | JDOMException e) {
            // URI, I/O and XML parse failures all collapse into one fixed message, and the
            // exception detail is not passed on.
            return WsdlResult.createError(Collections.singletonList("An error occured"));
        }
    }

    /**
     * Same request as getWsdlResult, but returns the parsed WSDL itself and signals a non-200
     * status as a MissingWsdlException that holds the status code.
     */
    public Document getWsdl(String host, String selectedObjectUrl) throws JDOMException, IOException, URISyntaxException, MissingWsdlException {
        String urlToWsdlFile = getPathToWsdl(host, selectedObjectUrl);
        URIBuilder uriBuilder = new URIBuilder(urlToWsdlFile);
        HttpRequestBase getWsdlRequest = new HttpGet(uriBuilder.build());
        HttpResponse response = client.execute(getWsdlRequest);
        int statusCode = response.getStatusLine().getStatusCode();
        if (response.getStatusLine().getStatusCode() == 200) {
            InputStream wsdlAsStream = response.getEntity().getContent();
            return getWsdlDefinition(wsdlAsStream);
        } else {
            throw new MissingWsdlException(statusCode);
        }
    }

    /**
     * getProcessInfo and getObjectInfo fetch the same listing page and differ only in which parser
     * method extracts entries from it.
     */
    public List<ProcessOrObjectInfo> getProcessInfo(String host) throws BluePrismHttpException, IOException, JDOMException, URISyntaxException, HtmlParseException {
        String html = getHtml(host);
        return bluePrismHtmlParser.processInfo(html);
    }

    public List<ProcessOrObjectInfo> getObjectInfo(String host) throws BluePrismHttpException, IOException, JDOMException, URISyntaxException, HtmlParseException {
        String html = getHtml(host);
        return bluePrismHtmlParser.objectInfo(html);
    }

    /**
     * Fetches "<host>/ws/" and throws BluePrismHttpException on any non-200 status. The body is
     * read with the single-argument IOUtils.toString, which decodes it using the platform default
     * charset.
     */
    private String getHtml(String host) throws URISyntaxException, IOException, BluePrismHttpException {
        String webservice = formatWebservice(host);
        URIBuilder uriBuilder = new URIBuilder(webservice);
        HttpRequestBase httpRequestBase = new HttpGet(uriBuilder.build());
        HttpResponse response = client.execute(httpRequestBase);
        checkForHttpErrors(response);
        InputStream content = response.getEntity().getContent();
        return IOUtils.toString(content);
    }

    /**
     * Boundary whitespace is ignored, so whitespace-only text between elements does not appear as
     * content nodes for the type and part parsers.
     */
    public static Document getWsdlDefinition(InputStream inputStream) throws JDOMException, IOException {
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setIgnoringBoundaryWhitespace(true);
        // Do not resolve external entities or DTDs from the remote document
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxBuilder.build(inputStream);
    }

    private String getPathToWsdl(String host, String selectedProcessUrl) {
        String webservice = formatWebservice(host);
        // If the URL has no '/', lastIndexOf returns -1 and the whole string is used as the file
        // name.
        int indexBeforeWsdl = selectedProcessUrl.lastIndexOf('/');
        String wsdlFileName = selectedProcessUrl.substring(indexBeforeWsdl + 1);
        return webservice + wsdlFileName;
    }

    private String formatWebservice(String host) {
        //Strip trailing slashes before appending the web service path.
        if (host.lastIndexOf('/') == host.length() - 1) {
            host = host.replaceAll("/+$", "");
        }
        return String.format("%s/ws/", host);
    }

    /**
     * Applies the same rule as BluePrismCheckResponseErrors.checkForHttpErrors: only status 200
     * passes.
     */
    private void checkForHttpErrors(HttpResponse httpResponse) throws BluePrismHttpException {
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() != 200) {
            throw BluePrismHttpException.create(httpResponse);
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
