/*
 * Builds a request entity on demand; get may fail with I/O or platform errors.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;

import org.apache.http.HttpEntity;

public interface HttpEntitySupplier {
  HttpEntity get() throws IOException, TalsatraException;
}
