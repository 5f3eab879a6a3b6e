/*
 * Keeps one shared WebSocket to the server's /ws endpoint and passes incoming chat messages and
 * WebRTC signals to registered callbacks. connect opens the socket and turns on reconnection.
 * onClosed or onFailure then queue a retry on a main-thread Handler with a doubling delay, which
 * onOpen resets. Signals received for each chat room are buffered for drainPendingSignals, and
 * signals sent while disconnected are queued and flushed on the next onOpen. disconnect stops
 * retries and empties both buffers.
 */
package com.melravel.lms.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * WebSocket manager for real-time chat using OkHttp WebSocket.
 * 
 * Handles connection management, reconnection, and message sending/receiving.
 */
public final class ChatWebSocketManager {
    private static final String TAG = "ChatWebSocket";
    /**
     * Published under the Companion's lock. Because it is volatile, the unlocked first read in
     * getInstance sees a fully constructed manager.
     */
    private static volatile ChatWebSocketManager instance;
    
    public static final Companion Companion = new Companion();

    /**
     * Only the first call's arguments take effect; later calls return the existing manager
     * whatever client or URL they pass.
     */
    public static ChatWebSocketManager getInstance(OkHttpClient okHttpClient, String serverUrl) {
        return Companion.getInstance(okHttpClient, serverUrl);
    }
    
    public static final class Companion {
        private Companion() {
        }
        
        /**
         * Returns null until the two-argument getInstance has created the manager.
         */
        public final ChatWebSocketManager getInstance() {
            return instance;
        }
        
        /**
         * Double-checked locking: once the instance exists, the unlocked read skips
         * synchronization, and the re-read inside the lock stops two threads that both saw null
         * from creating two managers.
         */
        public final ChatWebSocketManager getInstance(OkHttpClient okHttpClient, String serverUrl) {
            ChatWebSocketManager localInstance = instance;
            if (localInstance == null) {
                synchronized (this) {
                    ChatWebSocketManager current = ChatWebSocketManager.instance;
                    if (current == null) {
                        current = new ChatWebSocketManager(okHttpClient, serverUrl);
                        ChatWebSocketManager.instance = current;
                    }
                    localInstance = current;
                }
            }
            return localInstance;
        }
    }
    
    private final OkHttpClient client;
    private final String serverUrl;
    /**
     * Set by connect and by onOpen, and cleared by disconnect. joinChatroom and sendWebRtcSignal
     * send nothing while it is null.
     */
    private WebSocket webSocket;
    /** The listener of the socket that connect() opened last; an older socket's callbacks are ignored. */
    private WebSocketListener activeListener;
    /**
     * True only from onOpen until onClosed, onFailure or disconnect; sendWebRtcSignal queues
     * instead of sending while it is false.
     */
    private boolean isConnected;
    /**
     * Guards connect against opening a second socket while a handshake is still in flight.
     */
    private boolean isConnecting;
    /**
     * Set by connect and cleared by disconnect. Both retry paths check it, so a retry posted
     * before disconnect does nothing.
     */
    private boolean shouldReconnect;
    /**
     * Delay in milliseconds before the next retry: it starts at 1000, doubles with each scheduled
     * retry up to 30000, and returns to 1000 on open.
     */
    private long reconnectDelay;
    private final long maxReconnectDelay;
    private final Set<Function1<ChatMessage, Unit>> messageListeners;
    private final Set<Function1<JSONObject, Unit>> signalListeners;
    private final Set<Function0<Unit>> connectListeners;
    private final Set<Function0<Unit>> disconnectListeners;
    private final Runnable reconnectRunnable;
    private final Handler handler;
    private final Map<Integer, List<JSONObject>> pendingSignals;
    private final int maxPendingPerRoom;
    /**
     * Pairs of room id and payload sent while disconnected, oldest first, capped at
     * maxPendingOutgoing by dropping the oldest.
     */
    private final List<Pair<Integer, JSONObject>> pendingOutgoing;
    private final int maxPendingOutgoing;

