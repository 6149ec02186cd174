package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.ProcessedResultSet;
import com.torneno.rdbms.ResultSetProcessingException;
import com.torneno.rdbms.ResultSetUtils;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Represents the result of executing a SQL statement. Concrete subclasses are ResultSet (SELECT),
 * UpdateCount (UPDATE/DELETE/INSERT) and EmptyResult.
 */
public abstract class SqlStatementResult {

  /**
   * Reads at most resultSetRowLimit rows. The truncation flag returned by processing decides
   * whether toResultMap adds a warning.
   */
  public static SqlStatementResult.ResultSet makeSqlStatementResultSet(java.sql.ResultSet rs, int resultSetRowLimit)
      throws SQLException, ResultSetProcessingException, IOException {
    ProcessedResultSet processedResultSet = ResultSetUtils.processResultSet(rs, resultSetRowLimit);

    Value<ImmutableDictionary[]> resultSetVal = Type.LIST_OF_MAP.valueOf(
        processedResultSet.getValue().toArray(new ImmutableDictionary[0]));

    return new SqlStatementResult.ResultSet(resultSetVal, processedResultSet.isTruncated());
  }

  public static SqlStatementResult.UpdateCount makeSqlStatementUpdateCount(int updateCount){
    return new SqlStatementResult.UpdateCount(updateCount);
  }

  /**
   * Build an talsatra map representing this query result
   * @param localizer used to construct a warning message in case of a truncated result set
   * @param resultSetRowLimit used to construct warning message in case of truncated result set
   * @return Talsatra map representing the result of an SQL query/statement
   */
  public abstract ImmutableDictionary toResultMap(JdbcLocalizer localizer, int resultSetRowLimit);

  static final class ResultSet extends SqlStatementResult {

    public static final String RESULT_SET_KEY = "resultSet";
    public static final String WARNING_KEY = "warning";
    private static final String TRUNCATING_WARNING_RESOURCE_KEY = "warning.resultSetTruncation";

    private final Value<ImmutableDictionary[]> resultSet;
    private final boolean isTruncated;

    ResultSet(Value<ImmutableDictionary[]> resultSet, boolean isTruncated) {
      this.resultSet = resultSet;
      this.isTruncated = isTruncated;
    }

    public Value<ImmutableDictionary[]> getResultSet() {
      return resultSet;
    }

    public boolean isTruncated() {
      return isTruncated;
    }

    /**
     * Adds a warning message to the result map if this instance is truncated
     * @param localizer used to construct a warning message
     * @param resultSetRowLimit used to construct warning message
     */
    @Override
    public ImmutableDictionary toResultMap(JdbcLocalizer localizer, int resultSetRowLimit) {
      // A truncated result carries both keys, and any other result holds only resultSet, so
      // readers must treat warning as optional.
      if (isTruncated) {
        return ImmutableDictionary.of(
            RESULT_SET_KEY, resultSet,
            WARNING_KEY, Type.STRING.valueOf(localizer.getText(TRUNCATING_WARNING_RESOURCE_KEY,
                                                               resultSetRowLimit))
        );
      } else {
        return ImmutableDictionary.of(RESULT_SET_KEY, resultSet);
      }
    }
  }

  static final class UpdateCount extends SqlStatementResult {

    public static final String UPDATE_COUNT_KEY = "updateCount";

    private final int updateCount;

    private UpdateCount(int updateCount) {
      this.updateCount = updateCount;
    }

    public int getUpdateCount() {
      return updateCount;
    }

    @Override
    public ImmutableDictionary toResultMap(JdbcLocalizer localizer,
                                           int resultSetRowLimit) {
      // The count is stored as an Talsatra integer under updateCount. The localizer and the row
      // limit are not used here.
      return ImmutableDictionary.of(UPDATE_COUNT_KEY, Type.INTEGER.valueOf(updateCount));
    }
  }

  static final class EmptyResult extends SqlStatementResult {

    /**
     * A single shared instance, and the private constructor prevents any others.
     */
    public static final SqlStatementResult.EmptyResult EMPTY_SQL_STATEMENT_RESULT = new SqlStatementResult.EmptyResult();

    private EmptyResult() {}

    @Override
    public ImmutableDictionary toResultMap(JdbcLocalizer localizer,
                                           int resultSetRowLimit) {
      // An empty map still takes up this statement's slot in the results list.
      return ImmutableDictionary.empty();
    }
  }
}
