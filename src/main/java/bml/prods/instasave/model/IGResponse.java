/*
 * Generic envelope for every API answer; the payload type T is chosen per call, for example a list
 * of Media or a single User. Callers read meta for the status code and error type, and follow
 * pagination's next URL to fetch more.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * One API answer: the payload in data, the next page in pagination and the status in meta. Gson
 * fills it from the API's snake_case JSON; ResponseCache stores it by Java serialization.
 */
public class IGResponse<T> implements Serializable {
    // ResponseCache flushes its entries when this grows.
    public static final long serialVersionUID = 1L;

    /**
     * Null when the JSON has no data field, since Gson leaves absent fields unset.
     */
    private T data;
    private Pagination pagination;
    private Meta meta;

    public T getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public Meta getMeta() {
        return meta;
    }

    public static class Pagination implements Serializable {
        private String nextUrl;

        public String getNextUrl() {
            return nextUrl;
        }
    }

    public static class Meta implements Serializable {
        private int code;
        private String errorType;

        public int getCode() {
            return code;
        }

        public String getErrorType() {
            return errorType;
        }
    }
}
