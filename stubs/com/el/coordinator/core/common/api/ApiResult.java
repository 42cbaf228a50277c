package com.el.coordinator.core.common.api;

import lombok.Data;

/**
 * Stand-in for the maker's core library, which cannot be had: the result wrapper, with only the
 * members the starter calls.
 */
@Data
public class ApiResult<T> {

    private boolean success;

    private String msg;

    private T data;

    public static <T> ApiResult<T> ok(T data) {
        ApiResult<T> result = new ApiResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> ApiResult<T> fail(String msg) {
        ApiResult<T> result = new ApiResult<>();
        result.setMsg(msg);
        return result;
    }
}
