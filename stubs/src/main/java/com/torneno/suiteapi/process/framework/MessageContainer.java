// Stand-in for the platform: collects the validation errors of a smart service, each for an input
// and a message key of the plug-in's bundle with its arguments.
package com.torneno.suiteapi.process.framework;

import java.util.ArrayList;
import java.util.List;

public class MessageContainer {

    public static class Message {
        private final String input;
        private final String key;
        private final Object[] args;

        Message(String input, String key, Object[] args) {
            this.input = input;
            this.key = key;
            this.args = args;
        }

        public String getInput() { return input; }
        public String getKey() { return key; }
        public Object[] getArgs() { return args; }
    }

    private final List<Message> errors = new ArrayList<>();

    public void addError(String input, String key, Object... args) {
        errors.add(new Message(input, key, args));
    }

    public List<Message> getErrors() {
        return errors;
    }
}
