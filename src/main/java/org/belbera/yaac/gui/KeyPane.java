/*
 * Builds a Swing panel that lists keystore entries in a table and lets the user create, import,
 * export and delete keys and edit the callsign associations of a key, all through the
 * YAACKeyManager singleton. After each create, delete or import, the table model is reloaded from
 * getAliases, and changes in row selection enable or disable the action buttons. A nested editor
 * panel keeps an editable list of callsign strings, which it returns as an array when the user
 * confirms. A static method builds a modal import dialog that takes an encoded secret key, a
 * gzip-compressed XML certificate file or a PKCS#12 file, and other callers can use it with a null
 * table model. Each key creation, insertion and deletion runs only after ensureKeystoreIsOpen
 * returns true.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.crypto.SecretKey;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.PlainDocument;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belbera.util.Ascii85;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.auth.YAACKeyManager;
import org.belbera.yaac.auth.YAACKeyManager.KeyType;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.io.NonshareableBufferedInputStream;
import org.belbera.yaac.os.OSAdapter;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Panel for dealing with Private/Public Keys.
 *
 */
public class KeyPane extends JPanel {

    /**
     * Buttons that the row-selection listener at the end of the constructor toggles; export,
     * associate and delete start disabled and need a selected row.
     */
    JButton bCreateSecretKey;
    JButton bImportKey;
    JButton bExportKey;
    JButton bAssociateKey;
    JButton bDeleteKey;

