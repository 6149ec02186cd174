/*
 * Wires the conversion pipeline between UI, stored, Java-configuration and evaluated-expression
 * forms. Serialization is built as a chain: SystemTypeMarshaller feeds PropertyStateDeserializer,
 * which feeds the serialization module, which feeds JacksonSerializer, which feeds the UI-to-Java
 * transform. The transforms are grouped into per-source From* facades, those four are combined
 * into Convert, and ConfigDescriptorCloner uses Convert. The imported configs supply
 * ConnectedSystemFeatureToggles and TypeRegistry, and the two optional fields may stay null and
 * are passed on as null.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.torneno.connectedsystems.templateframework.ConnectedSystemsFeatureTogglesSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.connectedsystems.templateframework.transformations.serialization.ConnectedSystemsSerializationModule;
import com.torneno.connectedsystems.templateframework.transformations.serialization.JacksonSerializer;
import com.torneno.connectedsystems.templateframework.transformations.serialization.jackson.PropertyStateDeserializer;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.types.ConnectedSystemTypeSpringConfig;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import({
        ConnectedSystemsFeatureTogglesSpringConfig.class,
        ConnectedSystemTypeSpringConfig.class
})
public class ConnectedSystemTransformationSpringConfig {

  // Left null when no such bean exists; ConfigurationDescriptorSizeLogger checks for null before
  // logging.
  @Autowired(required = false)
  private CstfProductMetricsLogger cstfProductMetricsLogger;

  // May be null when no bean exists, and is handed to SystemTypeMarshaller unchanged.
  @Autowired(required = false)
  private EncryptionStringService encryptionStringService;

  // Built from the field, so it carries null when no metrics logger bean is present.
  @Bean
  ConfigurationDescriptorSizeLogger configurationDescriptorSizeLogger() {
    return new ConfigurationDescriptorSizeLogger(cstfProductMetricsLogger);
  }

  @Bean
  JacksonSerializer jacksonSerializer(ConnectedSystemsSerializationModule connectedSystemsSerializationModule) {
    return new JacksonSerializer(connectedSystemsSerializationModule);
  }

  // The only bean here that receives encryptionStringService; both the deserializer and the
  // Java-to-UI transform depend on it.
  @Bean
  SystemTypeMarshaller systemTypeMarshaller() {
    return new SystemTypeMarshaller(encryptionStringService);
  }

  @Bean
  PropertyStateDeserializer propertyStateDeserializer(SystemTypeMarshaller systemTypeMarshaller) {
    return new PropertyStateDeserializer(systemTypeMarshaller);
  }

  @Bean
  ConnectedSystemsSerializationModule connectedSystemsSerializationModule(PropertyStateDeserializer propertyStateDeserializer) {
    return new ConnectedSystemsSerializationModule(propertyStateDeserializer);
  }

  // The only transform given the size logger, so descriptor sizes are measured on the UI-to-Java
  // direction.
  @Bean
  TransformFromUIFormToJavaConfigurationForm transformFromUIFormToJavaConfigurationForm(JacksonSerializer jacksonSerializer, ConfigurationDescriptorSizeLogger configurationDescriptorSizeLogger) {
    return new TransformFromUIFormToJavaConfigurationForm(jacksonSerializer, configurationDescriptorSizeLogger);
  }

  @Bean
  TransformFromStoredFormToUIForm transformFromStoredFormToUIForm(ConnectedSystemFeatureToggles featureToggles) {
    return new TransformFromStoredFormToUIForm(featureToggles);
  }

  // Composes the stored-to-UI and UI-to-Java singleton beans, so stored-to-Java conversion passes
  // through the UI form, using the same instances that fromStoredForm and fromUIForm hold.
  @Bean
  TransformFromStoredFormToJavaConfigurationForm transformFromStoredFormToJavaConfigurationForm(TransformFromStoredFormToUIForm transformFromStoredFormToUIForm,
                                                                                                TransformFromUIFormToJavaConfigurationForm transformFromUIFormToJavaConfigurationForm,
                                                                                                ConnectedSystemFeatureToggles featureToggles) {
    return new TransformFromStoredFormToJavaConfigurationForm(
            featureToggles,
            transformFromStoredFormToUIForm,
            transformFromUIFormToJavaConfigurationForm);
  }

  @Bean
  TransformFromJavaConfigurationFormToUIForm transformFromJavaConfigurationFormToUIForm(SystemTypeMarshaller systemTypeMarshaller) {
    return new TransformFromJavaConfigurationFormToUIForm(systemTypeMarshaller);
  }

  @Bean
  TransformFromUIFormToStoredForm transformFromUIFormToStoredForm(ConnectedSystemFeatureToggles featureToggles) {
    return new TransformFromUIFormToStoredForm(featureToggles);
  }

  // typeRegistry comes from the imported ConnectedSystemTypeSpringConfig; valueMapperFactory is
  // the bean defined at the end of this class.
  @Bean
  TransformFromEvaluatedExpressionToUIForm transformFromEvaluatedExpressionToUIForm(TypeRegistry typeRegistry, ValueMapperFactory valueMapperFactory) {
    return new TransformFromEvaluatedExpressionToUIForm(typeRegistry, valueMapperFactory);
  }

  @Bean
  FromJavaConfigurationForm fromJavaConfigurationForm(TransformFromJavaConfigurationFormToUIForm transformFromJavaConfigurationFormToUIForm) {
    return new FromJavaConfigurationForm(transformFromJavaConfigurationFormToUIForm);
  }

  @Bean
  FromUIForm fromUIForm(TransformFromUIFormToJavaConfigurationForm transformFromUIFormToJavaConfigurationForm, TransformFromUIFormToStoredForm transformFromUIFormToStoredForm) {
    return new FromUIForm(transformFromUIFormToJavaConfigurationForm, transformFromUIFormToStoredForm);
  }

  @Bean
  FromStoredForm fromStoredForm(TransformFromStoredFormToJavaConfigurationForm transformFromStoredFormToJavaConfigurationForm,
                                TransformFromStoredFormToUIForm transformFromStoredFormToUIForm) {
    return new FromStoredForm(
            transformFromStoredFormToJavaConfigurationForm,
            transformFromStoredFormToUIForm);
  }

  @Bean
  FromEvaluatedExpression fromEvaluatedExpression(TransformFromEvaluatedExpressionToUIForm transformFromEvaluatedExpressionToUIForm) {
    return new FromEvaluatedExpression(transformFromEvaluatedExpressionToUIForm);
  }

  // Convert takes one facade per source form; callers then choose the target form on the facade.
  @Bean
  Convert convert(FromUIForm fromUIForm, FromStoredForm fromStoredForm, FromJavaConfigurationForm fromJavaConfigurationForm, FromEvaluatedExpression fromEvaluatedExpression) {
    return new Convert(fromUIForm, fromStoredForm, fromJavaConfigurationForm, fromEvaluatedExpression);
  }

  // The cloner needs both directions, and reaches them through fromJavaConfigurationForm and
  // fromUIForm on this Convert.
  @Bean
  ConfigDescriptorCloner configDescriptorCloner(Convert convert) {
    return new ConfigDescriptorCloner(convert);
  }

  // Has no dependencies and is consumed by the evaluated-expression transform above.
  @Bean
  ValueMapperFactory valueMapperFactory() {
    return new ValueMapperFactory();
  }
}
