package com.torneno.connectedsystems.templateframework.functions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only mapping from a display context key (one of the four constants) to a logo image path. A
 * context whose setter was never called has no entry in the map.
 */
public final class ContextToLogoResourceBundle {

  public static final String DIALOG_BOX = "DIALOG_BOX";
  public static final String PICKER_FIELD = "PICKER_FIELD";
  public static final String PROCESS_MODEL = "PROCESS_MODEL";
  public static final String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";

  private Map<String, String> contextToLogoMap;

  private ContextToLogoResourceBundle(Builder builder) {
    // The bundle holds a read-only copy of the builder's map, so setters called on the same builder
    // after build() do not change bundles it already built.
    this.contextToLogoMap = Collections.unmodifiableMap(new HashMap<>(builder.contextToLogoMap));
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The returned map rejects put and remove with UnsupportedOperationException.
   */
  public Map<String, String> getContextToLogoMap() {
    return contextToLogoMap;
  }

  /**
   * Builds a {@link ContextToLogoResourceBundle}.
   */
  public static final class Builder {

    /**
     * Calling the same setter twice keeps only the last path. A null path is stored as a null
     * value under its key.
     */
    private final Map<String, String> contextToLogoMap = new HashMap<>();

    /**
     * <p>The relative path for the logo that should be shown when viewing the Connected System /
     * Template / Data Type in a Dialog Box.</p>
     *
     * @param imagePath might be long and look like "static/logos/logo-file-for-dialog.png
     * @return this
     */
    public Builder dialogBoxImage(String imagePath) {
      contextToLogoMap.put(DIALOG_BOX, imagePath);
      return this;
    }

    /**
     * <p>The relative path for the logo that should be shown when viewing the Connected System /
     * Template / Data Type in a Picker Field.</p>
     *
     * @param imagePath might be long and look like "static/logos/logo-file-for-field.png
     * @return this
     */
    public Builder pickerFieldImage(String imagePath) {
      contextToLogoMap.put(PICKER_FIELD, imagePath);
      return this;
    }

    /**
     * <p>The relative path for the logo that should be shown when viewing the Connected System /
     * Template / Data Type in a Process Model.</p>
     *
     * @param imagePath might be long and look like "static/logos/logo-file-for-process-model.png
     * @return this
     */
    public Builder processModelImage(String imagePath) {
      contextToLogoMap.put(PROCESS_MODEL, imagePath);
      return this;
    }

    /**
     * <p>The relative path for the logo that should be shown when viewing the Connected System /
     * Template / Data Type in a Default Context.</p>
     *
     * @param imagePath might be long and look like "static/logos/logo-file-for-default.png
     * @return this
     */
    public Builder defaultContextImage(String imagePath) {
      contextToLogoMap.put(DEFAULT_CONTEXT, imagePath);
      return this;
    }

    /**
     * <p>Build the ResourceBundle with the configured image references.</p>
     *
     * @return the built bundle
     */
    public ContextToLogoResourceBundle build() {
      return new ContextToLogoResourceBundle(this);
    }
  }
}
