// Stand-in for the platform: an object type that the object designer's delete goes through.
package com.torneno.object.action.delete;

import com.torneno.suiteapi.type.TypedValue;

public interface ObjectDeleteSupport {

  DeleteResult delete(TypedValue id);
}
