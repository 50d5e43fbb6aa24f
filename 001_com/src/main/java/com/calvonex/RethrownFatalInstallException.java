package com.calvonex;

import com.zerog.ia.api.pub.FatalInstallException;

/** A fatal install error caused by another exception, which getCause gives. */
public class RethrownFatalInstallException extends FatalInstallException
{
    public RethrownFatalInstallException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
