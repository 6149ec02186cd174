package com.torneno.connectedsystems.templateframework.templates.jdbc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to hold logic for executing multiple SQL statement senders in a single transaction.
 */
public class SqlIntegrationExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(SqlIntegrationExecutor.class);

  /**
   * Executes multiple SQL statements in a single transaction.
   *
   * @param dataSource data source pool for getting connections
   * @param statements all SQL statements to be executed
   * @param parameterMapping the user-specified parameters
   * @param timeout timeout to set for each SQL statement in seconds
   * @param resultSetRowLimit maximum number of records to be returned from the read
   * @param autoCommit whether the connection should automatically commit each statement
   * @param phaseTracker object for storing location in execution process for error messages
   * @return all results from the statements
   * @throws Exception for SQL errors or other issues
   */
  public List<SqlStatementResult> executeMultipleStatements(
          DataSource dataSource,
          SqlIntegrationStatements statements,
          Map<String, Object> parameterMapping,
          int timeout,
          int resultSetRowLimit,
          boolean autoCommit,
          SqlIntegrationPhaseTracker phaseTracker) throws Exception {

    // Starts as null so that rollback and close are skipped when getConnection fails.
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      // The phase is recorded before setAutoCommit, so a failure there is reported with the flag
      // value.
      phaseTracker.setCurrentPhase(SqlIntegrationPhase.AUTO_COMMIT_SETTING, autoCommit);
      conn.setAutoCommit(autoCommit);
      List<SqlIntegrationStatement> statementList = statements.getIntegrationStatements();
      List<SqlStatementResult> results = new ArrayList<>();
      for (int i = 0; i < statementList.size(); i++) {
        // Statement numbers start at 1 and are set before execution, so an error names the failing
        // statement.
        phaseTracker.setSqlStatementNumber(i+1);
        LOG.trace("Statement number: " + phaseTracker.getSqlStatementNumber());
        SqlStatementResult result = executeSingleStatement(
            conn,
            statementList.get(i),
            parameterMapping,
            timeout,
            resultSetRowLimit,
            phaseTracker);
        results.add(result);
      }
      // With auto-commit on, each statement has already committed, so commit is only needed, and
      // only valid, when it is off.
      if (!autoCommit) {
        conn.commit();
      }
      return results;
    } catch (Exception e) {
      // The statement number is null if the failure happened before the loop started.
      LOG.debug("Statement number " + phaseTracker.getSqlStatementNumber() + " caused exception", e);
      if (conn != null) {
        try {
          // A rollback failure is only logged, so the original exception is still the one
          // rethrown.
          if (!autoCommit) {
            conn.rollback();
          }
        } catch (Exception e2) {
          LOG.debug("Unable to rollback connection", e2);
        }
      }
      throw e;
    } finally {
      if (conn != null) {
        try {
          // A close failure is logged, not thrown, so it never replaces the returned results or
          // the exception in flight.
          conn.close();
        } catch (Exception e) {
          LOG.error("Unable to close connection", e);
        }
      }
    }
  }

  /**
   * Executes an individual sql statement.
   * @param conn the connection to be used for execution
   * @param statementInfo contains all information and methods packaged with the SQL statement
   * @param parameterMapping the user-specified parameters
   * @param timeout timeout to set for each SQL statement in seconds
   * @param resultSetRowLimit maximum number of records to be returned from the read
   * @param phaseTracker object for storing location in execution process for error messages
   * @return the result of the statement (either a result set or an integer for impacted row count
   * @throws Exception for SQL errors or other issues
   */
  @SuppressFBWarnings(
          value = { "NP_LOAD_OF_KNOWN_NULL_VALUE", "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE" },
          justification = "This issue was detected after Java 17 upgrade, and could be a false-positive")
  private SqlStatementResult executeSingleStatement(Connection conn,
                                                    SqlIntegrationStatement statementInfo,
                                                    Map<String, Object> parameterMapping,
                                                    int timeout,
                                                    int resultSetRowLimit,
                                                    SqlIntegrationPhaseTracker phaseTracker) throws Exception{
    // Try-with-resources closes each PreparedStatement before the next statement runs.
    try (PreparedStatement stmt = conn.prepareStatement(statementInfo.getJdbcReadyStatement())) {
      LOG.trace("JDBC Statement: " + statementInfo.getJdbcReadyStatement());
      setParameterValuesInStmt(stmt, statementInfo.getAllPlaceholders(), parameterMapping, phaseTracker);
      phaseTracker.setCurrentPhase(SqlIntegrationPhase.STATEMENT_EXECUTION);
      // The timeout is in seconds. Under JDBC, 0 means no limit.
      stmt.setQueryTimeout(timeout);
      long startTime = System.currentTimeMillis();
      stmt.execute();
      LOG.trace("Statement execution took " + (System.currentTimeMillis() - startTime) + " ms");
      phaseTracker.setCurrentPhase(SqlIntegrationPhase.RESULT_PROCESSING);
      // JDBC returns -1 when the result is a ResultSet or there is no result, so any other value
      // is an update count, including 0.
      int updateCount = stmt.getUpdateCount();
      if (updateCount != -1) {
        return SqlStatementResult.makeSqlStatementUpdateCount(updateCount);
      } else {
        // rs is closed when this block exits, so the built result must read what it needs before
        // returning.
        try (ResultSet rs = stmt.getResultSet()) {
          if (rs != null) {
            return SqlStatementResult.makeSqlStatementResultSet(rs, resultSetRowLimit);
          } else {
            return SqlStatementResult.EmptyResult.EMPTY_SQL_STATEMENT_RESULT;
          }
        }
      }
    }
  }

  /**
   * Sets user specified parameter values in statement
   *
   * @param stmt the statement to set values in
   * @param placeholders all placeholder values from SQL query
   * @param parameterMapping map of parameters and their values
   * @throws SQLException for any issue setting parameter values
   */
  private void setParameterValuesInStmt(PreparedStatement stmt, List<String> placeholders, Map<String, Object> parameterMapping, SqlIntegrationPhaseTracker phaseTracker) throws SQLException {
    // JDBC parameter indexes start at 1.
    int idx = 1;
    for (String placeholder : placeholders) {
      LOG.trace("Parameter at position [" + idx +"] set to the value [" + parameterMapping.get(placeholder) + "]");
      phaseTracker.setCurrentPhase(SqlIntegrationPhase.PARAMETER_SETTING, placeholder);
      // A placeholder missing from the map is bound as null.
      Object parameterObject = parameterMapping.get(placeholder);
      // An Object[] fills consecutive positions. For example, a=[x,y] then b bind to 1, 2 and 3,
      // so the total must match the markers in the JDBC-ready statement.
      if (parameterObject != null && parameterObject.getClass().isArray()) {
        Object[] parameterObjectArray = (Object[]) parameterObject;
        for (Object innerParameterObject : parameterObjectArray) {
          stmt.setObject(idx, innerParameterObject);
          idx++;
        }
      } else {
        stmt.setObject(idx, parameterObject);
        idx++;
      }
    }
  }
}
