// Stand-in for the platform: the user directory, which the import's converters take (and call nothing of).
package com.torneno.suiteapi.personalization;

public class UserService {
}
