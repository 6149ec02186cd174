/*
 * Records how far SqlIntegrationExecutor has got: the phase, its message parameters and the
 * statement number, so error handling can report where a failure happened. Each call to
 * setCurrentPhase replaces the previous parameters.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

// Mutable class for phase tracking, not thread safe.
public class SqlIntegrationPhaseTracker {
  private SqlIntegrationPhase currentPhase;

  private Object[] phaseParams;

  /**
   * Stays null until the first statement starts, which getErrorTitle treats as an error outside
   * any statement.
   */
  private Integer sqlStatementNumber;

  public void setCurrentPhase(SqlIntegrationPhase currentPhase, Object... phaseParams) {
    this.currentPhase = currentPhase;
    this.phaseParams = phaseParams;
  }

  public void setSqlStatementNumber(int sqlStatementNumber) {
    this.sqlStatementNumber = sqlStatementNumber;
  }

  public SqlIntegrationPhase getCurrentPhase() {
    return currentPhase;
  }

  public Object[] getPhaseParams() {
    // Call only after setCurrentPhase, because phaseParams starts out null.
    return phaseParams.clone();
  }

  public Integer getSqlStatementNumber() {
    return sqlStatementNumber;
  }
}
