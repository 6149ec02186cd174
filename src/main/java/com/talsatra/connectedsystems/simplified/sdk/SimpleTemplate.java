/*
 * Provides builder starting points for each kind of property, each with its key already set, and
 * records the local types a template registers while it builds its properties. localTypeProperty
 * stores each type by name in an instance map. The simplified templates pass that map to
 * SimpleConfiguration.from, where setProperties uses it to resolve local type references and to
 * keep every registered type in the configuration. Nothing in this class removes entries, so a
 * type registered during one call is still known on every later call to the same template
 * instance.
 */
package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The property helpers the simplified templates share, and the local types a template has
 * registered through {@link #localTypeProperty(LocalTypeDescriptor)}; a configuration the
 * template is given knows those types.
 */
abstract class SimpleTemplate {

  /**
   * Keyed by type name, in registration order. A second type with the same name replaces the
   * first. A property whose local type was built with localType but never passed to
   * localTypeProperty is missing from this map, so setProperties throws IllegalStateException
   * unless the configuration's own types include it.
   */
  private final Map<String, LocalTypeDescriptor> localTypes = new LinkedHashMap<>();

  /**
   * Returns the live map rather than a copy, so registrations made after this call are still seen
   * by the holder.
   */
  Map<String, LocalTypeDescriptor> getLocalTypes() {
    return localTypes;
  }

  protected TextPropertyDescriptor.TextPropertyDescriptorBuilder textProperty(String key) {
    return TextPropertyDescriptor.builder().key(key);
  }

  protected EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder encryptedTextProperty(String key) {
    return EncryptedTextPropertyDescriptor.builder().key(key);
  }

  protected BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder booleanProperty(String key) {
    return BooleanPropertyDescriptor.builder().key(key);
  }

  protected IntegerPropertyDescriptor.IntegerPropertyDescriptorBuilder integerProperty(String key) {
    return IntegerPropertyDescriptor.builder().key(key);
  }

  protected ParagraphPropertyDescriptor.ParagraphPropertyDescriptorBuilder paragraphProperty(String key) {
    return ParagraphPropertyDescriptor.builder().key(key);
  }

  /**
   * A text property whose value is chosen from the given choices.
   */
  protected TextPropertyDescriptor.TextPropertyDescriptorBuilder dropdownProperty(String key, List<Choice> choices) {
    // The list becomes an array for the builder's varargs choices. An empty list gives a dropdown
    // with no entries, and a null list throws NullPointerException.
    return textProperty(key).choices(choices.toArray(new Choice[0]));
  }

  protected ListTypePropertyDescriptor.Builder listTypeProperty(String key) {
    return ListTypePropertyDescriptor.builder().key(key);
  }

  protected LocalTypeDescriptor.Builder localType(String name) {
    return LocalTypeDescriptor.builder().name(name);
  }

  /**
   * Registers the local type with this template and starts a property of that type.
   */
  protected LocalTypePropertyDescriptor.LocalTypePropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType) {
    // Registers the type before the property is built. Java evaluates arguments first, so the
    // types are in the map by the time setProperties runs with these properties.
    localTypes.put(localType.getName(), localType);
    return LocalTypePropertyDescriptor.builder().type(localType);
  }

  protected LocalTypePropertyDescriptor.LocalTypePropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localType, String key) {
    return localTypeProperty(localType).key(key);
  }
}
