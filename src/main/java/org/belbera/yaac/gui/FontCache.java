/*
 * Keeps one Font per category name ("SansSerif", "Monospaced" or "Dialog" in the widget table) and
 * loads saved choices from the "Fonts" preferences node when the singleton is built. Each font is
 * written into the look-and-feel defaults of every Swing widget type mapped to its category, and
 * every open window is then refreshed. setFont saves and flushes the choice, tells weakly held
 * FontChangeListeners, rewrites those defaults and refreshes the windows. The two static setup
 * methods attach helper listeners that set fonts directly on a frame's menu bar or on one
 * component, and that unregister themselves once the frame closes or the component leaves.
 */
package org.belbera.yaac.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.JTableHeader;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.table.PrintableTable;

/**
 * cache of user-selected fonts per font category, persisted in preferences and applied to Swing widgets
 */
public class FontCache implements Iterable<java.util.Map.Entry<String, Font>> {
	
	/**
	 * Category name to its current font; filled from preferences in the constructor, by setFont,
	 * and lazily by getFont with a 12-point plain font.
	 */
	private final HashMap<String,Font> fontMap=new HashMap<String,Font>();
	/**
	 * data about how Swing UI widget fonts should be configured given Font category
	 */
	private static class FontAttr {
		/**
		 * logical font name / family category name
		 */
		final String family;
		/**
		 * whether this widget wants bold font
		 */
		final boolean wantsBold;
		/**
		 * whether this widget has "accelerator" (like menu items) which need help to size properly
		 */
		final boolean hasAccelerator;
		
		FontAttr(String family,boolean wantsBold) {
			this.family=family;
			this.wantsBold=wantsBold;
			this.hasAccelerator=false;
		}
		
		FontAttr(String family,boolean wantsBold,boolean hasAccelerator) {
			this.family=family;
			this.wantsBold=wantsBold;
			this.hasAccelerator=hasAccelerator;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "FontAttr[family="+family+",wantsBold="+wantsBold+",hasAccel="+hasAccelerator+']';
		}
	}
	
