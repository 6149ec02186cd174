/*
 * Describes a connected system that has one template, and carries the integration template
 * descriptors and client API descriptors that belong to it, together with factories, an info
 * function, flags and a plugin key. The nested builder collects descriptors into lists that start
 * empty and are only appended to. Before it constructs a descriptor, build checks that every
 * integration descriptor has a template id and points back at this builder's templateId.
 * SingleToMultiConnectedSystemTemplateDescriptorMapper reads these descriptors and turns each into
 * a ConnectedSystemDescriptor. Equality is based on templateId.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LegacySingleConnectedSystemTemplateDescriptor {

  private final TemplateId templateId;
  private final Function<Locale, ConnectedSystemInfo> getInfoFunction;
  /**
   * The constructor stores the builder's own list object and the getter returns that same object,
   * so anything appended to it through the builder after build also shows up here.
   */
  private final List<IntegrationTemplateDescriptor> integrationTemplateDescriptors;
  /**
   * Same list sharing with the builder as the integration list; build never validates these
   * entries.
   */
  private final List<ClientApiDescriptor> clientApiDescriptors;
  private final Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;
  private final Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;
  private final boolean isInternal;
  private final boolean isTestable;
  private final boolean isOAuth;
  private final boolean isLegacy;
  private final String pluginKey;

  private LegacySingleConnectedSystemTemplateDescriptor(
          LegacySingleConnectedSystemTemplateDescriptorBuilder builder) {
    this.templateId = builder.templateId;
    this.getInfoFunction = builder.getInfoFunction;
    this.integrationTemplateDescriptors = builder.integrationTemplateDescriptors;
    this.clientApiDescriptors = builder.clientApiDescriptors;
    this.connectedSystemTemplateFactory = builder.connectedSystemTemplateFactory;
    this.connectedSystemTemplateClassFactory = builder.connectedSystemTemplateClassFactory;
    this.isInternal = builder.isInternal;
    this.isTestable = builder.isTestable;
    this.isOAuth = builder.isOAuth;
    this.isLegacy = builder.isLegacy;
    this.pluginKey = builder.pluginKey;
  }
  /**
   * Unlike IntegrationTemplateDescriptor.getId there is no null check, so this requires templateId
   * to be set.
   */
  public String getId() { return this.templateId.getStringId(); }

  public TemplateId getTemplateId() { return this.templateId; }

  /**
   * The function runs on every call, and the mapper also passes this method on as its own info
   * function.
   */
  public ConnectedSystemInfo getInfo(Locale locale) { return this.getInfoFunction.apply(locale); }

  public List<IntegrationTemplateDescriptor> getIntegrationTemplateDescriptors() {
    return integrationTemplateDescriptors;
  }

  public List<ClientApiDescriptor> getClientApiDescriptors() {
    return clientApiDescriptors;
  }

  public boolean isInternal() {
    return this.isInternal;
  }

  public boolean isTestable() {
    return this.isTestable;
  }

  public boolean isOAuth() {
    return this.isOAuth;
  }

  public boolean isLegacy() { return this.isLegacy; }

  public String getPluginKey() { return this.pluginKey; }

  /**
   * Returns null instead of throwing when no class supplier was given; the mapper passes this
   * method on as a supplier, so that null reaches its callers.
   */
  public Class<? extends ConnectedSystemTemplate> getConnectedSystemClass() {
    return (this.connectedSystemTemplateClassFactory == null) ? null : this.connectedSystemTemplateClassFactory.get();
  }

  /**
   * Requires connectedSystemTemplateFactory to have been set, and runs the supplier on every call.
   */
  public ConnectedSystemTemplate createInstance() {
    return this.connectedSystemTemplateFactory.get();
  }

  /**
   * The lists go through the List overloads, which append their contents to the new builder's own
   * fresh lists, so later additions to that builder do not reach this descriptor. Building again
   * repeats the validation.
   */
  public LegacySingleConnectedSystemTemplateDescriptorBuilder toBuilder() {
    return LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(templateId)
        .getInfoFunction(getInfoFunction)
        .integrationTemplateDescriptors(integrationTemplateDescriptors)
        .clientApiDescriptors(clientApiDescriptors)
        .connectedSystemTemplateFactory(connectedSystemTemplateFactory)
        .connectedSystemTemplateClassFactory(connectedSystemTemplateClassFactory)
        .isInternal(isInternal)
        .isTestable(isTestable)
        .isOAuth(isOAuth)
        .isLegacy(isLegacy)
        .pluginKey(pluginKey);
  }

  public static LegacySingleConnectedSystemTemplateDescriptorBuilder builder() {
    return new LegacySingleConnectedSystemTemplateDescriptorBuilder();
  }

  public static class LegacySingleConnectedSystemTemplateDescriptorBuilder {

    private TemplateId templateId;
    private Function<Locale, ConnectedSystemInfo> getInfoFunction;
    private List<IntegrationTemplateDescriptor> integrationTemplateDescriptors;
    private List<ClientApiDescriptor> clientApiDescriptors;
    private Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;
    private Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;
    private boolean isInternal;
    private boolean isTestable;
    private boolean isOAuth;
    private boolean isLegacy;
    private String pluginKey;

    /**
     * Starting both lists empty lets every add method append without null checks, so built
     * descriptors never have null lists.
     */
    public LegacySingleConnectedSystemTemplateDescriptorBuilder() {
      this.integrationTemplateDescriptors = new ArrayList<>();
      this.clientApiDescriptors = new ArrayList<>();
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder templateId(TemplateId templateId) {
      this.templateId = templateId;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder getInfoFunction(Function<Locale, ConnectedSystemInfo> getInfoFunction) {
      this.getInfoFunction = getInfoFunction;
      return this;
    }

    /**
     * Appends and does not replace: calling this with [a] and then [b] gives [a, b], duplicates
     * included. A null list throws NullPointerException from ArrayList.addAll.
     */
    public LegacySingleConnectedSystemTemplateDescriptorBuilder integrationTemplateDescriptors(List<IntegrationTemplateDescriptor> integrationTemplateDescriptors) {
      this.integrationTemplateDescriptors.addAll(integrationTemplateDescriptors);
      return this;
    }

    /**
     * The only way to drop collected integration descriptors. It replaces the list with a new one,
     * so a descriptor built earlier keeps the old list unchanged. The client API list has no
     * matching method.
     */
    public LegacySingleConnectedSystemTemplateDescriptorBuilder clearIntegrationTemplateDescriptors() {
      this.integrationTemplateDescriptors = new ArrayList<>();
      return this;
    }

    /**
     * The varargs form appends its arguments in order, and calling it with no arguments adds
     * nothing.
     */
    public LegacySingleConnectedSystemTemplateDescriptorBuilder integrationTemplateDescriptors(
        IntegrationTemplateDescriptor... integrationTemplateDescriptors) {
      this.integrationTemplateDescriptors.addAll(Arrays.asList(integrationTemplateDescriptors));
      return this;
    }

    /**
     * Appends the given client API descriptors in the same way as the integration overloads, with
     * the same duplicate and null behaviour.
     */
    public LegacySingleConnectedSystemTemplateDescriptorBuilder clientApiDescriptors(List<ClientApiDescriptor> clientApiDescriptors) {
      this.clientApiDescriptors.addAll(clientApiDescriptors);
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder clientApiDescriptors(
        ClientApiDescriptor... clientApiDescriptors) {
      this.clientApiDescriptors.addAll(Arrays.asList(clientApiDescriptors));
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder connectedSystemTemplateFactory(
        Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory) {
      this.connectedSystemTemplateFactory = connectedSystemTemplateFactory;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder connectedSystemTemplateClassFactory(
        Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory) {
      this.connectedSystemTemplateClassFactory = connectedSystemTemplateClassFactory;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder isInternal(boolean isInternal) {
      this.isInternal = isInternal;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder isTestable(boolean isTestable) {
      this.isTestable = isTestable;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder isOAuth(boolean isOAuth) {
      this.isOAuth = isOAuth;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder isLegacy(boolean isLegacy) {
      this.isLegacy = isLegacy;
      return this;
    }

    public LegacySingleConnectedSystemTemplateDescriptorBuilder pluginKey(String pluginKey) {
      this.pluginKey = pluginKey;
      return this;
    }

    /**
     * Validation runs first, so a descriptor whose integration entries fail the checks is never
     * constructed; the other fields are not checked.
     */
    public LegacySingleConnectedSystemTemplateDescriptor build() {
      validate();
      return new LegacySingleConnectedSystemTemplateDescriptor(this);
    }

    private void validate() {
      // Checks go in list order, and the first invalid descriptor stops the build with its
      // exception.
      integrationTemplateDescriptors.forEach(this::validateIntegrationTemplateDescriptor);
    }

    private void validateIntegrationTemplateDescriptor(
        IntegrationTemplateDescriptor itd) {
      // This is checked before the message below is formatted, because that message includes the
      // id.
      if (itd.getTemplateId() == null) {
        throw new IllegalStateException("IntegrationTemplateDescriptor does not have its TemplateID set.");
      }

      String subject = String.format("IntegrationTemplateDescriptor with ID '%s' ", itd.getTemplateId());
      if (itd.getConnectedSystemTemplateId() == null) {
        throw new IllegalStateException(subject + "is missing its connectedSystemTemplateId.");
      }

      // The descriptor's parent id is compared with this builder's templateId. For example, a
      // parent id of X and a descriptor that references Y throws, naming Y and X. If this builder
      // has no templateId, any descriptor that carries a parent id fails here.
      if (!itd.getConnectedSystemTemplateId().equals(templateId)) {
        throw new IllegalStateException(String.format(subject + "references the ConnectedSystemTemplate " +
            "with ID '%s' rather than its parent '%s'", itd.getConnectedSystemTemplateId(), templateId));
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The class is final, so only instances of this class can match. This requires the receiver's
    // templateId to be set.
    if (obj != null && LegacySingleConnectedSystemTemplateDescriptor.class.isAssignableFrom(obj.getClass())) {
      LegacySingleConnectedSystemTemplateDescriptor other = (LegacySingleConnectedSystemTemplateDescriptor) obj;
      return getTemplateId().equals(other.getTemplateId());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Goes through getId, so a descriptor without a templateId throws here rather than hashing.
    return Objects.hash(getId(), LegacySingleConnectedSystemTemplateDescriptor.class);
  }
}
