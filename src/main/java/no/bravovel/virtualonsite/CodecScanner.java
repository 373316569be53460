/*
 * Discovers and provisions video codecs on the local network from one daemon worker thread. Public
 * methods only queue ScannerMsg commands in cmds; run pulls them one at a time and dispatches each
 * to its do* method, which reports back through the Invoker. A scan needs doDiscoverLocalIPaddress
 * to have set localIp first, then sends UDP probes across the subnet, creates a Probe for each
 * replying host and collects their CODEC_MSG reports from inbox. Probes that reported system info
 * go into keepProbes, which the boot, info and provision commands reuse through findProbe.
 */
package no.bravovel.virtualonsite;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import no.bravovel.virtualonsite.codec.Codec;
import no.bravovel.virtualonsite.js.Invoker;
import no.bravovel.virtualonsite.msgs.CodecMsg;
import no.bravovel.virtualonsite.msgs.PublishMsg;
import no.bravovel.virtualonsite.msgs.ScannerMsg;
import no.bravovel.virtualonsite.provision.ProvisionData;
import no.bravovel.virtualonsite.provision.ProvisionResult;
import no.bravovel.virtualonsite.snmp.SNMPResponse;

import org.apache.log4j.Logger;

public class CodecScanner implements Runnable {
	/**
	 * Milliseconds the scan keeps listening for late UDP replies after the last host has been
	 * probed.
	 */
	private static final int WAIT_FOR_RESPONSES = 5000;  
	public static final String DEFAULT_USERNAME = "admin";
	public static final String DEFAULT_PASSWORD = "TANDBERG";
	private static Logger log = Logger.getLogger("CodecScanner");
	
	private InetAddress localIPAddr;
	/**
	 * Size of the scanned address block; the host part is cleared with ~(lansize-1), so it must be
	 * a power of two. With 256, hosts .1 to .254 are probed.
	 */
	public int lansize = 256;
	
	/**
	 * Receives all progress, result and error reports.
	 */
	private final Invoker tell;
	private ProvisionData provData;
	/**
	 * Raw 4-byte local address set by doDiscoverLocalIPaddress; doStartScan reads it without a
	 * null check, so discovery must run first.
	 */
	private byte[] localIp;
	
	private Thread workerThread;
	/**
	 * Cleared by stop(); the worker loop and the scan loops check it between steps.
	 */
	private volatile boolean running = true;
	/**
	 * Probes of the current scan keyed by host address; replaced at each scan start and shrunk as
	 * each probe reports. stop() iterates it from another thread.
	 */
	private volatile Map<String,Probe> runningProbes = new ConcurrentHashMap<String,Probe>();
	/**
	 * Probes kept for later commands; touched only on the worker thread.
	 */
	private Map<String,Probe> keepProbes = new HashMap<String, Probe>();
	
	/**
	 * Carries commands from the public methods to the worker thread.
	 */
	private MessageBox<ScannerMsg> cmds = new MessageBox<ScannerMsg>();
	/**
	 * Receives CODEC_MSG reports from the probes created during a scan.
	 */
	private MessageBox<PublishMsg> inbox = new MessageBox<PublishMsg>();

	private String username = DEFAULT_USERNAME;
	private String password = DEFAULT_PASSWORD;

	/**
	 * Leaves provData null and starts no worker; commands are not processed until init is called.
	 */
	public CodecScanner(Invoker invoker) {
		this.tell = invoker;
	}

	/**
	 * Does not start the worker thread; only init does.
	 */
	public CodecScanner(Invoker invoker, 
			String uuid, String provHost,
			String provUser
	) {
		this.tell = invoker;
		provData = new ProvisionData(uuid, provHost, provUser);
	}

	/**
	 * Sets the provisioning data and starts the worker thread that processes queued commands.
	 */
	public void init(String uuid, String provHost, String provUser){
		provData = new ProvisionData(uuid, provHost, provUser);
		startWorker();
	}
	
	/**
	 * Affects probes created or re-credentialed later in findProbe; scan probes always use the
	 * defaults.
	 */
	public void setUsernamePasswd(String username, String passwd) {
		this.username = username;
		this.password = passwd;
	}

	private void startWorker() {
		workerThread = new Thread(this);
		// Daemon, so the worker does not keep the JVM alive.
		workerThread.setDaemon(true);
		workerThread.setName("CodecScanner worker");
		workerThread.start();
	}

