/*
 * Checks how the app's broadcast receiver reacts to boot, Wi-Fi Direct, connectivity and
 * port-forwarding broadcasts, using fake Settings and settings2 answers that read mutable fields.
 * Each test changes those fields, sends a broadcast, idles the main looper and inspects the
 * services the receiver started or stopped. The port-forwarding tests then run
 * IPtablesConfigService on the started intent. They read the commands the root shell received from
 * the file named by the SU_LOG environment variable, so that variable must be set and the file is
 * deleted before each test.
 */
package jp.co.velralio.advop.dispatcherservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.IEthernetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import jp.co.velralio.advop.dispatcherservice.service.DispatcherService;
import jp.co.velralio.advop.dispatcherservice.service.IPtablesConfigService;

/** The receiver's answers to the device's broadcasts, and the port forwarding. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherReceiverTest {

    /**
     * The group owner address Settings reports; the tests expect it as the DHCP extra and as the
     * DNAT target address.
     */
    private static final String GO_IP = "192.168.49.1";
    /**
     * Returned for the usb0 DHCP server property; every forwarding rule expects it as the inside
     * address.
     */
    private static final String USB0_IP = "192.168.42.129";
    /** What the root shell always gets first: the flushes and forwarding off. */
    private static final List<String> FLUSHES = Arrays.asList(
            "iptables -t nat -F POSTROUTING",
            "iptables -t nat -F PREROUTING",
            "echo 0 > /proc/sys/net/ipv4/ip_forward",
            "iptables -t filter -F FORWARD",
            "iptables -t raw -F PREROUTING");
    /**
     * Read once when the class loads; new File throws if SU_LOG is unset, so no test in this class
     * can run without it.
     */
    private static final File SU_LOG = new File(System.getenv("SU_LOG"));

    private Application app;
    private WifiManager wifi;
    // What Settings and settings2 answer.
    private boolean direct = true;
    private boolean go = true;
    /**
     * Entry 1 is disabled, and entry 2 is enabled but has ";reboot" in its input port. The GO test
     * expects rules only for entries 0 and 3.
     */
    private boolean[] eachState = {true, false, true, true};
    private String[] inputPort = {"8080", "81", "80;reboot", "9000:9010"};
    private String[] outputPort = {"80", "81", "80", "9000:9010"};
    private String[] protocol = {"tcp", "tcp", "tcp", "udp"};
    /**
     * Kept so that one test can unregister it and check what happens when settings2 gives no
     * answer.
     */
    private BroadcastReceiver settings2;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = WifiInfo.class.getConstructor().newInstance();
        info.setInetAddress(InetAddress.getByName("192.168.0.10"));
        shadowOf(wifi).setConnectionInfo(info);
        ShadowSystemProperties.override("dhcp.usb0.server", USB0_IP);
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, new IEthernetManager.Default());
        answer("com.android.settings.GET_WIFI_DIRECT_SETTINGS_DETAIL", extras -> {
            extras.putBoolean("WIFI_DIRECT_ENABLE", direct);
            extras.putBoolean("WIFI_DIRECT_GO_ENABLE", go);
            extras.putString("IP", GO_IP);
        });
        settings2 = answer("jp.co.velralio.advop.settings2.GET_PORT_FORWARDING_CONFIG", extras -> {
            extras.putBoolean("STATE", true);
            extras.putBooleanArray("EACH_STATE", eachState);
            extras.putStringArray("INPUT_PORT", inputPort);
            extras.putStringArray("OUTPUT_PORT", outputPort);
            extras.putStringArray("PROTOCOL", protocol);
        });
        // Deleting the log means each test reads only the commands its own run produced.
        SU_LOG.delete();
    }

    @Test
    public void bootStartsTheDispatcherOnlyWithDirectAndGoOn() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The started intent names DispatcherService, so both Direct and GO on lead to a start.
        assertEquals(DispatcherService.class.getName(), nextStarted().getComponent().getClassName());

        go = false;
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With GO off, the test expects a stop request and no start at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(DispatcherService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notifyStartsOrStopsFromItsExtrasThenAsksSettings() {
        send(new Intent("com.android.settings.NOTIFY_WIFI_DIRECT_SETTINGS")
                .putExtra("WIFI_DIRECT_ENABLE", false).putExtra("WIFI_DIRECT_GO_ENABLE", true));
        // The notification's own extras (Direct off) decide the stop, without waiting for
        // Settings.
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Settings' answer (GO on) leads on to the port forwarding.
        assertEquals(IPtablesConfigService.class.getName(), nextStarted().getComponent().getClassName());
        // Only the port-forwarding start follows; the GO value from the notification does not
        // start the dispatcher.
        assertNull(shadowOf(app).getNextStartedService());

        send(new Intent("com.android.settings.NOTIFY_WIFI_DIRECT_SETTINGS")
                .putExtra("WIFI_DIRECT_ENABLE", true).putExtra("WIFI_DIRECT_GO_ENABLE", true));
        assertEquals(DispatcherService.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsDecideWhatThePortForwardingIsGiven() {
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent param = nextStarted();
        assertTrue(param.getBooleanExtra("ACTIVE_WIFI", false));
        assertTrue(param.getBooleanExtra("GO_ENABLE", false));
        assertEquals(GO_IP, param.getStringExtra("DHCP"));
        // STATE, EACH_STATE and the three arrays are settings2's answer passed on unchanged; the
        // array checks compare contents, not identity.
        assertTrue(param.getBooleanExtra("STATE", false));
        assertArrayEquals(eachState, param.getBooleanArrayExtra("EACH_STATE"));
        assertArrayEquals(inputPort, param.getStringArrayExtra("INPUT_PORT"));
        assertArrayEquals(outputPort, param.getStringArrayExtra("OUTPUT_PORT"));
        assertArrayEquals(protocol, param.getStringArrayExtra("PROTOCOL"));

        go = false;
        send(new Intent("jp.co.velralio.advop.settings2.PORT_FORWARDING_CONFIG_CHANGE"));
        param = nextStarted();
        assertFalse(param.getBooleanExtra("ACTIVE_WIFI", true));
        // With Direct on but GO off, the test expects ACTIVE_WIFI false and no settings2 extras at
        // all.
        assertFalse(param.hasExtra("STATE"));

        // Direct off: Wi-Fi on with NAT state 1 (the code's fallback) takes settings2's path.
        direct = false;
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        param = nextStarted();
        assertTrue(param.getBooleanExtra("ACTIVE_WIFI", false));
        assertFalse(param.getBooleanExtra("GO_ENABLE", true));
        assertNull(param.getStringExtra("DHCP"));

        wifi.setWifiEnabled(false);
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Wi-Fi off with Direct off leaves no active path, so ACTIVE_WIFI is false.
        assertFalse(nextStarted().getBooleanExtra("ACTIVE_WIFI", true));

        // settings2 gives no answer: the forwarding is configured as off.
        direct = go = true;
        app.unregisterReceiver(settings2);
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        param = nextStarted();
        assertTrue(param.getBooleanExtra("ACTIVE_WIFI", false));
        // ACTIVE_WIFI stays true while STATE is false, so the service is still started but told to
        // forward nothing.
        assertFalse(param.getBooleanExtra("STATE", true));
    }

    @Test
    public void goConfigForwardsEachEnabledSafeEntry() throws Exception {
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        List<String> cmds = runPortForwarding();
        // The first five commands must be the flushes and the forwarding switch, in this exact
        // order, before any rule is added.
        assertEquals(FLUSHES, cmds.subList(0, FLUSHES.size()));
        // Worked case for entry 0 (input 8080, output 80, tcp): DNAT sends traffic to GO_IP port
        // 8080 on to USB0_IP:80, and SNAT rewrites replies from port 80 to GO_IP:8080. For the
        // range 9000:9010, --sport and --dport keep the colon, while --to uses 9000-9010.
        assertEquals(Arrays.asList(
                "iptables -t filter -P FORWARD DROP",
                "iptables -t raw -A PREROUTING -i p2p-p2p+ -d " + USB0_IP + " -j DROP",
                "iptables -A FORWARD -s " + USB0_IP + " -j ACCEPT",
                "iptables -A FORWARD -d " + USB0_IP + " -j ACCEPT",
                "echo 1 > /proc/sys/net/ipv4/ip_forward",
                "iptables -t nat -A POSTROUTING -o usb0 -j MASQUERADE",
                "iptables -t nat -A POSTROUTING -s " + USB0_IP + " -p tcp --sport 80 -j SNAT --to " + GO_IP + ":8080",
                "iptables -t nat -A PREROUTING -d " + GO_IP + " -p tcp --dport 8080 -j DNAT --to " + USB0_IP + ":80",
                "iptables -t nat -A POSTROUTING -s " + USB0_IP + " -p udp --sport 9000:9010 -j SNAT --to " + GO_IP + ":9000-9010",
                "iptables -t nat -A PREROUTING -d " + GO_IP + " -p udp --dport 9000:9010 -j DNAT --to " + USB0_IP + ":9000-9010",
                "exit"), cmds.subList(FLUSHES.size(), cmds.size()));
    }

    @Test
    public void wifiConfigForwardsBetweenWlan0AndItsAddress() throws Exception {
        direct = false;
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        List<String> cmds = runPortForwarding();
        assertTrue(cmds.contains("iptables -t raw -A PREROUTING -i wlan0 -d " + USB0_IP + " -j DROP"));
        assertTrue(cmds.contains("iptables -t nat -A PREROUTING -d 192.168.0.10 -p tcp --dport 8080 -j DNAT --to " + USB0_IP + ":80"));
    }

    @Test
    public void inactiveOrBrokenConfigsSendNoForwarding() throws Exception {
        direct = false;
        wifi.setWifiEnabled(false);
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        List<String> cmds = runPortForwarding();
        assertEquals(FLUSHES, cmds.subList(0, FLUSHES.size()));
        // An inactive configuration still flushes and switches forwarding off; after that only
        // "exit" is sent.
        assertEquals(Arrays.asList("exit"), cmds.subList(FLUSHES.size(), cmds.size()));

        // Arrays of unequal length leave the rules in force: nothing reaches the root shell.
        SU_LOG.delete();
        direct = true;
        // One protocol against four ports gives arrays of unequal length.
        protocol = new String[] {"tcp"};
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Robolectric.buildIntentService(IPtablesConfigService.class, nextStarted()).create().handleIntent();
        // No polling here: the check is that the log file was never created after the earlier
        // delete.
        assertFalse(SU_LOG.exists());
    }

    interface Answer {
        void fill(Bundle extras);
    }

    /** Another app's receiver that fills the result extras of an ordered broadcast. */
    private BroadcastReceiver answer(String action, Answer answer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the bundle if needed, so the answer reaches the
                // sender of the ordered broadcast.
                answer.fill(getResultExtras(true));
            }
        };
        app.registerReceiver(receiver, new IntentFilter(action));
        return receiver;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers this broadcast, and any ordered broadcasts the receiver sends in turn,
        // before the caller inspects started services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        // Fails the test at once when the receiver started nothing, instead of failing later on a
        // null intent.
        assertNotNull(started);
        return started;
    }

    /** Runs the IPtablesConfigService that the receiver started, and reads what the root shell got. */
    private List<String> runPortForwarding() throws Exception {
        Robolectric.buildIntentService(IPtablesConfigService.class, nextStarted()).create().handleIntent();
        // Polls up to 100 times, 50 ms apart (about 5 s), until the log ends with "exit\n". After
        // a timeout the lines read so far are still returned, so a later assertion reports the
        // shortfall.
        for (int i = 0; i < 100 && !(SU_LOG.exists() && new String(Files.readAllBytes(SU_LOG.toPath()),
                StandardCharsets.UTF_8).endsWith("exit\n")); i++) {
            Thread.sleep(50);
        }
        return Files.readAllLines(SU_LOG.toPath());
    }
}
