package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A local type: a named group of properties. The state of a local type is a Map from each
 * property's key to its PropertyState.
 */
public final class LocalTypeDescriptor {

  private String name;
  private List<PropertyDescriptor> properties;

  private LocalTypeDescriptor() {
    this.properties = new ArrayList<>();
  }

  private LocalTypeDescriptor(String name, List<PropertyDescriptor> properties) {
    this.name = name;
    this.properties = new ArrayList<>(properties);
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public List<PropertyDescriptor> getProperties() {
    return properties;
  }

  public Optional<PropertyDescriptor> getProperty(String key) {
    return properties.stream().filter(property -> key.equals(property.getKey())).findFirst();
  }

  public List<String> getPropertyKeys() {
    return properties.stream().map(PropertyDescriptor::getKey).collect(Collectors.toList());
  }

  /**
   * Removes, in place, every property the filter accepts.
   */
  public LocalTypeDescriptor removeProperties(Predicate<PropertyDescriptor> filter) {
    properties.removeIf(filter);
    return this;
  }

  /**
   * Replaces, in place, every property the filter accepts by one rebuilt from its settings
   * after the change has been applied to its builder.
   */
  @SuppressWarnings("unchecked")
  public LocalTypeDescriptor updateProperties(Predicate<PropertyDescriptor> filter,
      Function<? super PropertyDescriptorBuilder, ? extends PropertyDescriptorBuilder> change) {
    properties.replaceAll(property -> filter.test(property)
        ? change.apply(property.toBuilder()).build()
        : property);
    return this;
  }

  public static class Builder {
    private String name;
    private final List<PropertyDescriptor> properties = new ArrayList<>();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * Adds the properties, after any added before.
     */
    public Builder properties(PropertyDescriptor... properties) {
      return properties(Arrays.asList(properties));
    }

    public Builder properties(Collection<? extends PropertyDescriptor> properties) {
      this.properties.addAll(properties);
      return this;
    }

    public Builder property(PropertyDescriptor property) {
      this.properties.add(property);
      return this;
    }

    public LocalTypeDescriptor build() {
      Guard.checkNotNullOrEmpty("name", name);
      return new LocalTypeDescriptor(name, properties);
    }
  }
}
