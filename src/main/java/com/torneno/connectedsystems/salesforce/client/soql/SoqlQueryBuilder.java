/*
 * Turns a sObject name, a field list and an optional LogicalExpression into SOQL text for four
 * query shapes: a limited preview, a sorted page, a row count and a lookup by ids. Each public
 * static method validates its arguments, fills a fresh instance and calls the matching private
 * builder, so no instance is reused between queries. The private builders assign
 * queryStringBuilder and then call buildCriteria from QueryBuilderBase, which calls back into the
 * operator methods overridden here. Those methods append to that same builder, so it must be
 * assigned before criteria are built.
 */
package com.torneno.connectedsystems.salesforce.client.soql;

import com.torneno.common.query.Filter;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.sourceloaders.QueryBuilderBase;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class SoqlQueryBuilder extends QueryBuilderBase {

    static final String INVALID_SOBJECT_NAME_ERROR_MSG = "Salesforce sobject cannot be null or empty.";
    static final String INVALID_ID_SOURCE_FIELD_ERROR_MSG = "Record id source field name cannot be null or empty.";
    static final String INVALID_FIELDS_ERROR_MSG = "Fields list cannot be null or empty.";
    static final String INVALID_LIMIT_ERROR_MSG = "Limit must be greater than zero.";
    static final String EMPTY_ROW_IDS_ERROR_MSG = "Row ids cannot be empty.";
    static final String INVALID_SORT_ERROR_MSG = "Sort cannot be empty.";

    private String sObjectType;
    private List<String> fields;
    private Integer limit;
    private PagingCursor.SingleFieldSort sort;
    private Object lastSeenSortValue;
    private List<String> rowIds;
    private String idSourceFieldName;
    /**
     * Starts as the caller's filter; the count, paging and id builders replace it with a combined
     * expression before writing the WHERE clause.
     */
    protected LogicalExpression<?> logicalExpression;

    /**
     * The count path only sets sObjectType and logicalExpression, so sort and lastSeenSortValue
     * reach addLastSeenSortValueToLogicalExpression as null. WHERE is written only when the
     * resulting expression is non-null; for example, Account with no filter gives "SELECT COUNT()
     * FROM Account".
     */
    private String buildCountQuery() {
        queryStringBuilder = new StringBuilder("SELECT COUNT() FROM ");
        queryStringBuilder.append(sObjectType);
        logicalExpression = addLastSeenSortValueToLogicalExpression(logicalExpression, sort, lastSeenSortValue);
        if(logicalExpression != null){
            queryStringBuilder.append(" WHERE ");
            buildCriteria(logicalExpression);
        }
        return queryStringBuilder.toString();
    }

    /**
     * Uses the caller's expression as given and adds no ORDER BY. For example, fields Id and Name
     * on Account with limit 10 and no filter give "SELECT Id, Name FROM Account LIMIT 10".
     */
    private String buildPreviewQuery() {
        queryStringBuilder = builderWithSelectFieldsFromObject();
        if(logicalExpression != null){
            queryStringBuilder.append(" WHERE ");
            buildCriteria(logicalExpression);
        }
        queryStringBuilder.append(" LIMIT ").append(limit);
        return queryStringBuilder.toString();
    }

    /**
     * The last seen sort value is merged into the expression before WHERE is written, and then
     * ORDER BY and LIMIT follow in the order SOQL requires. For example, sort Name descending with
     * limit 100 ends with " ORDER BY Name DESC LIMIT 100". sort is non-null here because the
     * static buildPagingQuery validates it.
     */
    private String buildPagingQuery() {
        queryStringBuilder = builderWithSelectFieldsFromObject();
        logicalExpression = addLastSeenSortValueToLogicalExpression(logicalExpression, sort, lastSeenSortValue);
        if(logicalExpression != null){
            queryStringBuilder.append(" WHERE ");
            buildCriteria(logicalExpression);
        }
        queryStringBuilder.append(" ORDER BY ");
        queryStringBuilder.append(String.format("%s %s",
                sort.getFieldName(),
                sort.isAscending()? "ASC" : "DESC"));
        queryStringBuilder.append(" LIMIT ").append(limit);
        return queryStringBuilder.toString();
    }

    /**
     * The id filter is ANDed with any caller expression, so the expression is non-null and WHERE
     * is written unconditionally, unlike the other builders. rowIds was checked to be non-empty
     * before this runs.
     */
    private String buildIdQuery() {
        queryStringBuilder = builderWithSelectFieldsFromObject();

        Filter<?> idsFilter = GenericQuery.GenericBuilder.FilterOpLiteral.in(idSourceFieldName, rowIds);
        logicalExpression = buildAndLogicalExpr(logicalExpression, idsFilter);
        queryStringBuilder.append(" WHERE ");
        buildCriteria(logicalExpression);

        return queryStringBuilder.toString();
    }

    /**
     * Returns a new builder rather than writing the field; callers assign it to
     * queryStringBuilder. Fields are joined with ", ", so Id and Name on Account give "SELECT Id,
     * Name FROM Account".
     */
    private StringBuilder builderWithSelectFieldsFromObject() {
        StringBuilder queryStringBuilder = new StringBuilder("SELECT ");
        queryStringBuilder.append(String.join(", ", fields));
        queryStringBuilder.append(" FROM ");
        queryStringBuilder.append(sObjectType);
        return queryStringBuilder;
    }

    @Override
    protected String getNotEqualsOperator() {
        return "!=";
    }

    @Override
    protected void buildSimpleComparisionOperator(Filter<?> filter, String operator) {
        // The field and operator are written as given, and only the value is escaped and
        // formatted. For example, Name, =, O'Brien gives Name = 'O\'Brien'.
        queryStringBuilder.append(String.format("%s %s %s", filter.getField(), operator, escapeAndFormatFilterValue(filter.getValue())));
    }

    @Override
    protected void buildBetweenOperator(Filter<?> filter) {
        // The value must be a List whose first two elements are the inclusive lower and upper
        // bounds. Integer bounds 1 and 5 on Amount give "(Amount >= 1 AND Amount <= 5)". Extra
        // elements are ignored, and fewer than two throw IndexOutOfBoundsException.
        List<?> betweenValues = (List<?>) filter.getValue();
        queryStringBuilder.append(String.format("(%s >= %s AND %s <= %s)",
                filter.getField(),
                escapeAndFormatFilterValue(betweenValues.get(0)),
                filter.getField(),
                escapeAndFormatFilterValue(betweenValues.get(1))));
    }

    @Override
    protected void buildInOperator(Filter<?> filter, boolean not) {
        // For example, field Id with values a and b gives "Id IN ('a','b')", or NOT IN when not is
        // true. The values are joined with a bare comma.
        queryStringBuilder.append(String.format("%s %s (", filter.getField(), not ? "NOT IN" : "IN"));
        List<?> inValues = (List<?>) filter.getValue();
        buildInClauseValues(inValues);
        queryStringBuilder.append(")");
    }

    @Override
    protected void buildIsNullOperator(Filter<?> filter) {
        // SOQL tests for null with = and != rather than IS NULL, so the not-null form reuses
        // getNotEqualsOperator to produce "Field != null".
        queryStringBuilder.append(String.format("%s = null", filter.getField()));
    }

    @Override
    protected void buildIsNotNullOperator(Filter<?> filter) {
        queryStringBuilder.append(String.format("%s %s null", filter.getField(), getNotEqualsOperator()));
    }

    @Override
    protected void buildLikeOperator(Filter<?> filter, boolean not, boolean startsWith, boolean endsWith) {
        // startsWith puts the wildcard after the value and endsWith puts it before; "ab" gives
        // 'ab%' with startsWith and '%ab%' with both. Wildcards are added after escaping, so they
        // stay active while the value's own % and _ match literally. NOT goes before the field, as
        // in "NOT Name LIKE 'ab%'".
        String filterValue = String.format("%s%s%s",
                endsWith ? "%" : "",
                escapeLikeValue(filter.getValue().toString()),
                startsWith ? "%" : "");
        queryStringBuilder.append(String.format("%s%s LIKE %s",
                not ? "NOT " : "",
                filter.getField(),
                formatStringFilterValue(filterValue)));
    }

    private void buildInClauseValues(Collection<?> list) {
        // An empty collection writes nothing between the parentheses.
        queryStringBuilder.append(list.stream()
                .map(this::escapeAndFormatFilterValue)
                .collect(Collectors.joining(",")));
    }

    private String escapeAndFormatFilterValue(Object value) {
        // Time and Timestamp are tested before Date because both extend java.util.Date and would
        // otherwise get the date-only format. Types such as Integer and Boolean fall through to
        // toString and are left unquoted. A null value matches no branch and throws
        // NullPointerException at toString.
        if(value instanceof String) {
            return formatStringFilterValue(escape((String) value));
        } else if (value instanceof Time) {
            return getTimeFormat().format(value);
        } else if (value instanceof Timestamp) {
            return getTimestampFormat().format(value);
        } else if (value instanceof Date) {
            return getDateFormat().format(value);
        } else if (value instanceof Double) {
            // Avoids the exponent form of Double.toString: 1.0E20 is written as
            // 100000000000000000000, and 2.0 is written as 2. Locale.ROOT keeps the decimal
            // separator a dot, and turning grouping off keeps commas out.
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMaximumIntegerDigits(309); // sufficient for double type
            decimalFormat.setMaximumFractionDigits(340); // sufficient for double type
            return decimalFormat.format(value);
        } else {
            return value.toString();
        }
    }

    private String formatStringFilterValue(String value) {
        // Adds quotes without escaping, so callers must escape first.
        return String.format("'%s'", value);
    }

    private String escape(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. O'Brien becomes O\'Brien, and a\b becomes a\\b.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"");
    }

    private String escapeLikeValue(String value) {
        // Runs after escape, so a LIKE value of 50% becomes 50\% and matches a literal percent
        // sign.
        return escape(value)
            .replace("%", "\\%")
            .replace("_", "\\_");
    }

    public static String buildPreviewQuery(
            String sObjectType,
            List<String> fields,
            LogicalExpression<?> logicalExpression,
            int limit
    ) {
        // Each check throws IllegalArgumentException carrying its message constant; here the limit
        // is checked first.
        validateLimit(limit);
        validateSObjectType(sObjectType);
        validateFields(fields);
        SoqlQueryBuilder soqlQueryBuilder = new SoqlQueryBuilder();
        soqlQueryBuilder.sObjectType = sObjectType;
        soqlQueryBuilder.fields = fields;
        soqlQueryBuilder.logicalExpression = logicalExpression;
        soqlQueryBuilder.limit = limit;
        return soqlQueryBuilder.buildPreviewQuery();
    }

    public static String buildPagingQuery(
            String sObjectType,
            List<String> fields,
            LogicalExpression<?> logicalExpression,
            PagingCursor.SingleFieldSort sort,
            Object lastSeenSortValue,
            int limit
    ) {
        validateSObjectType(sObjectType);
        validateFields(fields);
        validateSort(sort);
        validateLimit(limit);
        SoqlQueryBuilder soqlQueryBuilder = new SoqlQueryBuilder();
        soqlQueryBuilder.sObjectType = sObjectType;
        soqlQueryBuilder.fields = fields;
        soqlQueryBuilder.logicalExpression = logicalExpression;
        soqlQueryBuilder.sort = sort;
        soqlQueryBuilder.lastSeenSortValue = lastSeenSortValue;
        soqlQueryBuilder.limit = limit;
        return soqlQueryBuilder.buildPagingQuery();
    }

    public static String buildCountQuery(
            String sObjectType,
            LogicalExpression<?> logicalExpression
    ) {
        // Only the sObject name is required; with a null expression the count covers every row.
        validateSObjectType(sObjectType);
        SoqlQueryBuilder soqlQueryBuilder = new SoqlQueryBuilder();
        soqlQueryBuilder.sObjectType = sObjectType;
        soqlQueryBuilder.logicalExpression = logicalExpression;
        return soqlQueryBuilder.buildCountQuery();
    }

    public static String buildIdQuery(
            String sObjectType,
            List<String> fields,
            LogicalExpression<?> logicalExpression,
            String idSourceFieldName,
            List<String> rowIds
    ) {
        validateSObjectType(sObjectType);
        validateFields(fields);
        // validateRowIds calls isEmpty directly, so a null list throws NullPointerException rather
        // than IllegalArgumentException.
        validateRowIds(rowIds);
        validateIdSourceFieldName(idSourceFieldName);
        SoqlQueryBuilder soqlQueryBuilder = new SoqlQueryBuilder();
        soqlQueryBuilder.sObjectType = sObjectType;
        soqlQueryBuilder.fields = fields;
        soqlQueryBuilder.logicalExpression = logicalExpression;
        soqlQueryBuilder.idSourceFieldName = idSourceFieldName;
        soqlQueryBuilder.rowIds = rowIds;
        return soqlQueryBuilder.buildIdQuery();
    }

    private static void validateSObjectType(String sObjectType) {
        if(Strings.isNullOrEmpty(sObjectType)) {
            throw new IllegalArgumentException(INVALID_SOBJECT_NAME_ERROR_MSG);
        }
    }
    private static void validateFields(List<String> fields) {
        if(fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException(INVALID_FIELDS_ERROR_MSG);
        }
    }
    private static void validateLimit(int limit) {
        // Rejects zero and negative limits, so any LIMIT written is at least 1.
        if(limit <= 0) {
            throw new IllegalArgumentException(INVALID_LIMIT_ERROR_MSG);
        }
    }
    private static void validateRowIds(List<String> rowIds) {
        if(rowIds.isEmpty()) {
            throw new IllegalArgumentException(EMPTY_ROW_IDS_ERROR_MSG);
        }
    }
    private static void validateIdSourceFieldName(String idSourceFieldName) {
        if(Strings.isNullOrEmpty(idSourceFieldName)) {
            throw new IllegalArgumentException(INVALID_ID_SOURCE_FIELD_ERROR_MSG);
        }
    }
    private static void validateSort(PagingCursor.SingleFieldSort sort) {
        if(sort == null) {
            throw new IllegalArgumentException(INVALID_SORT_ERROR_MSG);
        }
    }

    private static SimpleDateFormat getTimestampFormat() {
        // Writes timestamps in UTC as yyyy-MM-ddTHH:mm:ssZ, without milliseconds. A new instance
        // on each call means no SimpleDateFormat, which is not thread-safe, is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @VisibleForTesting
    public static SimpleDateFormat getDateFormat() {
        // Uses the JVM default time zone, unlike the timestamp format, which is set to UTC.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private static SimpleDateFormat getTimeFormat() {
        // Also uses the default time zone, yet still appends a literal Z.
        return new SimpleDateFormat("HH:mm:ss'Z'");
    }
}
