/*
 * Gathers static shortcuts for building template framework configuration objects, so callers write
 * choice(), textProperty() and similar calls instead of naming each SDK builder class. Most
 * methods return a fresh SDK builder, and localTypeProperty presets its type. state() creates an
 * empty PropertyState by reflection. The value overloads build on state() to return a
 * PropertyState tagged with the SystemType that matches the Java type of the argument.
 */
package com.torneno.connectedsystems;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.FolderPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class DomainSpecificLanguage {

  /**
   * The private constructor keeps the class a holder of static methods.
   */
  private DomainSpecificLanguage() {}

  public static Choice.ChoiceBuilder choice() {
    return Choice.builder();
  }

  public static LocalTypeDescriptor.Builder type() {
    return LocalTypeDescriptor.builder();
  }

  /**
   * Returns a builder already bound to the given local type, so callers only add the remaining
   * settings before building.
   */
  public static LocalTypePropertyDescriptor.LocalTypePropertyDescriptorBuilder localTypeProperty(LocalTypeDescriptor localTypeDescriptor) {
    return LocalTypePropertyDescriptor.builder().type(localTypeDescriptor);
  }

  public static TextPropertyDescriptor.TextPropertyDescriptorBuilder textProperty() {
    return TextPropertyDescriptor.builder();
  }

  public static EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder encryptedTextProperty() {
    return EncryptedTextPropertyDescriptor.builder();
  }

  public static ListTypePropertyDescriptor.Builder listProperty() {
    return ListTypePropertyDescriptor.builder();
  }

  public static IntegerPropertyDescriptor.IntegerPropertyDescriptorBuilder integerProperty() {
    return IntegerPropertyDescriptor.builder();
  }

  public static DoublePropertyDescriptor.DoublePropertyDescriptorBuilder doubleProperty() {
    return DoublePropertyDescriptor.builder();
  }

  public static BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder booleanProperty() { return BooleanPropertyDescriptor.builder(); }

  public static DocumentPropertyDescriptor.DocumentPropertyDescriptorBuilder documentProperty() { return DocumentPropertyDescriptor.builder(); }

  public static FolderPropertyDescriptor.FolderPropertyDescriptorBuilder folderProperty() { return FolderPropertyDescriptor.builder(); }

  public static ParagraphPropertyDescriptor.ParagraphPropertyDescriptorBuilder paragraphProperty() {
    return ParagraphPropertyDescriptor.builder();
  }

  /**
   * Each call builds a new, empty PropertyState. Any reflection failure is rethrown inside an
   * unchecked RuntimeException, so callers need no checked exception handling.
   */
  public static PropertyState state() {
    try {
      // PropertyState's no-arg constructor is not public
      Constructor<PropertyState> constructor = PropertyState.class.getDeclaredConstructor();
      // Without this, newInstance would throw IllegalAccessException and state() would fail with a
      // RuntimeException.
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
             InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Returns a fresh IntegrationError builder, in the same style as the property shortcuts.
   */
  public static IntegrationError.IntegrationErrorBuilder integrationError(){
    return IntegrationError.builder();
  }

  /**
   * Each value overload calls setType before setValue on a fresh state. For example, value("abc")
   * gives a STRING-typed state holding abc. A bare null argument does not compile, because all
   * four overloads match it.
   */
  public static PropertyState value(String value) {
    return state().setType(SystemType.STRING).setValue(value);
  }

  /**
   * An int literal such as 3 autoboxes to Integer and selects this overload, which gives an
   * INTEGER-typed state.
   */
  public static PropertyState value(Integer value) {
    return state().setType(SystemType.INTEGER).setValue(value);
  }

  public static PropertyState value(Boolean value) {
    return state().setType(SystemType.BOOLEAN).setValue(value);
  }

  /**
   * A literal such as 2.5 autoboxes to Double and lands here, giving a DOUBLE-typed state.
   */
  public static PropertyState value(Double value) {
    return state().setType(SystemType.DOUBLE).setValue(value);
  }
}