	public void discoverLocalIPaddress() {
		cmds.deliverMsg(ScannerMsg.findLocalIp());
	}

	
	public void startScan() {
		cmds.deliverMsg(ScannerMsg.scanForCodecs());
	}

	/**
	 * The address is resolved on the caller's thread; if that fails the error is reported at once
	 * and nothing is queued.
	 */
	public void getProvisionCodecInfo(String ip) {
		try {
			cmds.deliverMsg(ScannerMsg.getProvisionCodecInfo(InetAddress.getByName(ip)));
		} catch (UnknownHostException e) {
			log.fatal("Bad address to boot: "+ip,e);
			tell.error("Cannot find codec on address: "+ip);
			tell.provisionedCodec("error", ip, "Could not connect to host" );
		} catch(RuntimeException ex) {
			log.fatal("Cannot find codec on address: "+ip,ex);
			tell.provisionedCodec("error", ip, "Unknown error: "+ex.getMessage());
		}
	}

	
	public void bootCodec(String ip) {
		try {
			cmds.deliverMsg(ScannerMsg.bootCodec(InetAddress.getByName(ip)));
		} catch (UnknownHostException e) {
			log.fatal("Bad address to boot: "+ip,e);
			tell.error("Cannot boot codec with address: "+ip);
			tell.provisionedCodec("error", ip, "Could not connect to host" );
		} catch(RuntimeException ex) {
			log.fatal("Unable to provision: "+ip,ex);
			tell.provisionedCodec("error", ip, "Unknown error: "+ex.getMessage());
		}
	}
	

	public void provisionCodec(String ip,boolean disconnectCalls,boolean limitsAccepted) {
		try {
			cmds.deliverMsg(ScannerMsg.provisionCodec(InetAddress.getByName(ip),disconnectCalls,limitsAccepted));
		} catch (UnknownHostException e) {
			log.fatal("Bad address to provision: "+ip,e);
			tell.error("Cannot provision codec with address: "+ip);
			tell.provisionedCodec("error", ip, "Could not connect to host" );
		} catch(RuntimeException ex) {
			log.fatal("Unable to provision: "+ip,ex);
			tell.provisionedCodec("error", ip, "Unknown error: "+ex.getMessage());
		}
	}

	/**
	 * The interrupt cuts short a sleep in progress; the loops then end on the cleared flag, and
	 * probes of the current scan are stopped directly.
	 */
	public void stop() {
		running = false;
		if(workerThread!=null) {
			workerThread.interrupt();
		}
		for(Probe probe : runningProbes.values()) {
			probe.stop();
		}
	}

	private void runTask() {
		// At most one second of waiting, so the loop rechecks running regularly; a timeout just
		// returns.
		ScannerMsg cmd = cmds.waitForMessage(1000);
		if(cmd==null) return;
		switch (cmd.type) {
		case FIND_LOCAL_IP:
			log.info("Taks: doDiscoverLocalIPaddress started");
			doDiscoverLocalIPaddress();
			log.info("Taks: doDiscoverLocalIPaddress ended");
			break;
		case PROVISION_CODEC_INFO: 
			log.info("Taks: doGetProvisionCodecInfo started");
			doGetProvisionCodecInfo(((ScannerMsg.CodecIPMsg) cmd).getIp());
			log.info("Taks: doGetProvisionCodecInfo ended");
			break;
		case PROVISION_CODEC: 
			log.info("Taks: doProvisionCodec started");
			doProvisionCodec(((ScannerMsg.ProvisionCodecMsg) cmd).getIp(), ((ScannerMsg.ProvisionCodecMsg)cmd).getDisconnectCalls(), ((ScannerMsg.ProvisionCodecMsg)cmd).getLimitsAccepted());
			log.info("Taks: doProvisionCodec ended");
			break;
		case BOOT_CODEC: 
			log.info("Taks: doBootCodec started");
			doBootCodec(((ScannerMsg.CodecIPMsg) cmd).getIp());
			log.info("Taks: doBootCodec ended");
			break;
		case SCAN_FOR_CODECS:
			log.info("Taks: doStartScan started");
			doStartScan();
			log.info("Taks: doStartScan ended");
			break;
		default:
			break;
		}
	}

	/**
	 * Any throwable from a task is logged and reported, and the loop goes on with the next
	 * command.
	 */
	public void run() {
		while(running) {
			try {
				runTask();
			} catch(Throwable t) {
				log.fatal("Uncaught exception",t);
				tell.error("FATAL: uncaught exception: "+t);
			}
		}
	}

