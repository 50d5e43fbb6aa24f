/*
 * Adds license requests, reseller license signing, JAR signing, release uploads and issue
 * reporting to the base portal connection. Each request goes out through executeXmlRpcMethod with
 * a single map of named arguments as its parameter. executeCommand routes a command name to a
 * private *Command handler, which parses its arguments into such a map, calls the remote method
 * and usually prints the reply; unknown names go to the superclass. Public methods such as
 * requestLicense, getSubscriptions, createIssue and getCurrentUser make the same calls for other
 * code. Three static defaults, shared by every instance, fill in missing platform fields of
 * license requests, and getPath supplies "/GNUToolchain/".
 */
package com.calvonex.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.xmlrpc.XmlRpcException;

/** Sourcery G++ integration to the {@link PortalConnection}. */
public class SGXXPortalConnection extends PortalConnection
{
    /**
     * Prefix placed before the server's message when reseller signing fails.
     */
    private static final String PC_Could_not_sign_license = "Could not sign license: "; //$NON-NLS-1$

    /**
     * Process-wide fallbacks read by requestLicense and written by the static setters; they start
     * as null, so a missing argument with no default set is sent as null.
     */
    private static String defaultHostOS = null;
    private static String defaultTargetArch = null;
    private static String defaultTargetOS = null;
    
    /**
     * Asks download_license for a license matching the host platform, target and host IDs, and
     * returns the reply as a string. Each null or empty platform argument is replaced by its
     * static default before the map is built, and host_ids is put in as the array it is.
     */
    public String
    requestLicense(String host_os, String target_arch,
                   String target_os, String[] host_ids)
    throws XmlRpcException, PortalException
    {
        // Null and the empty string both count as not given, e.g. host_os "" with defaultHostOS
        // set to "linux" sends "linux".
        if (host_os == null || host_os.isEmpty())
            host_os = defaultHostOS;
        if (target_arch == null || target_arch.isEmpty())
            target_arch = defaultTargetArch;
        if (target_os == null || target_os.isEmpty())
            target_os = defaultTargetOS;

        // Map keys are the names the remote method reads; they differ from the command-line option
        // names, e.g. host_os_name versus host-os.
        final HashMap<String,Object> map = new HashMap<String,Object> ();
        map.put("host_os_name", host_os); //$NON-NLS-1$
        map.put("target_arch_name", target_arch); //$NON-NLS-1$
        map.put("target_os_name", target_os); //$NON-NLS-1$
        map.put("host_ids", host_ids); //$NON-NLS-1$
        return (String) executeXmlRpcMethod("download_license", //$NON-NLS-1$
                                            new Object[] {map});
    }

    /**
     * Command-line front end for requestLicense. Only --host-id is required. The three platform
     * options may be left out, in which case they fall back to the static defaults. The returned
     * license key is printed to standard output.
     */
    private void
    requestLicenseCommand(String[] args)
    throws PortalException, ParseException, XmlRpcException
    {
        Option host_os_opt = new Option("h", "host-os", true, "host operating system"); //$NON-NLS-1$ //$NON-NLS-2$
        host_os_opt.setRequired(false);
        Option target_arch_opt = new Option("a", "target-arch", true, "target architecture"); //$NON-NLS-1$ //$NON-NLS-2$
        target_arch_opt.setRequired(false);
        Option target_os_opt = new Option("o", "target-os", true, "target operating system"); //$NON-NLS-1$ //$NON-NLS-2$
        target_os_opt.setRequired(false);
        Option host_id_opt = new Option("i", "host-id", true, "host ID"); //$NON-NLS-1$ //$NON-NLS-2$
        host_id_opt.setRequired(true);
        // UNLIMITED_VALUES lets one -i take several IDs, so "-i A B C" gives host_ids {A, B, C}.
        host_id_opt.setArgs(Option.UNLIMITED_VALUES);

        Options options = new Options();
        options.addOption(host_os_opt);
        options.addOption(target_arch_opt);
        options.addOption(target_os_opt);
        options.addOption(host_id_opt);

        CommandLineParser parser = new GnuParser();
        // The third argument makes parsing stop at the first token that is not an option instead
        // of failing on it, so options after such a token are not read.
        CommandLine line = parser.parse(options, args, true);
        
        // Values are looked up by long name; an option that was not given yields null, which
        // requestLicense then replaces with its default.
        String host_os = line.getOptionValue(host_os_opt.getLongOpt());
        String target_arch = line.getOptionValue(target_arch_opt.getLongOpt());
        String target_os = line.getOptionValue(target_os_opt.getLongOpt());
        String[] host_ids = line.getOptionValues(host_id_opt.getLongOpt());

        String key = requestLicense(host_os, target_arch, target_os, host_ids);
        System.out.println(key);
    }
    
