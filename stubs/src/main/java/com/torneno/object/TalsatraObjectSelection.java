// Stand-in for the platform: an object query ready to run.
package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Select;

public class TalsatraObjectSelection {
  private final TalsatraObjectService service;
  private final Criteria criteria;
  private final Select select;

  TalsatraObjectSelection(TalsatraObjectService service, Criteria criteria, Select select) {
    this.service = service;
    this.criteria = criteria;
    this.select = select;
  }

  /** Every matching object, with its uuid and the given properties. */
  public TalsatraObjectSelectionResult getAll(ObjectPropertyName... properties) {
    return new TalsatraObjectSelectionResult(service.query(criteria, select, 0, Integer.MAX_VALUE, properties));
  }
}
