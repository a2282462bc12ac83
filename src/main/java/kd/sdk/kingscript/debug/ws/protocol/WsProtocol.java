/*
 * Owns one Jetty WebSocketClient and one WsSocket for a debug id and URL. The constructor sets the
 * timeouts. connect starts the client, issues the upgrade request and blocks until the socket
 * reports the connection. send refuses to run once close has been called, and close runs at most
 * once.
 */
package kd.sdk.kingscript.debug.ws.protocol;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.kingscript.debug.config.DebugConfig;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.ThreadUtil;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;

class WsProtocol {
	protected static final Logger logger = Logs.getLogger();

	private final String debugId;
	private final String wsUrl;
	private WebSocketClient client;
	private WsSocket socket;
	private final AtomicBoolean closed = new AtomicBoolean();

	public WsProtocol(String debugId, String wsUrl, PushMessageHandler pushMessageHandler) {
		this.debugId = debugId;
		this.wsUrl = wsUrl;
        client = new WebSocketClient();
        long ts = DebugConfig.getTimeout();
		// The idle timeout equals DebugConfig.getTimeout() and the async write timeout is half of
		// it, e.g. 60000 gives 30000.
		client.setMaxIdleTimeout(ts);
		client.setAsyncWriteTimeout(ts / 2);
		client.setStopTimeout(5000L);

		socket = new WsSocket(pushMessageHandler);
	}

	public void connect() {
		try {
			client.start();
			ClientUpgradeRequest request = new ClientUpgradeRequest();
			logger.info("[" + debugId + "] WebSocketClient Connecting to: " + wsUrl);
			client.connect(socket, new URI(wsUrl), request);
			socket.awaitConnect();
		} catch (Throwable t) {
			// Any failure, such as a malformed URI or the timeout from awaitConnect, is rethrown
			// through ScriptException.asRuntime.
			throw ScriptException.asRuntime(t);
		}
	}

	public void send(String... messages) {
		ensureConnect();
		socket.sendMessage(messages);
	}

	public void close() {
		if (closed.compareAndSet(false, true)) {
			// Stopping runs off the caller's thread; the finally block closes the socket whether
			// or not client.stop succeeds.
			ThreadUtil.start(() -> {
				try {
					logger.info("[" + debugId + "] WebSocketClient Closing from: " + wsUrl);
					client.stop();
				} catch (Throwable e) {
				} finally {
					socket.close();
				}
			});
		}
	}

	private void ensureConnect() {
		if (closed.get()) {
			throw new ScriptException("[" + debugId + "] WsProtocol closed: " + wsUrl);
		}
	}
}
