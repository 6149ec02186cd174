// Stand-in for the platform's document-writing library: a document's base name and extension.
// The builder remembers the first non-blank value given for each part and ignores later ones.
package com.torneno.documentwriting;

public final class FileResolution {
  private final String basename;
  private final String extension;

  private FileResolution(String basename, String extension) {
    this.basename = basename;
    this.extension = extension;
  }

  public static RememberBuilder builder() {
    return new RememberBuilder();
  }

  public String getBasename() {
    return basename;
  }

  public String getExtension() {
    return extension;
  }

  @Override
  public String toString() {
    return extension.isEmpty() ? basename : basename + "." + extension;
  }

  public static final class RememberBuilder {
    private String basename;
    private String extension;

    public RememberBuilder basename(String value) {
      if (basename == null && value != null && !value.trim().isEmpty()) {
        basename = value;
      }
      return this;
    }

    public RememberBuilder extension(String value) {
      String ext = value == null ? null : (value.startsWith(".") ? value.substring(1) : value);
      if (extension == null && ext != null && !ext.trim().isEmpty()) {
        extension = ext;
      }
      return this;
    }

    public boolean hasNullField() {
      return basename == null || extension == null;
    }

    public FileResolution build() {
      return new FileResolution(basename == null ? "" : basename, extension == null ? "" : extension);
    }
  }
}
