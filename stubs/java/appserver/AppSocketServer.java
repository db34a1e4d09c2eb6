/*
 * Small working replacement of the app's own server, run on this machine by the start command and
 * the tests: its socket part (ws://127.0.0.1:8087/?email=...). Every event goes to AppServer.
 */
package appserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class AppSocketServer extends WebSocketServer {
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private volatile Exception mStartError;

    AppSocketServer(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    /** True once the server listens; false when binding failed or took too long. */
    boolean awaitStart() throws InterruptedException {
        return mStarted.await(5, TimeUnit.SECONDS) && mStartError == null;
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        AppServer.socketOpened(conn, emailOf(handshake.getResourceDescriptor()));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        AppServer.socketMessage(conn, message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        AppServer.socketClosed(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            mStartError = ex;
            mStarted.countDown();
        }
    }

    /** The email query parameter of a resource such as "/?email=alice%40example.com", or null. */
    static String emailOf(String resource) {
        int q = resource == null ? -1 : resource.indexOf('?');
        if (q < 0) return null;
        for (String pair : resource.substring(q + 1).split("&")) {
            if (pair.startsWith("email=")) {
                try {
                    return URLDecoder.decode(pair.substring(6), "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
