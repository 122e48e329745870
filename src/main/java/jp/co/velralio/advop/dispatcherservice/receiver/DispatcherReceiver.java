/*
 * Keeps DispatcherService and the port forwarding rules in step with the Wi-Fi Direct and Wi-Fi
 * state. Each broadcast either decides from Wi-Fi Direct flags whether DispatcherService runs, or
 * sends an ordered broadcast asking the settings application for its current values and lets a
 * result receiver act on the answer. Any unhandled action sends that query with a new
 * DispatcherReceiver as the final receiver, so the answer lands in the GET branch below. For port
 * forwarding, the chain runs WiFiCurrentSettingsReceiver, then getPortForwardingCurrentSetting,
 * then PortForwardingCurrentSettingReceiver, which hands everything to IPtablesConfigService. When
 * Wi-Fi cannot carry forwarding, the chain ends early by starting IPtablesConfigService with
 * ACTIVE_WIFI false.
 */
package jp.co.velralio.advop.dispatcherservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.velralio.advop.dispatcherservice.service.DispatcherService;
import jp.co.velralio.advop.dispatcherservice.service.IPtablesConfigService;

public class DispatcherReceiver extends BroadcastReceiver {

    private static final String TAG = "DPCH:" + DispatcherReceiver.class.getSimpleName();
    /**
     * The same action is the query sent to the settings application and the action this receiver
     * sees when it is the final receiver of that query; the answer is read from the result extras,
     * not the intent extras.
     */
    private static final String INTENT_GET_WIFI_DIRECT_SETTINGS_DETAIL = "com.android.settings.GET_WIFI_DIRECT_SETTINGS_DETAIL";
    private static final String INTENT_NOTIFY_WIFI_DIRECT_SETTINGS = "com.android.settings.NOTIFY_WIFI_DIRECT_SETTINGS";
    private static final String GET_WIFI_EXTRA_DIRECT_ENABLE = "WIFI_DIRECT_ENABLE";
    private static final String GET_WIFI_EXTRA_DIRECT_GO_ENABLE = "WIFI_DIRECT_GO_ENABLE";
    /**
     * Key of the address in the query result; it is read only when GO is enabled and is passed on
     * to IPtablesConfigService as DHCP.
     */
    private static final String GET_WIFI_EXTRA_DIRECT_DHCP_IP = "IP";

    /**
     * These keys are read from the notification intent's own extras, unlike the GET_ keys, which
     * are read from ordered-broadcast result extras.
     */
    private static final String NOTIFY_WIFI_EXTRA_DIRECT_ENABLE = "WIFI_DIRECT_ENABLE";
    private static final String NOTIFY_WIFI_EXTRA_DIRECT_GO_ENABLE = "WIFI_DIRECT_GO_ENABLE";

    /**
     * A change notification triggers a fresh Wi-Fi query, and the GET action is the query whose
     * result feeds IPtablesConfigService.
     */
    private static final String INTENT_PORT_FORWARDING_CONFIG_CHANGE = "jp.co.velralio.advop.settings2.PORT_FORWARDING_CONFIG_CHANGE";
    private static final String INTENT_GET_PORT_FORWARDING_CONFIG = "jp.co.velralio.advop.settings2.GET_PORT_FORWARDING_CONFIG";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive intent=" + intent.getAction());

