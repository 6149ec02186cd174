package com.torneno.connectedsystems.salesforce.converters;

import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.converters.SalesforceDataTypeToJavaConverter.KnownXsdTypes;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.type.TalsatraTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class SalesforceDataTypeToTalsatraTypeConverter {
    private final Map<String, Long> typeMap;

    public SalesforceDataTypeToTalsatraTypeConverter() {
        // Collectors.toMap throws IllegalStateException on a repeated key. Each SOAP type may
        // therefore appear in only one enum constant.
        typeMap = Arrays.stream(SoapTypeToInterchangeableTalsatraTypesMap.values())
                .collect(Collectors.toMap(SoapTypeToInterchangeableTalsatraTypesMap::getSoapType,
                        SoapTypeToInterchangeableTalsatraTypesMap::getRecommendedTalsatraType));
    }

    public Long getRecommendedTalsatraType(SObjectField field) {
        if (typeMap.containsKey(field.getSoapType())) {
            return typeMap.get(field.getSoapType());
        }
        // Any SOAP type without an entry in the map falls back to the Talsatra type recommended for
        // text.
        return SoapTypeToInterchangeableTalsatraTypesMap.TEXT_TYPE.getRecommendedTalsatraType();
    }

    public List<Long> getInterchangeableTalsatraTypes (SObjectField field) {
        Long recommendedType = getRecommendedTalsatraType(field);
        // get interchangeable types for storing in the datastore from the platform typelist
        Optional<InterchangeableRecordFieldTypes> interchangeableRecordFieldsTypes = InterchangeableRecordFieldTypes.forType(recommendedType);
        if(interchangeableRecordFieldsTypes.isPresent()) {
            return interchangeableRecordFieldsTypes.get().getInterchangeableTypes();
        }
        // if there are no interchangeable types, simply return the recommendedType
        return Collections.singletonList(recommendedType);
    }

    /**
     * Each constant pairs a SOAP type with its recommended Talsatra type. Both tns:ID and xsd:string
     * map to the Talsatra string type.
     */
    public enum SoapTypeToInterchangeableTalsatraTypesMap {
        BOOLEAN_TYPE(KnownXsdTypes.BOOLEAN, TalsatraTypeLong.BOOLEAN),
        INT_TYPE(KnownXsdTypes.INTEGER, TalsatraTypeLong.INTEGER),
        DECIMAL_TYPE(KnownXsdTypes.DOUBLE, TalsatraTypeLong.DOUBLE),
        TEXT_TYPE(KnownXsdTypes.STRING, TalsatraTypeLong.STRING),
        DATE_TYPE(KnownXsdTypes.DATE, TalsatraTypeLong.DATE),
        TIME_TYPE(KnownXsdTypes.TIME, TalsatraTypeLong.TIME),
        TIMESTAMP_TYPE(KnownXsdTypes.DATETIME, TalsatraTypeLong.TIMESTAMP),
        COMPLEX_TYPE(KnownXsdTypes.TNS_ID, TalsatraTypeLong.STRING),
        ;

        private final String soapType;
        private final Long recommendedTalsatraType;

        SoapTypeToInterchangeableTalsatraTypesMap(KnownXsdTypes soapType, Long recommendedTalsatraType) {
            this.soapType = soapType.getDefinition();
            this.recommendedTalsatraType = recommendedTalsatraType;
        }

        public String getSoapType() {
            return soapType;
        }

        public Long getRecommendedTalsatraType() {
            return recommendedTalsatraType;
        }
    }
}
