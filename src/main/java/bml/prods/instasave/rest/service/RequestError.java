/*
 * Turns a failed request into a small error value. The Retrofit constructor maps Retrofit's error
 * kind onto ErrorKind and, for HTTP failures, reads a code and error type from the IGResponse
 * body. The String constructor marks app-side failures as UNEXPECTED with the given message and
 * leaves code at 0.
 */
package bml.prods.instasave.rest.service;

import bml.prods.instasave.model.IGResponse;

import retrofit.RetrofitError;

public class RequestError {

    // error kind
    public enum ErrorKind {
        NETWORK,
        CONVERSION,
        HTTP,
        UNEXPECTED
    }

    private ErrorKind kind;
    private int code;
    private String message;

    public RequestError(RetrofitError error) {
        // The default message is the Retrofit kind name, such as "NETWORK"; only the HTTP branch
        // can replace it.
        message = error.getKind().toString();

        switch (error.getKind()) {
            case NETWORK: {
                kind = ErrorKind.NETWORK;
                break;
            }

            case CONVERSION: {
                kind = ErrorKind.CONVERSION;
                break;
            }

            case HTTP: {
                kind = ErrorKind.HTTP;

                IGResponse igResponse;
                try {
                    // If getBody throws or the cast fails, code becomes -1 and the message stays
                    // "HTTP". A null body leaves code at 0.
                    igResponse = (IGResponse) error.getBody();
                } catch (Exception ex) {
                    code = -1;
                    break;
                }
                if (igResponse != null) {
                    code = igResponse.getMeta().getCode();
                    message = igResponse.getMeta().getErrorType();
                }

                break;
            }

            case UNEXPECTED: {
                kind = ErrorKind.UNEXPECTED;
                break;
            }
        }
    }

    public RequestError(String message) {
        kind = ErrorKind.UNEXPECTED;
        this.message = message;
    }

    public ErrorKind getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
