// Stand-in for the platform: the host's record replication service.
package com.torneno.record.fields;

import com.torneno.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The platform types a synced record field may be stored as, by the type recommended for it.
 */
public enum InterchangeableRecordFieldTypes {
  TEXT(TalsatraTypeLong.STRING),
  INTEGER(TalsatraTypeLong.INTEGER, TalsatraTypeLong.DOUBLE),
  DECIMAL(TalsatraTypeLong.DOUBLE),
  BOOLEAN(TalsatraTypeLong.BOOLEAN),
  DATE(TalsatraTypeLong.DATE),
  TIME(TalsatraTypeLong.TIME),
  TIMESTAMP(TalsatraTypeLong.TIMESTAMP);

  private final Long recommendedType;
  private final List<Long> interchangeableTypes;

  InterchangeableRecordFieldTypes(Long recommendedType, Long... otherTypes) {
    this.recommendedType = recommendedType;
    Long[] all = new Long[otherTypes.length + 1];
    all[0] = recommendedType;
    System.arraycopy(otherTypes, 0, all, 1, otherTypes.length);
    this.interchangeableTypes = List.of(all);
  }

  public static Optional<InterchangeableRecordFieldTypes> forType(Long typeId) {
    return Arrays.stream(values()).filter(t -> t.recommendedType.equals(typeId)).findFirst();
  }

  public List<Long> getInterchangeableTypes() {
    return interchangeableTypes;
  }
}
