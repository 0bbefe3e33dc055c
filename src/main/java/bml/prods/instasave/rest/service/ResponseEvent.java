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
     * A success callback with a null body gives false here while getError() is null, so onError
     * may receive null.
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
