package com.calvonex.portal;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

/**
 * Base class for reaching the portal over HTTPS. XML-RPC calls and plain GET and POST requests all
 * go through one HttpClient, so any cookies the login sets are reused. Subclasses supply the path.
 */
public abstract class PortalConnection {

  private static final String DEFAULT_HOST = "portal.example";
  /**
   * System property that overrides DEFAULT_HOST. Any other host makes processCommandLine register
   * the test socket factory.
   */
  private static final String DEFAULT_HOST_PROPERTY = "com.calvonex.portal.PortalConnection.host";

  // Client-related members.
  private HttpClient httpClient;
  private XmlRpcClient xmlClient;
  /**
   * These start empty rather than null, so login can compare them with equals before any login has
   * succeeded.
   */
  private String username = "";
  private String password = "";
  private boolean hasAuthenticated;
  private boolean verboseError = false;
  /**
   * Boolean system property read in doMain. When true, a failing command also prints its stack
   * trace.
   */
  private static final String VERBOSE_ERROR_PROPERTY = "com.mentor.portal.verboseError";

  // Message prefixes stripped from roundup error messages
  protected static final String ROUNDUP_CGI_EXCEPTIONS = "roundup.cgi.exceptions.";
  protected static final String ROUNDUP_EXCEPTIONS = "roundup.exceptions.";
  protected static final String ROUNDUP_LOGIN_ERROR = "LoginError:";
  protected static final String PC_SGXX_Portal_command_not_specified = "Sourcery CodeBench Portal command not specified.";
  protected static final String PC_Unable_to_execute_SGXX_Portal_command_line = "Unable to execute Sourcery CodeBench Portal command line.";
  protected static final String PC_Unknown_SGXX_Portal_command = "Unknown Sourcery CodeBench Portal command: ";
  protected static final String PC_Unable_to_execute_SGXX_Portal_command = "Unable to execute Sourcery CodeBench Portal command.";
  protected static final String PC_Unable_to_communicate_with_the_SGXX_Portal = "Unable to communicate with the Sourcery CodeBench Portal; please email support@portal.example.";
  protected static final String PC_Unable_to_connect_to_the_SGXX_Portal = "Unable to connect to the Sourcery CodeBench Portal; please email support@portal.example.";
  protected static final String PC_Could_not_log_in = "Could not log in: ";
  protected static final String PC_Invalid_Arguments = "The arguments list given to this command was not valid.";

  /* Proxy configuration support */
  private ProxyConfig proxyConfig = null;
  /**
   * Holds the settings given to the five-argument constructor. Changing its fields later does not
   * reconfigure the client.
   */
  public class ProxyConfig {
    public String host;
    public int port;
    public boolean requiresAuthentication = false;
    public String userId;
    public String passwd;
    ProxyConfig (String host, int port, boolean requiresAuthentication, 
                 String userId, String passwd) {
      this.host = host;
      this.port = port;
      this.requiresAuthentication = requiresAuthentication;
      this.userId = userId;
      this.passwd = passwd;
    }
  }

  
  /**
   * Non-parameterized constructor for PortalConnection class
   */
  public PortalConnection()
  {    
    // Use a multithreaded connection manager.
    MultiThreadedHttpConnectionManager connectionManager =
      new MultiThreadedHttpConnectionManager();
    
    // No proxy is set here, so getProxyConfig returns null for connections made this way.
    httpClient = new HttpClient(connectionManager);
    hasAuthenticated = false;    
  }

  /**
   * Parameterized constructor for PortalConnection class.
   */
  public PortalConnection(String host, int port, 
                          boolean requiresAuthentication, 
                          String userId, String passwd)
  {    
    proxyConfig = new ProxyConfig(host, port, requiresAuthentication, userId, passwd);
    
    // Use a multithreaded connection manager.
    MultiThreadedHttpConnectionManager connectionManager =
      new MultiThreadedHttpConnectionManager();
    
    httpClient = new HttpClient(connectionManager);
    HostConfiguration hc = httpClient.getHostConfiguration();
    hc.setProxy(host, port);
    if (requiresAuthentication) {        
      // A null realm matches any realm offered by the proxy at this host and port.
      httpClient.getState().setProxyCredentials(new AuthScope(host, 
                                                              port, 
                                                              null), 
                                                new UsernamePasswordCredentials(userId, passwd));
    }
    hasAuthenticated = false;    
  }

  /* Obtain the proxy configuration of this object. */
  public  ProxyConfig getProxyConfig() {
    return proxyConfig;
  }


