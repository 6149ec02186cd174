/*
 * Builds three document rows, runs ReceiveBase64DocumentValidationsFunction over them and checks
 * the dictionary it returns: a hasValidation flag of 1 and a validations array that lines up with
 * the rows by index.
 */
package com.torneno.connectedsystems.http.functions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import org.junit.jupiter.api.Test;

/** Response documents saved from the same body location are flagged, with the designer's text. */
class ReceiveBase64DocumentValidationsFunctionTest {
  /**
   * One row per response document, in the shape the function reads: a file name and the body
   * location it is saved from, both as text values.
   */
  private static Dictionary row(String name, String location) {
    return FluentDictionary.create().put("name", Type.STRING.valueOf(name)).put("location", Type.STRING.valueOf(location))
        .toDictionary();
  }

  @Test
  void duplicateLocationsAreFlagged() throws Exception {
    Value<Dictionary[]> rows = Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[] {
        row("a.pdf", "fv!result.body.file"), row("b.png", "fv!result.body.image"), row("c.pdf", "fv!result.body.file")});
    // The function is evaluated directly, with a fresh evaluation path and a top-level script
    // context as the other arguments.
    Value<?> result = new ReceiveBase64DocumentValidationsFunction().eval(EvalPath.init(), new Value[] {rows},
        TalsatraScriptContextBuilder.init().buildTop());
    Dictionary dictionary = (Dictionary) result.getValue();
    assertEquals(1, dictionary.getAtKey("hasValidation"));
    String duplicate = "Two or more documents are saved from the same location in the response body.";
    // Rows 0 and 2 share fv!result.body.file, so both carry the message; row 1 has a location of
    // its own and gets an empty string, which keeps one entry per row.
    assertArrayEquals(new String[] {duplicate, "", duplicate}, (String[]) dictionary.getAtKey("validations"));
  }
}
