/*
 * Builds an installer panel that offers a yes/no opt-in to a usage-data program and records the
 * choice in two installer variables through the panel proxy. The two radio buttons share a
 * ButtonGroup, so exactly one is selected. No starts selected, and the variables are set to match
 * before the listeners are attached. Each listener acts only on SELECTED events, so $CEIP_SET$ and
 * $CEIP_SET_NONE$ always hold opposite values. Links in the HTML text panes go through
 * OpenHyperLink, which starts the first browser found on the PATH or shows the URL in a dialog.
 */
package com.zerog.ia.customcode.util.fileutils;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class custompanel extends CustomCodePanel {
	@Override
	public boolean setupUI(CustomCodePanelProxy ccpp) {
		// With a null layout, every component is placed by the absolute setBounds rectangles
		// below, in a column about 375 pixels wide.
		setLayout(null);
		// The final copy lets the anonymous listeners below reach the proxy.
		final CustomCodePanelProxy cproxy = ccpp;
		// The panel's own background and font are reused so the text panes blend into it.
		Color color = getBackground();
		Font font = getFont();
		
		JLabel lblProductImprovementProgram = new JLabel("Improvement Program");
		lblProductImprovementProgram.setBounds(0,  1, 375, 20);
		lblProductImprovementProgram.setFont(new Font("Tahoma", Font.BOLD, 16));
		add(lblProductImprovementProgram);
		
		JEditorPane dtrpnHelpImproveSourcery = new JEditorPane();
		dtrpnHelpImproveSourcery.setBounds(0, 32, 375, 60);
		dtrpnHelpImproveSourcery.setFont(font);
		dtrpnHelpImproveSourcery.setBackground(color);
		dtrpnHelpImproveSourcery.setEditable(false);
		dtrpnHelpImproveSourcery.setContentType("text/html");
		dtrpnHelpImproveSourcery.setText("Help improve Sourcery CodeBench by automatically sending anonymous information about how you use it. <a href=\"http://links.example/scbceip\">Learn more</a>");
		add(dtrpnHelpImproveSourcery);
		OpenHyperLink(dtrpnHelpImproveSourcery);
		
		String label = "<html>Yes, I want to participate in the program. By checking this box" +
			       ", I acknowledge I have read and understand <a href=\"http://links.example/privacy\">Example Corp Privacy Policy.</a></html>";
		
		// The button has no text; its label is the separate HTML pane beside it, so the link
		// inside that text can be clicked.
		JRadioButton rdbtnYesIHave = new JRadioButton("");
		rdbtnYesIHave.setBounds(0, 100, 20, 20);
		rdbtnYesIHave.setBackground(color);
		add(rdbtnYesIHave);

		JEditorPane radioText = new JEditorPane();
		// Starting at x 23 puts the text just right of the 20-pixel button. Starting at y 90, ten
		// pixels above the button, lines its first line up with it.
		radioText.setBounds(23, 90, 350, 55);
		radioText.setFont(font);
		radioText.setBackground(color);
		radioText.setEditable(false);
		radioText.setContentType("text/html");
		radioText.setText(label);
		add(radioText);
		OpenHyperLink(radioText);
				
		JRadioButton rdbtnNoIDo = new JRadioButton("");
		rdbtnNoIDo.setBounds(0, 147, 20, 20);
		rdbtnNoIDo.setFont(font);
		// Selecting No up front makes opting out the default. setSelected runs before any listener
		// exists, so it fires no event.
		rdbtnNoIDo.setSelected(true);
		rdbtnNoIDo.setBackground(color);
		add(rdbtnNoIDo);

		String labelNo = "<html>No, I do not want to participate in the program.</html>";		
		JEditorPane radioTextNo = new JEditorPane();
		radioTextNo.setBounds(23, 147, 350, 25);
		radioTextNo.setFont(font);
		radioTextNo.setBackground(color);
		radioTextNo.setEditable(false);
		radioTextNo.setContentType("text/html");
		radioTextNo.setText(labelNo);
		add(radioTextNo);

		ButtonGroup group = new ButtonGroup();
		group.add(rdbtnYesIHave);
		group.add(rdbtnNoIDo);

		// These defaults match the preselected No button and hold if the user never touches either
		// button.
		cproxy.setVariable("$CEIP_SET$", false );
		cproxy.setVariable("$CEIP_SET_NONE$", true );
		
		rdbtnYesIHave.addItemListener(new ItemListener() {
		      public void itemStateChanged(ItemEvent event) {
		         int statechange = event.getStateChange();
		         // Only SELECTED is handled. The DESELECTED event the other button receives is
		         // ignored, and this button's own SELECTED event does the update.
		         if (statechange == ItemEvent.SELECTED) {
		        	 
		        	cproxy.setVariable("$CEIP_SET$", true );
		            cproxy.setVariable("$CEIP_SET_NONE$", false );     
		         }
		       
		     }
		  });

		rdbtnNoIDo.addItemListener(new ItemListener() {
		      public void itemStateChanged(ItemEvent event) {
		    	  int statechange = event.getStateChange();
				  if (statechange == ItemEvent.SELECTED) {
					cproxy.setVariable("$CEIP_SET$", false );
			        cproxy.setVariable("$CEIP_SET_NONE$", true );	
				 }
		     }
		  });
		
		JEditorPane dtrpnThisSettingApplies = new JEditorPane();
		dtrpnThisSettingApplies.setBounds(0, 174, 375, 55);
		dtrpnThisSettingApplies.setFont(font);
		dtrpnThisSettingApplies.setBackground(color);
		dtrpnThisSettingApplies.setEditable(false);
		dtrpnThisSettingApplies.setContentType("text/html");
		dtrpnThisSettingApplies.setText("This setting applies to all installations of Sourcery CodeBench on your machine. <a href=\"http://links.example/scbceipoff\">View instructions</a> on how to change it after installation.");
		add(dtrpnThisSettingApplies);
		OpenHyperLink(dtrpnThisSettingApplies);
		return true;
	}
	@Override
	public boolean okToContinue() {
		return true;
	}
	/**
	 * Each pane gets its own listener, which reacts only to ACTIVATED events (clicks), not to
	 * hover enter or exit.
	 */
	public void OpenHyperLink(JEditorPane jpane) {
		final String[] available_browsers = {"firefox","mozilla","chromium-browser","google-chrome","opera","epiphany","konqueror","conkeror","midori","kazehakase"};
			jpane.addHyperlinkListener(new HyperlinkListener() {
				@Override
				  public void hyperlinkUpdate(HyperlinkEvent e) {
				    if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
					try {
					  // Stays null until a browser is launched; the check after the loop relies on
					  // it.
					  String browser = null;
			        // Open the URL with the first known browser found on the PATH
					  for (String cb: available_browsers) {
					    // Any output from which counts as found. browser is assigned inside the
					    // launch call, so the later entries are skipped.
					    if ( browser == null && Runtime.getRuntime().exec(new String[]
					                         {"which", cb}).getInputStream().read() != -1) {
					       // inheritIO sends the browser's output to this process's streams, and
					       // start returns without waiting for the browser.
					       new ProcessBuilder(browser = cb, e.getURL().toString()).inheritIO().start();
					       }
					    }
					  // If we have tried and failed to find a browser and open the URL, throw a message 
					  // and leave the information to manually visit the URL in the message text 
					  if (browser == null) {
						  // The exception message is never shown. Throwing only moves control to
						  // the catch, which gives the user the URL instead.
						  throw new Exception(Arrays.toString(available_browsers));
					  } 	
					  }
					catch (Exception weFailed) {
						// Also reached when running which itself fails, since any exception lands
						// here. A null parent centres the dialog on the screen.
						JOptionPane.showMessageDialog(null, "Your web browser failed to start: Please visit " +  e.getURL().toString());
					}
				}
		}

	   });
	}
} //END OF CUSTOM PANEL
