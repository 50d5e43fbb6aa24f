/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
    public InstallException(String message)
    {
        super(message);
    }
}
