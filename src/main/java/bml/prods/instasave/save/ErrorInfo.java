/*
 * Wraps an exception's simple class name and message as plain strings, so a failed save can be
 * reported later.
 */
package bml.prods.instasave.save;

public class ErrorInfo {
    private String errorType;
    private String message;

    public ErrorInfo(Exception ex) {
        errorType = ex.getClass().getSimpleName();
        String errMessage = ex.getMessage();
        // A null message becomes "N/A", so getMessage never returns null and callers can safely
        // take its length.
        if (errMessage != null)
            message = errMessage;
        else
            message = "N/A";
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
