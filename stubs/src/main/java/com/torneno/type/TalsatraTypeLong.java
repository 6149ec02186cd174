// Stand-in for the platform: the ids of the system types, as Long (TypedValue.getInstanceType()).
package com.torneno.type;

public final class TalsatraTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long BOOLEAN = 4L;
  public static final Long DATE = 7L;
  public static final Long TIME = 8L;
  public static final Long TIMESTAMP = 9L;
  public static final Long DOCUMENT = 13L;
  public static final Long FOLDER = 14L;
  public static final Long USERNAME = 16L;
  public static final Long GROUP = 17L;
  public static final Long VARIANT = 20L;
  public static final Long TYPE = 21L;
  public static final Long NULL = 22L;
  public static final Long EXPRESSION = 23L;
  public static final Long ID_REFERENCE = 24L;
  public static final Long PARSE_TREE = 25L;
  public static final Long DICTIONARY = 26L;
  public static final Long MAP = 27L;
  public static final Long ENCRYPTED_TEXT = 28L;
  public static final Long CONNECTED_SYSTEM = 29L;
  public static final Long OUTBOUND_INTEGRATION = 30L;

  private TalsatraTypeLong() {
  }
}