	/**
	 * Needs a probe with system info and a supported codec; otherwise findProbe or the check below
	 * has already reported the error.
	 */
	private void doBootCodec(InetAddress codecIP) {
		
		Probe probe = findProbe(codecIP);
		if(probe == null) return;

		Codec codec = probe.detectCodec();
		if(codec == null) {
			log.error("Cannot boot system with SW version: "+probe.systeminfo.swVersion);
			tell.provisionedCodec("error", codecIP.getHostAddress(), "Terminal not supported (Software version: "+probe.systeminfo.swVersion+")");
			return;
		}
		
		ProvisionResult result = codec.rebootAndCheckProvisioning(tell, provData);
		// Each outcome maps to one Invoker callback; auth failure is tagged "boot" to tell it
		// apart from the provisioning and probe auth failures.
		switch(result.getResult()) { 
			case AuthNeeded:
				log.warn("Provisioning failed due wrong auth credentials");
				tell.authFailed("boot", codecIP.getHostAddress());
				break;
			case Failed:
				log.warn("Provisioning failed!");
				tell.provisionedCodec("fail", codecIP.getHostAddress(), result.getReason() );
				break;
			case HasLimits:
				log.warn("Provisioning of terminal features are limited");
				tell.hasLimits(result.getReason(), codecIP.getHostAddress());
				break;
			case InCall:
				log.warn("Provisioning failed due to being in a call");
				tell.inCall(codecIP.getHostAddress());
				break;
			case NoNetwork:
				log.warn("Provisioning aborted due to missing network configuration");
				tell.noNetwork(codecIP.getHostAddress());
				break;
			case Success:
				log.info("Provisioning succeded!");
				tell.provisionedCodec("ok", codecIP.getHostAddress());
				break;
		}
		
	}
	
	/**
	 * Reports manufacturer and software version of the codec at the address, or an error if the
	 * software is not supported.
	 */
	private void doGetProvisionCodecInfo(InetAddress codecIP) {
		
		Probe probe = findProbe(codecIP);
		if(probe == null) return;

		Codec codec = probe.detectCodec();
		if(codec == null) {
			log.error("Cannot provision system with SW version: "+probe.systeminfo.swVersion);
			tell.provisionedCodec("error", codecIP.getHostAddress(), "Terminal not supported (Software version: "+probe.systeminfo.swVersion+")");
			return;
		}
		
		log.info("Found codec type=" + codec.getManufacturer() + " version="+ probe.systeminfo.swVersion);
		tell.provisionCodecInfo(codecIP.getHostAddress(), codec.getManufacturer(), probe.systeminfo.swVersion );
	}

	private void doProvisionCodec(InetAddress codecIP, boolean disconnectCalls, boolean limitsAccepted) {
		// Sent before probing because findProbe can block for up to 15 seconds.
		tell.provisionProgress("Activation process started");
		
		Probe probe = findProbe(codecIP);

		Codec codec = probe == null ? null : probe.detectCodec();
		
		if(codec == null) {
			if(probe != null && probe.systeminfo != null) {
				log.error("Cannot provision system with SW version: "+probe.systeminfo.swVersion);
				tell.provisionedCodec("error", codecIP.getHostAddress(), "Terminal not supported (Software version: "+probe.systeminfo.swVersion+")");
			} else {
				// A null probe means findProbe has already sent its callback, so this branch only
				// logs.
				log.error("Unable to connect to system: "+codecIP.getHostAddress());
			}
			return;
		}
		
		ProvisionResult result = codec.provision(tell, provData, disconnectCalls, limitsAccepted);
		
		switch(result.getResult()) { 
			case AuthNeeded:
				log.warn("Provisioning failed due wrong auth credentials");
				// Tagged "prov" so the auth failure can be told apart from the boot and probe
				// cases.
				tell.authFailed("prov", codecIP.getHostAddress());
				break;
			case Failed:
				log.warn("Provisioning failed!");
				tell.provisionedCodec("fail", codecIP.getHostAddress(), result.getReason() );
				break;
			case HasLimits:
				log.warn("Provisioning of terminal features are limited");
				tell.hasLimits(result.getReason(), codecIP.getHostAddress());
				break;
			case InCall:
				log.warn("Provisioning failed due to being in a call");
				tell.inCall(codecIP.getHostAddress());
				break;
			case NoNetwork:
				log.warn("Provisioning aborted due to missing network configuration");
				tell.noNetwork(codecIP.getHostAddress());
				break;
			case Success:
				log.info("Provisioning succeded!");
				tell.provisionedCodec("ok", codecIP.getHostAddress());
				break;
		}
	}

