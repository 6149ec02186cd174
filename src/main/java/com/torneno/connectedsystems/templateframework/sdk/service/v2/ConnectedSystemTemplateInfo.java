/*
 * Holds a connected system template's localized name, localized description and logo paths as an
 * immutable value that is assembled through a mutable builder. Callers set values on the builder
 * in any order and then call build. Building copies the logo paths collected so far into an
 * unmodifiable list, and Lombok generates the getters.
 */
package com.torneno.connectedsystems.templateframework.sdk.service.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * This class contains basic, descriptive information about a connected system template.
 */
@Getter
public final class ConnectedSystemTemplateInfo {

  // Don't make the fields public or you've blown the whole immutability thing
  private final String localizedName;
  private final String localizedDescription;
  private final List<String> logoPaths;

  private ConnectedSystemTemplateInfo(ConnectedSystemTemplateInfoBuilder builder) {
    this.localizedName = builder.localizedName;
    this.localizedDescription = builder.localizedDescription;
    // The list is copied before it is wrapped, so later logoPaths calls on the same builder never
    // show up in an instance that has already been built.
    this.logoPaths = Collections.unmodifiableList(new ArrayList<>(builder.logoPaths));
  }

  public static ConnectedSystemTemplateInfoBuilder builder() {
    return new ConnectedSystemTemplateInfoBuilder();
  }

  /**
   * A temporary helper object for constructing an immutable {@link ConnectedSystemTemplateInfo}
   * instance.
   */
  public static class ConnectedSystemTemplateInfoBuilder {

    private String localizedName;
    private String localizedDescription;
    private List<String> logoPaths = new ArrayList<>();

    public ConnectedSystemTemplateInfoBuilder localizedName(final String name) {
      this.localizedName = name;
      return this;
    }

    public ConnectedSystemTemplateInfoBuilder localizedDescription(final String description) {
      this.localizedDescription = description;
      return this;
    }

    /**
     * Appends instead of replacing, so logoPaths("a") followed by logoPaths("b") yields [a, b].
     */
    public ConnectedSystemTemplateInfoBuilder logoPaths(final Collection<String> logoPaths) {
      this.logoPaths.addAll(logoPaths);
      return this;
    }

    public ConnectedSystemTemplateInfoBuilder logoPaths(final String... logoPaths) {
      this.logoPaths.addAll(Arrays.asList(logoPaths));
      return this;
    }

    public ConnectedSystemTemplateInfo build() {
      return new ConnectedSystemTemplateInfo(this);
    }
  }
}
