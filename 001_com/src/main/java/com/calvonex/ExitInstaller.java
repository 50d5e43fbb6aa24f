/*
 * Installer custom action that ends the run: install asks the installer to abort with code 1, and
 * uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Exit the installer.
 */
public class ExitInstaller extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage()
    {
        return "Exiting installer...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        // Empty, as this action has no uninstall work.
        return "";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        ip.abortInstallation(1);
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }
}