	/**
	 * Reuses a kept probe as is unless none exists or it last needed authentication; then it
	 * applies the current credentials, runs checkForCodec and blocks up to 15 seconds for a reply.
	 * Returns null after reporting when authentication is still required or no system info
	 * arrived.
	 */
	private Probe findProbe(InetAddress codecIP) {
		Probe probe = keepProbes.get(codecIP.getHostAddress());
		if(probe ==null || probe.authRequired ) {
			if(probe == null) {
				log.warn("No probe LONGER running for IP: "+codecIP.getHostAddress()); 
				probe = new Probe(codecIP, username, password);
				keepProbes.put(codecIP.getHostAddress(), probe);
			} else
				probe.setCredentials(this.username, this.password);
			// A fresh box per lookup so only this check's reply is awaited; a timeout is not
			// treated specially, since the probe's state is read afterwards.
			MessageBox<PublishMsg> msgbox = new MessageBox<PublishMsg>();
			probe.addSubscriber(msgbox);
			probe.checkForCodec();
			msgbox.waitForMessageOf(15000, PublishMsg.type.CODEC_MSG); // Wait up to 15 seconds for an answer
		} 
		if(probe.authRequired) {
			tell.authFailed("probe", codecIP.getHostAddress());
			return null;
		}
		if(probe.systeminfo==null) {
			log.error("Could not find system information for terminal at "+codecIP.getHostAddress());
			tell.provisionedCodec("error", codecIP.getHostAddress(), "Could not find system information for terminal");
			return null;
		}
		return probe;
	}

	
	/**
	 * Three phases: send SIP, H.323 and SNMP packets to every host in the block while reading
	 * replies (progress 0-75%), listen WAIT_FOR_RESPONSES more milliseconds (75-100%), then wait
	 * until the probe for each replying host has reported.
	 */
	private void doStartScan() {
		tell.message("Probing for codec on local network.");
		int localNum = byteArrayToInt(localIp);
		runningProbes = new ConcurrentHashMap<String, Probe>();	
		DatagramSocket s = null;
		
		try {
			InetAddress address = InetAddress.getByAddress(localIp);

			// Tries ports 45000 to 45099 on the local address and falls back to an ephemeral port.
			for(int i=0; i< 100; i++) {
				try {
					s = new DatagramSocket(45000+i, address);
					break;
				} catch (SocketException e) {
				}
			}

			if(s==null){
				s = new DatagramSocket();
			}

			// Short timeout so each receivePacket call returns quickly when no reply is waiting.
			s.setSoTimeout(33);

		} catch (UnknownHostException e) {
			log.error("Unable to send to self!",e);
		} catch (SocketException e) {
			log.error("Unable to create local UDP socket!",e);
			return;
		}
		
		String sipmsg =
			"OPTIONS sip:test@localhost SIP/2.0\r\n"+
			"Via: SIP/2.0/UDP "+s.getLocalAddress().getHostAddress()+":"+s.getLocalPort()+"; rport;branch=z9hG4bK-6dsdf4-1sdsdsdsd232332dw\r\n"+
			"Call-ID: 9-xsds-32423543564353-voss-@10.42.43.44\r\n"+
			"CSeq: 1 OPTIONS\r\n"+
			"Max-Forwards: 2\r\n"+
			"To: <sip:test@localhost>\r\n"+
			"From: <sip:10.42.43.44>;tag=95ffcd055e0f78f7d5d397020e89288db5f2\r\n"+
			"User-Agent: VOSS/probe\r\n"+
			"Contact: <sip:10.42.43.44:9>\r\n"+
			"Accept: application/sdp\r\n"+
			"Content-Length: 0\r\n"+
			"\r\n"
			;

		// The message holds only ASCII characters, so the platform charset does not change its
		// bytes.
		byte[] sipdata = sipmsg.getBytes();

		// Setup H323 request
		int[] h323_irq = { 
				0x54,0x80,0x44,0x8c, 0x00,0x00,0x01,
				0xc0,0xa8,0x02,0x96,	//SRC addr
				0x06,0xb7,				//SRC port
				0x00,0x00,0x00,0x00,
				0x00,0x35,
				0xdf,0xf4,0x36
		};

		int[] snmp_sysobject = {
			0x30,0x29,0x02,
			0x01,0x01,0x04,0x06,0x70,0x75,0x62,0x6c,
			0x69,0x63,0xa0,0x1c,0x02,0x04,0x25,0xe6,0xad,0xb8,
			0x02,0x01,0x00,0x02,0x01,0x00,0x30,0x0e,
			0x30,0x0c,0x06,0x08,0x2b,0x06,0x01,0x02,
			0x01,0x01,0x02,0x00,0x05,0x00
		};
		
		byte[] h323data = new byte[h323_irq.length];
		for(int i=0, n =h323_irq.length ; i< n; i++) {	h323data[i] = (byte)(h323_irq[i]&0xff); }
		
		log.info("Sending my ip address "+s.getLocalAddress()+" at port "+s.getLocalPort());

		// Overwrites the source address and port fields with the socket's real values in
		// big-endian order, e.g. port 45000 becomes 0xAF, 0xC8.
		h323data[7]  = s.getLocalAddress().getAddress()[0];
		h323data[8]  = s.getLocalAddress().getAddress()[1];
		h323data[9]  = s.getLocalAddress().getAddress()[2];
		h323data[10] = s.getLocalAddress().getAddress()[3];
		h323data[11] = (byte)((s.getLocalPort()& 0xFF00)>>8 & 0xFF);
		h323data[12] = (byte)((s.getLocalPort()& 0x00FF)>>0 & 0xFF);
		
		byte[] snmpdata = new byte[snmp_sysobject.length];
		for(int i=0, n =snmp_sysobject.length ; i< n; i++) {	snmpdata[i] = (byte)(snmp_sysobject[i] &0xff); }
		
		// Send SIP, H323 and SNMP probes to each host on the subnet and listen for UDP replies
		byte[] incoming = new byte[200];
		// One reusable packet; replies longer than 200 bytes are cut off.
		DatagramPacket recv = new DatagramPacket(incoming, incoming.length);
		for(int i=1; running && i<=lansize-2; i++) {
			int n = (localNum & ~(lansize-1))+i;		
			try {
				InetAddress address = InetAddress.getByAddress(intToByteArray(n));
				sendPacket(s, sipdata, address, 5060);
				sendPacket(s, h323data, address, 1719);
				sendPacket(s, snmpdata, address, 161);
			} catch (UnknownHostException e1) {
				log.warn("Unable to get local start address!",e1);
				continue;
			}
			// Paces sending at roughly one host per 50 ms and reads at most one reply per host;
			// replies left over are read in the listen phase.
			sleep(50);
			receivePacket(s, recv);
			// Maps the host index to 0-75%, e.g. i=128 with lansize 256 gives 37.
			tell.updateScanPst((int)((i / (double)lansize)*75.0));
		}

		log.debug("Waiting for rest of possible replies");
		long now = System.currentTimeMillis();
		long startedAt = now;
		long waitUntil = now + WAIT_FOR_RESPONSES;
		long lastReport = now;
		long timeLeft = waitUntil - now;
		// Each receive blocks at most 33 ms, so the deadline and running are checked often.
		while(timeLeft>0 && running) {
			receivePacket(s, recv);
			now = System.currentTimeMillis();
			long diff = (now - lastReport);
			// Progress about every 330 ms; 2500 ms into the 5000 ms window gives
			// (0.75+0.5*0.25)*100 = 87.
			if(diff > 330) {
				lastReport = now;
				tell.updateScanPst((int)( (0.75+((now - startedAt+0.0)/WAIT_FOR_RESPONSES*0.25) ) * 100 )); 
			}
			timeLeft = waitUntil - now;
		}
		// Replies arriving after this point are not read.
		s.close();

		log.debug("Scan finished with result: "+runningProbes.size());
		int responses = 0;
		// responses stays 0 while each reporting probe is removed from runningProbes, so this
		// waits until the map is empty or running is cleared.
		while(running && responses < runningProbes.size() ) {
			log.debug("Running. Got responses for "+responses+" < "+runningProbes.size());
			PublishMsg msg = inbox.waitForMessageOf(1000, PublishMsg.type.CODEC_MSG);
			if(msg != null) {
				CodecMsg codecMsg = (CodecMsg)msg;
				log.debug(" got msg "+msg);
				if(codecMsg.systeminfo != null) {
					log.debug("Found system with name '"+codecMsg.systeminfo.name+"' and SW version: "+codecMsg.systeminfo.swVersion);
					tell.foundCodecAt(
						codecMsg.probe.address.getHostAddress(),
						codecMsg.systeminfo.name,
						codecMsg.systeminfo.swVersion,
						codecMsg.systeminfo.manufacturer
					);
					// Kept for later boot, info and provision commands; probes without system info
					// are stopped instead.
					keepProbes.put(codecMsg.probe.address.getHostAddress(), codecMsg.probe);
				} else {
					log.debug("No systeminfo, terminating probe.");
					codecMsg.probe.stop();
				}
				runningProbes.remove(codecMsg.probe.address.getHostAddress());
			}
		}
		tell.message("Finished looking for codec on local network.");
		tell.finishedScan();
	}
	
