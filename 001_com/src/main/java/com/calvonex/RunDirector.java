/*
 * Installs and removes an Eclipse-based IDE by running the Eclipse p2 director as a separate
 * process. For each target listed in the TARGETS variable, install unpacks a director application
 * and copies the update-site zips from installer resources into a shared temporary directory. It
 * then builds a director command line that installs the units computed by allIUs and runs it with
 * a one-hour limit. Unless verification was already requested, a verify-only pass that also lists
 * the earlier units for removal runs first, and after the real pass the method checks eclipse.ini,
 * the launcher executable and the launcher JAR. Uninstall runs the installed application's own
 * launcher with -uninstallIU. The static tempDir is set once and shared by every pass and by the
 * static command builders, while utils, jvmPath and directorLauncher are filled by
 * extractResources or uninstallResources before any command is built.
 */
package com.calvonex;

import com.calvonex.util.ProgramRunnerOutput;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;
import com.zerog.ia.customcode.util.fileutils.OtherUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RunDirector extends CustomCodeAction
{
    /**
     * Resource base names. extractResources substitutes each one and prefixes it with the target
     * and a hyphen, so target "arm" looks up "$IA_PROJECT_DIR$/arm-p2-director.zip", assuming
     * substitution leaves the plain name unchanged.
     */
    private static final String UPDATE_SITE_RESOURCE = "sourcerygxx-ide-site.zip";
    private static final String ADDON_SITE_RESOURCE = "sourcerygxx-addons.zip";
    private static final String DIRECTOR_ZIP_RESOURCE = "p2-director.zip";
    private static final String RESOURCE_PATH_PREFIX = "$IA_PROJECT_DIR$/";
    private static final String DIRECTOR_DIR = "p2-director";

    /**
     * Installer-variable path resolved through ip.substitute. It is passed to the director as
     * -destination, and the post-install checks look for files under it.
     */
    private static final String DESTINATION =
        "$USER_INSTALL_DIR$$/$eclipse";

    private static final String ECLIPSE_OS = "$ECLIPSE_OS$";
    private static final String ECLIPSE_WS = "$ECLIPSE_WS$";
    private static final String ECLIPSE_ARCH = "$ECLIPSE_ARCH$";
    private static final String ECLIPSE_TARGETS = "$ECLIPSE_TARGETS$";
    private static final String TARGETS = "$TARGETS$";

    private static final String UNINSTALL_PROPERTIES =
        "$UNINSTALL_PROPERTIES$";
    /**
     * The registry file name is prefix + eclipse_target + suffix. allUpgradeIUs substitutes it and
     * reads the addon names from it through UpdateEclipse.p2AddOnNames.
     */
    private static final String ADDON_REGISTRY_prefix =
        "$USER_INSTALL_DIR$$/$uninstall$/$registry-";
    private static final String ADDON_REGISTRY_suffix = ".properties";

    private static final String IDE_FEATURE_prefix =
        "com.calvonex.";
    private static final String IDE_FEATURE_suffix =
        ".sourcerygxx.feature.group";

    /**
     * Builds an installer variable name per target: target "x" gives "$ECLIPSE_ADDON_IUS_x$",
     * which allIUs substitutes to get a ready comma-separated addon list.
     */
    private static final String ECLIPSE_ADDON_IUS_prefix =
        "$ECLIPSE_ADDON_IUS_";
    private static final String ECLIPSE_ADDON_IUS_suffix = "$";

    /**
     * These keys carry no dollar signs because they are looked up in the loaded uninstall
     * properties, not substituted. The unsuffixed key is the older single-list form, and it is
     * read alongside the per-target key.
     */
    private static final String ECLIPSE_ADDON_IUS_upgrade_old =
        "ECLIPSE_ADDON_IUS";
    private static final String ECLIPSE_ADDON_IUS_upgrade_prefix =
        "ECLIPSE_ADDON_IUS_";

    /**
     * For target "x", the component count comes from "$ECLIPSE_IU_COUNT_x$" and entry i from
     * "$ECLIPSE_IU_i_x$". Both close with ECLIPSE_IU_suffix.
     */
    private static final String ECLIPSE_IU_COUNT_prefix =
        "$ECLIPSE_IU_COUNT_";
    private static final String ECLIPSE_IU_prefix =
        "$ECLIPSE_IU_";
    private static final String ECLIPSE_IU_suffix = "$";

    private static final String ECLIPSE_IU_COUNT_upgrade_prefix =
        "ECLIPSE_IU_COUNT_";
    private static final String ECLIPSE_IU_upgrade_prefix =
        "ECLIPSE_IU_";

    /**
     * One hour, in seconds; every director run is given this limit through runEclipse.
     */
    final static int DIRECTOR_TIMEOUT = (60 * 60); /* 1h */

    /**
     * Installer variable that doInstall compares with "1" to choose a verify-only run. install
     * sets it around the first pass and then restores the previous value.
     */
    private static final String RUN_DIRECTOR_VERIFY =
        "$RUN_DIRECTOR_VERIFY$";
    /**
     * Set by doInstall in the verify pass: cleared when verification is skipped or the director
     * exits with 0.
     */
    private static final String RUN_DIRECTOR_VERIFY_OUTPUT =
        "RUN_DIRECTOR_VERIFY_OUTPUT";
    
    /**
     * Static, so it is shared by all instances, by both passes and by every target. The director's
     * -data workspace is always the "workspace" subdirectory of it.
     */
    private static File tempDir = null;
    /**
     * Filled by extractResources on install or by uninstallResources on uninstall. doInstall and
     * doUninstall read them after that call.
     */
    private String directorLauncher;
    private String updateSiteZip;
    private String addonSiteZip;
    private String jvmPath;

    private EclipseUtils utils;


    @Override
    public String getInstallStatusMessage()
    {
        return "Installing the Sourcery CodeBench IDE...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "Uninstalling the Sourcery CodeBench IDE...";
    }

    /**
     * Only the first call asks the proxy for a directory; later calls return at once. Because of
     * this, the verify and real passes and all targets reuse one directory and one director
     * workspace. An IOException is wrapped so that install logs its cause before rethrowing.
     */
    public static void setTempDir(IAProxy ip) throws InstallException
    {
    	if (tempDir != null)
    	    return;
    	
    	try {
    		tempDir = ip.getTempDirectory();
    	} catch (IOException e) {
    		throw new RethrownFatalInstallException("Could not create a temporary directory.", e);
    	}
	}

    /**
     * Unzip the director application and copy the update sites into the
     * temporary directory, then locate a JVM and the director launcher.
     */
    private void extractResources(InstallerProxy ip, String target) throws InstallException
    {
        File dirPath;
        URL sourceURL;

        // The temp directory must exist before the resource paths below are derived from it.
        setTempDir(ip);

        // A fresh EclipseUtils per call, initialised from the proxy's variables. Later steps ask
        // it whether URIs must be mangled and use it to build and run the command.
        utils = new EclipseUtils();
        utils.initVariables(ip);

        String sep = File.separator;

        /* Unpack the director. */
        String directorZipResource =
                target +
                "-" +
                ip.substitute(DIRECTOR_ZIP_RESOURCE);
        // For target "arm" the zip is copied to <tmp>/arm-p2-director.zip and unpacked into
        // <tmp>/arm-p2-director.
        String directorZip =
                tempDir.getAbsolutePath() +
                sep +
                directorZipResource;
        String directorPath =
            tempDir.getAbsolutePath() +
            sep + target + "-" +
            DIRECTOR_DIR;

        /* Ensure target exists. */
        dirPath = new File(directorPath);
        dirPath.mkdirs();

        sourceURL = ip.getResource(
                RESOURCE_PATH_PREFIX +
                directorZipResource);
        if (sourceURL == null)
            throw new FatalInstallException(
                    "Could not locate resource: " +
                    RESOURCE_PATH_PREFIX +
                    directorZipResource);

        try {
            ExtractToFile.extractResource(sourceURL, directorZip);

            // Each entry is written under directorPath and keeps its stored modification time.
            // Parent directories are created for file entries because a file entry may come
            // before, or without, its directory entry.
            ZipFile zip = new ZipFile(directorZip);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File dest = new File(directorPath, entry.getName());
                if (entry.isDirectory()) {
                    dest.mkdirs();
                    continue;
                }
                if (!dest.getParentFile().exists())
                    dest.getParentFile().mkdirs();
                InputStream is = zip.getInputStream(entry);
                FileOutputStream os = new FileOutputStream(dest);
                OtherUtils.bufStreamCopy(is, os);
                dest.setLastModified(entry.getTime());
            }
            zip.close();
        } catch (IOException e) {
            throw new RethrownFatalInstallException(
                    "Could not extract " +
                    directorZipResource +
                    ".", e);
        }

        /* Copy the IDE update site to the temp directory. */
        String updateSiteResource =
            target +
            "-" +
            ip.substitute(UPDATE_SITE_RESOURCE);
        // The update site is copied as a zip and not unpacked. doInstall addresses it through a
        // jar: URI that points inside the archive.
        updateSiteZip =
            tempDir.getAbsolutePath() +
            sep +
            updateSiteResource;
        sourceURL = ip.getResource(RESOURCE_PATH_PREFIX + updateSiteResource);
        try {
            ExtractToFile.extractResource(sourceURL, updateSiteZip);
        } catch (IOException e) {
            throw new RethrownFatalInstallException(
                    "Could not extract " +
                    updateSiteResource +
                    ".", e);
        }

        /* Copy the IDE addon site to the temp directory. */
        String addonSiteResource =
            target +
            "-" +
            ip.substitute(ADDON_SITE_RESOURCE);
        addonSiteZip =
            tempDir.getAbsolutePath() +
            sep +
            addonSiteResource;
        // The addon site is optional. When its resource is absent, addonSiteZip becomes null and
        // doInstall passes only the IDE repository.
        sourceURL = ip.getResource(RESOURCE_PATH_PREFIX + addonSiteResource);
        try {
            if (sourceURL != null)
                ExtractToFile.extractResource(sourceURL, addonSiteZip);
            else
                addonSiteZip = null;
        } catch (IOException e) {
            throw new RethrownFatalInstallException(
                    "Could not extract " +
                    addonSiteResource +
                    ".", e);
        }

        /* Search for a JVM. */
        jvmPath = EclipseUtils.findJava(ip);
        if (jvmPath == null)
            throw new FatalInstallException("Could not locate a JVM.");

        /* Search for the director launcher. */
        directorLauncher =
            EclipseUtils.findEclipseLauncher(
                    directorPath +
                    sep + DIRECTOR_DIR);
        if (directorLauncher == null)
            throw new FatalInstallException(
                    "No launchers found in " +
                    directorPath +
                    sep + DIRECTOR_DIR +
                    ".");
    }
    
    /**
     * Build the comma-separated list of IUs to install for a target:
     * the IDE feature, the addon IUs and the component IUs.
     */
    public String allIUs(IAProxy ip, String target, String eclipse_target)
    {
        // With eclipse_target "foo" this is "com.calvonex.foo.sourcerygxx.feature.group".
        String targetIU = IDE_FEATURE_prefix+eclipse_target+IDE_FEATURE_suffix;

        // The result is the feature IU, then the addon list, then the component IUs, all
        // comma-joined. For example, addons "a,b" and count 2 give
        // "com.calvonex.foo.sourcerygxx.feature.group,a,b,c0,c1". An empty addon list or a count
        // of zero adds nothing.
        String addonIUs = ip.substitute(
        		ECLIPSE_ADDON_IUS_prefix+
        		target+
        		ECLIPSE_ADDON_IUS_suffix);

        String compIUCountStr = ip.substitute(
        		ECLIPSE_IU_COUNT_prefix+
        		target+
        		ECLIPSE_IU_suffix);
        int compIUCount = 0;
        try {
        	// An unparseable count is logged and left at 0, so the component IUs are dropped while
        	// the feature and addon IUs remain. A negative count also skips the loop.
        	compIUCount = Integer.parseInt(compIUCountStr);
        } catch (NumberFormatException e) {
        	logString(ip, "Unable to parse component IU count, value was \"" + compIUCountStr + "\". Ignorning compnent IUs.");
        }
        String compIUs = "";
        for (int i = 0; i < compIUCount; i++) {
        	if (i != 0)
        		compIUs += ",";
        	compIUs += ip.substitute(
        			ECLIPSE_IU_prefix+
        			i+"_"+
        			target+
        			ECLIPSE_IU_suffix);
        }

        if (addonIUs.length() > 0)
            targetIU = targetIU + "," + addonIUs;
        if (compIUs.length() > 0)
            targetIU = targetIU + "," + compIUs;
        return targetIU;
    }
    
    /**
     * Gathers the units recorded by an earlier install, which doInstall passes to -uninstallIU
     * during verification. It returns null when the uninstall properties file does not exist, and
     * doInstall then omits -uninstallIU. A read error other than a missing file is fatal.
     */
    public String allUpgradeIUs(IAProxy ip, String target, String eclipse_target) throws InstallException
    {
    	String result = IDE_FEATURE_prefix+eclipse_target+IDE_FEATURE_suffix;

        String uninstallPropertiesFile = ip.substitute(UNINSTALL_PROPERTIES);
    	Properties uninstallProperties = new Properties();
    	try (FileInputStream in = new FileInputStream(uninstallPropertiesFile)) {
    		uninstallProperties.load(in);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			throw new RethrownFatalInstallException("Could not read " + uninstallPropertiesFile, e);
		}

        /* These are retained for old property file compatibility */
        String initialAddonIUsOld = uninstallProperties.getProperty(ECLIPSE_ADDON_IUS_upgrade_old);
        // Null or empty property values are skipped, so the result never gains an empty
        // comma-separated item from these keys.
        if (initialAddonIUsOld != null &&
        	initialAddonIUsOld.length() != 0)
        	result += "," + initialAddonIUsOld;

        String initialAddonIUs = uninstallProperties.getProperty(ECLIPSE_ADDON_IUS_upgrade_prefix+target);
        if (initialAddonIUs != null &&
        	initialAddonIUs.length() != 0)
        	result += "," + initialAddonIUs;

        String compIUCountStr = uninstallProperties.getProperty(ECLIPSE_IU_COUNT_upgrade_prefix+target);
        if (compIUCountStr != null &&
        	compIUCountStr.length() != 0) {
            try {
            	// A bad count is logged and only the component IUs are skipped. The old and
            	// per-target addon lists already appended stay in the result.
            	int compIUCount = Integer.parseInt(compIUCountStr);
            	for (int i = 0; i < compIUCount; i++) {
            		String compIU = uninstallProperties.getProperty(ECLIPSE_IU_upgrade_prefix+i+"_"+target);
            		if (compIU != null &&
            		    compIU.length() != 0)
            			result += "," + compIU;
            	}
            } catch (NumberFormatException e) {
            	logString(ip, "Unable to parse component IU count, value was \"" + compIUCountStr + "\". Ignorning compnent IUs.");
            }
        }

    	// Addon names kept in the separate per-target registry file are appended last, if
    	// p2AddOnNames returns any.
    	String regFile = ip.substitute(ADDON_REGISTRY_prefix+eclipse_target+ADDON_REGISTRY_suffix);
    	String separateAddonIUs = UpdateEclipse.p2AddOnNames(ip, regFile);
    	if (separateAddonIUs != null && separateAddonIUs.length() != 0)
    		result += "," + separateAddonIUs;

        return result;
    }
    
	/**
	 * Builds, but does not run, an install command against a repository that has gone through
	 * mangleURI. It relies on tempDir having been set by setTempDir.
	 */
	public static Vector<String> runInstall(EclipseUtils utils, String jvmPath,
			String directorLauncher, String targetIU, String repository)
	{
        String[] args = {
            "-application", "org.eclipse.equinox.p2.director",
            "-repository", mangleURI(utils, repository),
            "-data", new File(tempDir, "workspace").getAbsolutePath(),
            "-installIU", targetIU, 
        };
        Vector<String> cmd = utils.eclipseCommand(jvmPath,
                directorLauncher);
        for (String arg: args)
            cmd.add(arg);
        return cmd;
    }

	/**
	 * Same as runInstall but asks the director to list the repository contents. It also depends on
	 * tempDir being set.
	 */
	public static Vector<String> runList(EclipseUtils utils, String jvmPath,
			String directorLauncher, String repository)
	{
        String[] args = {
                "-application", "org.eclipse.equinox.p2.director",
                "-repository", mangleURI(utils, repository),
                "-data", new File(tempDir, "workspace").getAbsolutePath(),
                "-list"
        };

		Vector<String> cmd = utils.eclipseCommand(jvmPath,
                directorLauncher);
        for (String arg: args)
            cmd.add(arg);
        return cmd;
	}
    
	/**
	 * Returns the URI with its scheme-specific part and fragment in decoded form. For example,
	 * "file:/a%20b#x" becomes "file:/a b#x". Strings that fail to parse, or that have no scheme,
	 * are returned unchanged, and nothing changes at all unless utils asks for mangling.
	 */
	public static String mangleURI(EclipseUtils utils, String urlString)
	{
        if (!utils.shouldMangleURIs())
            return urlString;
        /* Need to mangle URIs for the filesystem. */
        URI uri;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            return urlString;
        }
        String scheme = uri.getScheme();
        String ssp = uri.getSchemeSpecificPart();
        String fragment = uri.getFragment();

        if (scheme == null)
            return urlString;

        String result = scheme + ":" + ssp;
        if (fragment != null)
            result = result + "#" + fragment;
        return result;
    }
    
    /**
     * Each call writes a separate log entry headed "Director Status: ".
     */
    private void logString(IAProxy ip, String log) {
        CustomError error =
            (CustomError) ip.getService(CustomError.class);
        error.setLogDescription("Director Status: ");
        error.appendMessage(log);
        error.log();    	
    }
    
    public void doInstall(
    		InstallerProxy ip,
    		String target,
    		String eclipse_target) throws InstallException
    {
    	logString(ip, "Starting install...");

        extractResources(ip, target);

        // Either this is the verify pass or the real install pass; install controls which by
        // setting the variable.
        boolean verify = ip.substitute(RUN_DIRECTOR_VERIFY).equals("1");
        
        // The upgrade properties are removed only on the real pass. The verify pass leaves them
        // untouched.
        if (!verify)
        {
        	/* Remove the properties files used for upgrades. */
        	EclipseUtils.removeUpgradeProperties(ip);
        }
        
        /* Set the repositories. */
        String ideRepo = null;
        // Two repository spellings. With mangling, the decoded path is used, so "/tmp/a b/s.zip"
        // gives "jar:file:/tmp/a b/s.zip!/". Otherwise File.toURI's encoded form gives
        // "jar:file:/tmp/a%20b/s.zip!/". The addon site, if present, follows after a comma.
        if (utils.shouldMangleURIs()) {
            URI ideSite = new File(updateSiteZip).toURI();
            ideRepo = "jar:file:" + ideSite.getPath()+"!/";

            if (addonSiteZip != null)
            {
                URI addonSite = new File(addonSiteZip).toURI();
                ideRepo += ",jar:file:" + addonSite.getPath()+"!/";
            }
        }
        else
        {
            URI ideSite = new File(updateSiteZip).toURI();
            ideRepo = "jar:" + ideSite.toString()+"!/";
            
            if (addonSiteZip != null)
            {
                URI addonSite = new File(addonSiteZip).toURI();
                ideRepo += ",jar:" + addonSite.toString()+"!/";
            }
        }

        String destination = ip.substitute(DESTINATION);
        File destFile = new File(destination);

        String targetIU = allIUs(ip, target, eclipse_target);

        String eclipseOs = ip.substitute(ECLIPSE_OS);
        String eclipseWs = ip.substitute(ECLIPSE_WS);
        String eclipseArch = ip.substitute(ECLIPSE_ARCH);

        // Installs into a fixed profile name at the substituted destination. The target OS,
        // windowing system and architecture come from installer variables rather than from the
        // running JVM.
        String[] args = {
            "-application", "org.eclipse.equinox.p2.director",
            "-repository", ideRepo,
            "-data", new File(tempDir, "workspace").getAbsolutePath(),
            "-installIU", targetIU,
            "-destination", destination,
            "-profile", "SGXXProfile",
            "-profileProperties", "org.eclipse.update.install.features=true",
            "-roaming",
            "-p2.os", eclipseOs,
            "-p2.ws", eclipseWs,
            "-p2.arch", eclipseArch
        };
        Vector<String> cmd = utils.eclipseCommand(jvmPath,
                directorLauncher);
        for (String arg: args)
            cmd.add(arg);

        // Verification needs an earlier install. Without a p2 directory the output variable is
        // cleared and the method returns before the director runs. Otherwise the command gets
        // -verifyOnly and, when allUpgradeIUs finds recorded units, those units for removal.
        if (verify)
        {
            /* Verification needs an existing installation. */
            File p2Dir = new File (destFile, "p2");
            if (!p2Dir.exists())
            {
                logString(ip, "Skipping verify; no p2 directory.");
                ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, "");
                return;
            }

            cmd.add("-verifyOnly");
            String upgradeIUs = allUpgradeIUs(ip, target, eclipse_target);
            if (upgradeIUs != null)
            {
                cmd.add("-uninstallIU");
                cmd.add(upgradeIUs);
            }
        }
        
        
        /* DEBUG */
        File iniFile = destFile;
        // On macOS eclipse.ini is looked for inside Eclipse.app/Contents/MacOS under the
        // destination, and elsewhere directly under it. The same iniFile is used again by the
        // post-install checks.
        String lcOSName = System.getProperty("os.name").toLowerCase();
        boolean MAC_OS_X = lcOSName.startsWith("mac os x");

        if (MAC_OS_X)
        {
        	iniFile = new File(iniFile, "Eclipse.app");
        	iniFile = new File(iniFile, "Contents");
        	iniFile = new File(iniFile, "MacOS");
        }
        
        iniFile = new File(iniFile, "eclipse.ini");
    	// The ini file and the p2 directory are only reported and logged here. Their state does
    	// not change the command.
    	if (iniFile.exists())
    	{
    		logString(ip, "File "+iniFile.getPath()+" does exist!");
    		try
			{
				String contents = "";
				FileReader fr = new FileReader(iniFile);
				BufferedReader br = new BufferedReader(fr);
				String line;
				
				while ((line = br.readLine()) != null)
				{
                    contents += line + "\n";  
                }
			 	br.close();
    	        logString(ip, "Contents: "+contents);
			}
			catch (Exception e)
			{
			}    		
    	}
    	else
    		logString(ip, "File "+iniFile.getPath()+" does not exist");

        File p2File = new File(destFile, "p2");
    	if (p2File.exists())
        	logString(ip, "File "+p2File.getPath()+" does exist!");
    	else
    		logString(ip, "File "+p2File.getPath()+" does not exist");
    	
        // Runs the director with the one-hour limit. All the arguments above were appended in
        // order after the launcher command from eclipseCommand.
        ProgramRunnerOutput output =
            utils.runEclipse(
                        cmd.toArray(new String[0]),
                        DIRECTOR_TIMEOUT);

        // The director's own log in the shared workspace, <tmp>/workspace/.metadata/.log, is
        // copied into the installer log when it exists.
        File ws = new File(tempDir, "workspace");
        File md = new File(ws, ".metadata");
        File logFile = new File(md, ".log");
    	if (logFile.exists())
    	{
    		logString(ip, "File "+logFile.getPath()+" does exist.");

    		try
			{
				FileReader fr = new FileReader(logFile);
				BufferedReader br = new BufferedReader(fr);
				String contents = "";
				String line;
				
				while ((line = br.readLine()) != null)
				{
                    contents += line + "\n";  
                }
			 	br.close();
    	        logString(ip, "Contents: "+contents);
			}
			catch (Exception e)
			{
			}
    	}
        
        String outputString = formatProgramOutput(output);
        // A nonzero exit is fatal in either pass, and only the message tells which pass failed.
        // The formatted output is logged below only after a zero exit.
        if (output.get_exitcode() != 0 &&
        	!verify)
        {
            throw new FatalInstallException(
                    "Director invocation failed:\n" + outputString);
        } else
        if (output.get_exitcode() != 0 &&
       	    verify)
        {
            throw new FatalInstallException(
                    "Director verification failed:\n" + outputString);            
        }

        CustomError error =
            (CustomError) ip.getService(CustomError.class);
        error.setLogDescription("Invoke Director: ");
        error.appendMessage(outputString);
        error.log();

        // After a successful verification the verify pass ends here, so the file checks below run
        // only after a real install.
        if (verify)
        {
            if (output.get_exitcode() == 0)
                ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, "");
            else ip.setVariable(RUN_DIRECTOR_VERIFY_OUTPUT, outputString);
            return;
        }
        
        /* Ensure that all the correct files were installed. */
        boolean bad = false;
        if (!iniFile.exists())
        {
            String msg =
                "File "+iniFile.getPath()+" was not installed.";
            logString(ip, msg);
            bad = true;
        } else {
            try
            {
                String contents = "";
                FileReader fr = new FileReader(iniFile);
                BufferedReader br = new BufferedReader(fr);
                String line;

                while ((line = br.readLine()) != null)
                {
                    // Any line starting with ".." counts as a relative path outside the install.
                    // The exception is "../../../plugins" on macOS, because three levels up from
                    // Eclipse.app/Contents/MacOS is the destination itself.
                    if (line.startsWith("..") &&
                        !(MAC_OS_X &&
                          line.startsWith("../../../plugins")))
                    {
                        String msg =
                            "eclipse.ini contains invalid path: " + line;
                        logString(ip, msg);
                        bad = true;
                    }
                    contents += line + "\n";  
                }
                br.close();
                logString(ip, "Final eclipse.ini contents: "+contents);
            }
            catch (Exception e)
            {
            }
        }

        File eclipseFile = new File(destFile, "eclipse");
        File eclipseExeFile = new File(destFile, "eclipse.exe");
        // Either launcher name is accepted, so the same check works with or without the .exe
        // suffix.
        if (!eclipseFile.exists() && !eclipseExeFile.exists())
        {
            String msg =
                "Eclipse launcher executable was not installed.";
            logString(ip, msg);
            bad = true;
        }

        // Uses the same launcher search that located the director, now applied to the fresh
        // installation.
        String launcherJar = EclipseUtils.findEclipseLauncher(destination);
        if (launcherJar == null)
        {
            String msg =
                "Eclipse launcher JAR was not installed.";
            logString(ip, msg);
            bad = true;
        }
        if (bad)
        {
            throw new FatalInstallException(
                "Eclipse installation was unsuccessful.");
        }

        logString(ip, "Finished install (no exceptions)...");
    }

    /**
     * Each section header is written only when that stream has lines, while the exit code line is
     * always present. No output with exit 13 gives just "*** EXITCODE = 13 ***\n".
     */
    private String formatProgramOutput(ProgramRunnerOutput output) {
        StringWriter writer = new StringWriter();
        String[] stdout = output.get_stdout();
        if (stdout.length > 0) {
            writer.write("*** STDOUT ***\n");
            for (String line : stdout) {
                writer.write(line);
                writer.append('\n');
            }
        }
        String[] stderr = output.get_stderr();
        if (stderr.length > 0) {
            writer.write("*** STDERR ***\n");
            for (String line : stderr) {
                writer.write(line);
                writer.append('\n');
            }
        }
        writer.write("*** EXITCODE = " + Integer.toString(output.get_exitcode()) +
            " ***\n");
        return writer.toString();
    }

    /**
     * Nothing is extracted here. The installed application at DESTINATION acts as the director, so
     * its launcher must still be present when uninstall runs.
     */
    private void uninstallResources(UninstallerProxy ip) throws InstallException
    {
        setTempDir(ip);
        
        utils = new EclipseUtils();
        utils.initVariables(ip);

        /* Search for a JVM. */
        jvmPath = EclipseUtils.findJava(ip);
        if (jvmPath == null)
            throw new FatalInstallException("Could not locate a JVM.");

        /* The installed application is used instead of the unpacked
           director. */
        String directorPath = ip.substitute(DESTINATION);

        /* Search for the director launcher. */
        directorLauncher =
            EclipseUtils.findEclipseLauncher(directorPath);
        if (directorLauncher == null)
            throw new FatalInstallException(
                "No launchers found in " + directorPath + ".");
    }

    /**
     * Has no -repository or -destination. The command acts through the launcher passed in, which
     * doUninstall takes from the installed application.
     */
    public static Vector<String> runUninstall(EclipseUtils utils, String jvmPath,
            String directorLauncher, String targetIU)
    {
        String[] args = {
            "-application", "org.eclipse.equinox.p2.director",
            "-data", new File(tempDir, "workspace").getAbsolutePath(),
            "-uninstallIU", targetIU
        };
        Vector<String> cmd = utils.eclipseCommand(jvmPath,
                directorLauncher);
        for (String arg: args)
            cmd.add(arg);

        return cmd;
    }

    /**
     * The units are recomputed from the current installer variables with allIUs, not read from the
     * upgrade properties. A nonzero exit is raised as nonfatal, with the raw output object in the
     * message.
     */
    public void doUninstall(UninstallerProxy ip, String target, String eclipse_target) throws InstallException {
        uninstallResources(ip);

        String targetIU = allIUs(ip, target, eclipse_target);
        
        Vector<String> cmd =
            runUninstall(utils, jvmPath, directorLauncher, targetIU);

        ProgramRunnerOutput output =
            utils.runEclipse(cmd.toArray(new String[0]),
                    DIRECTOR_TIMEOUT);

        if (output.get_exitcode() != 0)
            throw new NonfatalInstallException(
                    "Director invocation failed: " + output.toString());
    }

    /**
     * Writes the exception text and its full stack trace as one log entry headed "RunDirector: ".
     */
    public static void logException(IAProxy ip, Throwable e) {
        CustomError error =
            (CustomError) ip.getService(CustomError.class);
        error.setLogDescription("RunDirector: ");
        error.appendError(e.toString(), 96);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        error.appendMessage(stringWriter.toString());
        error.log();
    }

    /**
     * TARGETS and ECLIPSE_TARGETS are split on spaces and paired by index, so "a b" with "ea eb"
     * installs a/ea and then b/eb. When the verify variable is not already "1", the verify pass
     * runs with it set, the old value is restored, and then the real pass runs. When it is already
     * "1", both calls verify.
     */
    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        try {
	        String target_list = ip.substitute(TARGETS);
	        String targets[] = target_list.trim().split(" ");

	        String eclipse_target_list = ip.substitute(ECLIPSE_TARGETS);
	        String eclipse_targets[] = eclipse_target_list.trim().split(" ");
	        
	        for (int i = 0; i < targets.length; i++) {
	        	/* Run a verification pass first, then the real install. */
	        	String verify = ip.substitute(RUN_DIRECTOR_VERIFY);
	        	if (!verify.equals("1"))
	        	{
	        		ip.setVariable(RUN_DIRECTOR_VERIFY, "1");
	        		doInstall(ip, targets[i], eclipse_targets[i]);
	        		ip.setVariable(RUN_DIRECTOR_VERIFY, verify);
	        	}
		        doInstall(ip, targets[i], eclipse_targets[i]);
	        }
        }
        catch (RethrownFatalInstallException e) {
            logException(ip, e.getCause());
            throw e;
        }
        catch (InstallException e) {
            logException(ip, e);
            throw e;
        } catch (Throwable e) {
            logException(ip, e);
            throw new FatalInstallException(
                "An unexpected exception occurred.");
        }
    }

    /**
     * Pairs the targets the same way as install but runs a single pass per target. It has no
     * logging wrapper, so an exception from doUninstall stops the loop.
     */
    @Override
    public void uninstall(UninstallerProxy up) throws InstallException {
        String target_list = up.substitute(TARGETS);
        String targets[] = target_list.trim().split(" ");

        String eclipse_target_list = up.substitute(ECLIPSE_TARGETS);
        String eclipse_targets[] = eclipse_target_list.trim().split(" ");
        
        for (int i = 0; i < targets.length; i++) {
            doUninstall(up, targets[i], eclipse_targets[i]);
        }
    }
}