	/**
	 * Keys are UI-defaults prefixes: the simple class name with its first letter dropped, so
	 * JTableHeader becomes "TableHeader" and matches the "TableHeader.font" default; TitledBorder
	 * is used whole.
	 */
	private static final HashMap<String,FontAttr> widgetToFontInfoMap=new HashMap<String,FontAttr>();
	static {
		// Every entry names one of three categories (SansSerif, Monospaced, Dialog), so a font
		// stored under any other category name never reaches a widget default.
		widgetToFontInfoMap.put(JTableHeader.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JTextPane.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JPasswordField.class.getSimpleName().substring(1),new FontAttr("Monospaced",false));
		widgetToFontInfoMap.put(JTable.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(PrintableTable.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JTextArea.class.getSimpleName().substring(1),new FontAttr("Monospaced",false));
		widgetToFontInfoMap.put(JToolTip.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JTextField.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JEditorPane.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JTree.class.getSimpleName().substring(1),new FontAttr("SansSerif",false));
		widgetToFontInfoMap.put(JFormattedTextField.class.getSimpleName().substring(1),new FontAttr("Monospaced",false));
		widgetToFontInfoMap.put(JInternalFrame.JDesktopIcon.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JMenu.class.getSimpleName().substring(1),new FontAttr("SansSerif",true,true));
		widgetToFontInfoMap.put(JCheckBoxMenuItem.class.getSimpleName().substring(1),new FontAttr("SansSerif",true,true));
		widgetToFontInfoMap.put(JRadioButton.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JSpinner.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JLabel.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JComboBox.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JButton.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JMenuItem.class.getSimpleName().substring(1),new FontAttr("SansSerif",true,true));
		widgetToFontInfoMap.put(TitledBorder.class.getSimpleName(),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JRadioButtonMenuItem.class.getSimpleName().substring(1),new FontAttr("SansSerif",true,true));
		widgetToFontInfoMap.put(JPopupMenu.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JToolBar.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JTabbedPane.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JProgressBar.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JSlider.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JMenuBar.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JToggleButton.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JInternalFrame.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JCheckBox.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JList.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JPanel.class.getSimpleName().substring(1),new FontAttr("Dialog",true));
		widgetToFontInfoMap.put(JScrollPane.class.getSimpleName().substring(1),new FontAttr("Dialog",true));
		widgetToFontInfoMap.put(JViewport.class.getSimpleName().substring(1),new FontAttr("Dialog",true));
		widgetToFontInfoMap.put(JOptionPane.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
		widgetToFontInfoMap.put(JColorChooser.class.getSimpleName().substring(1),new FontAttr("SansSerif",true));
	}

	/**
	 * Weak references, so registering does not keep a listener alive; cleared entries are pruned
	 * during setFont, addFontChangeListener and removeFontChangeListener.
	 */
	private final Vector<WeakReference<FontChangeListener>> listeners=new Vector<WeakReference<FontChangeListener>>();
	
	/**
	 * Static initializers run in textual order, so the widget map above is already filled when
	 * this constructor calls applyFontToSwing; placed earlier, startup fonts would match no
	 * widget.
	 */
	private static final FontCache instance=new FontCache();
	/**
	 * 
	 * @return singleton instance of FontCache
	 */
	public static FontCache getInstance() {
		return instance;
	}
	
	/**
	 * constructor, for singleton instance
	 */
	private FontCache() {
		// Blank keys or values are skipped, and Font.decode reads back the "name-style-size"
		// strings setFont stores; a BackingStoreException is rethrown unchecked, which fails
		// initialization of the class.
		Preferences prefs=YAAC.getPreferences();
		Preferences fontPrefs=prefs.node("Fonts");
		
		try {
			for(String key:fontPrefs.keys()) {
				String value=fontPrefs.get(key,null);
				if(key!=null&&key.length()>0&&value!=null&&value.length()>0) {
					Font f=Font.decode(value);
					fontMap.put(key,f);
					applyFontToSwing(f,key);
				}
			}
		} catch (BackingStoreException e) {
			throw new RuntimeException("unable to pre-load font selections",e);
		}
		updateWidgetsToNewFonts();
	}
	
	/**
	 * returns specified font, creating it if necessary
	 * @param category font category / name
	 * @return Font for specified category
	 */
	public Font getFont(String category) {
		Font f;
		// A category first seen here is applied to Swing but is neither saved to preferences nor
		// sent to listeners; only setFont does those.
		if((f=fontMap.get(category))==null) {
			f=new Font(category,Font.PLAIN,12);
			fontMap.put(category,f);
			applyFontToSwing(f,category);
		}
		return f;
	}
	
	/**
	 * sets new font for specified category
	 * @param category font category / name
	 * @param f new Font to be used for specified category
	 */
	public void setFont(String category,Font f) {
		// An empty name is rejected just as null is, both with NullPointerException.
		if(category==null||category.length()==0) {
			throw new NullPointerException("must have non-null font category name");
		}
		if(f==null) {
			throw new NullPointerException("cannot specify null Font for category="+category);
		}
		
		// put returns the previous font, or null for a new category; null never equals f, so the
		// first setFont of a category always notifies and refreshes.
		Font oldFont=fontMap.put(category,f);
		
		// save the setting and apply it
		
		Preferences prefs=YAAC.getPreferences();
		// Example: bold italic 14-point SansSerif is stored as "SansSerif-bolditalic-14", plain
		// 12-point Monospaced as "Monospaced-plain-12".
		Preferences fontPrefs=prefs.node("Fonts");
		// name-style-size, the form Font.decode reads back with its style
		String fontEncoding=f.getName()+'-'+(f.isPlain()?"plain":(f.isBold()?"bold":"")+(f.isItalic()?"italic":""))+'-'+f.getSize();
		
		// put it in the store and flush
		fontPrefs.put(category,fontEncoding);
		try {
			// If the flush throws, fontMap already holds f, but no listener is called and the UI
			// defaults are left as they were.
			fontPrefs.flush();
		} catch (BackingStoreException e) {
			throw new RuntimeException("unable to save font selections",e);
		}
		
		// Setting a font equal to the current one still saves it but skips notification and
		// refresh; listeners run before the UI defaults are rewritten below.
		if(!f.equals(oldFont)) {
			for(Iterator<WeakReference<FontChangeListener>> refIt=listeners.iterator();refIt.hasNext();) {
				WeakReference<FontChangeListener> ref=refIt.next();
				FontChangeListener fcl=ref.get();
				if(fcl!=null) {
					fcl.fontChanged(category,f);
				} else {
					// dead reference
					refIt.remove();
				}
			}
			applyFontToSwing(f,category);
			updateWidgetsToNewFonts();
		}
	}

	/**
	 * ensure widgets are using the new font
	 * @param category category whose font is changing
	 * @param f new font
	 */
	private void applyFontToSwing(Font f,String category) {
		// Builds a plain and a bold FontUIResource of the same name and size, reusing f when it is
		// already a FontUIResource. Example: bold 14-point SansSerif keeps f as the bold font and
		// adds plain 14-point SansSerif. Italic survives only in the variant built from f. Fonts
		// of type UIResource are the ones Swing replaces on updateUI.
		Font boldFont;
		Font plainFont;
		if(f.isBold()) {
			boldFont=f instanceof FontUIResource?f:new FontUIResource(f);
			plainFont=new FontUIResource(f.getName(),Font.PLAIN,f.getSize());
		} else {
			plainFont=f instanceof FontUIResource?f:new FontUIResource(f);
			boldFont=new FontUIResource(f.getName(),Font.BOLD,f.getSize());
		}
				
		// The look-and-feel defaults table is scanned and changed in place, key by key.
		UIDefaults uiDefaults=UIManager.getLookAndFeelDefaults();
		for(Object key:uiDefaults.keySet()) {
			if(key instanceof String) {
				String sKey=(String)key;
				// Example: "Menu.font" gives widget name "Menu", which maps to SansSerif, bold,
				// with accelerator; for category "SansSerif" it receives the bold font and
				// "Menu.acceleratorFont" is also set. The suffix test ignores case, but the map
				// lookup does not.
				if(sKey.toLowerCase(Locale.ENGLISH).endsWith(".font")) {
					String widgetClassName=sKey.substring(0,sKey.length()-".font".length());
					FontAttr fontAttr=widgetToFontInfoMap.get(widgetClassName);
					// Keys whose widget maps to another category, or to none, are left unchanged.
					if(fontAttr!=null&&fontAttr.family.equals(category)) {
						Font desiredFont;
						if(fontAttr.wantsBold) {
							desiredFont=boldFont;
						} else {
							desiredFont=plainFont;
						}
						uiDefaults.put(sKey,desiredFont);
						if(fontAttr.hasAccelerator) {
							// A 0.83 scale transform makes accelerator text render at about 10
							// points beside a 12-point menu label.
							uiDefaults.put(widgetClassName+".acceleratorFont",
									desiredFont.deriveFont(AffineTransform.getScaleInstance(0.83,0.83)));
						}
					}
				}
			}
		}
	}
	
	/**
	 * update widgets to make sure they'll use new fonts
	 */
	private void updateWidgetsToNewFonts() {
		// Only windows that hold a root pane (JFrame, JDialog, JWindow and the like) are
		// refreshed; updateUI reinstalls UI delegates so they read the new defaults, and validate
		// lays the window out again.
		for(Window w:Window.getWindows()) {
			if(w instanceof RootPaneContainer) {
				JRootPane r=((RootPaneContainer)w).getRootPane();
				r.invalidate();
				r.updateUI();
				invalidateChildren(r);
				w.validate();
			}
		}
	}
	/**
	 * recursively invalidate and update children of specified {@link Container}
	 * @param c parent container
	 */
	private static void invalidateChildren(Container c) {
		// Walks the tree depth first. A JMenu's popup is reached through getPopupMenu rather than
		// as a child component, so it is visited explicitly to refresh the menu items.
		for(int i=0;i<c.getComponentCount();i++) {
			Component child=c.getComponent(i);
			child.invalidate();
			if(child instanceof JComponent) {
				((JComponent)child).updateUI();
			}
			if(child instanceof JMenu) {
				final JPopupMenu popupMenu=((JMenu)child).getPopupMenu();
				popupMenu.invalidate();
				invalidateChildren(popupMenu);
			}
			// Every JComponent is also a Container, so all Swing descendants are reached through
			// this recursion.
			if(child instanceof Container) {
				invalidateChildren((Container)child);
			}
		}
	}
	
	/**
	 * iterate through the <i>category</i> => <i>Font</i> mapping
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Map.Entry<String,Font>> iterator() {
		// The iterator is backed by the live map; its remove changes the cache without touching
		// preferences or Swing, and a getFont for a new category during iteration changes the map
		// under it.
		return fontMap.entrySet().iterator();
	}

	/**
	 * add {@link FontChangeListener} to receive font-change events
	 * @param l
	 */
	public void addFontChangeListener(FontChangeListener l) {
		// The same pass prunes cleared references. Matching is by identity, so one instance is
		// registered at most once.
		if(l==null) {
			throw new NullPointerException("cannot specify null FontChangeListener");
		}
		FontChangeListener fontChangeListener;
		for(Iterator<WeakReference<FontChangeListener>> it=listeners.iterator();it.hasNext();) {
			final WeakReference<FontChangeListener> ref=it.next();
			if((fontChangeListener=ref.get())==null) {
				// remove dead reference
				it.remove();
			} else if(fontChangeListener==l) {
				// already in list
				return;
			}
		}

		// Only a weak reference is kept; the caller must hold the listener strongly, or it can
		// vanish and stop receiving events.
		listeners.add(new WeakReference<FontChangeListener>(l));
	}
	/**
	 * remove {@link FontChangeListener} from receiving font-change events
	 * @param l
	 */
	public void removeFontChangeListener(FontChangeListener l) {
		// Stops at the first identical listener; an unregistered listener is a no-op apart from
		// pruning.
		if(l==null) {
			throw new NullPointerException("cannot specify null FontChangeListener");
		}
		FontChangeListener fontChangeListener;
		for(Iterator<WeakReference<FontChangeListener>> it=listeners.iterator();it.hasNext();) {
			final WeakReference<FontChangeListener> ref=it.next();
			if((fontChangeListener=ref.get())==null) {
				// remove dead reference
				it.remove();
			} else if(fontChangeListener==l) {
				it.remove();
				// done
				return;
			}
		}
	}

	/**
	 * The frame's window-listener list holds this object strongly, which keeps the weak
	 * registration alive while the frame is open.
	 */
	private static class FrameFontFixer extends WindowAdapter implements FontChangeListener {
		private final JFrame frame;
		FrameFontFixer(JFrame frame) {
			super();
			this.frame=frame;
		}
		/**
		 * {@inheritDoc}
		 * @see org.belbera.yaac.gui.FontChangeListener#fontChanged(java.lang.String, java.awt.Font)
		 */
		@Override
		public void fontChanged(String category,Font newFont) {
			// Only the menu bar gets the font directly, because setupJFrameForMenuFonts gave it an
			// explicit font that updateUI keeps. The "MenuBar" entry maps to SansSerif, so other
			// categories only revalidate.
			JRootPane rootPane=frame.getRootPane();
			JMenuBar menuBar=frame.getJMenuBar();
			if(menuBar!=null) {
				final FontAttr fontAttr=widgetToFontInfoMap.get("MenuBar");
				if(category.equals(fontAttr.family)) {
					menuBar.setFont(newFont);
					menuBar.invalidate();
				}
			}
			rootPane.revalidate();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// windowClosed arrives after the frame is disposed; both registrations are then
			// dropped, leaving no strong reference.
			if(e.getWindow()==frame) {
				FontCache.getInstance().removeFontChangeListener(this);
				frame.removeWindowListener(this);
			}
		}
	}

	/**
	 * set up a JFrame for font changes after its menu bar is filled in<br>
	 * <em>Must be called after the menu bar is loaded</em>
	 * @param frame JFrame possibly having JMenuBar with JMenu items
	 */
	public static void setupJFrameForMenuFonts(JFrame frame) {
		// Root pane and menu bar get the Dialog font set directly. Each call adds a new fixer, so
		// calling twice for one frame registers two.
		FontCache fontCache=FontCache.getInstance();
		Font defaultFont=fontCache.getFont("Dialog");
		JRootPane rootPane=frame.getRootPane();
		rootPane.setFont(defaultFont);
		JMenuBar menuBar=frame.getJMenuBar();
		if(menuBar!=null) {
			menuBar.setFont(defaultFont);
		}
		FrameFontFixer fff=new FrameFontFixer(frame);
		fontCache.addFontChangeListener(fff);
		frame.addWindowListener(fff);
	}

	/**
	 * Registering on the parent's container listeners and on comp's ancestor listeners also
	 * supplies the strong references that keep this weakly registered listener alive.
	 */
	private static class ComponentFontFixer implements ContainerListener,AncestorListener,FontChangeListener {
		private final JComponent comp;
		private final String fontCategory;
		ComponentFontFixer(JComponent comp,String fontCategory) {
			super();
			this.comp=comp;
			this.fontCategory=fontCategory;
			// comp must already have a parent, or construction throws; only that parent is watched
			// for removal.
			Container parent=comp.getParent();
			if(parent==null) {
				throw new NullPointerException("unparented "+comp.toString());
			}
			parent.addContainerListener(this);
			comp.addAncestorListener(this);
		}
		/**
		 * {@inheritDoc}
		 * @see org.belbera.yaac.gui.FontChangeListener#fontChanged(java.lang.String, java.awt.Font)
		 */
		@Override
		public void fontChanged(String category,Font newFont) {
			// Events for other categories are ignored.
			if(fontCategory.equals(category)) {
				// comp was given its own font, which updateUI keeps
				comp.setFont(newFont);
				comp.updateUI();
				comp.revalidate();
			}
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ContainerListener#componentAdded(java.awt.event.ContainerEvent)
		 */
		@Override
		public void componentAdded(ContainerEvent e) {
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ContainerListener#componentRemoved(java.awt.event.ContainerEvent)
		 */
		@Override
		public void componentRemoved(ContainerEvent e) {
			// Fires when comp is removed from the watched parent; all three registrations are
			// dropped so nothing keeps this object reachable.
			if(e.getChild()==comp) {
				FontCache.getInstance().removeFontChangeListener(this);
				e.getContainer().removeContainerListener(this);
				comp.removeAncestorListener(this);
			}
		}
		/* (non-Javadoc)
		 * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.AncestorEvent)
		 */
		@Override
		public void ancestorAdded(AncestorEvent event) {
		}
		/* (non-Javadoc)
		 * @see javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.AncestorEvent)
		 */
		@Override
		public void ancestorRemoved(AncestorEvent event) {
			// only hidden (as on a tab switch) is not gone: let go once comp has left its window
			if(!comp.isDisplayable()) {
				FontCache.getInstance().removeFontChangeListener(this);
				comp.getParent().removeContainerListener(this);
				comp.removeAncestorListener(this);
			}
		}
		/* (non-Javadoc)
		 * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.AncestorEvent)
		 */
		@Override
		public void ancestorMoved(AncestorEvent event) {
		}
	}
	/**
	 * set up component to follow the user's font selections
	 * @param comp JComponent
	 */
	public static void setupJComponentForFonts(JComponent comp) {
		// The category is always "SansSerif". The font is set before the fixer is built, so an
		// unparented comp keeps the font but gets no listener, and the NullPointerException
		// propagates.
		FontCache fontCache=FontCache.getInstance();
		comp.setFont(fontCache.getFont("SansSerif"));
		ComponentFontFixer cff=new ComponentFontFixer(comp,"SansSerif");
		fontCache.addFontChangeListener(cff);
	}
}