	/**
	 * Swallows interrupts; callers rely on the running flag to end.
	 */
	private void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) {	}
	}

	/**
	 * A host's first reply creates its probe with default credentials, subscribed to inbox;
	 * replies from port 161 add an SNMP system hint, and checkForCodec starts only after that hint
	 * is set. Timeouts and other IO errors are ignored.
	 */
	private void receivePacket(DatagramSocket s, DatagramPacket recv) {
		try {
			s.receive(recv);
			boolean performCheck = false;
			if(!runningProbes.containsKey(recv.getAddress().getHostAddress())) {
				Probe probe = new Probe(recv.getAddress(), DEFAULT_USERNAME, DEFAULT_PASSWORD);
				probe.addSubscriber(inbox);
				runningProbes.put(recv.getAddress().getHostAddress(), probe);
				performCheck = true;
			}
			
			if(recv.getPort() == 161) {
				SNMPResponse response = new SNMPResponse(recv.getData(), recv.getLength());
				runningProbes.get(recv.getAddress().getHostAddress()).setSystemInfoHint(response.getSystemHint());
			}
			
			if(performCheck) {
				runningProbes.get(recv.getAddress().getHostAddress()).checkForCodec();
			}
		} catch (IOException e) { }
	}

	/**
	 * Send failures are ignored so one unreachable host does not stop the sweep.
	 */
	private void sendPacket(DatagramSocket s, byte[] data, InetAddress address, int port) {
		try {
			s.send(new DatagramPacket(data, data.length, address, port));
		} catch (IOException e) {	}
	}

	/**
	 * Connects a TCP socket to a remote HTTPS host so the system picks the outbound interface,
	 * then records that socket's local address. On failure the fields keep their previous values
	 * and an error is reported; the return value may be null.
	 */
	private InetAddress doDiscoverLocalIPaddress() {
		String webserver = "provisioning.example";
		Socket sock = new Socket();
		try {
			sock.setSoTimeout(3000);
			sock.connect(new InetSocketAddress(webserver,443), 8000);

			localIp = sock.getLocalAddress().getAddress();
			localIPAddr = sock.getLocalAddress();
			tell.message("Found local IP address to be: "+localIPAddr);
			sock.close();

		} catch (AccessControlException e) {
			log.error("Security policy stops us from connecting against "+webserver+":",e);
			tell.error("Security policy prevents us from detecting local IP address.");
		} catch(UnknownHostException e) {
			log.error("Could not look up host to "+webserver+":", e);
			tell.error("Could not look up host '"+webserver+"'\nYou must be online to run this tool, please check your Internet connection.");
		} catch(Exception e) {
			log.error("Could not create web socket to "+webserver+":", e);
			tell.error("Unknown exception prevents us from detecting local IP address.");
		} finally {
			// Closes the socket on every path, including after the close on success.
			try { sock.close(); } catch (IOException e) { }
		}
		return localIPAddr;
	}

	/**
	 * Big-endian, the inverse of byteArrayToInt.
	 */
	private static final byte[] intToByteArray(int value) {
		return new byte[] {
			(byte)(value >>> 24),
			(byte)(value >>> 16),
			(byte)(value >>> 8),
			(byte)value
		};
	}

	private static final int byteArrayToInt(byte[] b) 
	{
		return (b[0] << 24)
		+ ((b[1] & 0xFF) << 16)
		+ ((b[2] & 0xFF) << 8)
		+ (b[3] & 0xFF);
	}
}
