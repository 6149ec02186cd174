// Stand-in for the platform: the maker's bootstrap library. Either a template's result or its
// error, once for the designer and once for the execution.
package com.talsatra.bootstrap.response;

public class TemplateResponse<R, E> {
  private final R response;
  private final E designError;
  private final E executionError;

  public TemplateResponse(R response) {
    this.response = response;
    this.designError = null;
    this.executionError = null;
  }

  public TemplateResponse(E designError, E executionError) {
    this.response = null;
    this.designError = designError;
    this.executionError = executionError;
  }

  public boolean isSuccess() {
    return designError == null && executionError == null;
  }

  public R getResponse() {
    return response;
  }

  public E getDesignError() {
    return designError;
  }

  public E getExecutionError() {
    return executionError;
  }
}
