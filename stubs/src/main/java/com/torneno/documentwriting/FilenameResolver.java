// Stand-in for the platform's document-writing library: works out the name of a document to write.
package com.torneno.documentwriting;

public interface FilenameResolver {
  FileResolution resolve();
}