    public ChatWebSocketManager(OkHttpClient okHttpClient, String serverUrl) {
        this.serverUrl = serverUrl;
        // Building from newBuilder leaves the caller's client unchanged while keeping its other
        // settings.
        OkHttpClient.Builder clientBuilder = okHttpClient.newBuilder();
        // 30-second interval on the copied client builder
        clientBuilder.pingInterval(30L, TimeUnit.SECONDS);
        this.client = clientBuilder.build();
        this.reconnectDelay = 1000L;
        this.maxReconnectDelay = 30000L;
        // Screens change the listeners on the main thread while the socket thread runs them.
        this.messageListeners = new CopyOnWriteArraySet<>();
        this.signalListeners = new CopyOnWriteArraySet<>();
        this.connectListeners = new CopyOnWriteArraySet<>();
        this.disconnectListeners = new CopyOnWriteArraySet<>();
        // One Runnable instance is kept so that disconnect can cancel a pending retry with
        // removeCallbacks.
        this.reconnectRunnable = () -> runReconnect(this);
        // Retries are posted to the main looper, so a delayed connect runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingSignals = Collections.synchronizedMap(new LinkedHashMap<>());
        this.maxPendingPerRoom = 20;
        this.pendingOutgoing = Collections.synchronizedList(new ArrayList<>());
        this.maxPendingOutgoing = 20;
    }

    public static void runReconnect(ChatWebSocketManager manager) {
        // Checks shouldReconnect again when the delayed retry fires. connect sets the flag back to
        // true itself, so without this check a retry posted before disconnect would reopen the
        // socket.
        if (manager.shouldReconnect) {
            manager.connect();
        }
    }

    private void scheduleReconnect() {
        if (!this.shouldReconnect) {
            return;
        }
        // The current delay is used now and the doubled value is stored for next time. Retries
        // come after 1000, 2000, 4000, 8000 and 16000 ms, then every 30000 ms, because 32000 is
        // capped to 30000.
        this.handler.postDelayed(this.reconnectRunnable, this.reconnectDelay);
        long nextDelay = this.reconnectDelay * 2;
        long maxDelay = this.maxReconnectDelay;
        this.reconnectDelay = nextDelay > maxDelay ? maxDelay : nextDelay;
    }

    public final void addOnConnectListener(Function0<Unit> listener) {
        this.connectListeners.add(listener);
    }

    public final void addOnDisconnectListener(Function0<Unit> listener) {
        this.disconnectListeners.add(listener);
    }

    public final void addOnMessageListener(Function1<ChatMessage, Unit> listener) {
        this.messageListeners.add(listener);
    }

    public final void addOnWebRtcSignalListener(Function1<JSONObject, Unit> listener) {
        this.signalListeners.add(listener);
    }

    public final void clearPendingSignals(int chatroomId) {
        this.pendingSignals.remove(chatroomId);
    }