    /**
     * Wires each button to YAACKeyManager calls, and every handler reads the alias from column 0
     * and the key type from column 1 of the selected row of the shared table model.
     */
    public KeyPane() {
        super(new BorderLayout());
        // Final because every button listener captures it; the listeners reload it with
        // setNewAliases after they add or remove keys.
        final KeyTableModel tm = new KeyTableModel();
        final JTable table = new JTable(tm);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        add(BorderLayout.CENTER, new JScrollPane(table));

        final JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bCreateSecretKey = new JButton(YAAC.getMsg("KeyManager.bCreateSecretKey"));
        bCreateSecretKey.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                final String alias = JOptionPane.showInputDialog(KeyPane.this,
                        YAAC.getMsg("KeyManager.nameForKey"));
                // A cancelled prompt returns null and an empty name is also ignored, so no key is
                // created in either case.
                if ((null == alias) || (alias.length() == 0)) return;
                try {
                    if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                        YAACKeyManager.getInstance().createSecretKey(alias);

                        // then set up associations for the new key
                        AssociationEditor ae = new AssociationEditor(null);
                        int result = JOptionPane.showConfirmDialog(KeyPane.this, ae, YAAC.getMsg("KeyManager.bAssociateKey"),
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                        // If the user cancels here, the key stays created but setAssociations is
                        // not called for it.
                        if (JOptionPane.OK_OPTION == result) {
                            YAACKeyManager.getInstance().setAssociations(alias, ae.getFinalAssociations());
                        }
                    }
                } catch (KeyStoreException kse) {
                    // A keystore failure is only printed to the console, and the table refresh
                    // below still runs.
                    kse.printStackTrace();
                }
                // Runs after success, cancel and failure alike, so the table always shows the key
                // manager's current alias list.
                tm.setNewAliases(YAACKeyManager.getInstance().getAliases());
            }
        });
        footer.add(bCreateSecretKey);

        bImportKey = new JButton(YAAC.getMsg("KeyManager.bImportKey"));
        bImportKey.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                // The key pane offers both the secret and the public import sections and passes
                // its model, so a successful import reloads this table.
                createKeyImportDialog(KeyPane.this, tm, true, true);
            }
        });
        footer.add(bImportKey);

        bExportKey = new JButton(YAAC.getMsg("KeyManager.bExportKey"));
        bExportKey.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                // The button is enabled only while a row is selected, so the row index here is
                // expected to be zero or more.
                int row = table.getSelectedRow();
                final String alias = (String)tm.getValueAt(row, 0);
                KeyType kt = (KeyType) tm.getValueAt(row, 1);
                // Only SECRET keys have an export action; for any other type the click does
                // nothing.
                switch (kt) {
                case SECRET:
                    if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                        @SuppressWarnings("hiding")
                        SecretKey sk = (SecretKey)YAACKeyManager.getInstance().getKey(alias);
                        // The raw key bytes from getEncoded are turned into printable text, which
                        // is the form the import dialog's secret-key field reads back with
                        // Ascii85.decode.
                        final String encode = Ascii85.encode(sk.getEncoded());
                        JTextField skText = new JTextField(encode);
                        // The field is read-only with all of its text preselected, so the user can
                        // copy it again from the dialog.
                        skText.setEditable(false);
                        skText.setSelectionStart(0);
                        skText.setSelectionEnd(encode.length());

                        StringSelection contents = new StringSelection(encode);
                        // The text goes to the system clipboard before the dialog opens, and the
                        // selection object is also passed as its own clipboard owner.
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, contents);
                        JOptionPane.showMessageDialog(KeyPane.this, skText, YAAC.getMsg("KeyManager.exportedKey"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    break;
                default:
                    break;
                }
            }
        });
        bExportKey.setEnabled(false);
        footer.add(bExportKey);

        bAssociateKey = new JButton(YAAC.getMsg("KeyManager.bAssociateKey"));
        bAssociateKey.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                final String alias = (String)tm.getValueAt(row, 0);
                // The editor is seeded with the key's current associations so the user edits the
                // existing list rather than starting empty.
                final AssociationEditor ae = new AssociationEditor(YAACKeyManager.getInstance().getAssociations(alias));
                int result = JOptionPane.showConfirmDialog(KeyPane.this, ae, YAAC.getMsg("KeyManager.bAssociateKey"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.OK_OPTION == result) {
                    YAACKeyManager.getInstance().setAssociations(alias, ae.getFinalAssociations());
                    // Only the associations cell, column 2, is repainted, because the alias and
                    // the type of the row do not change.
                    tm.fireTableCellUpdated(row, 2);
                }
            }
        });
        bAssociateKey.setEnabled(false);
        footer.add(bAssociateKey);

        bDeleteKey = new JButton(YAAC.getMsg("KeyManager.bDeleteKey"));
        bDeleteKey.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                final String alias = (String)tm.getValueAt(row, 0);
                try {
                    if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                        // After deletion the whole alias list is reloaded, which also clears the
                        // selection, so the buttons are disabled again.
                        YAACKeyManager.getInstance().deleteKey(alias);
                        tm.setNewAliases(YAACKeyManager.getInstance().getAliases());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        bDeleteKey.setEnabled(false);
        footer.add(bDeleteKey);

        final JButton bClose = new JButton(YAAC.getMsg("button.Close"));
        bClose.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Closes whichever window currently holds this panel, so the panel can sit inside
                // any frame or dialog.
                SwingUtilities.getWindowAncestor(KeyPane.this).dispose();
            }
        });
        footer.add(bClose);
        add(BorderLayout.SOUTH, footer);

        // enable buttons if row selected
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                // getSelectedRow returns -1 when nothing is selected, which disables all three
                // buttons.
                int row = table.getSelectedRow();
                bExportKey.setEnabled(row > -1);
                // Association editing is offered only for SECRET rows; the identity comparison
                // works because KeyType is an enum.
                bAssociateKey.setEnabled((row > -1) &&
                        (table.getValueAt(row, 1) == KeyType.SECRET));
                bDeleteKey.setEnabled(row > -1);
            }
        });
    }

    /**
     * Panel that shows a list of callsign strings with a text field to add entries and a button to
     * remove the selected entry; callers show it in a confirm dialog and read getFinalAssociations
     * only on OK.
     */
    static class AssociationEditor extends JPanel {
        /**
         * Backing model of the list; the add listener inserts entries in ascending
         * String.compareTo order and never stores a duplicate.
         */
        private DefaultListModel dlm = new DefaultListModel();

        AssociationEditor(String[] inputAssociations) {
            super(new BorderLayout());
            // Entries are copied in the given order without sorting, so the ordered insertion
            // below stays correct only if the caller's array is already sorted.
            if (null != inputAssociations) {
                for (String s : inputAssociations) {
                    dlm.addElement(s);
                }
            }
            final JList lAssociations = new JList(dlm);
            add(BorderLayout.CENTER, new JScrollPane(lAssociations));

            final JPanel pButtons = new JPanel(new GridLayout(0, 1, 4, 4));
            PlainDocument doc = new PlainDocument();
            // The field uses the document created just above, so the callsign filter set on that
            // document later applies to everything typed into it.
            final JTextField tfNewCallsign = new JTextField(doc, "", 9);
            ActionListener actionListener = new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    String newAssoc = tfNewCallsign.getText();
                    // The field is cleared and refocused at once, so the user can type the next
                    // callsign without clicking.
                    tfNewCallsign.setText("");
                    tfNewCallsign.requestFocusInWindow();
                    // add in sorted order
                    for (int i=0; i<dlm.size(); i++) {
                        int diff = newAssoc.compareTo((String)dlm.get(i));
                        if (diff < 0) {
                            dlm.insertElementAt(newAssoc, i);
                            return;
                        } else if (diff == 0) {
                            return;
                        }
                    }
                    // Reached when the new entry sorts after every existing entry, or when the
                    // list is empty.
                    dlm.addElement(newAssoc);
                }

            };
            // The same listener handles Enter in the field and clicks on the + button.
            tfNewCallsign.addActionListener(actionListener);
            doc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
            pButtons.add(tfNewCallsign);
            final JButton bAdd = new JButton("+");
            bAdd.addActionListener(actionListener);
            // The + button stays disabled until the document listener below sees at least one
            // character in the field.
            bAdd.setEnabled(false);
            pButtons.add(bAdd);
            final JButton bDelete = new JButton("-");
            bDelete.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Only the lowest selected index is removed, so one click removes at most one
                    // entry.
                    int row = lAssociations.getMinSelectionIndex();
                    if (row > -1) {
                        lAssociations.clearSelection();
                        dlm.remove(row);
                    }
                }
            });
            bDelete.setEnabled(false);
            pButtons.add(bDelete);
            add(BorderLayout.EAST, pButtons);

            doc.addDocumentListener(new DocumentListener(){
                public void insertUpdate(DocumentEvent e) {
                    bAdd.setEnabled(e.getDocument().getLength() > 0);
                }
                public void removeUpdate(DocumentEvent e) {
                    bAdd.setEnabled(e.getDocument().getLength() > 0);
                }
                public void changedUpdate(DocumentEvent e) {
                    bAdd.setEnabled(e.getDocument().getLength() > 0);
                }
            });

            lAssociations.addListSelectionListener(new ListSelectionListener(){
                public void valueChanged(ListSelectionEvent e) {
                    bDelete.setEnabled(e.getFirstIndex() > -1);
                }
            });

            tfNewCallsign.requestFocus();
        }

        /**
         * Returns a new array in display order, so the result is sorted when the list was sorted;
         * an empty list gives a zero-length array.
         */
        public String[] getFinalAssociations() {
            String[] answer = new String[dlm.size()];
            for (int i=0; i<answer.length; i++) {
                answer[i] = (String)dlm.get(i);
            }
            return answer;
        }
    }

    /**
     * Builds and shows a document-modal dialog, and setVisible at the end blocks until it is
     * closed; parent supplies the owner window and the error-report context, tm may be null, and
     * the two flags choose which import sections appear.
     */
    public static void createKeyImportDialog(final Component parent, final KeyTableModel tm, final boolean allowSecret, final boolean allowPublic) {
        final JDialog d = new JDialog(SwingUtilities.getWindowAncestor(parent), YAAC.getMsg("KeyManager.importKey"), Dialog.ModalityType.DOCUMENT_MODAL);
        // inside here we have a place to enter a key name, then place for
        // key data, and possibly a place for a filename
        final JPanel pQuery = new JPanel(new GridBagLayout());
        // enter name for imported key
        final JPanel pName = new JPanel(new GridLayout(0, 1, 4, 4));
        pName.add(new JLabel(YAAC.getMsg("KeyManager.nameForKey"), SwingConstants.LEADING));
        PlainDocument docAlias = new PlainDocument();
        final JTextField tfAlias = new JTextField(docAlias, "", 20);
        pName.add(tfAlias);
        // makeGBC stacks the sections in rows 0, 1 and 2 of one column: name, secret key, public
        // key.
        pQuery.add(pName, makeGBC(0));
        // Assigned in both branches, null when the section is absent, so the shared document
        // listener can capture them and test for null.
        PlainDocument docSecret;
        final JButton bISecret;
        // place for Secret Key import
        if (allowSecret) {
            final JPanel pSecretQuery = new JPanel(new GridLayout(0, 1, 4, 4));
            pSecretQuery.setBorder(new TitledBorder(YAAC.getMsg("KeyManager.secretKey")));
            pSecretQuery.add(new JLabel(YAAC.getMsg("KeyManager.enterSecretKey"), SwingConstants.LEADING));
            docSecret = new PlainDocument();
            final JTextField tfSecretKey = new JTextField(docSecret, "", 30);
            pSecretQuery.add(tfSecretKey);
            final JPanel pButton = new JPanel(new FlowLayout(FlowLayout.TRAILING));
            bISecret = new JButton(YAAC.getMsg("KeyManager.ImportSecret"));
            bISecret.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    String encodedKey = tfSecretKey.getText();
                    try {
                        // The alias is read from the name field when the button is clicked, so
                        // edits made after the key text is typed are used.
                        final byte[] decodedKey = Ascii85.decode(encodedKey);
                        if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                            YAACKeyManager.getInstance().insertSecretKey(tfAlias.getText(), decodedKey);
                            if (null != tm) tm.setNewAliases(YAACKeyManager.getInstance().getAliases());
                        }
                        // The dialog closes even when the keystore could not be opened and nothing
                        // was inserted. Only a KeyStoreException or bad key text keeps it open.
                        d.setVisible(false);
                        d.dispose();
                    } catch (KeyStoreException | IllegalArgumentException kse) {
                        ErrorLogger.reportError(parent, kse, YAAC.getMsg("KeyManager.unableToImport"));
                    }
                }
            });
            // The document listener enables this button only when both the name field and the key
            // field have text.
            bISecret.setEnabled(false);
            pButton.add(bISecret);
            pSecretQuery.add(pButton);
            pQuery.add(pSecretQuery, makeGBC(1));
        } else {
            bISecret = null;
            docSecret = null;
        }
        // place for public key chain import
        // need JPanel that shows choices of PKCS#12 or TQ6 file
        // load cert chain from this
        final JFileChooser fcPublic;
        final FileNameExtensionFilter filterTq6;
        final FileNameExtensionFilter filterP12;
        final JButton bIPublic;
        if (allowPublic) {
            final JPanel pPublicQuery = new JPanel(new GridBagLayout());
            pPublicQuery.setBorder(new TitledBorder(YAAC.getMsg("KeyManager.importLotW")));
            // The last-used key directory is used when the cache has one, otherwise the user's
            // home directory.
            File keyDir = OSAdapter.getDirectoryFromCache("key");
            if (null == keyDir) {
                keyDir = new File(System.getProperty("user.home"));
            }
            fcPublic = new JFileChooser(keyDir);
            fcPublic.setDialogType(JFileChooser.OPEN_DIALOG);
            // With the accept-all filter off, the active filter is always one of the two added
            // below, and the listener uses it to choose the parsing path.
            fcPublic.setAcceptAllFileFilterUsed(false);
            filterTq6 = new FileNameExtensionFilter(YAAC.getMsg("KeyManager.tq6"), "tq6");
            fcPublic.addChoosableFileFilter(filterTq6);
            filterP12 = new FileNameExtensionFilter(YAAC.getMsg("KeyManager.p12"), "p12");
            fcPublic.addChoosableFileFilter(filterP12);
            pPublicQuery.add(fcPublic, makeGBC(0));
            bIPublic = new JButton(YAAC.getMsg("KeyManager.ImportPublic"));
            bIPublic.setEnabled(false);
            pPublicQuery.add(bIPublic, makeGBC(1));
            // The chooser's own buttons are hidden, so import starts from the separate button or
            // from the chooser's approve action, which fires the same listener.
            fcPublic.setControlButtonsAreShown(false);
            ActionListener l = new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Filters are compared by identity, which works because these are the same
                    // objects given to addChoosableFileFilter.
                    if (fcPublic.getFileFilter() == filterTq6) {
                        try {
                            File tq6File = fcPublic.getSelectedFile();
                            ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();
                            // The parser is set to be non-validating and namespace-unaware, it
                            // loads no external DTD and resolves no external entities, so it reads
                            // only the content of the chosen file.
                            final SAXParserFactory factory = SAXParserFactory.newInstance();
                            factory.setValidating(false);
                            factory.setNamespaceAware(false);
                            final SAXParser saxParser = factory.newSAXParser();
                            final XMLReader xmlReader = saxParser.getXMLReader();
                            xmlReader.setFeature("http://xml.org/sax/features/namespaces",false);
                            xmlReader.setFeature("http://xml.org/sax/features/validation",false);
                            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
                            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",false);
                            // never resolve external entities from the imported file
                            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
                            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                            // The file is buffered and then decompressed as gzip, so a .tq6 file
                            // that is not gzip data fails here and reaches the catch below.
                            InputSource inputSource = new InputSource(new GZIPInputStream(new NonshareableBufferedInputStream(new FileInputStream(tq6File), 16384)));
                            final CertificateFactory x509Parser = CertificateFactory.getInstance("X.509");
                            // SAX1 HandlerBase callbacks collect the text of certificate elements
                            // into certificateList, in document order.
                            saxParser.parse(inputSource, new HandlerBase(){
                                transient boolean inCertificateTag = false;
                                transient StringBuilder certBuilder = new StringBuilder();
                                public void startElement(String name, AttributeList attributes) throws SAXException {
                                    // Any element whose name ends in cert is treated as holding
                                    // one certificate in text form.
                                    if (name.endsWith("cert")) {
                                        inCertificateTag = true;
                                    }
                                }

                                public void characters(char[] ch, int start, int length) throws SAXException {
                                    certBuilder.append(ch, start, length);
                                }

                                // When the flag is set, the trimmed text is parsed as X.509; a
                                // parse failure becomes a SAXException, which stops the parse and
                                // reaches the outer catch.
                                public void endElement(String name) throws SAXException {
                                    if (inCertificateTag) {
                                        String certText = certBuilder.toString().trim();
                                        try {
                                            // StringBufferInputStream keeps only the low byte of
                                            // each char, which suits the ASCII text of an encoded
                                            // certificate.
                                            certificateList.add((X509Certificate)x509Parser.generateCertificate(new StringBufferInputStream(certText)));
                                        } catch (CertificateException ce) {
                                            throw new SAXException("unable to parse certificate", ce);
                                        }
                                        certBuilder.setLength(0);
                                        inCertificateTag = false;
                                    }
                                }
                            });
                            // The stream is closed only on the success path; an exception skips
                            // this line.
                            inputSource.getByteStream().close();
                            @SuppressWarnings("hiding")
                            final CertPath certPath = x509Parser.generateCertPath(certificateList);
                            if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                                YAACKeyManager.getInstance().insertPublicCertificateChain(tfAlias.getText(), certPath);
                                if (null != tm) tm.setNewAliases(YAACKeyManager.getInstance().getAliases());
                            }
                            // The dialog closes after the parse completes even if the keystore
                            // check returned false; any exception instead keeps it open and
                            // reports the error.
                            d.setVisible(false);
                            d.dispose();
                        } catch (Exception ex) {
                            ErrorLogger.reportError(parent, ex, YAAC.getMsg("KeyManager.unableToImport"));
                        }
                    } else if (fcPublic.getFileFilter() == filterP12) {
                        File p12File = fcPublic.getSelectedFile();
                        NonshareableBufferedInputStream is = null;
                        try {
                            is = new NonshareableBufferedInputStream(new FileInputStream(p12File), 8192);
                            final JPasswordField pwKeyStore = new JPasswordField(20);
                            @SuppressWarnings("hiding")
                            int result = JOptionPane.showOptionDialog(parent, pwKeyStore,
                                    YAAC.getMsg("KeyManager.enterP12Password"),
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                                    null, null, null);
                            // Cancel skips loading, yet the code below still refreshes the table
                            // and closes the dialog.
                            if (JOptionPane.OK_OPTION == result) {
                                // The same password unlocks the PKCS#12 store and every key inside
                                // it.
                                char[] password = pwKeyStore.getPassword();
                                @SuppressWarnings("hiding")
                                final KeyStore p12Store = KeyStore.getInstance("PKCS12");
                                p12Store.load(is, password);
                                Enumeration<String> en = p12Store.aliases();
                                // Every entry in the file is inserted under the single alias typed
                                // in the dialog, not under the alias stored in the file.
                                while (en.hasMoreElements()) {
                                    String alias = en.nextElement();
                                    Key key = p12Store.getKey(alias, password);
                                    @SuppressWarnings("hiding")
                                    final Certificate[] chain = p12Store.getCertificateChain(alias);
                                    if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                                        // The key is cast to PrivateKey, so an entry with another
                                        // key type throws ClassCastException, which the catch
                                        // below reports.
                                        YAACKeyManager.getInstance().insertPrivateKey(tfAlias.getText(), (PrivateKey) key, chain);
                                    }
                                }
                            }
                            // The table is reloaded only when a model was supplied and the
                            // keystore is open.
                            if (YAAC.getGui().ensureKeystoreIsOpen(false)) {
                                if (null != tm) tm.setNewAliases(YAACKeyManager.getInstance().getAliases());
                            }
                            d.setVisible(false);
                            d.dispose();
                        } catch (Exception ex) {
                            ErrorLogger.reportError(parent, ex, YAAC.getMsg("KeyManager.unableToImport"));
                        } finally {
                            if (null != is) {
                                try {
                                    is.close();
                                } catch (IOException ioe) {
                                    // A failure to close is only printed and does not replace an
                                    // error reported earlier.
                                    ioe.printStackTrace(System.out);
                                }
                            }
                        }
                    }
                }
            };
            bIPublic.addActionListener(l);
            // Both the import button and the chooser's approve action run the same import code.
            fcPublic.addActionListener(l);
            // The chooser stays disabled until the name field has text, and the shared document
            // listener turns it on.
            fcPublic.setEnabled(false);
            pQuery.add(pPublicQuery, makeGBC(2));
            // listen for selection
            fcPublic.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {
                    // The import button needs both a non-empty alias and a selected file, and this
                    // listener rechecks it whenever the selection changes.
                    bIPublic.setEnabled((docAlias.getLength() > 0) && (fcPublic.getSelectedFile() != null));
                }

            });
        } else {
            fcPublic = null;
            filterTq6 = null;
            filterP12 = null;
            bIPublic = null;
        }

        // One listener for both documents recomputes all three controls on every change, and the
        // null checks skip sections that were not built.
        DocumentListener docListener = new DocumentListener(){
            public void insertUpdate(DocumentEvent e) {
                if (null != bISecret) bISecret.setEnabled((docAlias.getLength() > 0) && (docSecret.getLength() > 0));
                if (null != fcPublic) fcPublic.setEnabled(docAlias.getLength() > 0);
                if (null != bIPublic) bIPublic.setEnabled((docAlias.getLength() > 0) && (fcPublic.getSelectedFile() != null));
            }

            public void removeUpdate(DocumentEvent e) {
                if (null != bISecret) bISecret.setEnabled((docAlias.getLength() > 0) && (docSecret.getLength() > 0));
                if (null != fcPublic) fcPublic.setEnabled(docAlias.getLength() > 0);
                if (null != bIPublic) bIPublic.setEnabled((docAlias.getLength() > 0) && (fcPublic.getSelectedFile() != null));
            }

            public void changedUpdate(DocumentEvent e) {
                if (null != bISecret) bISecret.setEnabled((docAlias.getLength() > 0) && (docSecret.getLength() > 0));
                if (null != fcPublic) fcPublic.setEnabled(docAlias.getLength() > 0);
                if (null != bIPublic) bIPublic.setEnabled((docAlias.getLength() > 0) && (fcPublic.getSelectedFile() != null));
            }
        };
        docAlias.addDocumentListener(docListener);
        // docSecret exists only when the secret section was built, so it is listened to only in
        // that case.
        if (allowSecret) docSecret.addDocumentListener(docListener);

        d.setContentPane(pQuery);
        // pack sizes the dialog to its sections before setVisible, which blocks the caller until
        // the dialog is disposed.
        d.pack();
        d.setVisible(true);
    }
    /**
     * Places a component in column 0 at row y, aligned left, with no fill and default weights.
     */
    private static GridBagConstraints makeGBC(int y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = y;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }
}
