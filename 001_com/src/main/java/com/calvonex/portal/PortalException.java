package com.calvonex.portal;

/**
 * A failed portal operation. The status code tells kinds of failure apart: 0 other portal errors,
 * 1 communication failures, 2 a rejected login, 3 command or command-line problems, 4 invalid
 * arguments or server errors.
 */
public class PortalException extends Exception
{
    private final int code;

    public PortalException(String message, int code)
    {
        super(message);
        this.code = code;
    }

    public PortalException(String message, Throwable cause, int code)
    {
        super(message, cause);
        this.code = code;
    }

    public PortalException(Throwable cause, int code)
    {
        super(cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
