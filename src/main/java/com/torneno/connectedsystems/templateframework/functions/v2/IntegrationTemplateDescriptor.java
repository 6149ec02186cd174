/*
 * Describes one integration template: its own TemplateId, the TemplateId of the connected-system
 * template it belongs to, write and RYOW flags, a locale-to-info function, and suppliers for
 * template instances and classes. Descriptors are assembled through the nested builder, and
 * toBuilder seeds a new builder from an existing one.
 * LegacySingleConnectedSystemTemplateDescriptor's builder later checks that
 * connectedSystemTemplateId matches its own template id. Equality and hashing depend on templateId
 * only.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

public final class IntegrationTemplateDescriptor {

  private final TemplateId templateId;
  /**
   * Names the parent connected-system template; it is not part of equals or hashCode, so two
   * descriptors with the same templateId but different parents count as equal.
   */
  private final TemplateId connectedSystemTemplateId;
  private final Function<Locale, IntegrationTemplateInfo> getInfoFunction;
  private final boolean isWrite;
  private final boolean supportsRYOW;
  private final Supplier<IntegrationTemplate> integrationTemplateFactory;
  private final Supplier<Class<? extends IntegrationTemplate>> integrationTemplateClassFactory;

  private IntegrationTemplateDescriptor(IntegrationTemplateDescriptorBuilder builder) {
    this.templateId = builder.templateId;
    this.connectedSystemTemplateId = builder.connectedSystemTemplateId;
    this.getInfoFunction = builder.getInfoFunction;
    this.isWrite = builder.isWrite;
    this.supportsRYOW = builder.supportsRYOW;
    this.integrationTemplateFactory = builder.integrationTemplateFactory;
    this.integrationTemplateClassFactory = builder.integrationTemplateClassFactory;
  }

  /**
   * Returns the string form of the id, or null when no templateId was set, whereas getTemplateId
   * returns the object itself.
   */
  public String getId() { return (this.templateId == null) ? null : this.templateId.getStringId(); }

  public TemplateId getTemplateId() { return this.templateId; }

  /**
   * Gives null instead of throwing when no parent id was set.
   */
  public String getConnectedSystemId() { return (this.connectedSystemTemplateId == null) ? null : this.connectedSystemTemplateId.getStringId(); }

  public TemplateId getConnectedSystemTemplateId() { return this.connectedSystemTemplateId; }

  /**
   * The function runs on every call; nothing is cached per locale.
   */
  public IntegrationTemplateInfo getInfo(Locale locale) {
    return this.getInfoFunction.apply(locale);
  }

  public boolean isWrite() {
    return this.isWrite;
  }

  public boolean supportsRYOW() {
    return this.supportsRYOW;
  }

  /**
   * Requires integrationTemplateFactory to have been set. Each call runs the supplier again.
   */
  public IntegrationTemplate createInstance() {
    return this.integrationTemplateFactory.get();
  }

  /**
   * Requires integrationTemplateClassFactory to have been set. The supplier runs again on every
   * call.
   */
  public Class<? extends IntegrationTemplate> getIntegrationTemplateClass() {
    return this.integrationTemplateClassFactory.get();
  }

  /**
   * The instance factory goes through the null-checking setter, so calling toBuilder on a
   * descriptor built without one throws IllegalArgumentException here. The other fields are copied
   * as they are, nulls included.
   */
  public IntegrationTemplateDescriptorBuilder toBuilder() {
    return IntegrationTemplateDescriptor.builder()
            .templateId(templateId)
            .connectedSystemTemplateId(connectedSystemTemplateId)
            .getInfoFunction(getInfoFunction)
            .isWrite(isWrite)
            .supportsRYOW(supportsRYOW)
            .integrationTemplateFactory(integrationTemplateFactory)
            .integrationTemplateClassFactory(integrationTemplateClassFactory);
  }

  public static IntegrationTemplateDescriptorBuilder builder() {
    return new IntegrationTemplateDescriptorBuilder();
  }

  /**
   * Only the instance-factory setter checks its argument; every other field may stay null or false
   * in the built descriptor.
   */
  public static class IntegrationTemplateDescriptorBuilder {
    private TemplateId templateId;
    private TemplateId connectedSystemTemplateId;
    private Function<Locale, IntegrationTemplateInfo> getInfoFunction;
    private boolean isWrite;
    private boolean supportsRYOW;
    private Supplier<IntegrationTemplate> integrationTemplateFactory;
    private Supplier<Class<? extends IntegrationTemplate>> integrationTemplateClassFactory;

    public IntegrationTemplateDescriptorBuilder templateId(TemplateId templateId) {
      this.templateId = templateId;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder connectedSystemTemplateId(TemplateId connectedSystemTemplateId) {
      this.connectedSystemTemplateId = connectedSystemTemplateId;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder getInfoFunction(Function<Locale, IntegrationTemplateInfo> getInfoFunction) {
      this.getInfoFunction = getInfoFunction;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder isWrite(boolean isWrite) {
      this.isWrite = isWrite;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder supportsRYOW(boolean supportsRYOW) {
      this.supportsRYOW = supportsRYOW;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder integrationTemplateFactory(Supplier<IntegrationTemplate> integrationTemplateFactory) {
      // This check runs only when the setter is called, so a builder that never calls it still
      // builds a descriptor whose factory is null.
      if (integrationTemplateFactory == null) {
        throw new IllegalArgumentException("integrationTemplateFactory cannot be null");
      }
      this.integrationTemplateFactory = integrationTemplateFactory;
      return this;
    }

    public IntegrationTemplateDescriptorBuilder integrationTemplateClassFactory(Supplier<Class<? extends IntegrationTemplate>> integrationTemplateClassFactory) {
      this.integrationTemplateClassFactory = integrationTemplateClassFactory;
      return this;
    }

    /**
     * Performs no validation; the parent legacy descriptor's builder does the cross-check against
     * its own template id.
     */
    public IntegrationTemplateDescriptor build() {
      return new IntegrationTemplateDescriptor(this);
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The class is final, so this accepts only instances of this class. The comparison calls
    // equals on the receiver's templateId, so that id must be set.
    if (obj != null && IntegrationTemplateDescriptor.class.isAssignableFrom(obj.getClass())) {
      IntegrationTemplateDescriptor other = (IntegrationTemplateDescriptor) obj;
      return templateId.equals(other.templateId);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same single field as equals, so equal descriptors hash alike; this also requires
    // templateId to be non-null.
    return templateId.hashCode();
  }

}
