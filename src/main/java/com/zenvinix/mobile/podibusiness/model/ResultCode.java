/*
 * Holds an int code given to the constructor and read back through getCode.
 */
package com.zenvinix.mobile.podibusiness.model;

import java.io.Serializable;

public class ResultCode implements Serializable {
    private int code;
    public ResultCode(int code, String resultCode, String source, String message) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
