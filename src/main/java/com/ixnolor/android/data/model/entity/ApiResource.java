package com.ixnolor.android.data.model.entity;

/**
 * A loaded value with its load status. An error resource may still carry data, such as the
 * stored copy or the unit the error is about, with the error type that explains it.
 */
public class ApiResource<T> {

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    private final Status status;
    private final T data;
    private final Enum<?> error;
    private final Throwable cause;

    private ApiResource(Status status, T data, Enum<?> error, Throwable cause) {
        this.status = status;
        this.data = data;
        this.error = error;
        this.cause = cause;
    }

    public static <T> ApiResource<T> success(T data) {
        return new ApiResource<>(Status.SUCCESS, data, null, null);
    }

    public static <T> ApiResource<T> error(T data, Enum<?> error, Throwable cause) {
        return new ApiResource<>(Status.ERROR, data, error, cause);
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    // The data an error resource falls back on.
    public T getCachedData() {
        return data;
    }

    public Enum<?> getError() {
        return error;
    }
}
