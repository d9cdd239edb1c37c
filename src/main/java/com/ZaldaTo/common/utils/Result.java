package com.ZaldaTo.common.utils;

/**
 * The common shape of every API reply, parsed by Gson.
 */
public class Result<T> {

    private int result_code;
    private String msg;
    private T result_data;

    public int getResult_code() {
        return result_code;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult_data() {
        return result_data;
    }

    public boolean isSuccess() {
        return result_code == 0;
    }
}
