// Stand-in for the platform: what the import/export asks of the helper of one kind of design
// object.
package com.torneno.ix.data.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.ix.ImportDriver;
import com.torneno.ix.ParameterizedExportProperties;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.ix.diagnostics.Diagnostics;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.util.Optional;

public interface ContentHaulHelper {
  void init();

  Object getIxObject();

  Type getCoreType();

  LocaleString getDescription();

  void validateForCreate(String uuid, ServiceContext sc, Diagnostics diagnostics, boolean isDryRun) throws TalsatraException;

  void validateForUpdate(Long existingContentId, String uuid, ServiceContext sc, Diagnostics diagnostics, boolean isDryRun)
      throws TalsatraException;

  Long create(String uuid, ImportDriver importDriver, ServiceContext sc) throws TalsatraException;

  Long update(Long id, String uuid, ImportDriver importDriver, ServiceContext sc) throws TalsatraException;

  Long updateIncomplete(Long id, String uuid, ImportDriver importDriver, ServiceContext sc) throws TalsatraException;

  void populate(Long id, ServiceContext sc);

  Optional<ParameterizedExportProperties> getParameterizedExportProperties(StripDesignObjectForExport stripDesignObjectForExport);

  Optional<ParameterizedExportProperties> getParameterizedExportPropertiesWithSensitiveData(
      StripDesignObjectForExport stripDesignObjectForExport);
}
