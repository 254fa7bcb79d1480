/*
 * Builds a modeless configuration dialog whose tabs come from every provider's map of tab names to
 * panel class names. Each class name has its "*" replaced by "gui" and is loaded by name, then
 * instantiated with its no-argument constructor and added as a tab. A tab that fails is logged and
 * skipped, and a provider whose panel list fails is skipped whole, so one bad plugin does not
 * block the dialog. The footer's Close button is bound to the dialog itself.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.pluginapi.Provider;

/**
 * panel of configuration tabs, shown in a modeless dialog.
 */
public class ConfigureDialog extends JPanel {
  /**
   * show Configuration panel as a dialog.
   */
  public static void showConfigDialog() {
    final ResourceBundle msgBundle = YAAC.getMsgBundle();
    // The dialog belongs to whichever window has focus, and because it is modeless the rest of the
    // interface stays usable.
    final JDialog dialog = new JDialog(MainGui.getCurrentlyFocusedWindow(), msgBundle.getString("dialog.Configure"), Dialog.ModalityType.MODELESS);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    final ConfigureDialog panel = new ConfigureDialog(msgBundle, dialog);
    dialog.setContentPane(panel);
    dialog.pack();
    // Help keys are registered after packing, once the full component tree exists.
    HelpAdapter.getInstance().registerWindowForHelpKeys(dialog);
    System.out.println(new Date().toString() + ": ConfigureDialog: showing dialog");
    dialog.setVisible(true);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private ConfigureDialog(final ResourceBundle msgBundle, final Window parent) {
    super();
    System.out.println(new Date().toString() + ": ConfigureDialog: starting to create");
    setLayout(new BorderLayout());
    String profileName = YAAC.getProfileName();
    // The profile label appears only when a profile name is set.
    if (null != profileName) {
      add(BorderLayout.NORTH, new JLabel(MessageFormat.format(msgBundle.getString("using.profile"), profileName)));
    }
    final JTabbedPane tabbedPane = new JTabbedPane();
    add(BorderLayout.CENTER, tabbedPane);

    // add footer with Close button
    final JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
    footer.add(new JButton(new CloseWindowCommandAction(parent, msgBundle.getString("button.Close"))));
    add(BorderLayout.SOUTH, footer);

    // loop over all providers and configuration panels, add in a tab for each
    for (Provider provider : YAAC.getProviderList()) {
      try {
        final Map<String, String> configPanels = provider.getConfigurationPanels();
        // A null or empty map from a provider adds no tabs.
        if ((null != configPanels) && (configPanels.size() > 0)) {
          for (Map.Entry<String,String> entry : configPanels.entrySet()) {
            String tabName = entry.getKey();
            // Every "*" is replaced, so "a.*.Panel" becomes "a.gui.Panel".
            final String className = entry.getValue().replace("*", "gui");
            System.out.println(new Date().toString() + ": ConfigureDialog: adding tab '" + tabName + "' with class " + className);
            // create panel
            try {
              // The last class loader is used so that plugin classes resolve, and passing true
              // runs the class's static initialization.
              final Class clazz = Class.forName(className, true, YAAC.getLastClassLoader());
              // The class needs an accessible no-argument constructor and must be a JComponent;
              // any failure here is caught below.
              final JComponent component = (JComponent)clazz.newInstance();
              tabbedPane.addTab(tabName, component);
              FontCache.setupJComponentForFonts(component);
            }
            catch (Exception e) {
              // A failed tab is logged to standard output and the loop goes on to the next entry.
              System.out.print("unable to instantiate tab " + tabName + ": ");
              e.printStackTrace(System.out);
            }
          }
        }
      }
      catch (Exception e) {
        // This catch is reached only when getting or iterating the provider's panel map fails,
        // which skips that provider's remaining tabs.
        System.out.println("unable to instantiate configuration panels from provider " + provider.getName() + ' ' + provider.getVersion());
        e.printStackTrace();
      }
    }
  }
}
