/*
 * Rebuilds the device's IP forwarding and NAT setup from an intent, by writing iptables and /proc
 * commands into a root shell. Each intent first queues commands that flush the NAT, filter FORWARD
 * and raw PREROUTING chains and turn forwarding off. Only when Wi-Fi is active, the state flag is
 * on, the port arrays line up and both addresses are found does it queue the forwarding rules as
 * well. Every address, port and protocol that goes into a command is first passed through
 * isSafeArgument. The queued commands are then written to a single su process and waited on.
 */
package jp.co.velralio.advop.dispatcherservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * As an IntentService it handles intents one at a time on a worker thread, so the multi-second
 * polling loops below do not block the main thread.
 */
public class IPtablesConfigService extends IntentService {
    private Context mContext;
    private Handler mHandler;
    
    private static final String TAG = "DPCH:" + IPtablesConfigService.class.getSimpleName();
    private static final String NIC_WIFI = "wlan0";
    private static final String NIC_WIFI_DIRECT_GO = "p2p-p2p+";
    private static final String PROPERTY_NAME_OF_DHCP_ADDRESS = "dhcp.usb0.server";

    private static final String IPTABLES_RAW_PREROUTING_FLUSH = "iptables -t raw -F PREROUTING\n";
    private static final String IPTABLES_FORMAT_RAW_PREROUTING_DROP = "iptables -t raw -A PREROUTING -i %s -d %s -j DROP\n";
    private static final String FILTER_FORWARD_FLUSH = "iptables -t filter -F FORWARD\n";
    private static final String FILTER_FORWARD_SOURCE = "iptables -A FORWARD -s ";
    private static final String FILTER_FORWARD_DESTINATION = "iptables -A FORWARD -d ";
    private static final String FILTER_FORWARD_POLICY_DROP = "iptables -t filter -P FORWARD DROP\n";
    private static final String FILTER_ACCEPT = " -j ACCEPT\n";