    public final void connect() {
        Request request;
        // Returns early while a socket is open or a handshake is pending, so repeated calls don't
        // create parallel sockets. After onClosed or onFailure both flags are false and connect
        // proceeds.
        if (this.isConnected || this.isConnecting) {
            DebugLogger.INSTANCE.d(TAG, "connect: already connected=" + this.isConnected + " connecting=" + this.isConnecting);
            return;
        }
        this.shouldReconnect = true;
        this.isConnecting = true;
        // An https base becomes wss and an http base becomes ws, then /ws is appended after
        // whatever path the server URL already has.
        String wsUrl = this.serverUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws";
        DebugLogger.INSTANCE.d(TAG, "connect: connecting to " + wsUrl);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(wsUrl);
        request = requestBuilder.build();
        // Each connect creates a new listener. Its callbacks run on OkHttp's socket thread, not on
        // the main thread.
        final WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A socket replaced by a later connect still reports its own close. Without this
                // check, that stale event would clear the new socket's flags and schedule an extra
                // retry.
                if (this != ChatWebSocketManager.this.activeListener) return;
                DebugLogger.INSTANCE.d("ChatWebSocket", "onClosed code=" + code + " reason=" + reason);
                ChatWebSocketManager.this.isConnecting = false;
                ChatWebSocketManager.this.isConnected = false;
                for (Function0<Unit> disconnectListener : ChatWebSocketManager.this.disconnectListeners) {
                    disconnectListener.invoke();
                }
                // Disconnect listeners run before the retry is queued. After disconnect,
                // scheduleReconnect returns at once because shouldReconnect is false.
                ChatWebSocketManager.this.scheduleReconnect();
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoes the server's close code and reason to complete the close handshake, after
                // which OkHttp reports onClosed.
                webSocket.close(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (this != ChatWebSocketManager.this.activeListener) return;
                DebugLogger.INSTANCE.d("ChatWebSocket", "onFailure: " + t.getMessage());
                ChatWebSocketManager.this.isConnecting = false;
                ChatWebSocketManager.this.isConnected = false;
                for (Function0<Unit> disconnectListener : ChatWebSocketManager.this.disconnectListeners) {
                    disconnectListener.invoke();
                }
                // A refused handshake also arrives here, so a first connect that fails enters the
                // same backoff loop.
                ChatWebSocketManager.this.scheduleReconnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                String type;
                try {
                    JSONObject json = new JSONObject(text);
                    // Messages of any other type or with no type match neither branch and are
                    // ignored. Malformed JSON is caught and logged below.
                    type = json.optString("type", "");

                    if (Objects.equals(type, "chatroom_message")) {
                        // getJSONObject and getInt throw if data, id or sender_id is missing, so
                        // such a message is logged and dropped. The other fields fall back to
                        // defaults, with chatroom_id becoming 0.
                        JSONObject data = json.getJSONObject("data");
                        int roomId = data.optInt("chatroom_id", 0);
                        int msgId = data.getInt("id");
                        int senderId = data.getInt("sender_id");
                        String senderName = data.optString("sender_name", "");
                        String content = data.optString("content", "");
                        String msgType = data.optString("type", "text");

                        String fileUrl = data.optString("file_url", "");
                        // A blank file_url or file_name, including one of only whitespace, is
                        // passed as null instead of an empty string.
                        String nonBlankFileUrl = !StringsKt.isBlank(fileUrl) ? fileUrl : null;

                        String fileName = data.optString("file_name", "");
                        String nonBlankFileName = !StringsKt.isBlank(fileName) ? fileName : null;

                        String createdAt = data.optString("created_at", "");

                        ChatMessage chatMessage = new ChatMessage(msgId, roomId, senderId, senderName, content, msgType, nonBlankFileUrl, nonBlankFileName, createdAt);

                        // Listeners run one after another on the socket thread. An exception in
                        // one skips the rest and is caught and logged by the handler below.
                        for (Function1<ChatMessage, Unit> listener : ChatWebSocketManager.this.messageListeners) {
                            listener.invoke(chatMessage);
                        }
                    } else if (Objects.equals(type, "webrtc_signal")) {
                        int roomId = json.optInt("chatroom_id", 0);
                        JSONObject payload = json.optJSONObject("payload");
                        // A missing payload gives a null kind, which becomes empty so the hangup
                        // check below cannot throw.
                        String kind = payload != null ? payload.optString("kind", "") : null;
                        if (kind == null) {
                            kind = "";
                        }
                        DebugLogger.INSTANCE.d("ChatWebSocket", "onMessage webrtc_signal chatroom=" + roomId + " kind=" + kind + " listeners=" + ChatWebSocketManager.this.signalListeners.size());
                        for (Function1<JSONObject, Unit> listener : ChatWebSocketManager.this.signalListeners) {
                            // Each listener receives the whole envelope, not just the payload.
                            listener.invoke(json);
                        }
                        // Signals are buffered even after the listeners have handled them, so a
                        // screen that attaches later can drain them. Room 0 is never buffered. A
                        // 21st entry evicts the oldest one. A hangup ends the room's call, so it
                        // drops what is buffered rather than joining it.
                        if (kind.equals("hangup")) {
                            ChatWebSocketManager.this.clearPendingSignals(roomId);
                        } else if (roomId != 0) synchronized (ChatWebSocketManager.this.pendingSignals) {
                            Map<Integer, List<JSONObject>> map = ChatWebSocketManager.this.pendingSignals;
                            List<JSONObject> list = map.get(roomId);
                            if (list == null) {
                                list = new ArrayList<>();
                                map.put(roomId, list);
                            }
                            list.add(json);
                            if (list.size() > ChatWebSocketManager.this.maxPendingPerRoom) {
                                list.remove(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLogger.INSTANCE.e("ChatWebSocket", "Error parsing message", e);
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (this != ChatWebSocketManager.this.activeListener) return;
                DebugLogger.INSTANCE.d("ChatWebSocket", "onOpen");
                // onOpen can come before newWebSocket below has returned and stored the socket, so
                // it is stored here too; otherwise the join and the flushed signals would be dropped.
                ChatWebSocketManager.this.webSocket = webSocket;
                ChatWebSocketManager.this.isConnecting = false;
                // isConnected must be true before the flush below; otherwise sendWebRtcSignal
                // would put each flushed signal straight back into the queue.
                ChatWebSocketManager.this.isConnected = true;
                ChatWebSocketManager.this.reconnectDelay = 1000L;
                for (Function0<Unit> connectListener : ChatWebSocketManager.this.connectListeners) {
                    // Connect listeners run before the flush, so anything they send goes out ahead
                    // of the queued signals.
                    connectListener.invoke();
                }

                List<Pair<Integer, JSONObject>> flushed;
                synchronized (ChatWebSocketManager.this.pendingOutgoing) {
                    // The queue is copied and cleared under its lock and sent after the lock is
                    // released, so a concurrent sendWebRtcSignal is not blocked while the flush
                    // runs.
                    flushed = new ArrayList<>(ChatWebSocketManager.this.pendingOutgoing);
                    ChatWebSocketManager.this.pendingOutgoing.clear();
                }
                DebugLogger.INSTANCE.d("ChatWebSocket", "Flushing " + flushed.size() + " pending outgoing signals");
                for (Pair<Integer, JSONObject> pair : flushed) {
                    // Replays signals oldest first through the normal send path, which builds each
                    // envelope again.
                    ChatWebSocketManager.this.sendWebRtcSignal(pair.getFirst(), pair.getSecond());
                }
            }
        };
        // activeListener is set before newWebSocket, so the very first callback already passes the
        // identity check.
        this.activeListener = listener;
        WebSocket webSocket = this.client.newWebSocket(request, listener);
        // This may overwrite the socket that onOpen already stored; both refer to the same socket
        // object.
        this.webSocket = webSocket;
    }

    public final void disconnect() {
        DebugLogger.INSTANCE.d(TAG, "disconnect");
        this.shouldReconnect = false;
        // Cancels a retry still waiting on the handler. A retry already running sees
        // shouldReconnect as false and returns.
        this.handler.removeCallbacks(this.reconnectRunnable);
        this.isConnecting = false;
        WebSocket ws = this.webSocket;
        if (ws != null) {
            // 1000 is the WebSocket normal-closure code. If onClosed later fires for this socket,
            // it still matches activeListener and runs the disconnect listeners, but no retry is
            // scheduled.
            ws.close(1000, "Client disconnect");
        }
        this.webSocket = null;
        this.isConnected = false;
        // Signals from before the disconnect are neither handed to a screen nor sent after the
        // next connect.
        this.pendingSignals.clear();
        this.pendingOutgoing.clear();
    }

    public final List<JSONObject> drainPendingSignals(int chatroomId) {
        // Removes and returns the room's list, oldest first, so each buffered signal is handed out
        // only once. An unknown room gives an immutable empty list.
        List<JSONObject> queue = this.pendingSignals.remove(chatroomId);
        return queue == null ? Collections.emptyList() : queue;
    }

    public final void joinChatroom(int chatroomId) {
        try {
            // Unlike signals, a join made while disconnected is dropped rather than queued, so it
            // has to be sent again after onOpen.
            if (!this.isConnected) {
                return;
            }
            JSONObject json = new JSONObject();
            json.put("type", "join_chatroom");
            json.put("roomId", chatroomId);
            WebSocket ws = this.webSocket;
            if (ws != null) {
                ws.send(json.toString());
            }
        } catch (Throwable t) {
            // JSONObject.put declares the checked JSONException, and sneakyThrow rethrows it
            // without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public final void removeOnConnectListener(Function0<Unit> listener) {
        this.connectListeners.remove(listener);
    }

    public final void removeOnDisconnectListener(Function0<Unit> listener) {
        this.disconnectListeners.remove(listener);
    }

    public final void removeOnMessageListener(Function1<ChatMessage, Unit> listener) {
        this.messageListeners.remove(listener);
    }

    public final void removeOnWebRtcSignalListener(Function1<JSONObject, Unit> listener) {
        this.signalListeners.remove(listener);
    }

    public final void sendWebRtcSignal(int chatroomId, JSONObject payload) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "webrtc_signal");
            // Same envelope shape that onMessage reads: type, chatroom_id and a payload carrying
            // kind.
            envelope.put("chatroom_id", chatroomId);
            envelope.put("payload", payload);
            String kind = payload.optString("kind", "");
            // A hangup ends or declines the room's call, so its buffered signals are not replayed.
            if (kind.equals("hangup")) {
                // Runs before the connection check, so a hangup clears the room's received signals
                // whether it is sent now or queued.
                this.clearPendingSignals(chatroomId);
            }
            if (!this.isConnected) {
                DebugLogger.INSTANCE.d(TAG, "sendWebRtcSignal buffered (disconnected) kind=" + kind);
                synchronized (this.pendingOutgoing) {
                    // The raw payload is queued, not the envelope, because the flush in onOpen
                    // calls this method again to rebuild it.
                    this.pendingOutgoing.add(new Pair<>(chatroomId, payload));
                    if (this.pendingOutgoing.size() > this.maxPendingOutgoing) {
                        // Example: with 20 pairs queued, a 21st is added and the oldest is
                        // removed, which keeps the 20 newest.
                        this.pendingOutgoing.remove(0);
                    }
                }
                return;
            }
            DebugLogger.INSTANCE.d(TAG, "sendWebRtcSignal kind=" + kind + " chatroom=" + chatroomId);
            WebSocket ws = this.webSocket;
            if (ws != null) {
                ws.send(envelope.toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast checks nothing at runtime, so the original throwable
        // propagates unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
