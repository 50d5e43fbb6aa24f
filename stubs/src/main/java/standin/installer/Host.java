/*
 * Stand-in for the commercial installer host, which can't be had here: it runs one custom code
 * action, or shows one custom code panel, the way the host would, with the installer variables
 * given on its command line.
 */
package standin.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Host
{
    private static final String USAGE =
        "usage: Host [NAME=VALUE]... RESOURCE_DIR install|uninstall CLASS";

    public static void main(String[] args) throws Exception
    {
        System.exit(run(args));
    }

    /**
     * Runs the action named by the last argument and answers the installation's exit status: 1
     * for a fatal error, the status given to abortInstallation, else 0.
     */
    public static int run(String[] args) throws Exception
    {
        Map<String, Object> variables = new HashMap<String, Object>();
        int i = 0;
        for (; i < args.length && args[i].indexOf('=') > 0; i++) {
            int eq = args[i].indexOf('=');
            variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (args.length - i != 3 || !args[i + 1].matches("install|uninstall")) {
            System.err.println(USAGE);
            return 2;
        }
        variables.put("IA_PROJECT_DIR", new File(args[i]).getAbsolutePath());
        Object code = Class.forName(args[i + 2]).getDeclaredConstructor().newInstance();
        if (code instanceof CustomCodePanel)
            return showPanel((CustomCodePanel) code, new CustomCodePanelProxy(variables));

        CustomCodeAction action = (CustomCodeAction) code;
        boolean install = args[i + 1].equals("install");
        IAProxy proxy = install ? new InstallerProxy(variables) : new UninstallerProxy(variables);
        int status = 0;
        try {
            if (install) {
                System.out.println(action.getInstallStatusMessage());
                action.install((InstallerProxy) proxy);
            } else {
                System.out.println(action.getUninstallStatusMessage());
                action.uninstall((UninstallerProxy) proxy);
            }
        } catch (NonfatalInstallException e) {
            System.err.println("Nonfatal error: " + e.getMessage());
        } catch (InstallException e) {
            System.err.println("Fatal error: " + e.getMessage());
            status = 1;
        } catch (InstallerProxy.Aborted e) {
            System.err.println(e.getMessage());
            status = e.status;
        }
        // The variables set during the run are printed to standard output as NAME=VALUE lines,
        // which the real host does not do.
        printVariables(proxy);
        return status;
    }

    /** Shows the panel with a Next button, which closes it once okToContinue agrees. */
    private static int showPanel(final CustomCodePanel panel, CustomCodePanelProxy proxy)
        throws Exception
    {
        final CountDownLatch closed = new CountDownLatch(1);
        // Only a Next button is offered, with no Previous or Cancel as in the real host's wizard,
        // and closing the window ends the panel without asking okToContinue.
        SwingUtilities.invokeAndWait(() -> {
            panel.setupUI(proxy);
            final JFrame frame = new JFrame("Installer");
            JButton next = new JButton("Next");
            next.addActionListener(e -> {
                if (panel.okToContinue())
                    frame.dispose();
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(next);
            panel.setPreferredSize(new Dimension(380, 240));
            frame.add(panel, BorderLayout.CENTER);
            frame.add(buttons, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e)
                {
                    closed.countDown();
                }
            });
            frame.pack();
            frame.setVisible(true);
        });
        closed.await();
        printVariables(proxy);
        return 0;
    }

    private static void printVariables(IAProxy proxy)
    {
        for (Map.Entry<String, Object> variable : proxy.getVariablesSet().entrySet())
            System.out.println(variable.getKey() + "=" + variable.getValue());
    }
}
