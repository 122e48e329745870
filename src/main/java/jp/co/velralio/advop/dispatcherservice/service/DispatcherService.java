/*
 * Runs a long-lived started service that keeps one DispatcherServer instance alive and starts or
 * stops it in reply to ordered broadcasts. onCreate registers MyReceiver for six actions and then
 * starts the server, and onDestroy undoes both. The inner receiver either vetoes a request or lets
 * it pass, depending on the server's isConnecting() result. It can also stop the whole service or
 * start the server again. The server field is the shared state: null means no server is running,
 * and startServer/stopServer test it so that only one instance exists at a time.
 */
package jp.co.velralio.advop.dispatcherservice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import jp.co.velralio.advop.dispatcherservice.server.DispatcherServer;

public class DispatcherService extends Service {

    private static final String TAG = "DPCH:" + DispatcherService.class.getSimpleName();

    /**
     * Null whenever no server is running; startServer and stopServer both test it, so repeated
     * calls to either are harmless.
     */
    private DispatcherServer server;
    private MyReceiver receiver;

    @Override
    public IBinder onBind(Intent intent){
        Log.i(TAG, "onBind");
        // Returning null means clients cannot bind; the service is only used in started mode
        // through onStartCommand.
        return null;
    }

    @Override
    public void onCreate(){
        Log.i(TAG, "onCreate");
        super.onCreate();

        receiver = new MyReceiver();

        // The receiver is registered before the server starts, so a refusal or stop broadcast is
        // handled from the moment the server exists; the inner class's private action names are
        // readable here because they belong to the enclosing class.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyReceiver.APPLI_OFFLINE_ASK);
        filter.addAction(MyReceiver.APPLI_OFFLINE_RESULT);

        filter.addAction(MyReceiver.NETWORK_DISCONNECT_CONFIRM);
        filter.addAction(MyReceiver.PANEL_STATE_ASK);
        filter.addAction(MyReceiver.PANEL_STATE_RESULT);
        filter.addAction(MyReceiver.SUPPRESS_ASK);
        registerReceiver(receiver, filter);

        startServer();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // START_STICKY makes the system recreate a killed service, which runs onCreate again and
        // so starts a new server.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // The server is stopped before the receiver is unregistered, so no broadcast can call
        // startServer after the server is gone.
        stopServer();
        unregisterReceiver(receiver);
    }

    private void startServer(){
        if(server == null){
            Log.i(TAG, "server start.");
            server = new DispatcherServer(getApplicationContext());
            server.start();
        }
    }

    private void stopServer(){
        if(server != null){
            Log.i(TAG, "server stop.");
            // The server is stopped only by interrupting it; clearing the field lets a later
            // startServer call create a fresh instance.
            server.interrupt();
            server = null;
        }
    }

    /**
     * Declared as a non-static inner class so it can call stopSelf, startServer and the result
     * methods on the enclosing service and read its server field.
     */
    public class MyReceiver extends BroadcastReceiver {
        private static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
        private static final String EXTRA_KEY_MODE = "MODE";
        public static final int APLI_ONLINE = 0;
        public static final int APLI_OFFLINE = 1;
        public static final int APLI_OFFLINE_PLUS = 2;
        public static final int APLI_OFFLINE_SYS = 3;

        private static final String NETWORK_DISCONNECT_CONFIRM =
                "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";

        private static final String PANEL_STATE_RESULT =
                "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
        private static final String EXTRA_KEY_PANEL_STATE = "PANEL_STATE";
        public static final int LCD_ON = 0;
        public static final int LCD_OFF = 1;
        public static final int LCD_SLEEP = 2;

        private static final String PANEL_STATE_ASK =
                "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
        private static final String EXTRA_KEY_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

        private static final String APPLI_OFFLINE_ASK =
                "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";
        private static final String APPLI_OFFLINE_RESULT =
                "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive:" + intent.getAction());

            // stopSelf leads to onDestroy, which stops the server and unregisters this receiver.
            if (SUPPRESS_ASK.equals(intent.getAction())) {
                stopSelf();

            } else if (NETWORK_DISCONNECT_CONFIRM.equals(intent.getAction())) {
                stopSelf();

            } else if (PANEL_STATE_ASK.equals(intent.getAction())) {
                panelStateAsk(intent);

            } else if (PANEL_STATE_RESULT.equals(intent.getAction())) {
                panelStateResult(intent);

            } else if (APPLI_OFFLINE_ASK.equals(intent.getAction())) {
                appliOfflineAsk(intent);

            } else if (APPLI_OFFLINE_RESULT.equals(intent.getAction())) {
                appliOfflineResult(intent);
            }
        }

        /**
         * Vetoes only the MODE 3 (APLI_OFFLINE_SYS) request, and only while the server reports a
         * connection; for example, MODE=3 while connecting is aborted, while MODE=1 passes.
         */
        private void appliOfflineAsk(Intent intent){
            Bundle bundle = intent.getExtras();

            final int kind = bundle.getInt(EXTRA_KEY_MODE);
            Log.i(TAG, " MODE=" + kind);

            if(kind == APLI_OFFLINE_SYS
                    && server != null && server.isConnecting()){
                Log.i(TAG, "Appli Offline NG");
                // getResultExtras(true) creates the result bundle if none exists yet, so the
                // refusing package name is carried on through the ordered broadcast.
                Bundle extras = getResultExtras(true);
                extras.putString(EXTRA_KEY_RESPONCE_APPLI_NAME, getPackageName());

                // abortBroadcast stops this ordered broadcast from reaching any lower-priority
                // receiver, which is how the refusal is signalled.
                abortBroadcast();
            }else{
                Log.i(TAG, "Appli Offline OK");
            }
        }

        private void appliOfflineResult(Intent intent){
            Bundle bundle = intent.getExtras();

            final int kind = bundle.getInt(EXTRA_KEY_MODE);
            Log.i(TAG, " MODE=" + kind);

            // MODE 3 stops the service; any other value, such as 0, 1 or 2, calls startServer,
            // which does nothing if a server is already running.
            if(kind == APLI_OFFLINE_SYS){
                stopSelf();
            }else{
                startServer();
            }
        }

        private void panelStateAsk(Intent intent){
            Bundle bundle = intent.getExtras();

            final int panelState = bundle.getInt(EXTRA_KEY_PANEL_STATE);
            Log.i(TAG, " PANEL_STATE=" + panelState);

            // Only LCD_SLEEP can be refused; LCD_ON and LCD_OFF always pass through.
            if(panelState != LCD_SLEEP){
                Log.i(TAG, "Panel off OK");

            }else if(server != null && server.isConnecting()){
                // Refuse sleep while the server holds a connection
                Log.i(TAG, "Panel off NG");
                Bundle extras = getResultExtras(true);
                extras.putString(EXTRA_KEY_RESPONCE_APPLI_NAME, getPackageName());

                abortBroadcast();
            }else{
                Log.i(TAG, "Panel off OK");
            }

        }

        private void panelStateResult(Intent intent){
            Bundle bundle = intent.getExtras();

            final int panelState = bundle.getInt(EXTRA_KEY_PANEL_STATE);
            Log.i(TAG, " PANEL_STATE=" + panelState);

            // Sleep stops the whole service; any other panel state restarts the server if it is
            // not running.
            if(panelState == LCD_SLEEP){
                stopSelf();
            }else{
                startServer();
            }
        }
    }
}
