/*
 * Describes one connected-system template by a string key, a locale-to-info function, suppliers
 * for template instances and classes, an auth mode, internal and legacy flags, and a plugin key.
 * Instances are created only through the nested builder, which copies its values into the
 * descriptor when build is called. toBuilder goes the other way and seeds a fresh builder from an
 * existing descriptor, so a variant can be built. Equality and hashing look only at the key, so
 * descriptors that share a key are treated as the same template whatever their factories or flags.
 */
package com.torneno.connectedsystems.templateframework.functions.v2;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateInfo;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConnectedSystemTemplateDescriptor {

  /**
   * Exactly one mode can be held at a time; isOAuth and isTestable each test for one value, so
   * NONE and an unset mode both make them false.
   */
  public enum AuthMode {
    NONE, OAUTH, TESTABLE
  }

  private final String key;
  private final Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;
  private final Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;
  private final Function<Locale, ConnectedSystemTemplateInfo> getInfoFunction;
  /**
   * Copied from the builder and never set anywhere else; if the builder never received a mode,
   * this stays null.
   */
  private AuthMode authMode;
  private final boolean isInternal;
  private final boolean isLegacy;
  private final String pluginKey;

  private ConnectedSystemTemplateDescriptor(ConnectedSystemTemplateDescriptorBuilder builder) {
    this.key = builder.key;
    this.connectedSystemTemplateFactory = builder.connectedSystemTemplateFactory;
    this.connectedSystemTemplateClassFactory = builder.connectedSystemTemplateClassFactory;
    this.isInternal = builder.isInternal;
    this.authMode = builder.authMode;
    this.isLegacy = builder.isLegacy;
    this.getInfoFunction = builder.getInfoFunction;
    this.pluginKey = builder.pluginKey;
  }

  public String getKey() { return key; }

  public boolean isInternal() { return isInternal; }

  /**
   * Comparing from the constant side means a null authMode gives false rather than throwing.
   */
  public boolean isOAuth() { return AuthMode.OAUTH.equals(authMode); }

  public boolean isTestable() { return AuthMode.TESTABLE.equals(authMode); }

  public boolean isLegacy() { return isLegacy; }

  public String getPluginKey() { return pluginKey; }

  /**
   * Runs the supplier on every call, so whether callers get a new template each time depends on
   * the supplier given to the builder; requires connectedSystemTemplateFactory to have been set.
   */
  public ConnectedSystemTemplate createInstance() {
    return this.connectedSystemTemplateFactory.get();
  }

  /**
   * Nothing is cached: the info function runs again for each call and each locale.
   */
  public ConnectedSystemTemplateInfo getInfo(Locale locale) {
    return this.getInfoFunction.apply(locale);
  }

  /**
   * Passes the stored suppliers and function themselves, not their results, so the new builder
   * shares them with this descriptor; a descriptor built from it without changing the key is equal
   * to this one.
   */
  public ConnectedSystemTemplateDescriptorBuilder toBuilder() {
    return ConnectedSystemTemplateDescriptor.builder()
        .key(key)
        .connectedSystemTemplateFactory(connectedSystemTemplateFactory)
        .connectedSystemTemplateClassFactory(connectedSystemTemplateClassFactory)
        .isInternal(isInternal)
        .authMode(authMode)
        .isLegacy(isLegacy)
        .getInfoFunction(getInfoFunction)
        .pluginKey(pluginKey);
  }

  public static ConnectedSystemTemplateDescriptorBuilder builder() {
    return new ConnectedSystemTemplateDescriptorBuilder();
  }

  /**
   * No setter validates its input, so any field left unset ends up null, or false for the
   * booleans, in the built descriptor.
   */
  public static class ConnectedSystemTemplateDescriptorBuilder {

    private String key;
    private Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory;
    private Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory;
    private AuthMode authMode;
    private boolean isInternal;
    private boolean isLegacy;
    private String pluginKey;
    private Function<Locale, ConnectedSystemTemplateInfo> getInfoFunction;

    public ConnectedSystemTemplateDescriptorBuilder key(String key) {
      this.key = key;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder connectedSystemTemplateFactory(
        Supplier<ConnectedSystemTemplate> connectedSystemTemplateFactory) {
      this.connectedSystemTemplateFactory = connectedSystemTemplateFactory;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder connectedSystemTemplateClassFactory(
        Supplier<Class<? extends ConnectedSystemTemplate>> connectedSystemTemplateClassFactory) {
      this.connectedSystemTemplateClassFactory = connectedSystemTemplateClassFactory;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder authMode(AuthMode authMode) {
      this.authMode = authMode;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder isInternal(boolean isInternal) {
      this.isInternal = isInternal;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder isLegacy(boolean isLegacy) {
      this.isLegacy = isLegacy;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder pluginKey(String pluginKey) {
      this.pluginKey = pluginKey;
      return this;
    }

    public ConnectedSystemTemplateDescriptorBuilder getInfoFunction(Function<Locale, ConnectedSystemTemplateInfo> getInfoFunction) {
      this.getInfoFunction = getInfoFunction;
      return this;
    }

    /**
     * Can be called repeatedly; each call takes a snapshot of the builder's current values into a
     * new descriptor.
     */
    public ConnectedSystemTemplateDescriptor build() {
      return new ConnectedSystemTemplateDescriptor(this);
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Because the class is final, isAssignableFrom matches only other instances of this class.
    // Only the keys are compared, and the receiver's key must be non-null because equals is called
    // on it.
    if (obj != null && ConnectedSystemTemplateDescriptor.class.isAssignableFrom(obj.getClass())) {
      ConnectedSystemTemplateDescriptor other = (ConnectedSystemTemplateDescriptor) obj;
      return getKey().equals(other.getKey());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Mixing in the class object keeps the hash based on the key alone, which matches equals;
    // Objects.hash also accepts a null key.
    return Objects.hash(getKey(), ConnectedSystemTemplateDescriptor.class);
  }
}
