/*
 * Swing applet that puts a codec scanner behind a small GUI and behind public js_ methods meant
 * for the hosting page's JavaScript. The console text area is handed to the JSInvoker, and that
 * invoker is handed to the CodecScanner, so output from both can land in the same scrolling
 * console. init configures the scanner from applet parameters, discovers the local address, builds
 * the GUI and only then calls appletReady. The buttons and the js_ methods delegate to the same
 * scanner calls, and destroy stops the scanner.
 */
package no.bravovel.virtualonsite;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.js.JSInvoker;

import org.apache.log4j.Logger;

public class AdminApplet extends JApplet {
	private static final long serialVersionUID = 358280086206988551L;
	
	private static final int APP_PREFERRED_WIDTH  = 800;
	private static final int APP_PREFERRED_HEIGHT = 200;
	
	private static Logger log = Logger.getLogger("AdminApplet");
	private final JTextArea console = new JTextArea(10, 40);
    /**
     * Field initializers run in textual order, so console exists before the invoker gets it and
     * invoker exists before the scanner gets it; reordering these would pass null.
     */
    private Invoker invoker = new JSInvoker(this, console);
    private CodecScanner scanner = new CodecScanner(invoker);
    
	// Called when this applet is loaded into the browser.
	@Override
	public void init() {
		setPreferredSize(new Dimension(APP_PREFERRED_WIDTH, APP_PREFERRED_HEIGHT));	
		
        // Get System info. 
        log.info("OS   name is: " + System.getProperty("os.name"));
		log.info("OS   arch is: " + System.getProperty("os.arch"));
		log.info("OS   version is: " + System.getProperty("os.version"));
		log.info("Java vendor  is: " + System.getProperty("java.vendor"));
		log.info("Java version is: " + System.getProperty("java.version"));
		log.info("Depl version is: " + "2014-04-12/24");
        
        // A failure to switch to the system look and feel is only logged; the applet carries on
        // with the default one.
        try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.error("Cannot set native look and feed: " + e);
		}	
		
		// Missing applet parameters arrive here as null from getParameter.
		scanner.init(getParameter("uuid"), getParameter("provhost"), getParameter("provuser"));
		scanner.discoverLocalIPaddress();
		
		Container pane = getContentPane();
		pane.setBackground(Color.white);
		
		// Glass blend color
		String blendColor = getParameter("blend");
		// The glass pane is only replaced when a "blend" parameter is given; Color.decode takes
		// forms such as "#FF0000", and an unparsable value falls back to white.
		if (blendColor!=null) {
			Canvas myGlass = new Canvas();
			try {
				myGlass.setBackground(Color.decode(blendColor));
			} catch (NumberFormatException e) {
				myGlass.setBackground(Color.WHITE);
			}	
			setGlassPane(myGlass);
			// While visible, this opaque canvas covers the content pane, hiding the GUI until
			// toggleHideApplet turns it off.
			myGlass.setVisible(true);
		}
		
		// Build the GUI
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		pane.add(top, BorderLayout.CENTER);
		
		final JButton checkButton = new JButton("Scan for codecs");
        top.add(checkButton, 0);
		checkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	scanner.startScan();
            }
        });
        
        top.add(new JLabel("LAN Size"));
        final JComboBox lansize = new JComboBox();
        lansize.setEditable(false);
        lansize.addItem(256);
        lansize.addItem(128);
        lansize.addItem(64);
        lansize.addItem(32);
        lansize.addItem(16);
        lansize.addItem(8);
    	top.add(lansize);
    	lansize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The items were added as autoboxed ints, so the cast to Integer holds; the
            	// scanner keeps its own lansize until the user first changes the selection.
            	scanner.lansize = (Integer) ((JComboBox)e.getSource()).getSelectedItem();
            }
        });
    	
    	top.add(new JLabel("IPAddress"));
        final JTextField ip = new JTextField(15);
        top.add(ip);
        final JButton btn = new JButton("Peer");
        top.add(btn);
        btn.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
            	log.debug("Peering with codec: " + ip.getText());
            	// Same flags as js_provisionCodec when the limits string is not "LIMITS_OK".
            	scanner.provisionCodec(ip.getText(), false, false);
            }
        });
    	
    	console.setEditable(false);
    	console.setBackground(Color.white);
    	console.setForeground(Color.orange);
        final JScrollPane scroller = new JScrollPane(console,
			      						   		     JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			      						   		     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.add(scroller, BorderLayout.SOUTH);
        
	    // Called last so the page is only told the applet is ready once the scanner and GUI are
	    // set up.
	    invoker.appletReady();
	}
	
	public void toggleHideApplet() {
		// Without a "blend" parameter this toggles the root pane's default glass pane rather than
		// the canvas.
		Component glass = getRootPane().getGlassPane();
		if (glass.isVisible()) {
			glass.setVisible(false);
			// Repaint after hiding so the content underneath is redrawn.
			repaint();
		} else {
			glass.setVisible(true);
		}
	}

    public void js_startScan() {
    	scanner.startScan();
    }
      
    public void js_getProvisionCodecInfo(String ip) {
        log.debug("Asked for codec info for host=" + ip);
        scanner.getProvisionCodecInfo(ip);
    }

    public void js_setUsernamePasswd(String username, String password) {
        scanner.setUsernamePasswd(username, password);
    }
    
    public void js_provisionCodecAndDisconnect(String ip) {
        log.debug("Asked to be peered with (with disconnect)" + ip);
        // Both flags true: the only caller that asks for disconnect, and limits count as accepted.
        scanner.provisionCodec(ip, true, true);
    }
    
    public void js_provisionCodec(String ip, String limitsAccepted) {
        boolean lAccept = false;
        // Only the exact string "LIMITS_OK" sets the flag; null or any other value leaves it
        // false.
        if ("LIMITS_OK".equals(limitsAccepted)) {
            lAccept = true;
        }
        log.debug("Asked to be peered with " + ip);
        scanner.provisionCodec(ip, false, lAccept);
    }

    public void js_bootCodec(String ip) {
        log.debug("Asked to boot " + ip);
        scanner.bootCodec(ip);
    }

    @Override
    public void start() {
        log.debug("Asked to start...");
    }

    @Override
    public void stop() {
        log.debug("Asked to stop...");
    }

    @Override
    public void destroy() {
        log.debug("Time to say goodbye...");
        // The scanner is only stopped here, when the applet is destroyed.
        scanner.stop();
    }
}
