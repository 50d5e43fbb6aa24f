/*
 * Installer custom action whose install step passes the installer proxy to
 * EclipseUtils.removeUpgradeProperties. Uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Delete the upgrade properties.
 */
public class DeleteUpgradeProperties extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage()
    {
        return "Finishing removal of previous Sourcery CodeBench...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "Finishing removal of previous Sourcery CodeBench...";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        // Runs on every install, with no upgrade check, unlike the Eclipse clean-up action.
        EclipseUtils.removeUpgradeProperties(ip);
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }
}
