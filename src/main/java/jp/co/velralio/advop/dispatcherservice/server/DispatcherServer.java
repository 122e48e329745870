/*
 * Runs a TCP server on port 49301 that handles one client at a time on its own thread. Each client
 * sends one JSON line naming a service. The server broadcasts an ordered request to start that
 * service and blocks until the broadcast's final receiver reports a result code and port. It then
 * writes those back as JSON and closes the connection. interrupt closes the listening and client
 * sockets so that a blocked accept or read returns and the loop in run ends, and isConnecting
 * reports whether a client is being handled.
 */
package jp.co.velralio.advop.dispatcherservice.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.velralio.advop.dispatcherservice.resource.Request;
import jp.co.velralio.advop.dispatcherservice.resource.Response;
import jp.co.velralio.advop.dispatcherservice.service.DispatcherService;
import jp.co.velralio.advop.dispatcherservice.util.Util;

/**
 * Server thread class.
 */
public class DispatcherServer extends Thread {

    private static final String TAG = "DPCH:" + DispatcherService.class.getSimpleName();
    private static final int PORT = 49301;
    private final Context context;
    private final Gson gson;
    /**
     * True from a successful accept until that connection's cleanup in the finally block of
     * accept.
     */
    private final AtomicBoolean isConnecting;

    private ServerSocket serverSocket;
    /**
     * The current client socket is kept in a field so interrupt can close it from another thread;
     * it is null between connections.
     */
    private Socket socket;


    public DispatcherServer(Context context) {
        this.context = context;
        this.gson = new Gson();
        this.isConnecting = new AtomicBoolean(false);
    }

    public boolean isConnecting() {
        return isConnecting.get();
    }

