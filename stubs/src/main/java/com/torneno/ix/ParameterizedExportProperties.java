// Stand-in for the platform: the customizable fields of one design object that an export writes to
// its import customization file, in groups, each with a header.
package com.torneno.ix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class ParameterizedExportProperties implements Iterable<ParameterizedExportProperties.ExportPropertyGrouping> {
  private final List<ExportPropertyGrouping> groupings = new ArrayList<>();

  public void addPropertyGrouping(ExportPropertyGrouping grouping) {
    groupings.add(grouping);
  }

  @Override
  public Iterator<ExportPropertyGrouping> iterator() {
    return groupings.iterator();
  }

  /** One customizable field: its name and the value exported for it (null when left out). */
  public static class ExportProperty {
    private final String fieldName;
    private final String value;

    public ExportProperty(String fieldName, String value) {
      this.fieldName = fieldName;
      this.value = value;
    }

    public String getFieldName() {
      return fieldName;
    }

    public String getValue() {
      return value;
    }
  }

  public static class ExportPropertyGrouping implements Iterable<ExportProperty> {
    private final Function<Locale, String> header;
    private final List<ExportProperty> properties = new ArrayList<>();

    public ExportPropertyGrouping(Function<Locale, String> header) {
      this.header = header;
    }

    public String getHeader(Locale locale) {
      return header.apply(locale);
    }

    public void addExportProperty(ExportProperty property) {
      properties.add(property);
    }

    @Override
    public Iterator<ExportProperty> iterator() {
      return properties.iterator();
    }
  }
}
