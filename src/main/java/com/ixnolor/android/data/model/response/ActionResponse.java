/*
 * Holds a success flag and an ActionError with a nullable code and message; the error itself may
 * be null, so check it before reading.
 */
package com.ixnolor.android.data.model.response;

public class ActionResponse {

    private boolean success;
    private ActionError error;

    public ActionResponse() {
    }

    public ActionError getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    // The server's error for a refused action.
    public static class ActionError {

        private Integer code;
        private String message;

        public ActionError() {
        }

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
