/*
 * Runs the app by hand on a simulated device rather than checking anything. It first fakes the
 * device: Wi-Fi with an address, the usb0 DHCP server property and an ethernet binder. It then
 * registers receivers that answer the app's ordered broadcasts as Settings, settings2 and a
 * serving app would. It delivers the boot and connectivity broadcasts. It then loops, turning the
 * main looper and acting out the system's part: it runs each started IPtablesConfigService once,
 * keeps at most one live DispatcherService, and destroys that service when it is stopped from
 * outside or stops itself.
 */
package jp.co.velralio.advop.dispatcherservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.IEthernetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import jp.co.velralio.advop.dispatcherservice.service.DispatcherService;
import jp.co.velralio.advop.dispatcherservice.service.IPtablesConfigService;

/**
 * The start example: plays the host's part (the device, the other apps on it and the system's
 * running of services) around the app, under Robolectric. Run with {@code mvn -q test -Dtest=DeviceRun},
 * for {@code -Dseconds=N} seconds when given, else until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    /** The service name that the example app answers, with result 0 and this port. */
    static final String SERVICE_NAME = "sample";
    /**
     * Any client that asks for SERVICE_NAME gets this port; any other name gets no result extras
     * from this receiver.
     */
    static final int SERVICE_PORT = 50000;

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to the console so the run can be watched.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The device: Wi-Fi on with an address, the usb0 DHCP server address, an "ethernet" service.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // WifiInfo is built through reflection because its no-argument constructor is not public
        // API.
        WifiInfo info = WifiInfo.class.getConstructor().newInstance();
        info.setInetAddress(InetAddress.getByName("192.168.0.10"));
        shadowOf(wm).setConnectionInfo(info);
        ShadowSystemProperties.override("dhcp.usb0.server", "192.168.42.129");
        // A default IEthernetManager stub, so that a lookup of the "ethernet" service finds a
        // binder instead of nothing.
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, new IEthernetManager.Default());

        // The other apps: Settings, settings2 and an app that serves SERVICE_NAME.
        answer(app, "com.android.settings.GET_WIFI_DIRECT_SETTINGS_DETAIL", (extras, intent) -> {
            extras.putBoolean("WIFI_DIRECT_ENABLE", true);
            extras.putBoolean("WIFI_DIRECT_GO_ENABLE", true);
            extras.putString("IP", "192.168.49.1");
        });
        answer(app, "jp.co.velralio.advop.settings2.GET_PORT_FORWARDING_CONFIG", (extras, intent) -> {
            extras.putBoolean("STATE", true);
            extras.putBooleanArray("EACH_STATE", new boolean[] {true, true});
            // The arrays are read index by index: entry 0 maps input 8080 to output 80 over tcp,
            // and entry 1 maps the range 9000:9010 onto itself over udp.
            extras.putStringArray("INPUT_PORT", new String[] {"8080", "9000:9010"});
            extras.putStringArray("OUTPUT_PORT", new String[] {"80", "9000:9010"});
            extras.putStringArray("PROTOCOL", new String[] {"tcp", "udp"});
        });
        answer(app, "jp.co.velralio.advop.dispatcherservice.REQUEST_TO_START_SERVICE", (extras, intent) -> {
            if (SERVICE_NAME.equals(intent.getStringExtra("service_name"))) {
                extras.putInt("result", 0);
                extras.putInt("port", SERVICE_PORT);
            }
        });

        // One at a time: Robolectric keeps one pending result per receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling here delivers the boot broadcast, and the ordered broadcasts it leads to, before
        // the connectivity broadcast is queued. The connectivity broadcast itself is delivered by
        // the first idle in the loop.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));

        // The system's running of services, and the main looper, until stopped or for -Dseconds.
        long seconds = Long.getLong("seconds", 0);
        // With no -Dseconds, or with 0, the end is Long.MAX_VALUE and the loop never ends;
        // -Dseconds=5 ends it about 5000 ms after this line.
        long end = seconds > 0 ? System.currentTimeMillis() + 1000L * seconds : Long.MAX_VALUE;
        ServiceController<DispatcherService> dispatcher = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // getNextStartedService consumes each start request, so every request is handled
            // exactly once per turn of the loop.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(IPtablesConfigService.class.getName())) {
                    // Each port-forwarding request gets a fresh IntentService that handles the
                    // intent once and is destroyed, in the way the system runs an IntentService.
                    Robolectric.buildIntentService(IPtablesConfigService.class, started)
                            .create().handleIntent().destroy();
                } else if (dispatcher == null) {
                    // Later start requests are dropped while a dispatcher is live, so its server
                    // is never created twice; startCommand passes flags 0 and start id 1.
                    dispatcher = Robolectric.buildService(DispatcherService.class, started).create().startCommand(0, 1);
                }
            }
            Service running = dispatcher == null ? null : dispatcher.get();
            // Either an outside stopService, seen as a consumed stopped intent, or the service's
            // own stopSelf ends it. The controller is then set to null so that the next start
            // request builds a fresh instance.
            if (running != null && (shadowOf(app).getNextStoppedService() != null
                    || shadowOf(running).isStoppedBySelf())) {
                dispatcher.destroy();
                dispatcher = null;
            }
            // The pause keeps the loop from spinning and gives other threads time between turns.
            Thread.sleep(20);
        }
    }

    /**
     * The callback a fake app uses to fill in its answer; it also gets the intent, so it can look
     * at request extras such as service_name.
     */
    interface Answer {
        void fill(Bundle extras, Intent intent);
    }

    /** Registers another app's receiver that fills the result extras of an ordered broadcast. */
    static void answer(Context context, String action, Answer answer) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle when none exists yet, so the
                // filled extras travel back with the ordered broadcast.
                answer.fill(getResultExtras(true), intent);
            }
        }, new IntentFilter(action));
    }
}
