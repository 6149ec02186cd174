// Stand-in for the platform: reads integration outputs (records with name and expression).
package com.torneno.integration.object;

import com.torneno.core.data.Record;
import com.torneno.type.cdt.IntegrationOutput;

import java.util.ArrayList;
import java.util.List;

public final class OutboundIntegrationOutputsUtils {
  private OutboundIntegrationOutputsUtils() {
  }

  public static List<IntegrationOutput> fromRecordArray(Record[] records) {
    List<IntegrationOutput> outputs = new ArrayList<>();
    if (records == null) {
      return outputs;
    }
    for (Record record : records) {
      IntegrationOutput output = new IntegrationOutput();
      output.setName((String) record.getAtKey("name"));
      Object expression = record.getAtKey("expression");
      output.setExpression(new IntegrationOutput.Expression(expression == null ? null : String.valueOf(expression)));
      outputs.add(output);
    }
    return outputs;
  }
}