    /**
     * Sends namedArgs unchanged to reseller_sign_license and returns the signed license text. When
     * the XML-RPC call fails, only messages containing ROUNDUP_CGI_EXCEPTIONS, or failing that
     * ROUNDUP_EXCEPTIONS, are passed on: the first match is removed and the rest goes out with the
     * sign-failure prefix and code 0. Any other failure becomes a fixed communication error with
     * code 1.
     */
    public String
    resellerSignLicense(HashMap<String,Object> namedArgs)
    throws PortalException
    {
        try
        {
            // The map goes out as it is, so its keys must already be the names the server expects;
            // resellerSignLicenseCommand builds it through parseCommandLine.
            return (String)executeXmlRpcMethod
                ("reseller_sign_license", new Object[] { namedArgs }); //$NON-NLS-1$
        }
        catch (XmlRpcException e)
        {
            String msg = e.getMessage();
            // indexOf matches the constant literally, while replaceFirst treats it as a regular
            // expression.
            if (msg.indexOf(ROUNDUP_CGI_EXCEPTIONS) != -1)
                msg = msg.replaceFirst(ROUNDUP_CGI_EXCEPTIONS, ""); //$NON-NLS-1$
            else
            if (msg.indexOf(ROUNDUP_EXCEPTIONS) != -1)
                msg = msg.replaceFirst(ROUNDUP_EXCEPTIONS, ""); //$NON-NLS-1$
            else
            {
                // The server's text is not shown for unrecognised failures; the user gets a fixed
                // message, and the original exception stays attached as the cause.
                throw new PortalException
                    ("Unable to communicate with the Sourcery CodeBench Portal; please email support@vendor.example.", //$NON-NLS-1$
                     e, 1);
            }

            // For example, a remaining message "bad product" becomes "Could not sign license: bad
            // product".
            msg = PC_Could_not_sign_license + msg; 
            throw new PortalException(msg, e, 0);
        }
    }

    /**
     * Builds the option table for reseller signing, turns the parsed arguments into a
     * named-argument map with parseCommandLine, and prints the signed license returned by
     * resellerSignLicense.
     */
    private void
    resellerSignLicenseCommand(String[] args)
    throws ParseException, PortalException, XmlRpcException
    {
        Option[] option_table =
        {
            newOption("a", "additional-comments", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "Addition textual comments to be logged with the license.",  //$NON-NLS-1$
                      false
                      ),
            newOption("b", "borrow-hours", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "hours for which license may be borrowed", //$NON-NLS-1$
                      false
                      ),
            newOption("c", "count", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "count", false), //$NON-NLS-1$
            newOption("x", "expiration", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "expiration date (YYYY-MM-DD)", true), //$NON-NLS-1$
            newOption("e", "is-eval", false, //$NON-NLS-1$ //$NON-NLS-2$
                      "evaluation license", false), //$NON-NLS-1$
            newOption("i", "host-id", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "FlexLM Host ID", true, true), //$NON-NLS-1$
            newOption("p", "product-id", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "Product ID", true, true), //$NON-NLS-1$
            newOption("v", "version", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "Date-based version", true, false), //$NON-NLS-1$
        };

        HashMap<String,Object> map;
        try
        {
            map = parseCommandLine(option_table, args);
        }
        catch (ParseException e)
        {
            // Argument errors leave here as PC_Invalid_Arguments with code 4. In the other
            // commands a ParseException reaches executeCommand and becomes code 3.
            throw new PortalException(PC_Invalid_Arguments, e, 4);
        }

        // Any PortalException from signing keeps its own code, 0 or 1, on its way out through
        // executeCommand.
        System.out.println(resellerSignLicense(map));
    }

