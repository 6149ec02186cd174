/*
 * Kinds of document an analysis request can declare; new template configurations start as
 * PLAIN_TEXT.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

public enum DocumentType {
  TYPE_UNSPECIFIED,

  PLAIN_TEXT,

  HTML
}
