package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.belbera.gps.GpsFix;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gps.GpsDataListener;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;

/**
 *
 * GPS Status
 * 
 */
public class GPSStatusDialog extends JFrame implements GpsDataListener {
	
	private GPSStatusPane localGpsPane;
	
	private HashMap<String,GPSStatusPane> remotePanes=new HashMap<String,GPSStatusPane>();
	
	/**
	 * @param msgBundle
	 */
	public GPSStatusDialog(ResourceBundle msgBundle) {
		super(msgBundle.getString("GPSDialog.title"));
		setIconImage(((MainGui)YAAC.getGui()).getIconImage());
		
		Container contentPane=getContentPane();
		contentPane.setLayout(new BorderLayout());

		// create local GPS page always, even if bogus.  we may get "remote" data even if we don't have local GPS
		localGpsPane=new GPSStatusPane(msgBundle,null);
		String[] remoteNames=GPSDistributor.getInstance().getNamedSources();
		if(remoteNames.length==0) {
			// nothing but local GPS
			contentPane.add(localGpsPane);
		} else {
			// add tab set with local GPS and "remote" data sets
			final JTabbedPane paneOfPanes=new JTabbedPane();
			// see if we have _local_ GPS: an enabled GPS-capable port not flagged with 4
			boolean hasLocalGps=false;
			for(PortConnector port:PortManager.getPortList()) {
				if(port.hasCapability(8)&&port.portConfig.enabled&&
						(port.currentCfg.flags&4)==0) {
					// yes we have local GPS
					hasLocalGps=true;
					break;
				}
			}
			if(hasLocalGps) {
				paneOfPanes.add(msgBundle.getString("GPSDialog.localGPS"),localGpsPane);
			}

			for(String name:remoteNames) {
				final GPSStatusPane remotePane=new GPSStatusPane(msgBundle,name);
				paneOfPanes.add(name,remotePane);
				remotePanes.put(name,remotePane);
			}
			contentPane.add(paneOfPanes);
		}
		
		GPSDistributor.getInstance().addGpsDataListener(this);
		addWindowListener(new WindowAdapter() {
			/**
			 * Invoked when a window has been opened.
			 */
			@Override
			public void windowOpened(WindowEvent e) {
				((JComponent)getContentPane()).revalidate();
			}

			/**
			 * Invoked when a window has been closed.
			 */
			@Override
			public void windowClosed(WindowEvent e) {
				GPSDistributor.getInstance().removeGpsDataListener(GPSStatusDialog.this);
			}
		});
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/* (non-Javadoc)
	 * @see org.belbera.yaac.gps.GpsDataListener#gpsDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.GpsFix, boolean, java.lang.String)
	 */
	@Override
	public void gpsDataUpdated(GPSDistributor distributor,GpsFix currentFix,boolean isLocal,String source) {
		if(isLocal) {
			localGpsPane.gpsDataUpdated(distributor,currentFix,isLocal,source);
		} else {
			final GPSStatusPane remote=remotePanes.get(source);
			if(remote!=null) {
				remote.gpsDataUpdated(distributor,currentFix,isLocal,source);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.belbera.yaac.gps.GpsDataListener#satDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.SatelliteCatalog, boolean, java.lang.String)
	 */
	@Override
	public void satDataUpdated(GPSDistributor distributor,SatelliteCatalog satCatalog,boolean isLocal,String source) {
		if(isLocal) {
			localGpsPane.satDataUpdated(distributor,satCatalog,isLocal,source);
		} else {
			final GPSStatusPane remote=remotePanes.get(source);
			if(remote!=null) {
				remote.satDataUpdated(distributor,satCatalog,isLocal,source);
			}
		}
	}
}
