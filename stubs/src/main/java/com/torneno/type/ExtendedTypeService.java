// Stand-in for the platform: the type service as the platform's own code sees it.
package com.torneno.type;

import com.torneno.suiteapi.type.TypeService;

public class ExtendedTypeService extends TypeService {
}
