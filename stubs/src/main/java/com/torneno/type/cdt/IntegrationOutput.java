// Stand-in for the platform: the IntegrationOutput data type: a named output of an integration and
// the expression that gives it.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public class IntegrationOutput {
  public static final QName QNAME = new QName(Type.SYSTEM_NAMESPACE, "IntegrationOutput");

  static {
    type();
  }

  /** The record type (registered on first use). */
  static Type<?> type() {
    return Type.registerRecordType(QNAME, new String[] {"name", "expression"},
        new Type<?>[] {Type.STRING, Type.EXPRESSION});
  }

  private String name;
  private Expression expression;

  /** An expression as the designer stores it. */
  public static class Expression {
    private final String value;

    public Expression(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    this.expression = expression;
  }
}
