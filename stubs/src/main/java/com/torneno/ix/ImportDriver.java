// Stand-in for the platform: the running import of a package; design-object helpers receive it
// on create and update.
package com.torneno.ix;

public class ImportDriver {
}
