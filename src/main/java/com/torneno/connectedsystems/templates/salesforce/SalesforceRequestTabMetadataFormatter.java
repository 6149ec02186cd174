package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Renders request metadata as text, replacing document bodies with a localized name-and-size
 * message.
 */
public class SalesforceRequestTabMetadataFormatter {
  /**
   * The suffixes available for sizes, e.g., Bytes, KB, MB, GB, TB.
   */
  private static final String[]  BINARY_SUFFIXES = new String[] {"Bytes", "KB", "MB", "GB", "TB"};

  /**
   * Format a map containing object metadata field names and their associated values as a string
   *
   * @param objectMetadata the data to format
   * @param localizer contains localized text for formatting binary objects
   * @param includeNulls determines what values from objectMetadata are included in the output
   * @return Boolean.TRUE parameter produces a String containing metadata keys as well as null values; Boolean.FALSE parameter
   * produces a String without nulls
   */
  public String formatObjectMetadata(Map<String, PropertyState> objectMetadata, SalesforceLocalizer localizer, boolean includeNulls)
      throws IOException {
    // Builds the same kind of entity used for requests, but each document is fed through
    // getBodyInputStream instead of its content.
    HttpEntity entity = HttpRequestFactory.buildMetadataEntity(objectMetadata, d -> getBodyInputStream(d, localizer), includeNulls);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    entity.writeTo(out);
    // toString decodes with the platform default charset, matching getBytes in getBodyInputStream.
    return out.toString();
  }

  /**
   * Gets a {@link InputStream} to the body of a document.
   *
   * @param document input object to get {@link InputStream} from
   * @param localizer contains localized text for formatting binary objects
   * @return  {@link InputStream} to body of input {@link Document}
   */
  private InputStream getBodyInputStream(Document document, SalesforceLocalizer localizer) {
    // The file size is converted to a double before unit formatting.
    String outputString = localizer.getText("binaryContentNotShown", document.getFileName(), toBinaryUnits(document.getFileSize().doubleValue(), localizer));
    return new ByteArrayInputStream(outputString.getBytes());
  }

  /**
   * Format a number as a string using binary units (e.g., KB, MB, etc.)
   *
   * @param val the value to format
   * @param localizer contains localized text for formatting binary objects
   * @return String representation of binary units
   */
  private String toBinaryUnits(double val, SalesforceLocalizer localizer) {
    String prefix = "";
    String suffix = "";

    // The sign is removed for the division loop and put back when the number is formatted.
    boolean neg = val < 0;
    if (neg) {
      val = -val;
    }
    int index = 0;

    // Divide down until the value is below 1024, counting the unit steps
    while (val >= 1024) {
      index++;
      val /= 1024;
    }

    // This is for values >= 1024 TB
    if (index >= BINARY_SUFFIXES.length) {
      throw new IllegalArgumentException(".toBinaryUnits max size of 1023 TB exceeded; you sent: " + val);
    }

    // Are we using right-to-left presentation?
    boolean isRTL = Locale.forLanguageTag("ar").equals(localizer.getTargetLocale());

    // Special case for sizes < 1K
    if (index == 0) {
      // Every size under 1024 bytes is shown as "< 1 KB" (mirrored for Arabic). For example, 500
      // gives "< 1 KB".
      prefix = isRTL ? " >" : "< ";
      index = 1;
      val = 1;
    }

    suffix = BINARY_SUFFIXES[index];
    suffix = localizer.getText(suffix);

    // Round to hundredths
    String value = (neg ? "-" : "") + Math.round(100 * val) / 100.0;
    // For example, 1536 gives 1.5, shown as "1.5 KB", and 2048 gives 2.0, trimmed to "2 KB".
    if (value.endsWith(".0")) {
      value = value.substring(0, value.length() - 2);
    }

    // For right-to-left display the suffix comes first and the "<" prefix last.
    return isRTL ? (suffix + " " + value + prefix) : (prefix + value + " " + suffix);
  }
}
