/*
 * Reads a CSV result stream whose first record is the header and turns rows into maps keyed by
 * field name. Each value is converted by the SalesforceDataTypeToJavaConverter according to the
 * field's SOAP type. The record iterator is created once in the constructor and shared by all
 * retrieveBatch calls, so each call continues where the last one stopped.
 */
package com.torneno.connectedsystems.salesforce;

import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.converters.SalesforceDataTypeToJavaConverter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Parses the Salesforce CSV Response in batches.
 * Accepts SalesforceDataTypeToJavaConverter.
 * Provides a batch of results for appending paginated query results.
 */
public class SalesforceCsvResponseParser {
    private final Iterator<CSVRecord> csvIterator;
    private final SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter;

    public SalesforceCsvResponseParser(InputStreamReader inputStreamReader, SalesforceDataTypeToJavaConverter salesforceDataTypeToJavaConverter) {
        this.salesforceDataTypeToJavaConverter = salesforceDataTypeToJavaConverter;
        try
        {
            // With the header taken from the first record, columns can later be looked up by field
            // name; a parse failure at this point is rethrown unchecked.
            this.csvIterator = CSVFormat.DEFAULT.withFirstRecordAsHeader().withQuote('\"').parse(inputStreamReader).iterator();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns up to batchSize rows, fewer once the stream runs out, and an empty list when it is
     * exhausted or batchSize is zero or less. For example, 250 rows read with a batchSize of 100
     * give 100, 100, 50 and then empty lists.
     */
    public List<Map<String, Object>> retrieveBatch(int batchSize, List<SObjectField> sObjectFields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < batchSize; i++) {
            if (!csvIterator.hasNext()) {
                break;
            }
            Map<String, Object> singleRow = readRowAsMap(csvIterator, sObjectFields);
            rows.add(singleRow);
        }
        return rows;
    }

    /**
     * Only the fields in sObjectFields end up in the map, so extra CSV columns are dropped.
     */
    private Map<String, Object> readRowAsMap(Iterator<CSVRecord> iterator, List<SObjectField> sObjectFields) {
        CSVRecord csvRecord = iterator.next();
        Map<String, Object> singleRow = new HashMap<>();
        for (SObjectField field : sObjectFields) {
            Object javaTypedValue = readFieldValue(csvRecord, field);
            singleRow.put(field.getName(), javaTypedValue);
        }
        return singleRow;
    }

    private Object readFieldValue(CSVRecord csvRecord, SObjectField field) {
        String fieldName = field.getName();
        // Commons CSV throws an unchecked exception when the header has no column with this name.
        String fieldValue = csvRecord.get(fieldName);
        return salesforceDataTypeToJavaConverter.getJavaValueFromSoapType(field.getSoapType(), fieldValue);
    }
}
