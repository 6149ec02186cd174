/*
 * Turns a configuration descriptor in Java form into its UI-form Value, checking its property
 * modifiers first unless the connected system is exempt. apply reads the connected system
 * descriptor from the pipeline context and asks shouldSkipPropertyModifiersCheck whether to
 * validate. Only then does it run the conversion through Convert, so a failing check happens
 * before any conversion work.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.validation.ConnectedSystemPropertiesValidator;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcUtils;
import com.torneno.connectedsystems.templateframework.templates.messageintegrations.MessageIntegrationUtils;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.portable.Value;
import com.atlassian.annotations.VisibleForTesting;

import java.util.function.BiFunction;

public class ConfigurationDescriptorToValueConverter 
	implements BiFunction<ConfigurationDescriptor, TalsatraFunctionPipelineContext, Value> {

  private final Convert convert;

  public ConfigurationDescriptorToValueConverter(Convert convert) {
    this.convert = convert;
  }

  @Override
  public Value apply(ConfigurationDescriptor configurationDescriptor, TalsatraFunctionPipelineContext context) {
	  // A fresh validator is built on every call; this converter keeps no validator of its own.
	  ConnectedSystemPropertiesValidator propertiesValidator = new ConnectedSystemPropertiesValidator();
	  if (!shouldSkipPropertyModifiersCheck(context.getConnectedSystemDescriptor())) {
		  propertiesValidator.checkPropertiesModifiers(configurationDescriptor);
	  }
    // The conversion goes from the Java configuration form to the UI form, the opposite direction
    // to the one InitializeContextStep uses when it reads incoming arguments.
    return this.convert
        .fromJavaConfigurationForm().toUIForm()
        .convertConfigurationDescriptor(configurationDescriptor);
  }

  /**
   * Some connected systems skip the propertyModifiers check.
   * 
   * Cases where the property modifiers check is skipped:
   * - Internal connected systems
   * - JDBC connected systems
   * - Kafka connected systems
   * */
  @VisibleForTesting
  static boolean shouldSkipPropertyModifiersCheck(ConnectedSystemDescriptor connectedSystemDescriptor) {

	  // Any one of the three tests is enough to skip the check. isInternal is tested first, so the
	  // template id string is read only for systems that are not internal, and then up to twice,
	  // once for each check.
	  return connectedSystemDescriptor.isInternal()
        || JdbcUtils.isJdbcConnectedSystem(connectedSystemDescriptor.getTemplateId().getStringId())
        || MessageIntegrationUtils.isKafkaConnectedSystem(connectedSystemDescriptor.getTemplateId().getStringId()); 
	}
}
