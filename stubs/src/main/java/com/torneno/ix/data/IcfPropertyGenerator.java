// Stand-in for the platform: writes the import-customizable fields of a design object to the
// import customization file.
package com.torneno.ix.data;

import com.torneno.ix.ParameterizedExportProperties;

import java.util.Optional;

public interface IcfPropertyGenerator<T> {
  boolean hasIcfProperties(T object);

  Optional<ParameterizedExportProperties> getIcfProperties(T object, IncludeSensitiveDataInIcf includeSensitiveDataInIcf,
      StripDesignObjectForExport stripDesignObjectForExport);
}
