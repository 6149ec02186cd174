// Stand-in for the platform: an object query run page by page, on the context's object service.
package com.torneno.object;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.query.Filter;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.paging.PagingInfo;

public class TalsatraObjectSelectionSelectorImpl {
  private final Filter<?> filter;
  private final Select select;

  public TalsatraObjectSelectionSelectorImpl(Filter<?> filter, SelectContext selectContext, Select select) {
    this.filter = filter;
    this.select = select;
  }

  public TalsatraObjectSelectionResult getSelectionResult(PagingInfo pagingInfo, ObjectPropertyName... properties) {
    return new TalsatraObjectSelectionResult(ApplicationContextHolder.getBean(TalsatraObjectService.class)
        .query(filter, select, pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), properties));
  }
}
