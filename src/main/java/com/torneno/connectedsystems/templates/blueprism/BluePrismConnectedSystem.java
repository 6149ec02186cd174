/*
 * Defines the Blue Prism connected system template: a configuration form with username, encrypted
 * password and host URL fields, and a connection test. Labels are localized for the designer
 * locale on each call. testConnection rejects a blank host or one without an http/https scheme,
 * then fetches the server's process listing through a BluePrismClient. The client comes from an
 * injectable factory that receives the proxy settings. Any failure is turned into a localized
 * result by BluePrismConnectionErrorFactory.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.integrations.ProxyDataConverter;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.HtmlParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;

import org.jdom2.JDOMException;

@TemplateId(name = "bluePrismConnectedSystem")
public class BluePrismConnectedSystem extends SimpleTestableConnectedSystemTemplate {

	/**
	 * Keys under which the form stores its values; testConnection reads HOST_KEY back by this
	 * name.
	 */
	public static final String HOST_KEY = "host";
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";

	/**
	 * Builds a client from the execution context's proxy data, so a caller can supply a substitute
	 * client in place of a real HTTP one.
	 */
	private final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory;
	/**
	 * Reassigned on every getConfiguration and testConnection call, so it reflects the locale of
	 * the most recent call on this instance.
	 */
	private BluePrismLocalizer bluePrismLocalizer;

	public BluePrismConnectedSystem() {
		// The default factory converts the platform proxy data and wraps it in an
		// InternalHttpClientBase.
		this(proxy -> new BluePrismClient(new InternalHttpClientBase(ProxyDataConverter.convert(proxy))));
	}

	public BluePrismConnectedSystem(
		Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory) {
		this.bluePrismClientFactory = bluePrismClientFactory;
	}

	@Override
	protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration,
		ExecutionContext executionContext) {
		Locale designerLocale = executionContext.getDesignerLocale();
		bluePrismLocalizer = new BluePrismLocalizer(designerLocale);

		// Properties appear in the order passed here. Username and host are import-customizable;
		// the password is not.
		return configuration.setProperties(
				textProperty(USERNAME_KEY)
						.label(bluePrismLocalizer.getText("connectedsystem.username.label"))
						.isRequired(true)
						.isImportCustomizable(true)
						.build(),

				encryptedTextProperty(PASSWORD_KEY)
						.label(bluePrismLocalizer.getText("connectedsystem.password.label"))
						.isRequired(true)
						.build(),

				textProperty(HOST_KEY)
						.label(bluePrismLocalizer.getText("connectedsystem.hostUrl.label"))
						.instructionText(bluePrismLocalizer.getText("connectedsystem.hostUrl.instructions"))
						.placeholder(bluePrismLocalizer.getText("connectedsystem.hostUrl.placeholder"))
						.isRequired(true)
						.isImportCustomizable(true)
						.build()
		);
	}

	@Override
	public TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {

		bluePrismLocalizer = new BluePrismLocalizer(executionContext.getDesignerLocale());
		// The value is null when the host was never set; that case goes to the blank-host branch
		// below.
		String hostUrl = (String) configuration.getValue(HOST_KEY);

		if (hostUrl != null && !hostUrl.isEmpty()) {
			String loweredHostUri = hostUrl.toLowerCase();
			if (!loweredHostUri.startsWith("http://") && !loweredHostUri.startsWith("https://")) {
				return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.hostUrlIllegalProtocol"));
			}

			// try-with-resources closes the client, and so its HTTP client, on both success and
			// failure.
			try (BluePrismClient client = bluePrismClientFactory.apply(executionContext.getProxyConfigurationData())) {
				// The returned list is discarded: success means only that the listing page
				// returned 200 and could be parsed.
				client.getProcessInfo(hostUrl);
				return TestConnectionResult.success();
			} catch (URISyntaxException | JDOMException | IOException | BluePrismHttpException | IllegalArgumentException | HtmlParseException e) {
				return new BluePrismConnectionErrorFactory(executionContext.getDesignerLocale()).getTestConnectionError(e);
			}
		} else {
			// Reached for null or empty input only; a whitespace-only host goes on to the protocol
			// check and fails there.
			return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.hostUrlBlank"));
		}
	}
}