    /**
     * Setting the interrupt flag alone does not wake a blocking accept or socket read, so the
     * sockets are closed too; close failures are ignored because the thread is stopping anyway.
     */
    @Override
    public void interrupt() {
        Log.i(TAG, "interrupt");
        super.interrupt();
        try {
            if (serverSocket != null) {
                Log.i(TAG, "ServerSocket#close");
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        try {
            if (socket != null) {
                Log.i(TAG, "Socket#close");
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "run");
        try {
            serverSocket = new ServerSocket(PORT);
            Log.i(TAG, "listen:" + PORT);
            // A new client waits until the previous one has finished, including the wait for the
            // broadcast result.
            while (!isInterrupted()) {
                accept();
            }
            serverSocket.close();
        } catch (IOException e) {
            Log.w(TAG, "ServerSocket error.", e);
        }
    }

    private void accept() {
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            Log.i(TAG, "accept");
            socket = serverSocket.accept();
            isConnecting.set(true);
            // A read that waits more than 10 seconds throws SocketTimeoutException, an
            // IOException, which ends the connection without a reply.
            socket.setSoTimeout(10000);
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            String serviceName;
            try {
                // Only the first line is read, with a limit of 1024 passed to
                // Util.readLimitedLine; malformed JSON is answered with FAIL_ILLEGAL_REQUEST and
                // port 0.
                serviceName = getServiceName(br);
            } catch (JsonSyntaxException e) {
                Log.w(TAG, "Request error.", e);
                response(bw, Response.FAIL_ILLEGAL_REQUEST, 0);
                return;
            }
            // null comes from a request without a service_name key and the empty string from a
            // request Gson parsed to null; both are rejected alike.
            if (serviceName == null || serviceName.equals("")) {
                Log.w(TAG, "Request error. serviceName=" + serviceName);
                response(bw, Response.FAIL_ILLEGAL_REQUEST, 0);
                return;
            }
            // サービス起動を依頼し、応答を待つ
            CountDownLatch latch = new CountDownLatch(1);
            StartServiceReceiver r = new StartServiceReceiver(latch);
            // The client's IP address travels with the request as the ip extra.
            startService(serviceName, socket.getInetAddress().getHostAddress(), r);
            Log.i(TAG, "CountDownLatch#await start:" + latch.getCount());
            latch.await();
            Log.i(TAG, "CountDownLatch#await end:" + latch.getCount());
            // The reply is only buffered here; it reaches the client when closeStream flushes and
            // closes the writer in the finally block.
            response(bw, r.getResult(), r.getPort());
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
            // await cleared the interrupt flag when it threw; calling interrupt sets it again and
            // closes the sockets, so the loop in run stops.
            interrupt();
        } finally {
            // The writer is closed before the socket so that the buffered reply is flushed first;
            // socket is reset to null so interrupt will not touch a finished connection.
            closeStream(bw);
            closeStream(br);
            closeSocket(socket);
            isConnecting.set(false);
            socket = null;
        }
    }

    private void closeStream(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private void closeSocket(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private String getServiceName(BufferedReader br) throws IOException, JsonSyntaxException {
        String str = Util.readLimitedLine(br, 1024);
        Log.i(TAG, "request=" + str);
        Request request;

        // For example, {"service_name":"x"} yields "x", a JSON object without that key yields
        // null, and an empty line makes Gson return null, which yields "".
        request = gson.fromJson(str, Request.class);
        String serviceName;
        if (request != null) {
            serviceName = request.getServiceName();
        } else {
            serviceName = "";
        }
        Log.i(TAG, "service_name=" + serviceName);
        return serviceName;
    }

    private void response(BufferedWriter bw, int result, int port) throws IOException {
        Response r = new Response();
        r.setResult(result);
        r.setPort(port);
        String str = gson.toJson(r);
        Log.i(TAG, "response=" + str);
        bw.write(str);
    }

    /**
     * The initial result extras hold FAIL_NON_SERVICE and port 0, so if no receiver changes them
     * the client is told there is no such service; FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in
     * stopped applications get the request too.
     */
    private void startService(String serviceName, String ip, BroadcastReceiver r) {
        Log.i(TAG, "sendOrderedBroadcast");
        Log.i(TAG, "  service_name=" + serviceName);
        Intent intent = new Intent(StartServiceReceiver.INTENT_REQUEST_TO_START_SERVICE);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(StartServiceReceiver.EXTRA_KEY_SERVICE_NAME, serviceName);
        intent.putExtra(StartServiceReceiver.EXTRA_KEY_IP, ip);
        Bundle bundle = new Bundle();
        bundle.putInt(StartServiceReceiver.EXTRA_KEY_RESULT, Response.FAIL_NON_SERVICE);
        bundle.putInt(StartServiceReceiver.EXTRA_KEY_PORT, 0);
        context.sendOrderedBroadcast(intent, null, r, null, 0, null, bundle);
    }

    /**
     * The final receiver of one start request copies the result extras into its fields and
     * releases the latch the server thread waits on; its getters throw IllegalStateException until
     * onReceive has run.
     */
    private class StartServiceReceiver extends BroadcastReceiver {
        public static final String INTENT_REQUEST_TO_START_SERVICE = "jp.co.velralio.advop.dispatcherservice.REQUEST_TO_START_SERVICE";
        public static final String EXTRA_KEY_SERVICE_NAME = "service_name";
        public static final String EXTRA_KEY_IP = "ip";
        public static final String EXTRA_KEY_RESULT = "result";
        public static final String EXTRA_KEY_PORT = "port";
        private int result;
        private int port;
        private CountDownLatch latch;
        private boolean isInitialized;

        public StartServiceReceiver(CountDownLatch latch) {
            this.latch = latch;
        }

        public synchronized int getResult() {
            if (!isInitialized) {
                throw new IllegalStateException("not initialize.");
            }
            return result;
        }

        public synchronized int getPort() {
            if (!isInitialized) {
                throw new IllegalStateException("not initialize.");
            }
            return port;
        }

        private synchronized void setResult(int result) {
            this.result = result;
        }

        private synchronized void setPort(int port) {
            this.port = port;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive:" + intent.getAction());
            // If a receiver cleared the result extras, getResultExtras(true) still gives a bundle,
            // and both values read as 0, the same as OK with port 0.
            Bundle extra = getResultExtras(true);
            setResult(extra.getInt(EXTRA_KEY_RESULT));
            setPort(extra.getInt(EXTRA_KEY_PORT));
            Log.i(TAG, "  result=" + extra.getInt(EXTRA_KEY_RESULT));
            Log.i(TAG, "  port  =" + extra.getInt(EXTRA_KEY_PORT));
            // The flag is set after both values and before countDown, so the server thread never
            // reads a half-filled result; the synchronized methods make the values visible across
            // threads.
            synchronized (this) {
                isInitialized = true;
            }
            latch.countDown();
            Log.i(TAG, "CountDownLatch#countDown:" + latch.getCount());
        }
    }
}
