// Stand-in for the platform: the maker's bootstrap library. One error, built from the texts
// "<key>.title", "<key>.message" and "<key>.detail" once in the execution locale and once in the
// designer locale. The optional part count says how many of those texts (in that order) the error
// carries; it is 3 (all) unless given.
package com.talsatra.bootstrap.error;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.bootstrap.utils.TriFunction;

public class ErrorTuple<E> {
  private static final int ALL_PARTS = 3;

  private final E executionError;
  private final E designerError;

  public ErrorTuple(String key, TriFunction<String, String, String, E> builder, Localizer executionLocalizer,
      Localizer designerLocalizer) {
    this(key, builder, executionLocalizer, designerLocalizer, new ErrorParameters());
  }

  public ErrorTuple(String key, TriFunction<String, String, String, E> builder, Localizer executionLocalizer,
      Localizer designerLocalizer, ErrorParameters parameters) {
    this(key, builder, executionLocalizer, designerLocalizer, parameters, ALL_PARTS);
  }

  public ErrorTuple(String key, TriFunction<String, String, String, E> builder, Localizer executionLocalizer,
      Localizer designerLocalizer, ErrorParameters parameters, int parts) {
    this.executionError = build(key, builder, executionLocalizer, parameters, parts);
    this.designerError = build(key, builder, designerLocalizer, parameters, parts);
  }

  private static <E> E build(String key, TriFunction<String, String, String, E> builder, Localizer localizer,
      ErrorParameters parameters, int parts) {
    String title = localizer.getTitle(key, parameters.title);
    String message = parts > 1 ? localizer.getMessage(key, parameters.message) : null;
    String detail = parts > 2 ? localizer.getDetail(key, parameters.detail) : null;
    return builder.apply(title, message, detail);
  }

  public E getExecutionError() {
    return executionError;
  }

  public E getDesignerError() {
    return designerError;
  }

  public static class ErrorParameters {
    private Object[] title = new Object[0];
    private Object[] message = new Object[0];
    private Object[] detail = new Object[0];

    public ErrorParameters titleParameters(Object[] parameters) {
      this.title = parameters;
      return this;
    }

    public ErrorParameters messageParameters(Object[] parameters) {
      this.message = parameters;
      return this;
    }

    public ErrorParameters detailParameters(Object[] parameters) {
      this.detail = parameters;
      return this;
    }
  }
}
