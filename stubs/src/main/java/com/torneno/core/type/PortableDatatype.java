// Stand-in for the platform: the display side of a type: its name for a locale. The stand-in
// knows English names only.
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PortableDatatype {
  private static final Map<Type<?>, String> SYSTEM_NAMES = new HashMap<>();

  static {
    SYSTEM_NAMES.put(Type.INTEGER, "Number (Integer)");
    SYSTEM_NAMES.put(Type.DOUBLE, "Number (Decimal)");
    SYSTEM_NAMES.put(Type.STRING, "Text");
    SYSTEM_NAMES.put(Type.BOOLEAN, "Boolean");
    SYSTEM_NAMES.put(Type.DATE, "Date");
    SYSTEM_NAMES.put(Type.TIME, "Time");
    SYSTEM_NAMES.put(Type.TIMESTAMP, "Date and Time");
    SYSTEM_NAMES.put(Type.DOCUMENT, "Document");
    SYSTEM_NAMES.put(Type.FOLDER, "Folder");
    SYSTEM_NAMES.put(Type.USERNAME, "User");
    SYSTEM_NAMES.put(Type.GROUP, "Group");
    SYSTEM_NAMES.put(Type.VARIANT, "Any Type");
    SYSTEM_NAMES.put(Type.DICTIONARY, "Dictionary");
    SYSTEM_NAMES.put(Type.MAP, "Map");
    SYSTEM_NAMES.put(Type.ENCRYPTED_TEXT, "Encrypted Text");
    SYSTEM_NAMES.put(Type.CONNECTED_SYSTEM, "Connected System");
    SYSTEM_NAMES.put(Type.EXPRESSION, "Expression");
  }

  private final Type<?> type;

  public PortableDatatype(Type<?> type) {
    this.type = type;
  }

  /** "Text", "Number (Integer)" ...; "List of X" for lists; a record type's local name. */
  public String getLocalizedName(Locale locale) {
    if (type.isListType()) {
      return "List of " + new PortableDatatype(type.typeOf()).getLocalizedName(locale);
    }
    String name = SYSTEM_NAMES.get(type);
    return name != null ? name : type.getQualifiedName().getLocalPart();
  }
}