    /**
     * Signs a JAR in place. The whole file named by args[0] is read into memory and sent with its
     * base name to jar_sign, and the returned bytes are written over the same path. The file's
     * length is cast to int, so it must fit in one array.
     */
    private void
    jarSignCommand(String[] args)
        throws IOException, PortalException, XmlRpcException
    {
        final String path = args[0];
        File jar_file = new File(path);
        long jar_length = jar_file.length();

        byte[] content = new byte[(int)jar_length];

        // A missing file makes FileInputStream throw FileNotFoundException, which executeCommand
        // wraps with code 3.
        FileInputStream jar_is = new FileInputStream(path);
        try
        {
            // A read may deliver fewer bytes than asked, so offset advances until the array holds
            // the full measured length.
            int offset = 0;
            while (offset < content.length)
            {
                int remainder = content.length - offset;
                int bytes_read = jar_is.read(content, offset, remainder);
                // Reaching end of stream before the array is full means the file shrank after
                // length() was taken; the method then reports it and returns without contacting
                // the server or touching the file.
                if (bytes_read == -1)
                {
                    if (bytes_read != content.length)
                    {
                        System.err.println
                            ("JAR file modified while reading."); //$NON-NLS-1$
                        return;
                    }
                }
                else
                    offset += bytes_read;
            }
        }
        finally
        {
            // Closed in finally so the handle is released even when a read throws.
            jar_is.close();
        }

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name", jar_file.getName()); //$NON-NLS-1$
        map.put("content", content); //$NON-NLS-1$
        // The reply replaces content, so from here the variable holds the signed JAR rather than
        // the original bytes.
        content = (byte[]) executeXmlRpcMethod("jar_sign", new Object[] {map}); //$NON-NLS-1$

        // Opening the stream truncates the original file, so a failed write leaves the JAR on disk
        // incomplete.
        FileOutputStream jar_os = new FileOutputStream(path);
        try
        {
            jar_os.write(content);
        }
        finally
        {
            jar_os.close();
        }
    }