  /**
   * Parse the command line according to the basic Portal command line
   * grammar: any general options, followed by the command name, followed by any
   * arguments for that command. Furthermore, commands may have options; the
   * parsing of these options is handed off to the specific command.
   */
  protected void executeCommandLine(String[] args) throws PortalException {
    // Process the user arguments.
    Options options = new Options();

    // Options must be registered before parsing. Subclasses extend the set by overriding
    // addCommandLineOptions.
    addCommandLineOptions(options);

    try {
      // Parsing stops at the first non-option token. The command name and everything after it,
      // including the command's own options, stay in the arg list. E.g. "-u a -p b
      // announce-releases -r x" leaves ["announce-releases", "-r", "x"].
      CommandLine line = new GnuParser().parse(options, args, true);

      // Process the command line options.
      processCommandLine(line);

      List<String> rest = line.getArgList();

      if (rest.isEmpty()) {
        // The numeric code tells kinds of failure apart: 3 for command-line problems, 1 for
        // communication failures, 2 for a rejected login, 0 for other login errors.
        throw new PortalException(PC_SGXX_Portal_command_not_specified, 3);
      }

      String command = rest.get(0);
      String command_args[] = rest.subList(1, rest.size()).toArray(new String[0]);

      executeCommand(command, command_args);
    } catch (PortalException e) {
      // Rethrown unchanged so its message and code are not replaced by the generic wrapper below.
      throw e;
    } catch (Exception e) {
      throw new PortalException(PC_Unable_to_execute_SGXX_Portal_command_line, e, 3);
    }
  }

  /**
   * Process any options specific to the basic Portal commands.
   * Subclasses should add any options they need.
   */
  protected void addCommandLineOptions(Options options) {
    Option user_opt = new Option("u", "user", true, "portal username");
    // A missing -u or -p makes the parse throw, which is reported with code 3.
    user_opt.setRequired(true);
    options.addOption(user_opt);
    Option password_opt = new Option("p", "password", true, "portal password");
    password_opt.setRequired(true);
    options.addOption(password_opt);
    options.addOption(new Option(null, "key-store", true,
                                 "key-store file"));
    options.addOption(new Option(null, "key-password", true,
                                 "key-store password"));
  }

  /**
   * Process any options specific to the basic Portal commands.
   *
   * @param line Command line entity.
   */
  synchronized protected void processCommandLine(CommandLine line) throws Exception {
    // Protocol.registerProtocol changes the https handler for the whole JVM, not just for this
    // connection.
    if (!DEFAULT_HOST.equals(getHost())) {
      // Use the test socket factory for a non-default host.
      String key_store = line.getOptionValue("key-store");

      TestPortalSocketFactory factory;

      if (key_store != null) {
        String key_password = line.getOptionValue("key-password");
        factory = new TestPortalSocketFactory(key_store, key_password);
      } else {
        factory = new TestPortalSocketFactory();
      }

      Protocol protocol = new Protocol(getScheme(), (ProtocolSocketFactory) factory, getPort());
      Protocol.registerProtocol(getScheme(), protocol);
    }

    // The fields are set before login, so login sees no change of credentials. It still
    // authenticates on the first call because hasAuthenticated starts false.
    username = line.getOptionValue("user");
    password = line.getOptionValue("password");
    login(username, password);
  }

  /**
   * Re-login to the Portal using the saved credientials.
   */
  synchronized protected void login() throws PortalException {
    login(username, password);
  }

