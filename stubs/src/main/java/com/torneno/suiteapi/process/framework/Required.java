// Stand-in for the platform: whether a smart-service input must have a value.
package com.torneno.suiteapi.process.framework;

public enum Required {
    ALWAYS, OPTIONAL
}
