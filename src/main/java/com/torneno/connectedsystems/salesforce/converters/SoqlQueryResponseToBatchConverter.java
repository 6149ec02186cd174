package com.torneno.connectedsystems.salesforce.converters;

import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.SfRecord;
import com.torneno.record.data.query.Batch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class SoqlQueryResponseToBatchConverter {

    private final SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter;

    public SoqlQueryResponseToBatchConverter(SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter) {
        this.salesforceDataTypeToJavaConverter = salesforceDataTypeToJavaConverter;
    }

    /**
     * Converts SOQL query response to Batch object. Values are parsed based of their corresponding SOAP type.
     *
     * @param response Incoming SoqlQueryResponse which has the records that need to be converted
     * @param sObjectFields List of SObject fields needed to parse the response for accurate java casting
     * @return Batch
     */
    public Batch convert(ExecuteSoqlQueryResponse response, List<SObjectField> sObjectFields) {
        // LinkedHashMap keeps the order of sObjectFields, so each record's fields are set in that
        // order. A repeated field name throws IllegalStateException.
        LinkedHashMap<String, String> fieldNameToSoapTypeMap = sObjectFields.stream().collect(Collectors.toMap(
                SObjectField::getName,
                SObjectField::getSoapType,
                (k,v) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", k));
                },
                LinkedHashMap::new
        ));
        // On the SOAP path, unknown types pass through as strings. The stored-type overload throws
        // on an unknown type instead.
        return convert(response, fieldNameToSoapTypeMap, salesforceDataTypeToJavaConverter::getJavaValueFromSoapType);
    }

    /**
     * Converts SOQL query response to Batch object. Values are parsed based of their corresponding
     * stored field types eg., Talsatra types integer, string, etc.
     *
     * @param response Incoming SoqlQueryResponse which has the records that need to be converted
     * @param fieldNameAndTypeMap LinkedHashMap with SObject field name as key and its corresponding stored field type SObject field as value
     * @return Batch
     */
    public Batch convert(ExecuteSoqlQueryResponse response, Map<String, String> fieldNameAndTypeMap) {
        return convert(response, fieldNameAndTypeMap, salesforceDataTypeToJavaConverter::getJavaValueFromStoredType);
    }

    private Batch convert(ExecuteSoqlQueryResponse response, Map<String, String> fieldNameAndTypeMap,
                          BiFunction<String, String, Object> convertFunction) {
        // Produces one output map per response record, in response order.
        List<Map<String, Object>> recordsAsMaps = response.getRecords().stream().map(
                record -> convertRecord(record, fieldNameAndTypeMap, convertFunction).asMap())
                .collect(Collectors.toList());
        return new Batch(recordsAsMaps);
    }

    private SfRecord convertRecord(SfRecord record, Map<String, String> fieldNameAndTypeMap,
                           BiFunction<String, String, Object> convertFunction) {
        // The new record holds the attributes plus only the mapped fields. Response fields missing
        // from the map are dropped.
        SfRecord processedRecord = new SfRecord();
        processedRecord.setAttributes(record.getAttributes());
        for(Map.Entry<String, String> fieldNameTypeKeyValuePair : fieldNameAndTypeMap.entrySet()) {
            String fieldName = fieldNameTypeKeyValuePair.getKey();
            String fieldType = fieldNameTypeKeyValuePair.getValue();
            // Values are turned into strings because both converters parse from text. A missing
            // value stays null and converts to null.
            String fieldValue = record.get(fieldName) == null ? null : record.get(fieldName).toString();
            processedRecord.set(fieldName, convertFunction.apply(fieldType, fieldValue));
        }
        return processedRecord;
    }
}