  /**
   * Login to the Portal using the specified username and password.
   */
  synchronized public void login(String username, String password)
    throws PortalException {
    // Changed credentials force a fresh login. Otherwise an earlier success is reused without
    // contacting the portal.
    if (!this.username.equals(username) || !this.password.equals(password))
      hasAuthenticated = false;
    if (!hasAuthenticated) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("username", username);
      map.put("password", password);
      try {
        executeXmlRpcMethod("login", new Object[] { map });
      } catch (PortalException e) {
        throw e;
      } catch (XmlRpcException e) {
        // The prefixes are used as regular expressions, where '.' matches any character. Example:
        // "roundup.exceptions.LoginError: bad" becomes "Could not log in:  bad" with code 2. Other
        // roundup errors keep their class name and get code 0. Messages without a roundup prefix
        // get code 1.
        String msg = e.getMessage();
        if (msg.indexOf(ROUNDUP_CGI_EXCEPTIONS) != -1)
          msg = msg.replaceFirst(ROUNDUP_CGI_EXCEPTIONS, "");
        else if (msg.indexOf(ROUNDUP_EXCEPTIONS) != -1)
          msg = msg.replaceFirst(ROUNDUP_EXCEPTIONS, "");
        else
          throw new PortalException(PC_Unable_to_communicate_with_the_SGXX_Portal,
                                    e, 1);
        msg = PC_Could_not_log_in + msg;
        if (msg.indexOf(ROUNDUP_LOGIN_ERROR) != -1) {
            msg = msg.replaceFirst(ROUNDUP_LOGIN_ERROR, "");
            throw new PortalException(msg, e, 2);
          }
        throw new PortalException(msg, e, 0);
      } catch (Exception e) {
        throw new PortalException(PC_Unable_to_communicate_with_the_SGXX_Portal,
                                  e, 1);
      }
      // Credentials are stored only after the portal accepts them, so a failed attempt keeps the
      // previous ones.
      this.username = username;
      this.password = password;
      hasAuthenticated = true;
    }
  }

  /**
   * Execute the "announce_releases" command.
   */
  protected void announceReleasesCommand(String[] args)
    throws ParseException, PortalException, XmlRpcException {
    // This is a required, repeatable --release option. parseCommandLine sends it as a "releases"
    // array.
    Option[] option_table = {
                             newOption("r", "release", true, "release", true,
                                       true)
    };
    HashMap<String, Object> map = parseCommandLine(option_table, args);
    executeXmlRpcMethod("announce_releases", new Object[] { map });
  }

  /**
   * Execute the "upload_release_by_manifest" command.
   */
  protected void uploadReleaseByManifestCommand(String[] args)
    throws FileNotFoundException, IOException, XmlRpcException,
           PortalException, ParseException {
    // The flag takes no argument. When present, the map gets "delay" = true; otherwise the key is
    // absent.
    Option delay_opt = new Option("d", "delay", false, "delay announcement");

    Options options = new Options();
    options.addOption(delay_opt);

    // Process the command line options.
    CommandLine line = new GnuParser().parse(options, args, true);
    List<String> rest = line.getArgList();

    // The first non-option argument is the manifest path. With no argument, the index error is
    // reported by executeCommand with code 3. The file is sent as text with every line ending in
    // "\n".
    String manifest = rest.get(0);

    // Read the manifest into memory
    BufferedReader br = new BufferedReader(new FileReader(manifest));
    String inputLine;
    StringBuilder sb = new StringBuilder();

    try {
      while ((inputLine = br.readLine()) != null) {
        sb.append(inputLine);
        sb.append('\n');
      }
    } finally {
      br.close();
    }

    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("manifest", sb.toString());

    if (line.hasOption(delay_opt.getLongOpt())) {
      map.put("delay", true);
    }

    String result =
      (String) executeXmlRpcMethod("upload_release_by_manifest",
                                   new Object[] { map });
    System.out.println(result);
  }

  /**
   * Execute a general Portal command.
   */
  protected void executeCommand(String command, String[] args)
    throws PortalException {
    try {
      // Command names use hyphens, while the XML-RPC method names use underscores.
      if (command.equals("login")) {
        loginCommand(args);
      } else if (command.equals("announce-releases")) {
        announceReleasesCommand(args);
      } else if (command.equals("upload-release-by-manifest")) {
        uploadReleaseByManifestCommand(args);
      } else {
        throw new PortalException(PC_Unknown_SGXX_Portal_command + command, 3);
      }
    } catch (PortalException e) {
      throw e;
    } catch (Exception e) {
      throw new PortalException(PC_Unable_to_execute_SGXX_Portal_command, e, 3);
    }
  }

  /**
   * Execute the "login" command.
   */
  protected void loginCommand(String[] args) throws HttpException, IOException,
                                                    PortalException {
    // Only authenticates with the command-line credentials. Any further arguments are ignored.
    login();
  }

  /**
   * Executes an HTTP GET method for the specified pathname.
   */
  public String doGet(String path) throws HttpException, IOException,
                                          PortalException {
    // login does nothing after a successful login with the same credentials, so calling it before
    // every request costs little.
    login();
    // The path is given unescaped and resolved against getURI().
    String uri = new URI(getURI(), path, false).toString();
    GetMethod get = new GetMethod(uri);
    return doHttpMethod(get);
  }

  /**
   * Buffered input stream that automatically releases the connection when it is
   * closed.
   */
  protected class PortalInputStream extends BufferedInputStream {
    protected GetMethod get = null;

    /**
     * Constructor which wraps the input stream in a new buffered input stream.
     *
     * @param get Get method corresponding to the input stream, used to release
     *        the connection.
     * @param ins Input stream.
     */
    public PortalInputStream(GetMethod get, InputStream ins) throws IOException {
      super(ins);
      this.get = get;
    }

    /**
     * Closes the input stream and releases the connection.
     */
    public void close() throws IOException {
      super.close();
      // Callers must close the stream, because until then the pooled connection stays in use.
      get.releaseConnection();
    }
  }

  /**
   * Executes an HTTP GET method for the specified URL.
   */
  public InputStream doGetRaw(URL raw) throws HttpException, IOException,
                                              PortalException {
    login();

    // Only the path and query of raw are kept. Scheme, host and port come from the configuration,
    // so the request always goes to the portal.
    URI uri =
      new URI(getScheme(), raw.getUserInfo(), getHost(), getPort());
    uri.setEscapedPath(raw.getPath());
    uri.setEscapedQuery(raw.getQuery());

    GetMethod method = new GetMethod(uri.toString());
    httpClient.executeMethod(method);
    return new PortalInputStream(method, method.getResponseBodyAsStream());
  }

  /**
   * Parse the given command line arguments according to the given option
   * table.
   * 
   * @param option_table Table of possible options.
   * @param args Command-line arguments.
   * @return Map of the command-line arguments.
   *
   * @throws ParseException
   */
  protected HashMap<String, Object> parseCommandLine(Option[] option_table,
                                                     String[] args)
    throws ParseException {
    Options options = new Options();

    for (int i = 0; i < option_table.length; i++) {
      options.addOption(option_table[i]);
    }

    // Process the command line options.
    CommandLine line = new GnuParser().parse(options, args, true);
    // Map the command line options to a dictionary
    HashMap<String, Object> map = new HashMap<String, Object>();

    // Every registered option gets a key, even when absent. Multi-value options map to name+"s"
    // arrays, possibly empty. Single-value options map to strings, possibly empty. Flags map to
    // booleans. Dashes become underscores, e.g. "key-store" maps to "key_store". Every option
    // needs a long name.
    for (Object o: options.getOptions()) {
      Option opt = (Option) o;
      String long_opt = opt.getLongOpt();
      String name = long_opt.replace('-', '_');

      // hasArgs must be tested before hasArg, because hasArg is also true for multi-value options.
      if (opt.hasArgs()) {
        String[] values = line.getOptionValues(long_opt);

        if (values == null) {
          values = new String[0];
        }

        map.put(name + "s", values);
      } else if (opt.hasArg()) {
        String value = line.getOptionValue(long_opt);

        if (value == null) {
          value = new String();
        }

        map.put(name, value);
      } else {
        map.put(name, line.hasOption(long_opt));
      }
    }

    return map;
  }

  /**
   * XMLRPC method invocation.
   */
  protected Object executeXmlRpcMethod(String method, Object[] params)
    throws XmlRpcException, PortalException {
    XmlRpcClient xc;
    try {
      // Failures building the client are reported as connection failures with code 1. Errors from
      // the call itself pass through as XmlRpcException.
      xc = getXmlRpcClient();
    } catch (Exception e) {
      throw new PortalException(PC_Unable_to_connect_to_the_SGXX_Portal, e, 1);
    }
    return xc.execute(method, params);
  }

  /**
   * Execute an HTTP POST method with the given field-values.
   */
  public String doPost(ArrayList<NameValuePair> form) throws IOException,
                                                             PortalException {
    // Only this public overload logs in. The protected overloads do not.
    login();
    return doPost(form.toArray(new NameValuePair[form.size()]));
  }

  /**
   * Execute an HTTP POST method with the given field-values.
   */
  protected String doPost(NameValuePair[] form) throws IOException {
    // An empty path posts to getURI() itself.
    return doPost("", form);
  }

  /**
   * Execute an HTTP POST method for the given pathname with the given
   * field-values.
   */
  protected String doPost(String path, NameValuePair[] form)
    throws IOException {
    String uri = new URI(getURI(), path, false).toString();
    PostMethod post = new PostMethod(uri);
    post.setRequestBody(form);
    return doHttpMethod(post);
  }

  /**
   * Reads the whole body as text in the platform default charset, ending every line with "\n". The
   * connection is released only after reading, since the body stream depends on it.
   */
  private String doHttpMethod(HttpMethodBase method) throws IOException {
    try {
      httpClient.executeMethod(method);

      InputStream is = method.getResponseBodyAsStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String inputLine;
      StringBuilder builder = new StringBuilder();

      while ((inputLine = br.readLine()) != null) {
        builder.append(inputLine);
        builder.append('\n');
      }

      return builder.toString();
    } finally {
      method.releaseConnection();
    }
  }

  /**
   * Add a form field-value pair.
   */
  protected void addFormValue(ArrayList<NameValuePair> form, String field,
                              String value) {
    form.add(new NameValuePair(field, value));
  }

  /**
   * Add form field-values pairs.
   */
  protected void addFormValues(ArrayList<NameValuePair> form, String field,
                               String[] values) {
    // A null array adds nothing. Each element becomes a separate pair with the same field name.
    if (values == null)
      return;
    for (String value: values) {
      addFormValue(form, field, value);
    }
  }

  /**
   * Generates the URI for the configured Portal host and port.
   *
   * @return URI for configured Portal host and port.
   */
  public URI getURI() {
    try {
      // All parts come from configuration, so a URIException is raised as an Error rather than a
      // checked exception.
      return new URI(getScheme(), null, getHost(), getPort(), getPath());
    } catch (URIException e) {
      throw new Error("Invalid URI", e);
    }
  }

  /**
   * Converts the URI for the configured Portal host and port to a string
   *
   * @return URI as a string for configured Portal host and port.
   */
  public String getURIAsString() {
    return getURI().toString();
  }

  /**
   * Generates the user registration URL for the configured Portal host and
   * port. This is the URL used for on-line account registration.
   *
   * @return User registration URL for configured Portal host and port.
   */
  public String getRegistrationURLAsString() {
    return getURIAsString() + "user?@template=register";
  }

  /**
   * Generates the support issue request URL for the configured Portal host and
   * port. This is the URL used for posting support requests.
   *
   * @return Support request URL for configured Portal host and port.
   */
  public String getSupportRequestURLAsString() {
    return getURIAsString() + "issue?@template=submit";
  }

  protected String getScheme() {
    return new String(HttpsURL.DEFAULT_SCHEME);
  }

  public static String getHost() {
    // This is static so the host can be read without an instance. The system property takes
    // precedence over DEFAULT_HOST.
    return System.getProperty(getHostProperty(), DEFAULT_HOST);
  }

  protected static String getHostProperty() {
    return DEFAULT_HOST_PROPERTY;
  }

  protected int getPort() {
    return HttpsURL.DEFAULT_PORT;
  }

  /**
   * Creates a new option based on the given arguments.
   */
  protected Option newOption(String opt, String longOpt, boolean hasArg,
                             String description, boolean isRequired,
                             boolean multiple) {
    Option o = new Option(opt, longOpt, hasArg, description);
    o.setRequired(isRequired);
    if (multiple) {
      // Multiple means unlimited values, which parseCommandLine maps to an array key ending in
      // "s".
      o.setArgs(Option.UNLIMITED_VALUES);
    }
    return o;
  }

  /**
   * Creates a new option based on the given arguments.
   */
  protected Option newOption(String opt, String longOpt, boolean hasArg,
                             String description, boolean isRequired) {
    return newOption(opt, longOpt, hasArg, description, isRequired, false);
  }

  /**
   * XML-RPC client lazy initialization method.
   */
  synchronized private XmlRpcClient getXmlRpcClient()
    throws URIException, MalformedURLException {
    // Built once on first use and then shared. It sends through httpClient, so the proxy settings
    // and cookies also apply to XML-RPC calls. Synchronization ensures concurrent callers get one
    // instance.
    if (xmlClient == null) {
      XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
      config.setServerURL(new URL(getURIAsString()));
      xmlClient = new XmlRpcClient();
      XmlRpcCommonsTransportFactory factory =
        new XmlRpcCommonsTransportFactory(xmlClient);
      factory.setHttpClient(httpClient);
      xmlClient.setTransportFactory(factory);
      xmlClient.setConfig(config);
    }
    return xmlClient;
  }

  /**
   * Pathname associated with the Portal's HTML pages. This is used to
   * construct the URLs. If the portal uses a virtual host directory, this
   * method would return the directory name.
   */
  protected abstract String getPath();

  /**
   * Any PortalException prints a message and ends the JVM with status 1. executeCommandLine has
   * already wrapped other exceptions as PortalException.
   */
  protected void doMain(String[] args) {
    try {
      // Boolean.getBoolean returns true only when the system property equals "true", ignoring
      // case.
      verboseError = Boolean.getBoolean(VERBOSE_ERROR_PROPERTY);
      executeCommandLine(args);
    } catch (PortalException e) {
      System.err.println("Failed to execute command.");
      System.err.println("Error is: " + e.getMessage());
      if (verboseError) {
        e.printStackTrace();
      }
      System.exit(1);
    }
  }
}
