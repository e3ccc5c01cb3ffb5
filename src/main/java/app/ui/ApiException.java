/*
 * Reports a failed account-server call: the HTTP status, a short error code, the user-facing
 * message passed to Exception, and the parsed reply body.
 */
package app.ui;

import org.json.JSONObject;

public final class ApiException extends Exception {
    public final int statusCode;
    public final String errorCode;
    public final JSONObject body;

    public ApiException(int statusCode, String errorCode, String message, JSONObject body) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.body = body;
    }
}
