/*
 * Adds portal commands on top of PortalConnection. Each public request method packs its arguments
 * into one HashMap of named parameters and sends it as the only argument of an XML-RPC call
 * through executeXmlRpcMethod. The private command methods parse a command-line argument array
 * into such a map, make the call, and then print the reply or write it back to disk.
 * executeCommand picks a handler by command name, hands unknown names to the superclass, and turns
 * every failure into a PortalException with a numeric code. main builds a default connection and
 * passes the arguments to doMain.
 */
package com.calvonex.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.xmlrpc.XmlRpcException;

public class SGXXPortalConnection extends PortalConnection {
	/**
	 * The reply is cast to String, so a reply of any other type throws ClassCastException.
	 * host_ids goes as one array under a single key, so several IDs reach the server in one call.
	 */
	public String requestLicense(String host_os, String target_arch, String target_os, String[] host_ids) throws XmlRpcException, PortalException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("host_os_name", host_os);
		map.put("target_arch_name", target_arch);
		map.put("target_os_name", target_os);
		map.put("host_ids", host_ids);
		return (String) executeXmlRpcMethod("download_license", new Object[] {map});	
	}
	
	/**
	 * All four options are required, so a missing one makes parse throw ParseException before any
	 * request is sent. The final true passed to parse makes it stop at the first non-option token
	 * instead of rejecting it.
	 */
	private void requestLicenseCommand(String args[]) throws PortalException, ParseException, XmlRpcException {
		Option host_os_opt = new Option("h", "host-os", true, "host operating system");
		host_os_opt.setRequired(true);
		
		Option target_arch_opt = new Option("a", "target-arch", true, "target architecture");
		target_arch_opt.setRequired(true);
		
		Option target_os_opt = new Option("o", "target-os", true, "target operating system");
		target_os_opt.setRequired(true);
		
		Option host_id_opt = new Option("i", "host-id", true, "host ID");
		host_id_opt.setRequired(true);
		// UNLIMITED_VALUES lets -i collect several IDs into the array read back with
		// getOptionValues.
		host_id_opt.setArgs(Option.UNLIMITED_VALUES);
		
		Options options = new Options();
		options.addOption(host_os_opt);
		options.addOption(target_arch_opt);
		options.addOption(target_os_opt);
		options.addOption(host_id_opt);
		
		GnuParser parser = new GnuParser();
		CommandLine line = parser.parse(options, args, true);
		
		// Values are looked up by long name; the short and long forms of an option fill the same
		// entry.
		String host_os = line.getOptionValue(host_os_opt.getLongOpt());
		String target_arch = line.getOptionValue(target_arch_opt.getLongOpt());
		String target_os = line.getOptionValue(target_os_opt.getLongOpt());
		String[] host_ids = line.getOptionValues(host_id_opt.getLongOpt());
		
		String key = requestLicense(host_os, target_arch, target_os, host_ids);
		
		System.out.println(key);
	}
	
	private static final String PC_Could_not_sign_license = "Could not sign license: ";
	/**
	 * Server faults are sorted by their message. If it contains ROUNDUP_CGI_EXCEPTIONS, or failing
	 * that ROUNDUP_EXCEPTIONS, the first match is stripped and the rest is rethrown with code 0
	 * behind the prefix. Any other XmlRpcException becomes a communication failure with code 1.
	 * replaceFirst reads the constant as a regular expression.
	 */
	public String resellerSignLicense(HashMap<String, Object> namedArgs) throws PortalException {
		try {
			return (String) executeXmlRpcMethod("reseller_sign_license", new Object[] { namedArgs });
		} catch (XmlRpcException e) {
			String msg = e.getMessage();
			
			if (msg.indexOf(ROUNDUP_CGI_EXCEPTIONS) != -1) {
				msg = msg.replaceFirst(ROUNDUP_CGI_EXCEPTIONS, "");
			} else if (msg.indexOf(ROUNDUP_EXCEPTIONS) != -1) {
				msg = msg.replaceFirst(ROUNDUP_EXCEPTIONS, "");
			} else {
				throw new PortalException(PC_Unable_to_communicate_with_the_SGXX_Portal, e, 1);
			}
			
			msg = PC_Could_not_sign_license + msg;
			
			throw new PortalException(msg, e, 0);
		}
	}
	
	private void resellerSignLicenseCommand(String args[]) throws ParseException, PortalException, XmlRpcException {
		Option[] option_table = new Option[] {
				newOption("a", "additional-comments", true, "Addition textual comments to be logged with the license.", false),
				newOption("b", "borrow-hours", true, "hours for which license may be borrowed", false),
				newOption("c", "count", true, "count", false),
				newOption("x", "expiration", true, "expiration date (YYYY-MM-DD)", true),
				newOption("e", "is-eval", false, "evaluation license", false),
				newOption("i", "host-id", true, "FlexLM Host ID", true, true),
				newOption("p", "product-id", true, "Product ID", true, true),
				newOption("v", "version", true, "Date-based version", true, false),
		};
		
		HashMap<String, Object> map;
		try {
			map = parseCommandLine(option_table, args);
		} catch (ParseException e) {
			// Rethrowing as PortalException with code 4 keeps the code, because executeCommand
			// passes a PortalException through unchanged instead of wrapping it with code 3.
			throw new PortalException(PC_Invalid_Arguments, e, 4);
		}
		
		System.out.println(resellerSignLicense(map));
	}
	
	/**
	 * Reads the whole file named by args[0] into memory, sends its name and bytes to jar_sign, and
	 * overwrites the same file with the bytes returned. The buffer is sized from length() cast to
	 * int, so the file must be smaller than 2 GiB. An empty args array throws
	 * ArrayIndexOutOfBoundsException, which executeCommand reports with code 3.
	 */
	private void jarSignCommand(String[] args) throws IOException, PortalException, XmlRpcException {
		String path = args[0];
		File jar_file = new File(path);
		long jar_length = jar_file.length();
		byte[] content = new byte[(int) jar_length];
		FileInputStream jar_is = new FileInputStream(path);
		try {
			int offset = 0;
			// read may return fewer bytes than asked, so the loop keeps reading at the advancing
			// offset until the buffer is full. For example, a 10-byte file read as 6 and then 4
			// bytes ends with offset 10.
			while (offset < content.length) {
				int remainder = content.length - offset;
				int bytes_read = jar_is.read(content, offset, remainder);
				if (bytes_read == -1) {
					// End of stream before the expected length: the file shrank
					if (bytes_read != content.length) {
						System.err.println("JAR file modified while reading.");
						return;
					}
					break;
				}
				offset += bytes_read;
			}
		} finally {
			// Closing in finally releases the stream on the early return and on exceptions too.
			jar_is.close();
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", jar_file.getName());
		map.put("content", content);
		
		// The reply replaces the local buffer. The file is opened for writing only after the call
		// returns, so a failed call leaves the JAR on disk untouched.
		content = (byte[]) executeXmlRpcMethod("jar_sign", new Object[] {map});
		
		// FileOutputStream truncates the existing file before the signed bytes are written.
		FileOutputStream jar_os = new FileOutputStream(path);
		try {
			jar_os.write(content);
		} finally {
			jar_os.close();
		}
	}
	
	/**
	 * A ParseException is not converted here, unlike in resellerSignLicenseCommand, so it reaches
	 * executeCommand and is reported with code 3.
	 */
	private void MIPSGetLicenseCommand(String[] args) throws ParseException, PortalException, XmlRpcException {
		Option[] option_table = new Option[] {
				newOption("b", "borrow-hours", true, "hours for which license may be borrowed", false),
				newOption("c", "count", true, "count", false),
				newOption("e", "is-eval", false, "evaluation license", false),
				newOption("h", "host-os", true, "host operating system", false),
				newOption("i", "host-id", true, "FlexLM Host ID", false, true),
				newOption("s", "server-id", true, "FlexLM Server ID", false, true),
				newOption("x", "expiration", true, "expiration date (YYYY-MM-DD)", true),
		};
		HashMap<String, Object> map = parseCommandLine(option_table, args);
		String result = (String) executeXmlRpcMethod("mips_get_license", new Object[] {map});
		System.out.println(result);
	}
	
	/**
	 * The reply of upload_release is discarded, so success shows only as the absence of an
	 * exception. The package option gets a null short name and so has only its long form.
	 */
	private void uploadReleaseCommand(String[] args) throws XmlRpcException, ParseException, PortalException {
		Option[] option_table = new Option[] {
				newOption("a", "target-arch", true, "target architecture", true),
				newOption("o", "target-os", true, "target operating system", true),
				newOption("v", "version", true, "release version string", true),
				newOption("t", "package-type", true, "type of package e.g. preview, release or update", true),
				newOption("e", "edition", true, "editions supported by this release", true, true),
				newOption("c", "customer", true, "customers to whom this release will be visible even without a subscription", false, true),
				newOption("l", "license-feature", true, "license features required for this release", false, true),
				newOption("p", "private", false, "release should be provided only to specified customers", false),
				newOption(null, "package", true, "package descriptor", true, true),
		};
		HashMap<String, Object> map = parseCommandLine(option_table, args);
		executeXmlRpcMethod("upload_release", new Object[] {map});
	}
	/**
	 * Differs from uploadReleaseCommand only in its option table (doc descriptors, with no package
	 * type or license features) and in the upload_release_docs method name.
	 */
	private void uploadReleaseDocsCommand(String[] args) throws XmlRpcException, ParseException, PortalException {
		Option[] option_table = new Option[] {
				newOption("a", "target-arch", true, "target architecture", true),
				newOption("o", "target-os", true, "target operating system", true),
				newOption("v", "version", true, "release version string", true),
				newOption("e", "edition", true, "editions supported by this release", true, true),
				newOption("c", "customer", true, "customers to whom this release will be visible even without a subscription", false, true),
				newOption("p", "private", false, "release should be provided only to specified customers", false),
				newOption(null, "doc", true, "package descriptor", true, true),
		};
		HashMap<String, Object> map = parseCommandLine(option_table, args);
		executeXmlRpcMethod("upload_release_docs", new Object[] {map});
	}
	
	/**
	 * Command names match exactly and case-sensitively. PortalException passes through so its code
	 * survives. XmlRpcException keeps only its message, and any other exception, including
	 * ParseException and IOException, is wrapped whole; both get code 3.
	 */
	@Override
	protected void executeCommand(String command, String[] args) throws PortalException {
		try {
			if (command.equals("jar-sign"))
				jarSignCommand(args);
			else if (command.equals("mips-get-license"))
				MIPSGetLicenseCommand(args);
			else if (command.equals("request-license"))
				requestLicenseCommand(args);
			else if (command.equals("reseller-sign-license"))
				resellerSignLicenseCommand(args);
			else if (command.equals("upload-release"))
				uploadReleaseCommand(args);
			else if (command.equals("upload-release-docs"))
				uploadReleaseDocsCommand(args);
			else
				super.executeCommand(command, args);
			return;
		} catch (PortalException e) {
			throw e;
		} catch (XmlRpcException e) {
			throw new PortalException(e.getMessage(), 3);
		} catch (Exception e) {
			throw new PortalException(e, 3);
		}
	}
	
	/**
	 * Sends an empty map, because get_subscriptions gets no named arguments here, and returns the
	 * reply as a String.
	 */
	public String getSubscriptions() throws XmlRpcException, PortalException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		return (String) executeXmlRpcMethod("get_subscriptions", new Object[] {map});	
	}
	
	/**
	 * Adds three attachment keys to the seven sent by the shorter overload; both call
	 * issue_wizard. The attachment content travels as a String value.
	 */
	public String createIssue(String subscription, String version, String hostOs, String title, String description, String kind, String severity, String filename, String filemimetype, String filecontent) throws XmlRpcException, PortalException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("subscription", subscription);	
		map.put("version", version);	
		map.put("host_os", hostOs);	
		map.put("title", title);	
		map.put("description", description);	
		map.put("kind", kind);
		map.put("severity", severity);
		map.put("attachment_name", filename);
		map.put("attachment_type", filemimetype);
		map.put("attachment_content", filecontent);
		return (String) executeXmlRpcMethod("issue_wizard", new Object[] {map});	
	}
	/**
	 * Leaves out the attachment keys entirely rather than sending them with null values.
	 */
	public String createIssue(String subscription, String version, String hostOs, String title, String description, String kind, String severity) throws XmlRpcException, PortalException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("subscription", subscription);	
		map.put("version", version);	
		map.put("host_os", hostOs);	
		map.put("title", title);	
		map.put("description", description);	
		map.put("kind", kind);
		map.put("severity", severity);
		return (String) executeXmlRpcMethod("issue_wizard", new Object[] {map});	
	}
	/**
	 * Overrides the superclass path with a fixed value.
	 */
	@Override
	protected String getPath() {
		return "/GNUToolchain/";
	}
	
	/**
	 * Builds a connection with the no-argument constructor and leaves all argument handling to the
	 * inherited doMain.
	 */
	public static void main(String[] args) {
		SGXXPortalConnection pc = new SGXXPortalConnection();
		pc.doMain(args);
	}
	public SGXXPortalConnection() {
		super();
	}
	/**
	 * Passes the connection details unchanged to the superclass constructor.
	 */
	public SGXXPortalConnection(String host, int port, boolean requiresAuthentication, String userId, String password) {
		super(host, port, requiresAuthentication, userId, password);
	}
}
