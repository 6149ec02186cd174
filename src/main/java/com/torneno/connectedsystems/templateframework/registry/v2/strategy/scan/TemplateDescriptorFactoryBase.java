package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Class generates the descriptors needed for runtime from the template classes.
 */
abstract class TemplateDescriptorFactoryBase {
  /**
   * Copied onto every connected system descriptor this factory builds as its isInternal flag, so
   * it is fixed for each factory instance.
   */
  private final boolean descriptorsAreInternal;
  final TemplateSupplierFactory templateSupplierFactory;

  /**
   * The key is read by TemplateScannerLocalizer.getExtension. NO_EXTENSION returns its key with no
   * bundle lookup. The others are looked up as "<key>.extension", for example "read.extension".
   */
  protected enum TemplateNameExtensionKey {
    NO_EXTENSION(""),
    READ_EXTENSION("read"),
    WRITE_EXTENSION("write");

    private final String key;

    TemplateNameExtensionKey(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  TemplateDescriptorFactoryBase(TemplateSupplierFactory templateSupplierFactory, boolean descriptorsAreInternal) {
    this.descriptorsAreInternal = descriptorsAreInternal;
    this.templateSupplierFactory = templateSupplierFactory;
  }

  /**
   * Generates a function that returns a {@link IntegrationTemplateInfo} to get the integration information
   * from {@link TemplateScannerLocalizer} based on the integration template class
   * @param integrationClass the class being mapped to a corresponding integration template descriptor
   * @param nameExtensionKey The extension key to be added into the Template Name and Description
   * @return The function that returns the integration information
   */
  abstract Function<Locale, IntegrationTemplateInfo> getIntegrationInfoFunction(Class<? extends IntegrationTemplate> integrationClass, TemplateNameExtensionKey nameExtensionKey);

  /**
   * Generates a  {@link LegacySingleConnectedSystemTemplateDescriptor} based on the connectedSystemClass and the list
   * {@link IntegrationTemplateDescriptor}.
   * @param connectedSystemClass the connected system template class being mapped
   * @param integrationTemplateDescriptors the integration templates associated with the connected system template
   * @param clientApiDescriptors the client APIs associated with the connected system template
   * @param connectedSystemInfoFunctionGenerator the generator that returns the function to retrieve
   * the connected system information
   * @return a  {@link LegacySingleConnectedSystemTemplateDescriptor}
   */
  LegacySingleConnectedSystemTemplateDescriptor createConnectedSystemDescriptor(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                                                List<IntegrationTemplateDescriptor> integrationTemplateDescriptors,
                                                                                List<ClientApiDescriptor> clientApiDescriptors,
                                                                                ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator,
                                                                                ConnectedSystemInfoFunctionGenerator connectedSystemInfoFunctionGenerator,
                                                                                String pluginKey) {
    // Only this overload sets the plugin key. The overload below leaves whatever the builder holds
    // by default.
    return createConnectedSystemDescriptorBuilder(connectedSystemClass, integrationTemplateDescriptors, clientApiDescriptors, connectedSystemTemplateIdGenerator, connectedSystemInfoFunctionGenerator)
        .pluginKey(pluginKey)
        .build();
  }

  LegacySingleConnectedSystemTemplateDescriptor createConnectedSystemDescriptor(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                                                List<IntegrationTemplateDescriptor> integrationTemplateDescriptors,
                                                                                List<ClientApiDescriptor> clientApiDescriptors,
                                                                                ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator,
                                                                                ConnectedSystemInfoFunctionGenerator connectedSystemInfoFunctionGenerator) {
    return createConnectedSystemDescriptorBuilder(connectedSystemClass, integrationTemplateDescriptors, clientApiDescriptors, connectedSystemTemplateIdGenerator, connectedSystemInfoFunctionGenerator)
        .build();
  }


  /**
   * Returns an unbuilt builder so callers can set more fields, such as pluginKey, before build. No
   * template instance is created here, because the template factory is a deferred supplier.
   */
  LegacySingleConnectedSystemTemplateDescriptor.LegacySingleConnectedSystemTemplateDescriptorBuilder createConnectedSystemDescriptorBuilder(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                                                                                                           List<IntegrationTemplateDescriptor> integrationTemplateDescriptors,
                                                                                                                                           List<ClientApiDescriptor> clientApiDescriptors,
                                                                                                                                           ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator,
                                                                                                                                           ConnectedSystemInfoFunctionGenerator connectedSystemInfoFunctionGenerator) {
    TemplateId templateId = connectedSystemTemplateIdGenerator.generate(connectedSystemClass);
    return LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(templateId)
        .connectedSystemTemplateFactory(getTemplateSupplier(templateId, connectedSystemClass))
        .connectedSystemTemplateClassFactory(() -> connectedSystemClass)
        .isInternal(descriptorsAreInternal)
        .isTestable(TestableConnectedSystemTemplate.class.isAssignableFrom(connectedSystemClass))
        .getInfoFunction(connectedSystemInfoFunctionGenerator.generateInfoFunction(connectedSystemClass))
        .integrationTemplateDescriptors(integrationTemplateDescriptors)
        .clientApiDescriptors(clientApiDescriptors)
        .isOAuth(OAuthConnectedSystemTemplate.class.isAssignableFrom(connectedSystemClass));
  }

  /**
   * Generates a list of {@link IntegrationTemplateDescriptor} based on the integrationClass.
   * @param connectedSystemClass Used to generate the id for {@link IntegrationTemplateDescriptor}
   * @param integrationClass the class being mapped to a corresponding integration template descriptor
   * @return a list of newly generated {@link IntegrationTemplateDescriptor}
   */
  List<IntegrationTemplateDescriptor> createIntegrationDescriptors(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                                   Class<? extends IntegrationTemplate> integrationClass,
                                                                   ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator) {
    // Holds one descriptor for READ or WRITE, and two for READ_AND_WRITE.
    List<IntegrationTemplateDescriptor> list = new ArrayList<>();
    IntegrationTemplateRequestPolicy templateRequestPolicyType = getIntegrationTemplateRequestPolicyType(integrationClass);

    // The builder comes prefilled with the base integration id and a supplier for that id. The
    // branches below keep or overwrite these.
    IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder = createIntegrationTemplateDescriptorBuilder(connectedSystemClass, integrationClass, connectedSystemTemplateIdGenerator);
    // The id is generated again here, apart from the one set inside the prefilled builder. The
    // postfix ids and the builder's connectedSystemTemplateId agree only if the generator returns
    // the same id for the same class.
    TemplateId connectedSystemTemplateId = connectedSystemTemplateIdGenerator.generate(connectedSystemClass);

    // The default branch is reached only by a policy value not listed here. The annotation itself
    // always carries a value, and its absence maps to WRITE.
    switch (templateRequestPolicyType) {
      case READ:
      case WRITE: {
        // For a single descriptor, the subclass decides how the policy affects the id. The base id
        // from the builder stays unless it overwrites it.
        appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(integrationClass, integrationTemplateDescriptorBuilder, connectedSystemTemplateId, templateRequestPolicyType);
        list.add(integrationTemplateDescriptorBuilder
            .isWrite(IntegrationTemplateRequestPolicy.WRITE.equals(templateRequestPolicyType))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, TemplateNameExtensionKey.NO_EXTENSION))
            .build());
        break;
      }
      case READ_AND_WRITE: {
        // One builder is reused for both descriptors. Every field that differs between read and
        // write is reset before each build, so a new per-variant field must be set in both steps.
        // This branch does not call the subclass hook; both ids come from IdGenerator postfixes.
        TemplateId readIntegrationTemplateId = IdGenerator.getPostfixIntegrationTemplateId(integrationClass, connectedSystemTemplateId, IntegrationTemplateRequestPolicy.READ);
        integrationTemplateDescriptorBuilder
            .isWrite(false)
            .templateId(readIntegrationTemplateId)
            .integrationTemplateFactory(getTemplateSupplier(readIntegrationTemplateId, integrationClass))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, TemplateNameExtensionKey.READ_EXTENSION));

