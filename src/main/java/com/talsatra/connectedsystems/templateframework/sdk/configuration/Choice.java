package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One entry of a dropdown: the name shown to the designer and the value stored when it is chosen.
 * The value is a String or an Integer.
 */
public final class Choice {

  private final String name;
  private final Object value;

  private Choice(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public static ChoiceBuilder builder() {
    return new ChoiceBuilder();
  }

  /**
   * Builds choices from maps holding "name" and "value", the form choices take when serialized.
   *
   * @return the choices, or null when the list is null
   */
  public static List<Choice> listOfChoices(List<Map> choices) {
    if (choices == null) {
      return null;
    }
    return choices.stream()
        .map(choice -> new Choice((String) choice.get("name"), choice.get("value")))
        .collect(Collectors.toList());
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Choice)) {
      return false;
    }
    Choice choice = (Choice) other;
    return Objects.equals(name, choice.name) && Objects.equals(value, choice.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  public static class ChoiceBuilder {
    private String name;
    private Object value;

    public ChoiceBuilder name(String name) {
      this.name = name;
      return this;
    }

    public ChoiceBuilder value(Object value) {
      this.value = value;
      return this;
    }

    public Choice build() {
      return new Choice(name, value);
    }
  }
}
