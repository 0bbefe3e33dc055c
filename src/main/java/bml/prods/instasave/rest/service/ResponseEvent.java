package bml.prods.instasave.rest.service;

import bml.prods.instasave.model.IGResponse;

public class ResponseEvent {

    private int requestId;
    private IGResponse response;
    private RequestError error;

    public ResponseEvent(int requestId, IGResponse response, RequestError error) {
        this.requestId = requestId;
        this.response = response;
        this.error = error;
    }

    /**
     * RestService attaches an error to every event without a response, so onError never
     * receives null.
     */
    public boolean isSuccess() {
        return response != null && error == null;
    }

    public int getRequestId() {
        return requestId;
    }

    public IGResponse getResponse() {
        return response;
    }

    public RequestError getError() {
        return error;
    }
}
