package com.talsatra.connectedsystems.simplified.sdk.connectiontesting;

import com.talsatra.connectedsystems.simplified.sdk.SimpleConnectedSystemTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;

/**
 * Simplified alternative to {@link TestableConnectedSystemTemplate} allowing implementors to test
 * a connection against a {@link SimpleConfiguration} instead of a {@link ConfigurationDescriptor}.
 */
public abstract class SimpleTestableConnectedSystemTemplate
		extends SimpleConnectedSystemTemplate
		implements TestableConnectedSystemTemplate {

	/**
	 * Implementors should create the connection test operations in this method instead of {@link #testConnection(ConfigurationDescriptor, ExecutionContext)}.
	 *
	 * @param config simple configuration of build time and runtime values
	 * @param executionContext object allowing access to request information and platform services
	 * @return the result of the connection test
	 */
	protected abstract TestConnectionResult testConnection(SimpleConfiguration config, ExecutionContext executionContext);

	/**
	 * Wraps the configuration descriptor in a {@link SimpleConfiguration} and delegates to
	 * {@link #testConnection(SimpleConfiguration, ExecutionContext)}.
	 *
	 * @param configDescriptor the build time and runtime configuration values
	 * @param executionContext object allowing access to request information and platform services
	 * @return the result of the connection test
	 */
	public TestConnectionResult testConnection(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
		// The same execution context is handed both to the wrapped configuration and, unchanged,
		// to the abstract overload, so an implementation sees one request whichever route it reads
		// from. The middle argument is always null here. Unlike the OAuth template, this path
		// gives the configuration a real execution context, so values the configuration draws from
		// it are present during a connection test.
		return testConnection(SimpleConfiguration.from(configDescriptor, null, executionContext), executionContext);
	}

}
