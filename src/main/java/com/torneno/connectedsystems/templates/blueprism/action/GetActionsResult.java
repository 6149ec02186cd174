/*
 * Holds either the action choices or the error messages; each factory sets one and leaves the
 * other null.
 */
package com.torneno.connectedsystems.templates.blueprism.action;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;

import java.util.List;

public class GetActionsResult {

  private List<Choice> actions;
  private List<String> errors;

  private GetActionsResult(List<Choice> actions, List<String> errors) {
    this.actions = actions;
    this.errors = errors;
  }

  public static GetActionsResult forSuccess(List<Choice> actions) {

    return new GetActionsResult(actions, null);
  }

  public static GetActionsResult forError(List<String> errors) {
    return new GetActionsResult(null, errors);
  }

  /**
   * Success is decided only by errors being null, so forSuccess(null) still reports success with
   * null actions.
   */
  public boolean isSuccess() {
    return this.errors == null;
  }

  public List<Choice> getActions() {
    return this.actions;
  }

  public List<String> getErrors() {
    return this.errors;
  }
}
