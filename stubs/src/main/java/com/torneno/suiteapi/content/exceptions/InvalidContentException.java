// Stand-in for the platform: the content store's InvalidContentException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

public class InvalidContentException extends TalsatraException {

    public InvalidContentException() {
        super();
    }

    public InvalidContentException(Throwable cause) {
        super(cause, ErrorCode.GENERIC_ERROR, String.valueOf(cause.getMessage()));
    }

    public InvalidContentException(String message) {
        super(ErrorCode.GENERIC_ERROR, message);
    }
}
