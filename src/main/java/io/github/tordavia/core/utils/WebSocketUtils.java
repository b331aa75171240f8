/*
 * Builds one HttpClient when the class loads, running its async work on virtual threads prefixed
 * "websocket-client-", and every connection or builder handed out shares it.
 */
package io.github.tordavia.core.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;

import org.springframework.boot.task.SimpleAsyncTaskExecutorBuilder;

/**
 * websocket
 *
 */
public class WebSocketUtils {

    private static final HttpClient httpClient;

    static {
        var executor = new SimpleAsyncTaskExecutorBuilder().virtualThreads(true).threadNamePrefix("websocket-client-").build();
        httpClient = HttpClient.newBuilder().executor(executor).build();
    }

    /**
     * Blocks the caller until the handshake finishes; join throws CompletionException if
     * connecting fails or exceeds 30 seconds.
     */
    public static WebSocket websocket(URI uri, WebSocket.Listener listener){
        return httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .buildAsync(uri, listener).join();
    }

    /**
     * Unlike websocket, no connect timeout is preset.
     */
    public static WebSocket.Builder builder(){
        return httpClient.newWebSocketBuilder();
    }

}
