// Stand-in for the platform: the rows an object query answered.
package com.torneno.object;

import com.torneno.core.data.Dictionary;

public class TalsatraObjectSelectionResult {
  private final ResultPage resultPage;

  TalsatraObjectSelectionResult(Dictionary[] rows) {
    this.resultPage = new ResultPage(rows);
  }

  public ResultPage getResultPage() {
    return resultPage;
  }

  /** One page of rows. */
  public static class ResultPage {
    private final Dictionary[] results;

    ResultPage(Dictionary[] results) {
      this.results = results;
    }

    public Object[] getResults() {
      return results;
    }

    public int getNumResults() {
      return results.length;
    }
  }
}