        list.add(integrationTemplateDescriptorBuilder.build());

        // The supplier is rebuilt with the write id so the template factory is asked for the write
        // variant, not the read one.
        TemplateId writeIntegrationTemplateId = IdGenerator.getPostfixIntegrationTemplateId(integrationClass, connectedSystemTemplateId, IntegrationTemplateRequestPolicy.WRITE);
        integrationTemplateDescriptorBuilder
            .isWrite(true)
            .templateId(writeIntegrationTemplateId)
            .integrationTemplateFactory(getTemplateSupplier(writeIntegrationTemplateId, integrationClass))
            .getInfoFunction(getIntegrationInfoFunction(integrationClass, TemplateNameExtensionKey.WRITE_EXTENSION));

        list.add(integrationTemplateDescriptorBuilder.build());
        break;
      }
      default:
        throw new IllegalStateException("Integration Template Request Policy is not set on " + integrationClass.getCanonicalName());
    }
    return list;
  }

  /**
   * This method should be implemented by the scanners. Generated Integration Template `ID` can differ based
   * on the type of plugin
   * @param integrationClass passed integration class
   * @param integrationTemplateDescriptorBuilder integration descriptor builder
   * @param connectedSystemTemplateId connected system ID
   * @param policyType policy type
   */
  abstract void appendPluginPolicyTypeToIntegrationTemplateDescriptorBuilder(Class<? extends IntegrationTemplate> integrationClass, IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder integrationTemplateDescriptorBuilder, TemplateId connectedSystemTemplateId, IntegrationTemplateRequestPolicy policyType);


  /**
   * Generates a {@link ClientApiDescriptor} based on the clientApiClass.
   * @param connectedSystemClass Used to generate the id for {@link ClientApiDescriptor}
   * @param clientApiClass the class being mapped to a corresponding ClientApi descriptor
   * @return a newly generated {@link ClientApiDescriptor}
   */
  ClientApiDescriptor createClientApiDescriptor(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                Class<? extends ClientApi> clientApiClass,
                                                ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator) {
    // The client API id and its connectedSystemTemplateId both derive from this one generated
    // connected system id.
    TemplateId connectedSystemTemplateId = connectedSystemTemplateIdGenerator.generate(connectedSystemClass);
    TemplateId clientApiId = IdGenerator.getClientApiId(clientApiClass, connectedSystemTemplateId);
    return ClientApiDescriptor.builder()
        .templateId(clientApiId)
        .friendlyName(IdGenerator.getStringIdFromAnnotation(clientApiClass))
        .connectedSystemTemplateId(connectedSystemTemplateId.getStringId())
        .clientApiSupplier(getTemplateSupplier(clientApiId, clientApiClass))
        .clientApiClassSupplier(() -> clientApiClass)
        .build();
  }

  /**
   * Finds the policy type on the {@link IntegrationTemplateType} annotation if it exists
   * @param integrationTemplateClass the class being mapped to a corresponding integration template descriptor
   * @return the policy type specified on the IntegrationTemplateType annotation, or the default if the annotation is not found
   */
  protected IntegrationTemplateRequestPolicy getIntegrationTemplateRequestPolicyType(Class<? extends IntegrationTemplate> integrationTemplateClass) {
    // An unannotated integration class falls back to WRITE, so it yields exactly one write
    // descriptor.
    IntegrationTemplateType annotation = integrationTemplateClass.getAnnotation(IntegrationTemplateType.class);
    if (annotation != null) {
      return annotation.value();
    } else {
      return IntegrationTemplateRequestPolicy.WRITE;
    }
  }

  /**
   * Generates a {@link IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder} based on the integrationClass.
   * @param connectedSystemClass the class being mapped to a corresponding connected system
   * @param integrationClass the class being mapped to a corresponding integration template descriptor
   * @return {@link IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder} to generate a {@link IntegrationTemplateDescriptor}
   */
  private IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder createIntegrationTemplateDescriptorBuilder(Class<? extends ConnectedSystemTemplate> connectedSystemClass,
                                                                                                                        Class<? extends IntegrationTemplate> integrationClass,
                                                                                                                        ConnectedSystemTemplateIdGenerator connectedSystemTemplateIdGenerator) {
    // This is the base integration id, before any read/write postfix or subclass adjustment.
    TemplateId connectedSystemTemplateId = connectedSystemTemplateIdGenerator.generate(connectedSystemClass);
    TemplateId integrationTemplateId = IdGenerator.getIntegrationTemplateId(integrationClass, connectedSystemTemplateId);
    return IntegrationTemplateDescriptor.builder()
        .templateId(integrationTemplateId)
        .connectedSystemTemplateId(connectedSystemTemplateId)
        .integrationTemplateFactory(getTemplateSupplier(integrationTemplateId, integrationClass))
        .integrationTemplateClassFactory(() -> integrationClass);
  }

  /**
   * Lazy: templateSupplierFactory is consulted on every get(), not once, so each call may create a
   * new template. The cast to T is unchecked because of erasure, so a wrong type only shows up
   * where the caller uses the value.
   */
  protected <T> Supplier<T> getTemplateSupplier(TemplateId templateId, Class<? extends T> templateClass) {
    return () -> (T) templateSupplierFactory.getTemplateSupplier(templateId.getStringId(), templateClass).get();
  }
}
