/*
 * Tests WebSocketUtils.websocket against a local echo server built on Java-WebSocket. A text sent
 * through the returned java.net.http WebSocket must come back to the listener passed in, and
 * connecting to a port with nothing listening must throw CompletionException from the call itself.
 * The server reports readiness through a future, so the client connects only once the server has
 * bound its port. Each server is stopped in a finally block so a failed assertion does not leave
 * it running.
 */
package io.github.tordavia.core.utils;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.TestSocketUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class WebSocketUtilsTests {

    /** 回显收到的文本 */
    static class EchoServer extends WebSocketServer {

        /**
         * Completed by onStart, or failed by onError if binding fails; errors after start leave an
         * already completed future unchanged.
         */
        final CompletableFuture<Void> started = new CompletableFuture<>();

        EchoServer(int port) {
            super(new InetSocketAddress("localhost", port));
        }

        @Override
        public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(org.java_websocket.WebSocket conn, String message) {
            // Sends the text back unchanged to the connection it came from.
            conn.send(message);
        }

        @Override
        public void onError(org.java_websocket.WebSocket conn, Exception ex) {
            started.completeExceptionally(ex);
        }

        @Override
        public void onStart() {
            started.complete(null);
        }
    }

    @Test
    void listenerReceivesEcho() throws Exception {
        int port = TestSocketUtils.findAvailableTcpPort();
        EchoServer server = new EchoServer(port);
        server.start();
        try {
            // Waits at most 10 seconds, throwing if the server failed to start or never did.
            server.started.get(10, TimeUnit.SECONDS);
            CompletableFuture<String> echo = new CompletableFuture<>();
            WebSocket webSocket = WebSocketUtils.websocket(URI.create("ws://localhost:" + port), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    echo.complete(data.toString());
                    // Null tells the client the data may be reclaimed at once; the default onOpen
                    // requests one message, which is enough for the single echo.
                    return null;
                }
            });
            // join blocks until the frame has been sent, and the echo is then awaited separately.
            webSocket.sendText("你好", true).join();
            assertThat(echo.get(10, TimeUnit.SECONDS)).isEqualTo("你好");
        } finally {
            server.stop();
        }
    }

    @Test
    void refusedConnectionEndsInCompletionException() {
        // A port found free just now, so the connection attempt is refused.
        URI uri = URI.create("ws://localhost:" + TestSocketUtils.findAvailableTcpPort());
        // The failure is expected as a thrown CompletionException rather than as a returned failed
        // future.
        assertThatThrownBy(() -> WebSocketUtils.websocket(uri, new WebSocket.Listener() {
        })).isInstanceOf(CompletionException.class);
    }

}
