/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

import java.util.Map;

public class InstallerProxy extends IAProxy
{
    /** Thrown by abortInstallation; the host ends the installation with its status. */
    public static class Aborted extends RuntimeException
    {
        public final int status;

        Aborted(int status)
        {
            super("Installation aborted with status " + status);
            this.status = status;
        }
    }

    public InstallerProxy(Map<String, Object> variables)
    {
        super(variables);
    }

    public void abortInstallation(int status)
    {
        throw new Aborted(status);
    }
}
