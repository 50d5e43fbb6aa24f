/*
 * Installer custom action that, unless the run is an upgrade, removes a fixed set of Eclipse
 * entries from the eclipse folder under the install directory. install resolves that folder
 * through the installer's variable substitution, then deleteEclipse deletes eclipse.ini and
 * artifacts.xml and clears p2, configuration, features, plugins and dropins through the recursive
 * deleteDirectory. Other entries are left alone, and uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * Delete the Eclipse files from the install directory.
 */
public class DeleteEclipse extends CustomCodeAction
{
    /** Destination directory. */
    private static final String DESTINATION = "$USER_INSTALL_DIR$$/$eclipse";

    @Override
    public String getInstallStatusMessage()
    {
        return "Cleaning up the Sourcery CodeBench IDE...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "Cleaning up the Sourcery CodeBench IDE...";
    }

    /** Delete a directory and its contents. */
    private void deleteDirectory(File dir)
    {
        // Children are removed depth first, because File.delete removes a directory only once it
        // is empty.
        for (File child : dir.listFiles()) {
            if (child.isDirectory())
                deleteDirectory(child);
            else
                child.delete();
        }
        dir.delete();
    }

    /** Delete the Eclipse files. */
    private void deleteEclipse(File dir)
    {
        for (File child : dir.listFiles()) {
            if (child.getName().equals("eclipse.ini"))
                child.delete();
            else if (child.getName().equals("artifacts.xml"))
                child.delete();
            else if (child.getName().equals("p2")
                || child.getName().equals("configuration"))
                deleteDirectory(child);
            else if (child.getName().equals("features")
                || child.getName().equals("plugins")
                || child.getName().equals("dropins"))
                deleteDirectory(child);
        }
        // The eclipse folder itself goes only if nothing else was left in it, since a non-empty
        // directory is not deleted.
        dir.delete();
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        // Return if upgrading.
        if (EclipseUtils.upgrading(ip))
            return;

        // Delete the Eclipse files.
        deleteEclipse(new File(ip.substitute(DESTINATION)));
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }
}
