// Stand-in for the platform: what the process engine tells a smart service about its run.
package com.torneno.suiteapi.process.framework;

public interface SmartServiceContext {

    /** The user the node runs as. */
    String getUsername();
}
