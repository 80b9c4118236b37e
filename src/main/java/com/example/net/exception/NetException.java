/*
 * Checked exception holding an integer error code and a description, plus the code constants.
 * ExceptionManager reports code and desc, and uses SERVER, SYS_TIMEOUT and UNKNOWN for other
 * failures.
 */
package com.example.net.exception;

/**
 * Api接口错误详情
 */

public class NetException extends Exception {

    /**
     * 0: 正常
     */
    public static final int NO_ERROR = 0;
    /**
     * -1:  未知错误
     */
    public static final int UNKNOWN = -1; // 未知错误

    public static final int SYS_NETWORK     = 101; // 网络错误
    public static final int SYS_TIMEOUT     = 102;//　超时错误

    /**
     * 服务器错误
     */
    public static final int SERVER          = 1000;
    /**
     * DB错误
     */
    public static final int SERVER_DB       = 1001;
    public static final int INVALID_PARAM   = 1002;

    //权限相关
    public static final int NOT_PERMISSION  = 2002;


    public static final int ACCOUNT_EXIST = 3000;

    public static final int ACCOUNT_NAME_EXIST = 3001;
    public static final int ACCOUNT_NOT_EXIST = 3002;
    public static final int ACCOUNT_DELETED = 3003;
    public static final int ACCOUNT_NO_ACTIVATED = 3004;
    public static final int INVALID_ACTIVATE_LINK = 3005;
    public static final int INVALID_PASSWORD = 3006;

    /** 登陆相关 */
    public static final int TOKEN_INVALID = 401;
    /**
     * TOKEN_INVALID and TOKEN_EXPIRED equal HTTP 401 and 402, which disposeThrowable passes
     * through unchanged, so the code alone cannot tell them apart.
     */
    public static final int TOKEN_EXPIRED = 402;



    private static final long serialVersionUID = 1L;
    /**
     * Defaults are an empty desc and code -1 (UNKNOWN); only the (int, String) constructor or
     * setCode changes code.
     */
    protected String desc = "";
    protected int code = -1;

    public NetException() {
        super();
    }

    public NetException(String desc)
    {
        super(desc);
        this.desc = desc;
    }

    /**
     * The cause goes in through initCause, so getCause returns th while code stays -1.
     */
    public NetException(String desc, Throwable th) {
        super(desc);
        super.initCause(th);
        this.desc = desc;
    }

    public NetException(int errorCode, String desc)
    {
        super(desc);
        this.code = errorCode;
        this.desc = desc;
    }


    public String getDesc() {
        return desc;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

}
