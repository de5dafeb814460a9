package com.dranobex.download.client.ui;

import com.formdev.flatlaf.FlatLightLaf;
import com.dranobex.download.client.common.application.handler.SingleInstanceHandler;
import com.dranobex.download.client.ui.mvc.trayicon.TrayIconController;
import com.dranobex.download.client.ui.pushevent.PushEventService;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 *
 * Initialize the application, setup application components and show the Tray Icon.<br><br>
 * 
 * This does the initialization:
 * <li>Sets the System Properties</li>
 * <li>FlatLaf light look and feel as default</li>
 * <li>Spring application main context</li>
 * <li>TrayIcon</li>
 * <li>Push event connection</li>
 */
public class ClientUIStartup {
	
	private static final Logger logger = LoggerFactory.getLogger(ClientUIStartup.class);
	/**
	 * main program
	 * 
	 * @param args
	 *            CLI arguments
	 */
    public static void main(String[] args) {
		// Properties and theme are set before any Swing component exists, because the look and
		// feel applies only to components created afterwards.
		setSystemProperties();
		configureTheme();
		new ClientUIStartup().show();
	}
    
    private ClientUIStartup() {
    	// Empty Constructor
    }
    
    private void show() {
    	SwingUtilities.invokeLater(() -> {
    		// Only one UI process may run; exit if another one is already running
    		if (SingleInstanceHandler.isUIRunning()) {
				logger.info("DRANOBEX Download Client UI process already running.");
				// Exits before the Spring context is built, so a second process never starts
				// scheduled tasks or a push connection.
				System.exit(0);
			}
    		
			// The first getInstance call builds the whole Spring context here, on the event
			// thread.
			ApplicationContext context = SpringUIContext.getInstance().getContext();
			final TrayIconController trayIconController = context.getBean(TrayIconController.class);
			trayIconController.showTrayIcon();
			// Connect to Core to subscribe to push events
			final PushEventService pushEventService = context.getBean(PushEventService.class);
			pushEventService.connect();
			
		});
	}
	/**
	 * Applies the FlatLaf light theme.
	 */
    private static void configureTheme() {
		FlatLightLaf.setup();
		UIManager.put( "swing.boldMetal", Boolean.FALSE );
	}
	
	private static void setSystemProperties() {
		// Turns off the Direct3D rendering pipeline of Java2D.
		System.setProperty("sun.java2d.d3d", "false");
		StringBuilder sb = new StringBuilder();
		// Replaces the library path with a semicolon-separated Windows list: the Java home, then
		// windir\system32, then windir itself.
		sb.append(System.getProperty("java.home")).append(";");
		sb.append(System.getenv("windir")).append("\\system32").append(";");
		sb.append(System.getenv("windir")).append(";");
		System.setProperty("java.library.path", sb.toString());
	}
}
