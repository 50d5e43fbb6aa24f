/*
 * Stand-in for the Eclipse p2 director, which can't be had here. The stubs build packages it as a
 * launcher jar, plugins/org.eclipse.equinox.launcher_1.0.0.jar, run with "java -jar". It reads the
 * director's options and ignores the rest: install unpacks each repository zip into the
 * destination and records the IUs in the destination's p2 folder, -uninstallIU removes them from
 * there, -verifyOnly only checks that the repositories can be read, and -list prints their
 * entries. Without -destination it works on the installation that holds this jar.
 */
package standin.p2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Director
{
    private static final String APPLICATION = "org.eclipse.equinox.p2.director";

    private final Map<String, String> options = new HashMap<String, String>();
    private PrintWriter log;

    public static void main(String[] args)
    {
        System.exit(new Director().run(args));
    }

    private int run(String[] args)
    {
        // An option followed by a word that is not an option takes it as its value.
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && !args[i + 1].startsWith("-"))
                options.put(args[i], args[++i]);
            else
                options.put(args[i], "");
        }
        try {
            if (options.containsKey("-data")) {
                File metadata = new File(options.get("-data"), ".metadata");
                metadata.mkdirs();
                log = new PrintWriter(new FileWriter(new File(metadata, ".log"), true), true);
            }
            if (!APPLICATION.equals(options.get("-application")))
                throw new IOException("Application not found: " + options.get("-application"));
            List<ZipFile> repositories = openRepositories();
            // The real director's -list prints the installable units found in the repositories'
            // metadata, whereas this one prints every zip entry name.
            if (options.containsKey("-list"))
                list(repositories);
            else if (options.containsKey("-verifyOnly"))
                say("Verified the operation against " + repositories.size() + " repositories.");
            else {
                File destination = destination();
                if (options.containsKey("-uninstallIU"))
                    uninstall(destination);
                if (options.containsKey("-installIU"))
                    install(destination, repositories);
            }
            for (ZipFile repository : repositories)
                repository.close();
            return 0;
        } catch (IOException e) {
            System.err.println(e.getMessage());
            if (log != null)
                log.println("!ERROR " + e.getMessage());
            return 13;
        }
    }

    private void say(String line)
    {
        System.out.println(line);
        if (log != null)
            log.println(line);
    }

    /** Repositories are comma-separated jar:file:...!/ URIs of zips, escaped or not. */
    private List<ZipFile> openRepositories() throws IOException
    {
        List<ZipFile> repositories = new ArrayList<ZipFile>();
        String list = options.getOrDefault("-repository", "");
        for (String location : list.isEmpty() ? new String[0] : list.split(",")) {
            String path = location.trim().replaceFirst("^jar:", "").replaceFirst("!/$", "");
            File file;
            try {
                file = new File(new URI(path));
            } catch (URISyntaxException | IllegalArgumentException e) {
                file = new File(path.replaceFirst("^file:", ""));
            }
            try {
                repositories.add(new ZipFile(file));
            } catch (IOException e) {
                throw new IOException("No repository found at " + location + ": " + e.getMessage());
            }
        }
        return repositories;
    }

    private void list(List<ZipFile> repositories)
    {
        for (ZipFile repository : repositories)
            for (Enumeration<? extends ZipEntry> e = repository.entries(); e.hasMoreElements();)
                say(e.nextElement().getName());
    }

    private File destination() throws IOException
    {
        if (options.containsKey("-destination"))
            return new File(options.get("-destination"));
        try {
            File jar = new File(Director.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return jar.getParentFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static Set<String> ius(String list)
    {
        Set<String> ius = new LinkedHashSet<String>();
        for (String iu : list.split(","))
            if (!iu.trim().isEmpty())
                ius.add(iu.trim());
        return ius;
    }

    private static File profile(File destination)
    {
        // The installed units are kept as plain names, one per line, in p2/installed-ius, not in
        // the profile registry that the real director maintains.
        return new File(new File(destination, "p2"), "installed-ius");
    }

    private static Set<String> installed(File destination) throws IOException
    {
        File profile = profile(destination);
        return profile.exists() ? new LinkedHashSet<String>(Files.readAllLines(profile.toPath()))
                                : new LinkedHashSet<String>();
    }

    private void uninstall(File destination) throws IOException
    {
        Set<String> installed = installed(destination);
        Set<String> ius = ius(options.get("-uninstallIU"));
        for (String iu : ius)
            if (!installed.contains(iu))
                throw new IOException("Cannot uninstall " + iu + ": it is not installed in " + destination);
        for (String iu : ius) {
            say("Uninstalling " + iu);
            installed.remove(iu);
        }
        Files.write(profile(destination).toPath(), installed);
    }

    private void install(File destination, List<ZipFile> repositories) throws IOException
    {
        // Every entry of every repository is unpacked whatever -installIU names; the real director
        // installs only the artifacts of the requested units and the units they require.
        for (ZipFile repository : repositories) {
            for (ZipEntry entry : repository.stream().toList()) {
                File file = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = repository.getInputStream(entry);
                     FileOutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                // The launcher gets its execute bit back, which the zip does not keep.
                if (entry.getName().equals("eclipse"))
                    file.setExecutable(true);
            }
        }
        Set<String> installed = installed(destination);
        for (String iu : ius(options.get("-installIU"))) {
            say("Installing " + iu);
            installed.add(iu);
        }
        profile(destination).getParentFile().mkdirs();
        Files.write(profile(destination).toPath(), installed);
    }
}
