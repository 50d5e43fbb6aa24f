/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

public class NonfatalInstallException extends InstallException
{
    public NonfatalInstallException(String message)
    {
        super(message);
    }
}