	public IPtablesConfigService(String name) {
		super(name);
	}
	/**
	 * The no-argument constructor is the one the system uses to create the service; the Handler
	 * created here is never used elsewhere in the class.
	 */
	public IPtablesConfigService(){
		super("IPtablesConfigService");
		
		// create handler
		mHandler = new Handler();
	}
    @Override
    public void onCreate() { 
        super.onCreate();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        
        mContext = getApplicationContext();
        ArrayList<String> cmds = new ArrayList<String>();
        int i = 0;
        
        // These five reset commands are always queued, so an intent with ACTIVE_WIFI or STATE
        // false, or one that fails a check below, still leaves forwarding off and these chains
        // flushed.
        cmds.add("iptables -t nat -F POSTROUTING\n");
        cmds.add("iptables -t nat -F PREROUTING\n");
        cmds.add("echo 0 > /proc/sys/net/ipv4/ip_forward\n");
        cmds.add(FILTER_FORWARD_FLUSH);
        cmds.add(IPTABLES_RAW_PREROUTING_FLUSH);

        // Get intent parameters
        final boolean wifi = intent.getBooleanExtra("ACTIVE_WIFI", false);
        final boolean go = intent.getBooleanExtra("GO_ENABLE", false);
        final boolean enabled = intent.getBooleanExtra("STATE", false);
        final boolean[] eachState = intent.getBooleanArrayExtra("EACH_STATE");
        final String [] inputPort = intent.getStringArrayExtra("INPUT_PORT");
        final String [] outputPort = intent.getStringArrayExtra("OUTPUT_PORT");
        final String [] protocol = intent.getStringArrayExtra("PROTOCOL");
        
        // Execute IP Filter
		if (wifi) {
			if (enabled) {
				// Check intent parameters
				if (eachState == null || inputPort == null || outputPort == null
						|| protocol == null
						|| eachState.length != inputPort.length
						|| eachState.length != outputPort.length
						|| eachState.length != protocol.length) {
					return;
				}

				// Get IP Address
				String ipAddressString = null;
				// In Wi-Fi Direct group-owner mode the external address comes from the DHCP extra;
				// otherwise it is read from the Wi-Fi connection.
				if (go) {
					ipAddressString = intent.getStringExtra("DHCP");
					if (ipAddressString == null) {
						Log.e(TAG, "Port Forwarding Config Fail: WiFi Direct IP address is null");
					}
				} else if (wifi) {
					ipAddressString = getWifiIpAddress();
				}
				// Returning here still runs the reset commands queued above.
				if (ipAddressString == null || !isSafeArgument(ipAddressString)) {
					return;
				}

				// Get primary IP address of usb0
				boolean result = false;
				String strIpPrimary = null;
				// Polls the usb0 DHCP property up to 180 times, one second apart, so the wait
				// lasts at most about three minutes before giving up.
				for (int loopcount = 0; loopcount < 180; loopcount++) {
					strIpPrimary = SystemProperties.get(PROPERTY_NAME_OF_DHCP_ADDRESS);
					if (!strIpPrimary.equals("")) {
						result = true;
						break;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ie) {
					}
				}
				if (!result) {
					Log.e(TAG, "Port Forwarding Config Fail: strIpPrimary is empty");
					return;
				}

				// Setting Command
				cmds.add(FILTER_FORWARD_POLICY_DROP);
				
				String nicName ;
        if(go){
          nicName = NIC_WIFI_DIRECT_GO;
        }else{
          nicName = NIC_WIFI;
        }				
				// Drops packets that arrive on the Wi-Fi interface and are addressed straight to
				// the usb0 address; the trailing + in the group-owner name is the iptables
				// wildcard for any interface that begins with that prefix.
				cmds.add(String.format(IPTABLES_FORMAT_RAW_PREROUTING_DROP, nicName, strIpPrimary));
				cmds.add(FILTER_FORWARD_SOURCE + strIpPrimary + FILTER_ACCEPT);
    	     		cmds.add(FILTER_FORWARD_DESTINATION + strIpPrimary + FILTER_ACCEPT);
				cmds.add("echo 1 > /proc/sys/net/ipv4/ip_forward\n");
				cmds.add("iptables -t nat -A POSTROUTING -o usb0 -j MASQUERADE\n");

				// An entry whose flag is false, or whose values fail isSafeArgument, is skipped
				// without any log.
				for (i = 0; i < eachState.length; i++) {
					if (eachState[i] && isSafeArgument(inputPort[i]) && isSafeArgument(outputPort[i])
							&& isSafeArgument(protocol[i])) {
						// iptables writes a port range as a:b in --sport/--dport but as a-b in the
						// --to target; for example, inputPort "8000:8010" and outputPort "80" give
						// "--sport 80 … --to ip:8000-8010" and "--dport 8000:8010 … --to
						// primary:80".
						String replace = inputPort[i].replaceAll(":", "-");
						String element = "iptables -t nat -A POSTROUTING -s " + strIpPrimary + " -p "
								+ protocol[i] + " --sport " + outputPort[i] + " -j SNAT --to "
								+ ipAddressString + ":" + replace + "\n";
						cmds.add(element);

						replace = outputPort[i].replaceAll(":", "-");
						element = "iptables -t nat -A PREROUTING -d " + ipAddressString + " -p "
								+ protocol[i] + " --dport " + inputPort[i] + " -j DNAT --to "
								+ strIpPrimary + ":" + replace + "\n";
						cmds.add(element);
					}
				}

				Log.i(TAG, "Port Forwarding Config Success.");
			}
        }
        
        // Execute Setting .
        DataOutputStream dos =null;
        Process p = null;
        try {
            // Each command ends in a newline, so writing them to su's standard input runs them one
            // after another, and the final exit ends the shell.
            p = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(p.getOutputStream());
            for (i = 0; i < cmds.size(); i++) {
                dos.writeBytes(cmds.get(i));
            }
            dos.writeBytes("exit\n"); 
        } catch (IOException e) { 
            Log.e(TAG, "IOException");
            e.printStackTrace();
        } finally {
            if (dos != null){
                try {
                    dos.close(); 
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } 
            if (p != null) {
                try {
                    // The stream is closed before waitFor, so the shell has received all its input
                    // and reaches exit before the process is waited on and destroyed.
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            }
        }
    }

    /**
     * Accepts only characters used in addresses, ports and protocol names,
     * so a value cannot add further commands to the root shell.
     */
    private static boolean isSafeArgument(String value) {
        return value != null && value.matches("[A-Za-z0-9.:\\-]+");
    }
    
    /**
     * WiFi IP Address
     * @return
     */
    private String getWifiIpAddress(){
        // int には Byte * 4 のアドレス情報が入る
        int ipaddr = 0;
        // IPアドレス取得のためにWifiManagerを利用する
        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        // Polls up to 20 times, one second apart, until Wi-Fi is enabled and reports a non-zero
        // address; a value of 0 means no address yet.
        for (int loopcount = 0; loopcount < 20; loopcount++) {
            if( wm.isWifiEnabled() ){
                // WiFi接続状態
                WifiInfo wifiInfo = wm.getConnectionInfo();
                ipaddr = wifiInfo.getIpAddress();
            }
            if( ipaddr != 0 )
                break;
                
            try{
                Thread.sleep(1000L);
            }catch(InterruptedException ie){
            }
        }

        if(ipaddr == 0){
            Log.e(TAG, "Port Forwarding Config Fail: WiFi IP address is invalid");
            return null;
        }else{
            //int型になっているAndroidのIPアドレスを通常の表記に変換
            String Byte1 = String.valueOf((ipaddr >> 0  )&0xff);
            String Byte2 = String.valueOf((ipaddr >> 8  )&0xff);
            String Byte3 = String.valueOf((ipaddr >> 16 )&0xff);
            String Byte4 = String.valueOf((ipaddr >> 24 )&0xff);
            
            return new StringBuilder()
            .append(Byte1).append(".").append(Byte2).append(".")
            .append(Byte3).append(".").append(Byte4).toString();
        }
    }
}
