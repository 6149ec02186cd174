// Stand-in for the platform: the running export of a package; its resource bundle holds the
// headers of the import customization file.
package com.torneno.ix;

public class ExportDriver {
}
