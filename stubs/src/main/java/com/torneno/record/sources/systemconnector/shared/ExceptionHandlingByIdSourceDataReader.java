// Stand-in for the platform: the host's record replication service.
package com.torneno.record.sources.systemconnector.shared;

import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.datasync.error.SourceExceptionTranslator;

import java.util.Set;

/**
 * A by-id reader whose failures reach the caller through the source's exception translator.
 */
public abstract class ExceptionHandlingByIdSourceDataReader implements ByIdSourceDataReader {
  private final SourceExceptionTranslator sourceExceptionTranslator;

  protected ExceptionHandlingByIdSourceDataReader(SourceExceptionTranslator sourceExceptionTranslator) {
    this.sourceExceptionTranslator = sourceExceptionTranslator;
  }

  @Override
  public Batch readAllColumns(Set<Object> rowIds) {
    try {
      return readInnerAllColumns(rowIds);
    } catch (Exception e) {
      throw sourceExceptionTranslator.translateSourceException(e);
    }
  }

  public abstract Batch readInnerAllColumns(Set<Object> rowIds) throws Exception;
}