        // getResultExtras(false) returns null when no receiver set result extras; both flags then
        // stay false and the service is stopped.
        if (INTENT_GET_WIFI_DIRECT_SETTINGS_DETAIL.equals(intent.getAction())) {
            boolean directEnable = false;
            boolean directGoEnable = false;
            Bundle resultBundle = getResultExtras(false);
            if (resultBundle == null) {
                Log.w(TAG, "resultBundle is null");
            } else {
                directEnable = resultBundle.getBoolean(GET_WIFI_EXTRA_DIRECT_ENABLE);
                directGoEnable = resultBundle.getBoolean(GET_WIFI_EXTRA_DIRECT_GO_ENABLE);
            }
            // The service runs only while both Wi-Fi Direct and its GO mode are on; any other
            // combination, including a missing answer, stops it.
            if (directEnable && directGoEnable) {
                Log.i(TAG, "startService");
                context.startService(new Intent(context, DispatcherService.class));
            } else {
                Log.i(TAG, "stopService");
                context.stopService(new Intent(context, DispatcherService.class));
            }
        } else if (INTENT_NOTIFY_WIFI_DIRECT_SETTINGS.equals(intent.getAction())) {
            // Here the flags come in the notification itself; an absent extra counts as false,
            // which stops the service.
            boolean directEnable = intent.getBooleanExtra(NOTIFY_WIFI_EXTRA_DIRECT_ENABLE, false);
            boolean directGoEnable = intent.getBooleanExtra(NOTIFY_WIFI_EXTRA_DIRECT_GO_ENABLE, false);
            if (directEnable && directGoEnable) {
                Log.i(TAG, "startService");
                context.startService(new Intent(context, DispatcherService.class));
            } else {
                Log.i(TAG, "stopService");
                context.stopService(new Intent(context, DispatcherService.class));
            }
            // Ask the settings application for the current Wi-Fi Direct settings.
            context.sendOrderedBroadcast(
                    new Intent(INTENT_GET_WIFI_DIRECT_SETTINGS_DETAIL),
                    null, new WiFiCurrentSettingsReceiver(), null, 0, null, null);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ||
                INTENT_PORT_FORWARDING_CONFIG_CHANGE.equals(intent.getAction())) {

            // Ask the settings application for the current Wi-Fi Direct settings.
            context.sendOrderedBroadcast(
                    new Intent(INTENT_GET_WIFI_DIRECT_SETTINGS_DETAIL),
                    null, new WiFiCurrentSettingsReceiver(), null, 0, null, null);

        } else {
            // Ask the settings application for the current Wi-Fi Direct settings.
            context.sendOrderedBroadcast(
                    new Intent(INTENT_GET_WIFI_DIRECT_SETTINGS_DETAIL),
                    null, new DispatcherReceiver(), null, 0, null, null);
        }
    }

    /**
     * Send broadcast to Setting(SettingApplication).
     * @param context
     */
    private void getPortForwardingCurrentSetting(Context context, boolean goEnable, String dhcp) {

        // goEnable and dhcp are stored in the result receiver because its onReceive runs later,
        // after the ordered broadcast has passed every receiver that may fill the result extras.
        context.sendOrderedBroadcast(
                new Intent(INTENT_GET_PORT_FORWARDING_CONFIG),
                null, new PortForwardingCurrentSettingReceiver(goEnable, dhcp), null, 0, null, null);
    }


    /**
     * Wi-Fi current settings receiver
     */
    class WiFiCurrentSettingsReceiver extends BroadcastReceiver {

        /**
         * Chooses one of three outcomes from the query result. Direct and GO on requests port
         * forwarding with goEnable true and the DHCP address. Direct on with GO off turns
         * forwarding off. Otherwise the plain Wi-Fi check requests forwarding with goEnable false
         * only when Wi-Fi is enabled and getNatState returns 1.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean directEnable = false;
            boolean directGoEnable = false;
            String dhcpIp = null;

            // A null bundle means no receiver answered; all flags stay false, so the plain Wi-Fi
            // check below decides.
            Bundle resultBundle = getResultExtras(false);
            if (resultBundle == null) {
                Log.w(TAG, "resultBundle is null");

            } else {
                directEnable = resultBundle.getBoolean(GET_WIFI_EXTRA_DIRECT_ENABLE, false);
                directGoEnable = resultBundle.getBoolean(GET_WIFI_EXTRA_DIRECT_GO_ENABLE, false);
                // Only used when GO enable
                if (directGoEnable) {
                    // dhcpIp stays null outside GO mode, so the plain Wi-Fi path always passes a
                    // null DHCP value on.
                    dhcpIp = resultBundle.getString(GET_WIFI_EXTRA_DIRECT_DHCP_IP);
                }
            }

            if (directEnable && directGoEnable) {
                Log.i(TAG, "WiFiCurrentSetting: WiFi Direct GO Enable");
                getPortForwardingCurrentSetting(context, true, dhcpIp);

            } else if (directEnable && !directGoEnable) {
                Log.i(TAG, "WiFiCurrentSetting: WiFi Direct Enable, WiFi Direct GO Disable");
                // Only ACTIVE_WIFI false is sent here; no port forwarding settings are fetched in
                // this case.
                Intent param = new Intent(context, IPtablesConfigService.class);
                param.putExtra("ACTIVE_WIFI", false);
                context.startService(param);

            } else {
                // get current status
                WifiManager wm = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                // getNatState returns 1 on any reflection failure, so on a device without that
                // method an enabled Wi-Fi still leads to a forwarding request.
                Integer natState = getNatState(context);
                if (wm.isWifiEnabled() && natState == 1) {
                    Log.i(TAG, "WiFiCurrentSetting: WiFi Enable, WiFi Direct Disable");
                    getPortForwardingCurrentSetting(context, false, dhcpIp);
                } else {
                    Log.i(TAG, "WiFiCurrentSetting: WiFi Disable");

                    Intent param = new Intent(context, IPtablesConfigService.class);
                    param.putExtra("ACTIVE_WIFI", false);
                    context.startService(param);
                }
            }

        }

    }

    /**
     * Port forwarding setting receiver
     */
    class PortForwardingCurrentSettingReceiver extends BroadcastReceiver {

        /**
         * Values captured when the query was sent; they are attached to the service intent
         * together with the fetched settings.
         */
        private final boolean goEnable;
        private final String dhcpIp;

        PortForwardingCurrentSettingReceiver(boolean goEnable, String dhcpIp) {
            this.goEnable = goEnable;
            this.dhcpIp = dhcpIp;
        }

        /**
         * Copies the fetched settings unchanged into the IPtablesConfigService intent; a key
         * missing from the result becomes a null array extra on that intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // With no answer from settings2 the extras are empty and the forwarding is turned off.
            Bundle result = getResultExtras(true);

            //get setting
            boolean state = result.getBoolean("STATE");
            Log.i(TAG, "PortforwardingSetting: state[" + state + "]");

            // 取得した設定値をサービスに渡す
            Intent param = new Intent(context, IPtablesConfigService.class);
            param.putExtra("STATE", state);
            param.putExtra("EACH_STATE", result.getBooleanArray("EACH_STATE"));
            param.putExtra("INPUT_PORT", result.getStringArray("INPUT_PORT"));
            param.putExtra("OUTPUT_PORT", result.getStringArray("OUTPUT_PORT"));
            param.putExtra("PROTOCOL", result.getStringArray("PROTOCOL"));
            // ACTIVE_WIFI is always true on this path, unlike the early exits in
            // WiFiCurrentSettingsReceiver; GO_ENABLE tells the service whether the Wi-Fi Direct
            // path or the plain Wi-Fi path led here.
            param.putExtra("ACTIVE_WIFI", true);
            param.putExtra("GO_ENABLE", goEnable);
            param.putExtra("DHCP", dhcpIp);
            context.startService(param);
        }
    }

    // Falls back to 1 when the NAT state cannot be read through reflection.
    private Integer getNatState(Context context) {
        Integer ret;
        // The method is looked up by name on the runtime class of whatever the ethernet system
        // service returns, invoked with no arguments, and its result is cast to Integer; every
        // lookup or invoke failure is logged and ends in the fallback.
        Object ethernetManager = context.getSystemService("ethernet");
        Method getNatStateMethod;
        try {
            getNatStateMethod = ethernetManager.getClass().getMethod(
                    "getNatState");
        } catch (SecurityException e) {
            e.printStackTrace();
            return 1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 1;
        }
        try {
            ret = (Integer) getNatStateMethod.invoke(ethernetManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 1;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return 1;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return 1;
        }
        Log.d(TAG, "getNatState ret=" + ret);
        return ret;
    }
}