    /**
     * Signs a large JAR through a chunked session on jar_multipart_sign, where the method field
     * picks each step. SESSION returns a session id, and SET uploads each chunk of up to 10 MiB.
     * SIGN returns a count whose value plus one is the number of GET calls that download the
     * signed file. LOG and DELETE follow once the file is written. One map is reused for every
     * call, so keys set in one step carry into later ones unless overwritten.
     */
    private void
    jarMultiSignCommand(String[] args)
        throws IOException, PortalException, XmlRpcException
    {
        long chunk_count = 0;
        // 10 * 1024 * 1024 = 10,485,760 bytes; this is also the buffer size, so no SET carries
        // more than this.
        int chunk_size = 10 * 1024 * 1024;
        String session = ""; //$NON-NLS-1$

        HashMap<String, Object> map = new HashMap<String, Object>();
        
        // The opening SESSION call sends placeholders for every key; here chunk_size is a String,
        // while later calls send it as an Integer.
        map.put("session", ""); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("method", "SESSION"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("chunk_size", String.valueOf(chunk_size)); //$NON-NLS-1$
        map.put("offset", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("filename", ""); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("content", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The reply is the session id; it is put into the map on each upload and each download
        // call.
        session = (String) executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
        System.out.print("Sending File"); //$NON-NLS-1$
        
        final String path = args[0];
        File jar_file = new File(path);
        long jar_length = jar_file.length();

        if (jar_length > chunk_size)
            chunk_count = jar_length / chunk_size;
        
        FileInputStream jar_is = new FileInputStream(path);
        byte[] buffer = new byte[chunk_size];
        
        int read;
        try
        {
            // Each pass sends whatever read returned, e.g. a 25 MiB file typically goes out as
            // chunks of 10, 10 and 5 MiB.
            while ((read = jar_is.read(buffer)) != -1)
            {
                map.put("session", session); //$NON-NLS-1$
                map.put("method", "SET"); //$NON-NLS-1$ //$NON-NLS-2$
                map.put("chunk_size", chunk_size); //$NON-NLS-1$
                map.put("offset", 0); //$NON-NLS-1$
                map.put("filename", jar_file.getName()); //$NON-NLS-1$
                
                // Copying exactly read bytes keeps the last, shorter chunk from carrying stale
                // bytes left in the buffer by the previous read.
                byte[] content = new byte[read];
                System.arraycopy(buffer, 0, content, 0, read);
                
                map.put("content", content); //$NON-NLS-1$
                executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
                System.out.print("."); //$NON-NLS-1$
            }
        }
        finally
        {
            jar_is.close();
        }
        System.out.println(""); //$NON-NLS-1$
        
        System.out.println("Sign File"); //$NON-NLS-1$
        // SIGN sends an empty content and keeps the filename, so the server signs what was
        // uploaded under that name.
        map.put("method", "SIGN"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("chunk_size", chunk_size); //$NON-NLS-1$
        map.put("offset", 0); //$NON-NLS-1$
        map.put("filename", jar_file.getName()); //$NON-NLS-1$
        map.put("content", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The SIGN reply replaces chunk_count and decides how many GET calls follow; the cast
        // requires the server to return an Integer.
        chunk_count = (Integer) executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
        
        System.out.print("Getting File"); //$NON-NLS-1$
        map.put("session", session); //$NON-NLS-1$
        map.put("method", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
        map.put("chunk_size", chunk_size); //$NON-NLS-1$
        map.put("offset", 0); //$NON-NLS-1$
        map.put("content", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The original JAR is truncated here, before the first signed chunk arrives.
        FileOutputStream jar_os = new FileOutputStream(path);
        
        try
        {
            // Runs chunk_count + 1 times with offsets 0 through chunk_count, e.g. a reply of 2
            // fetches chunks 0, 1 and 2 and appends them in that order.
            for (int i = 0; i < chunk_count + 1; ++i)
            {
                map.put("offset", i); //$NON-NLS-1$
                map.put("filename", jar_file.getName()); //$NON-NLS-1$
                map.put("content", ""); //$NON-NLS-1$ //$NON-NLS-2$
                
                // Each GET reply must be a byte array; it is appended to the output in full.
                byte[] data = (byte[])executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
                jar_os.write(data, 0, data.length);
                
                System.out.print("."); //$NON-NLS-1$
            }
        }
        finally
        {
            jar_os.close();
        }
        
        System.out.println(""); //$NON-NLS-1$
        // LOG and DELETE reuse the map as the last GET left it. They run only after the output is
        // closed, and an exception in any earlier step skips them.
        map.put("method", "LOG"); //$NON-NLS-1$ //$NON-NLS-2$
        executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
        
        map.put("method", "DELETE"); //$NON-NLS-1$ //$NON-NLS-2$
        executeXmlRpcMethod("jar_multipart_sign", new Object[] {map}); //$NON-NLS-1$
    }
    
    /**
     * Parses the option table into a map with parseCommandLine, sends it to mips_get_license and
     * prints the returned string. A ParseException is not caught here, so executeCommand reports
     * it with code 3.
     */
    private void
    MIPSGetLicenseCommand(String[] args)
    throws ParseException, PortalException, XmlRpcException
    {
        Option[] option_table =
        {
            newOption("b", "borrow-hours", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "hours for which license may be borrowed", false), //$NON-NLS-1$
            newOption("c", "count", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "count", false), //$NON-NLS-1$
            newOption("e", "is-eval", false, //$NON-NLS-1$ //$NON-NLS-2$
                      "evaluation license", false), //$NON-NLS-1$
            newOption("h", "host-os", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "host operating system", false), //$NON-NLS-1$
            newOption("i", "host-id", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "FlexLM Host ID", false, true), //$NON-NLS-1$
            newOption("s", "server-id", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "FlexLM Server ID", false, true), //$NON-NLS-1$
            newOption("x", "expiration", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "expiration date (YYYY-MM-DD)", true), //$NON-NLS-1$
        };

        HashMap<String,Object> map = parseCommandLine(option_table, args);
         
        String result = (String)executeXmlRpcMethod("mips_get_license", //$NON-NLS-1$
                                                    new Object[] { map });
        System.out.println(result);
    }

    /**
     * Publishes release metadata: the parsed options, including the package descriptors, go as one
     * map to upload_release, and nothing is printed on success.
     */
    private void
    uploadReleaseCommand(String[] args)
    throws XmlRpcException, ParseException, PortalException
    {
        // The last entry passes null as its short name, so package descriptors can be given only
        // as --package.
        Option[] option_table =
        {
            newOption("a", "target-arch", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "target architecture", true), //$NON-NLS-1$
            newOption("o", "target-os", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "target operating system", true), //$NON-NLS-1$
            newOption("v", "version", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "release version string", true), //$NON-NLS-1$
            newOption("t", "package-type", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "type of package e.g. preview, release or update", true), //$NON-NLS-1$
            newOption("e", "edition", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "editions supported by this release", true, true), //$NON-NLS-1$
            newOption("c", "customer", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "customers to whom this release will be visible even without a subscription", //$NON-NLS-1$
                      false, true),
            newOption("l", "license-feature", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "license features required for this release", //$NON-NLS-1$
                      false, true), 
            newOption("p", "private", false,  //$NON-NLS-1$ //$NON-NLS-2$
                      "release should be provided only to specified customers", false), //$NON-NLS-1$
            newOption(null, "package", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "package descriptor", true, true), //$NON-NLS-1$ 
        };

        HashMap<String,Object> map = parseCommandLine(option_table, args);
        executeXmlRpcMethod("upload_release", new Object[] { map }); //$NON-NLS-1$
    }

    /**
     * Same flow as uploadReleaseCommand for documentation. It has no package-type or
     * license-feature options, takes --doc, which also has no short form, instead of --package,
     * and sends the map to upload_release_docs.
     */
    private void
    uploadReleaseDocsCommand(String[] args)
        throws XmlRpcException, ParseException,
               PortalException
    {
        Option[] option_table =
        {
            newOption("a", "target-arch", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "target architecture", true), //$NON-NLS-1$
            newOption("o", "target-os", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "target operating system", true), //$NON-NLS-1$
            newOption("v", "version", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "release version string", true), //$NON-NLS-1$
            newOption("e", "edition", true,  //$NON-NLS-1$ //$NON-NLS-2$
                      "editions supported by this release", true, true), //$NON-NLS-1$
            newOption("c", "customer", true, //$NON-NLS-1$ //$NON-NLS-2$
                      "customers to whom this release will be visible even without a subscription", //$NON-NLS-1$
                      false, true),
            newOption("p", "private", false, //$NON-NLS-1$ //$NON-NLS-2$
                      "release should be provided only to specified customers", false), //$NON-NLS-1$
            newOption(null, "doc", true, //$NON-NLS-1$
                      "package descriptor", true, true), //$NON-NLS-1$ 
        };

        HashMap<String,Object> map = parseCommandLine(option_table, args);
        executeXmlRpcMethod("upload_release_docs", new Object[] { map }); //$NON-NLS-1$
    }

    /**
     * Routes a command name to its handler by exact, case-sensitive match and passes any other
     * name to the superclass. Every failure leaves as a PortalException: one already of that type
     * keeps its code, and an XmlRpcException becomes code 3 carrying only its message. Anything
     * else, such as IOException, ParseException or the NullPointerException from a null command,
     * is wrapped with code 3.
     */
    @Override
    protected void
    executeCommand(String command, String[] args)
        throws PortalException
    {
        try
        {
            if (command.equals("jar-sign")) //$NON-NLS-1$
                jarSignCommand(args);
            else if (command.equals("jar-multi-sign")) //$NON-NLS-1$
                jarMultiSignCommand(args);
            else if (command.equals("mips-get-license")) //$NON-NLS-1$
                MIPSGetLicenseCommand(args);
            else if (command.equals("request-license")) //$NON-NLS-1$
                requestLicenseCommand(args);
            else if (command.equals("reseller-sign-license")) //$NON-NLS-1$
                resellerSignLicenseCommand(args);
            else if (command.equals("upload-release")) //$NON-NLS-1$
                uploadReleaseCommand(args);
            else if (command.equals("upload-release-docs")) //$NON-NLS-1$
                uploadReleaseDocsCommand(args);
            else
                super.executeCommand(command, args);
        }
        catch (PortalException e)
        {
            // Rethrown unchanged so codes set by handlers, such as 4 for bad reseller arguments,
            // are not replaced by the broader catch below.
            throw e;
        }
        catch (XmlRpcException e)
        {
            // Only the message is kept; the XmlRpcException is not attached as the cause.
            throw new PortalException
                (e.getMessage(), 3);
        }
        catch (Exception e)
        {
            throw new PortalException(e, 3);
        }
    }

    /**
     * Each returned subscription is a map of:
     * {
     *     "id":,
     *     "customer":,
     *     "target-arch":,
     *     "target-os":,
     *     "host-os":, // list of strings
     *     "edition":,
     *     "is-eval":,
     *     "expired":,
     *     "expiration": // a date
     * }
     */
    public List<Subscription>
    getSubscriptions()
        throws XmlRpcException, PortalException
    {
        // The remote method takes an empty map; the reply must be an Object[] holding one map per
        // subscription, which Subscription.getSubscriptions converts.
        final HashMap<String,Object> map = new HashMap<String,Object>();
        Object[] subscriptions =
            (Object[])executeXmlRpcMethod("get_subscriptions", new Object[] {map}); //$NON-NLS-1$
        return Subscription.getSubscriptions(subscriptions);
    }
 
    /**
     * Files an issue through issue_wizard and returns the server's string reply; the attachment's
     * name, type and bytes go under their own keys next to the issue fields. XML-RPC failures are
     * converted by translateXMLRPCException.
     */
    public String
    createIssue(String subscription, String version, String hostOs,
                String title, String description, String kind,
                String severity,
                String attachmentName, String attachmentType, byte[] attachmentContent)
        throws PortalException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
 
        map.put("subscription", subscription); //$NON-NLS-1$
        map.put("version", version); //$NON-NLS-1$
        map.put("host_os", hostOs); //$NON-NLS-1$
        map.put("title", title); //$NON-NLS-1$
        map.put("description", description); //$NON-NLS-1$
        map.put("kind", kind); //$NON-NLS-1$
        map.put("severity", severity); //$NON-NLS-1$
        map.put("attachment_name", attachmentName); //$NON-NLS-1$
        map.put("attachment_type", attachmentType); //$NON-NLS-1$
        map.put("attachment_content", attachmentContent); //$NON-NLS-1$
 
        try
        {
            return (String)executeXmlRpcMethod("issue_wizard", new Object[] {map}); //$NON-NLS-1$
        }
        catch (XmlRpcException e)
        {
            throw translateXMLRPCException(e, "issue_wizard");
        }
    }

    /**
     * Same call as the overload above, but without any attachment keys in the map.
     */
    public String
    createIssue(String subscription, String version, String hostOs,
                String title, String description, String kind,
                String severity)
        throws PortalException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
 
        map.put("subscription", subscription); //$NON-NLS-1$
        map.put("version", version); //$NON-NLS-1$
        map.put("host_os", hostOs); //$NON-NLS-1$
        map.put("title", title); //$NON-NLS-1$
        map.put("description", description); //$NON-NLS-1$
        map.put("kind", kind); //$NON-NLS-1$
        map.put("severity", severity); //$NON-NLS-1$
 
        try
        {
            return (String)executeXmlRpcMethod("issue_wizard", new Object[] {map}); //$NON-NLS-1$
        }
        catch (XmlRpcException e)
        {
            throw translateXMLRPCException(e, "issue_wizard"); //$NON-NLS-1$
        }
    }

    /**
     * Calls get_current_user with an empty map and returns the reply. The reply must be a Map, but
     * its key and value types are not checked at the cast.
     */
    public Map<String, Object>
    getCurrentUser()
        throws PortalException
    {
        try
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            return (Map<String, Object>)executeXmlRpcMethod("get_current_user", new Object[] {map}); //$NON-NLS-1$
        }
        catch (XmlRpcException e)
        {
            throw translateXMLRPCException(e, "get_current_user"); //$NON-NLS-1$
        }
    }
    
    /**
     * Turns an XML-RPC error into a PortalException. A message containing "No XMLRPC action" is
     * replaced by the operation name, ": " and PC_SGXX_Portal_command_not_specified, with code 3,
     * e.g. "issue_wizard: " followed by that text. Any other message is kept with the cause under
     * code 4.
     */
    public static PortalException
    translateXMLRPCException(XmlRpcException e, String operation)
    {
        String msg = e.getMessage();
        if (msg.indexOf("No XMLRPC action") != -1) //$NON-NLS-1$
        {
            return new PortalException
                (operation + ": " + PC_SGXX_Portal_command_not_specified, //$NON-NLS-1$
                 3);
        }
        
        return new PortalException
            (e.getMessage(), e, 4);
    }
    
    @Override
    protected String
    getPath()
    {
        // The sibling connection class returns "/VSIPLXX/" here instead.
        return "/GNUToolchain/"; //$NON-NLS-1$
    }
    
    /**
     * Runs the inherited doMain command-line flow on a connection built with the no-argument
     * constructor.
     */
    public static void
    main(String[] args)
    {
        SGXXPortalConnection pc = new SGXXPortalConnection();
        pc.doMain(args);
    }
    
    public
    SGXXPortalConnection()
    {
        super();
    }
    
    public
    SGXXPortalConnection(String host, int port, boolean
                         requiresAuthentication,
                         String userId, String password)
    {
        // Connection settings go straight to the base class; this class keeps no instance state of
        // its own.
        super(host, port, requiresAuthentication, userId, password);
    }
    
    /**
     * The setters write static fields, so a default applies to later requestLicense calls on every
     * instance; setting null leaves that field without a fallback.
     */
    public static void
    setDefaultHostOS(String hostOS)
    {
        defaultHostOS = hostOS;
    }
    
    public static void
    setDefaultTargetArch(String targetArch)
    {
        defaultTargetArch = targetArch;
    }

    public static void
    setDefaultTargetOs(String targetOS)
    {
        defaultTargetOS = targetOS;
    }
    
    public static String
    getDefaultHostOS()
    {
        return defaultHostOS;
    }    
    
    public static String
    getDefaultTargetArch()
    {
        return defaultTargetArch;
    }
    
    public static String
    getDefaultTargetOS()
    {
        return defaultTargetOS;
    }
}
