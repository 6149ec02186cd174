// Stand-in for the platform: the user service. 003 only passes it on to the object reference
// converter, which writes no user references (connected systems share documents only).
package com.torneno.suiteapi.personalization;

public class UserService {
}
