/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

/** An action the host runs at install or uninstall time. */
public abstract class CustomCodeAction
{
    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();

    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;
}
