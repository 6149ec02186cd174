// Stand-in for the platform: the base of a smart service run by the process engine. The engine
// builds the service, sets its inputs, calls validate and, when it reports no error, run; then it
// reads the outputs from the getters.
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

public abstract class TalsatraSmartService {

    public abstract void run() throws SmartServiceException;

    public void validate(MessageContainer messages) {
    }

    public void onSave(MessageContainer messages) {
    }
}
