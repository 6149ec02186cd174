/*
 * Builds Salesforce readers for a record source. Every getter parses the source table URN into a
 * connected system key and an object name, then loads that connected system's data. It maps the
 * data to a Salesforce configuration and creates a client from it. Sequential and preview readers
 * also fetch the object's field metadata and evaluate the record source's filter up front, and
 * sequential readers are wrapped in a logging decorator. The by-id reader instead types its
 * columns from the record source's own field list. Exceptions raised while fetching metadata or
 * evaluating the filter pass through the exception translator, and authentication failures are
 * logged at debug level first.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.DataIngestionMessage;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.salesforce.SalesforceConfiguration;
import com.torneno.connectedsystems.salesforce.SalesforceConfigurationMapper;
import com.torneno.connectedsystems.salesforce.client.SalesforceClientFactory;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.converters.SalesforceDataTypeToJavaConverter;
import com.torneno.connectedsystems.salesforce.converters.SalesforceSourceExceptionTranslator;
import com.torneno.connectedsystems.salesforce.converters.SoqlQueryResponseToBatchConverter;
import com.torneno.connectedsystems.salesforce.productmetrics.SalesforceProductMetrics;
import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsLogger;
import com.torneno.core.expr.Expression;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SalesforceDataReaderFactory implements ConnectedSystemSourceDataReaderFactory {
    private static final Logger LOG = Logger.getLogger(SalesforceDataReaderFactory.class);

    private final ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger;
    private final ConnectedSystemService connectedSystemService;
    private final SalesforceConfigurationMapper salesforceConfigurationMapper;
    private final SalesforceClientFactory salesforceClientFactory;
    private final SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter;
    private final SalesforceProductMetrics salesforceProductMetrics;
    private final SalesforceSourceExceptionTranslator salesforceSourceExceptionTranslator;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;

    public SalesforceDataReaderFactory(
            final ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger,
            ConnectedSystemService connectedSystemService,
            SalesforceConfigurationMapper salesforceConfigurationMapper,
            SalesforceClientFactory salesforceClientFactory,
            SalesforceProductMetrics salesforceProductMetrics,
            SourceTableUrnParser sourceTableUrnParser,
            SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter,
            SyncFilterExpressionEvaluator syncFilterExpressionEvaluator) {
        this.connectedSystemReaderMetricsLogger = connectedSystemReaderMetricsLogger;
        this.connectedSystemService = connectedSystemService;
        this.salesforceConfigurationMapper = salesforceConfigurationMapper;
        this.salesforceClientFactory = salesforceClientFactory;
        this.salesforceProductMetrics = salesforceProductMetrics;
        // Created here instead of injected; this one instance is shared by every reader the
        // factory builds.
        this.salesforceSourceExceptionTranslator = new SalesforceSourceExceptionTranslator();
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.soqlQueryResponseToBatchConverter = soqlQueryResponseToBatchConverter;
        this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
    }

    @Override
    public ByIdSourceDataReader getByIdSourceDataReader(ReadOnlyRecordSource recordSource) {
        final SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordSource);
        String csUuid = sourceTableUrn.getSourceSystemKey();
        String tableName = sourceTableUrn.getTableName();
        ConnectedSystemData connectedSystemData = connectedSystemService.getConnectedSystemData(csUuid);
        // No correlation id reaches this method, so the client receives the literal string
        // "correlationId".
        SalesforceModernRecordClient salesforceClient = getSalesforceClient("correlationId", connectedSystemData);

        // Keeps the record source's field order; two fields with the same source name make collect
        // throw IllegalStateException.
        Map<String, String> fieldNameAndTypeMap = recordSource.getSourceFieldsReadOnly().stream()
            .collect(Collectors.toMap(
                ReadOnlyRecordSourceField::getSourceFieldName,
                ReadOnlyRecordSourceField::getType,
                (k, v) -> {
                    throw new IllegalStateException(String.format("Duplicate key %s", k));
                },
                LinkedHashMap::new
            ));

        return new SalesforceByIdSourceDataReader(
            salesforceClient,
            soqlQueryResponseToBatchConverter,
            salesforceSourceExceptionTranslator,
            syncFilterExpressionEvaluator,
            tableName,
            recordSource,
            fieldNameAndTypeMap
        );
    }

    @Override
    public boolean canHandle(final ReadOnlyRecordSource recordSource) {
        // Accepts any source, so in ConnectedSystemDataReaderFactory this factory takes every
        // source not claimed by a factory listed before it.
        return true;
    }

    @Override
    public SequentialSourceDataReader<PagingCursor<PagingCursor.SingleFieldSort>> getSequentialDataReader(
        ReadOnlyRecordSource recordSource,
        String recordTypeUuid,
        String correlationId
    ) {
        // Parsing happens before the builder's try block, so a parse failure is not translated.
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordSource);
        SequentialSalesforceDataReaderImpl sequentialSalesforceDataReader = getSequentialSalesforceDataReader(
            recordSource,
            correlationId,
            sourceTableUrn
        );
        // The decorator receives the metrics logger plus the record type uuid and correlation id,
        // none of which is passed to the inner reader's constructor.
        return new SequentialSalesforceDataReaderLoggingDecorator(
            sequentialSalesforceDataReader,
            recordSource,
                connectedSystemReaderMetricsLogger,
            recordTypeUuid,
            correlationId
        );
    }

    @Override
    public PreviewSourceDataReader getPreviewDataReader(ReadOnlyRecordSource recordSource, String correlationId) {
        // Parsing, the connected system lookup and client creation sit outside the try block, so
        // their exceptions propagate untranslated.
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordSource);
        String csUuid = sourceTableUrn.getSourceSystemKey();
        String sObjectType = sourceTableUrn.getTableName();
        ConnectedSystemData connectedSystemData = connectedSystemService.getConnectedSystemData(csUuid);
        SalesforceModernRecordClient salesforceClient = getSalesforceClient(correlationId, connectedSystemData);

        try {
            // One metadata request per preview reader; unlike the sequential path, unknown field
            // types are not reported here.
            List<SObjectField> sObjectFields = fetchSObjectFields(salesforceClient, sObjectType, connectedSystemData);

            // An empty filter result is passed on as null.
            LogicalExpression<?> sourceFilter = syncFilterExpressionEvaluator.evaluateSourceFilter(Expression.of(recordSource.getSourceFilterExpr(),
                    recordSource.getExpressionTransformationState())).orElse(null);
            return new SalesforcePreviewDataReader(
                    connectedSystemData,
                    salesforceClient,
                    sObjectType,
                    sObjectFields,
                    sourceFilter,
                    soqlQueryResponseToBatchConverter,
                    salesforceSourceExceptionTranslator
            );
        } catch (Exception e) {
            // Authentication failures are only logged at debug level here. Every caught exception,
            // checked or not, is then rethrown in translated form.
            if (e instanceof AuthenticationFailureException) {
                LOG.debug(DataIngestionMessage.builder(connectedSystemData)
                    .asRuntimeException("Error fetching access token", e)
                    .toString());
            }
            throw salesforceSourceExceptionTranslator.translateSourceException(e);
        }
    }

    private SequentialSalesforceDataReaderImpl getSequentialSalesforceDataReader(final ReadOnlyRecordSource recordSource,
                                                                                 final String correlationId, SourceTableUrn sourceTableUrn) {
        String csUuid = sourceTableUrn.getSourceSystemKey();
        String sObjectType = sourceTableUrn.getTableName();
        // As in the preview path, these calls run before the try block, so their failures are not
        // translated.
        ConnectedSystemData connectedSystemData = connectedSystemService.getConnectedSystemData(csUuid);
        SalesforceModernRecordClient salesforceClient = getSalesforceClient(correlationId, connectedSystemData);

        try {
            List<SObjectField> sObjectFields = fetchSObjectFields(salesforceClient, sObjectType, connectedSystemData);
            // Runs after a successful metadata fetch and before the filter is evaluated.
            logUnknownFieldTypes(sObjectFields);

            LogicalExpression<?> sourceFilter = syncFilterExpressionEvaluator.evaluateSourceFilter(Expression.of(recordSource.getSourceFilterExpr(),
                    recordSource.getExpressionTransformationState())).orElse(null);
            return new SequentialSalesforceDataReaderImpl(
                    connectedSystemData,
                    salesforceClient,
                    recordSource,
                    sObjectType,
                    sObjectFields,
                    sourceFilter,
                    soqlQueryResponseToBatchConverter
            );
        } catch (Exception e) {
            // Same handling as the preview path: log authentication failures, then throw whatever
            // the translator returns.
            if (e instanceof AuthenticationFailureException) {
                LOG.debug(DataIngestionMessage.builder(connectedSystemData)
                    .asRuntimeException("Error fetching access token", e)
                    .toString());
            }
            throw salesforceSourceExceptionTranslator.translateSourceException(e);
        }
    }

    /**
     * Reports once per field, with no deduplication. An object with three fields of the same
     * unknown SOAP type records three metric events.
     */
    private void logUnknownFieldTypes(List<SObjectField> sObjectFields) {
        sObjectFields.stream()
            .map(SObjectField::getSoapType)
            .filter(field -> !SalesforceDataTypeToJavaConverter.KNOWN_XSD_TYPES.contains(field))
            .forEach(unknownType -> salesforceProductMetrics.recordUnknownDataType());
    }

    /**
     * Builds a new client on every call; nothing is cached between readers.
     */
    private SalesforceModernRecordClient getSalesforceClient(String correlationId, ConnectedSystemData connectedSystemData) {
        SalesforceConfiguration salesforceConfiguration = salesforceConfigurationMapper.map(connectedSystemData);
        return salesforceClientFactory.create(salesforceConfiguration, correlationId);
    }

    private List<SObjectField> fetchSObjectFields(SalesforceModernRecordClient salesforceClient, String sObjectType,
                                                  ConnectedSystemData connectedSystemData) throws AuthenticationFailureException {
        // Built before the request so the catch block can describe which connected system failed.
        DataIngestionMessage.Builder builder = DataIngestionMessage.builder(connectedSystemData);
        try {
            // AuthenticationFailureException passes through unchanged for the caller to translate;
            // only IOException is wrapped as a runtime exception here.
            return salesforceClient.getFields(sObjectType);
        } catch (IOException e) {
            throw builder.asRuntimeException("Error retrieving fields from Salesforce", e);
        }
    }
}
