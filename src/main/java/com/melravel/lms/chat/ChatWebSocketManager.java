package com.melravel.lms.chat;

import C0.p;

import C2.A_2;
import C2.B_2;
import C2.F_2;
import C2.J_2;
import C2.K_2;
import C2.x_2;
import C2.y_2;
import C2.z_2;

import android.os.Handler;
import android.os.Looper;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import k2.a_2;

import l2.e_2;

import org.json.JSONObject;

import s2.j_2;
import s2.r_2;

/**
 * WebSocket manager for real-time chat using OkHttp WebSocket.
 * 
 * Handles connection management, reconnection, and message sending/receiving.
 */
public final class ChatWebSocketManager {
    private static final String TAG = "ChatWebSocket";
    /**
     * Volatile so the unlocked read in getInstance sees only a fully constructed manager published
     * by another thread.
     */
    private static volatile ChatWebSocketManager instance;
    
    public static final Companion Companion = new Companion(null);
    
    public static final class Companion {
        private Companion() {
        }

        public Companion(e_2 marker) {
            this();
        }
        
        /**
         * Returns null until the two-argument overload has created the instance.
         */
        public final ChatWebSocketManager getInstance() {
            return instance;
        }
        
        /**
         * Lazy creation with double-checked locking. The client and URL are used only by the call
         * that creates the instance; later calls ignore their arguments and return the existing
         * manager.
         */
        public final ChatWebSocketManager getInstance(y_2 okHttpClient, String serverUrl) {
            ChatWebSocketManager localInstance = instance;
            if (localInstance == null) {
                synchronized (this) {
                    ChatWebSocketManager current = ChatWebSocketManager.instance;
                    if (current == null) {
                        current = new ChatWebSocketManager(okHttpClient, serverUrl, null);
                        ChatWebSocketManager.instance = current;
                    }
                    localInstance = current;
                }
            }
            return localInstance;
        }
    }
    
    private final y_2 client;
    private final String serverUrl;
    private J_2 webSocket;
    private boolean isConnected;
    private boolean isConnecting;
    private boolean shouldReconnect;
    private long reconnectDelay;
    private final long maxReconnectDelay;
    private final Set<k2.l_2> messageListeners;
    private final Set<k2.l_2> signalListeners;
    private final Set<a_2> connectListeners;
    private final Set<a_2> disconnectListeners;
    private final Runnable reconnectRunnable;
    private final Handler handler;
    private final Map<Integer, List<JSONObject>> pendingSignals;
    private final int maxPendingPerRoom;
    private final List<X1.h> pendingOutgoing;
    private final int maxPendingOutgoing;

    /**
     * Reconnect backoff starts at 1 s and is capped at 30 s. Both buffers of pending signals hold
     * at most 20 entries each.
     */
    private ChatWebSocketManager(y_2 okHttpClient, String str) {
        this.serverUrl = str;
        x_2 clientBuilder = okHttpClient.a();
        // 30-second interval on the copied client builder
        clientBuilder.A = D2.b_2.b("interval", 30L, TimeUnit.SECONDS);
        this.client = new y_2(clientBuilder);
        this.reconnectDelay = 1000L;
        this.maxReconnectDelay = 30000L;
        this.messageListeners = new LinkedHashSet();
        this.signalListeners = new LinkedHashSet();
        this.connectListeners = new LinkedHashSet();
        this.disconnectListeners = new LinkedHashSet();
        this.reconnectRunnable = new C1.h(14, this);
        // Bound to the main looper, so every retry posted by scheduleReconnect runs on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingSignals = new LinkedHashMap();
        this.maxPendingPerRoom = 20;
        this.pendingOutgoing = new ArrayList();
        this.maxPendingOutgoing = 20;
    }

    public ChatWebSocketManager(y_2 okHttpClient, String str, e_2 marker) {
        this(okHttpClient, str);
    }

    /**
     * A queued retry only reconnects while shouldReconnect is set. disconnect() clears it, so a
     * retry that is already posted does nothing.
     */
    public static void runReconnect(ChatWebSocketManager manager) {
        reconnectIfNeeded(manager);
    }

    private static void reconnectIfNeeded(ChatWebSocketManager manager) {
        if (manager.shouldReconnect) {
            manager.connect();
        }
    }

    /**
     * Posts the retry with the current delay and then doubles it up to the cap. The delays run
     * 1000, 2000, 4000, 8000, 16000, then 30000 on every later attempt. onOpen resets the delay to
     * 1000.
     */
    private void scheduleReconnect() {
        if (!this.shouldReconnect) {
            return;
        }
        this.handler.postDelayed(this.reconnectRunnable, this.reconnectDelay);
        long nextDelay = this.reconnectDelay * 2;
        long maxDelay = this.maxReconnectDelay;
        this.reconnectDelay = nextDelay > maxDelay ? maxDelay : nextDelay;
    }

    public final void addOnConnectListener(a_2 listener) {
        this.connectListeners.add(listener);
    }

    public final void addOnDisconnectListener(a_2 listener) {
        this.disconnectListeners.add(listener);
    }

    public final void addOnMessageListener(k2.l_2 listener) {
        this.messageListeners.add(listener);
    }

    public final void addOnWebRtcSignalListener(k2.l_2 listener) {
        this.signalListeners.add(listener);
    }

    /**
     * Discards the room's buffered incoming signals without returning them.
     */
    public final void clearPendingSignals(int chatroomId) {
        this.pendingSignals.remove(Integer.valueOf(chatroomId));
    }

    /**
     * Does nothing while connected or connecting. Setting shouldReconnect here means any later
     * close or failure schedules a retry until disconnect() is called.
     */
    public final void connect() {
        B_2 request;
        if (this.isConnected || this.isConnecting) {
            DebugLogger.INSTANCE.d(TAG, "connect: already connected=" + this.isConnected + " connecting=" + this.isConnecting);
            return;
        }
        this.shouldReconnect = true;
        this.isConnecting = true;
        String wsUrl = r_2.l0(r_2.l0(this.serverUrl, "https://", "wss://"), "http://", "ws://") + "/ws";
        DebugLogger.INSTANCE.d(TAG, "connect: connecting to " + wsUrl);
        A_2 requestBuilder = new A_2();
        requestBuilder.e(wsUrl);
        request = requestBuilder.a();
        final K_2 listener = new K_2() {
            @Override
            public void onClosed(J_2 webSocket, int code, String reason) {
                DebugLogger.INSTANCE.d("ChatWebSocket", "onClosed code=" + code + " reason=" + reason);
                ChatWebSocketManager.this.isConnecting = false;
                ChatWebSocketManager.this.isConnected = false;
                Iterator<a_2> it = ChatWebSocketManager.this.disconnectListeners.iterator();
                while (it.hasNext()) {
                    it.next().invoke();
                }
                ChatWebSocketManager.this.scheduleReconnect();
            }

            @Override
            public void onClosing(J_2 webSocket, int code, String reason) {
                ((P2.f_2) webSocket).b(code, reason);
            }

            @Override
            public void onFailure(J_2 webSocket, Throwable t, F_2 response) {
                DebugLogger.INSTANCE.d("ChatWebSocket", "onFailure: " + t.getMessage());
                ChatWebSocketManager.this.isConnecting = false;
                ChatWebSocketManager.this.isConnected = false;
                Iterator<a_2> it = ChatWebSocketManager.this.disconnectListeners.iterator();
                while (it.hasNext()) {
                    it.next().invoke();
                }
                ChatWebSocketManager.this.scheduleReconnect();
            }

            @Override
            public void onMessage(J_2 webSocket, String text) {
                String type;
                try {
                    JSONObject json = new JSONObject(text);
                    type = json.optString("type", "");

                    if (l2.h.a(type, "chatroom_message")) {
                        JSONObject data = json.getJSONObject("data");
                        // chatroom_id falls back to 0, while id and sender_id are required and
                        // throw when absent.
                        int roomId = data.optInt("chatroom_id", 0);
                        int msgId = data.getInt("id");
                        int senderId = data.getInt("sender_id");
                        String senderName = data.optString("sender_name", "");
                        String content = data.optString("content", "");
                        String msgType = data.optString("type", "text");

                        String fileUrl = data.optString("file_url", "");
                        String nonBlankFileUrl = !j_2.w0(fileUrl) ? fileUrl : null;

                        String fileName = data.optString("file_name", "");
                        String nonBlankFileName = !j_2.w0(fileName) ? fileName : null;

                        String createdAt = data.optString("created_at", "");

                        ChatMessage chatMessage = new ChatMessage(msgId, roomId, senderId, senderName, content, msgType, nonBlankFileUrl, nonBlankFileName, createdAt);

                        for (k2.l_2 listener : ChatWebSocketManager.this.messageListeners) {
                            listener.invoke(chatMessage);
                        }
                    } else if (l2.h.a(type, "webrtc_signal")) {
                        // In signal frames chatroom_id sits at the top level, not inside data.
                        int roomId = json.optInt("chatroom_id", 0);
                        JSONObject payload = json.optJSONObject("payload");
                        String kind = payload != null ? payload.optString("kind", "") : null;
                        if (kind == null) {
                            kind = "";
                        }
                        DebugLogger.INSTANCE.d("ChatWebSocket", "onMessage webrtc_signal chatroom=" + roomId + " kind=" + kind + " listeners=" + ChatWebSocketManager.this.signalListeners.size());
                        for (k2.l_2 listener : ChatWebSocketManager.this.signalListeners) {
                            listener.invoke(json);
                        }
                        // Signals are buffered even after the listeners have handled them, so a
                        // screen that attaches later can drain them. Room 0 is never buffered. A
                        // 21st entry evicts the oldest one.
                        if (roomId != 0) {
                            Map map = ChatWebSocketManager.this.pendingSignals;
                            Integer roomKey = Integer.valueOf(roomId);
                            Object obj = map.get(roomKey);
                            if (obj == null) {
                                obj = new ArrayList();
                                map.put(roomKey, obj);
                            }
                            List list = (List) obj;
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
            public void onOpen(J_2 webSocket, F_2 response) {
                DebugLogger.INSTANCE.d("ChatWebSocket", "onOpen");
                ChatWebSocketManager.this.isConnecting = false;
                ChatWebSocketManager.this.isConnected = true;
                // A successful open resets the backoff, so the next outage starts again at 1 s.
                ChatWebSocketManager.this.reconnectDelay = 1000L;
                for (a_2 connectListener : ChatWebSocketManager.this.connectListeners) {
                    connectListener.invoke();
                }

                // Connect listeners run before the flush. isConnected is already true, so each
                // resent signal goes straight out instead of back into this buffer, which was
                // cleared first.
                List flushed = Y1.i.x0(ChatWebSocketManager.this.pendingOutgoing);
                ChatWebSocketManager.this.pendingOutgoing.clear();
                DebugLogger.INSTANCE.d("ChatWebSocket", "Flushing " + flushed.size() + " pending outgoing signals");
                Iterator it = flushed.iterator();
                while (it.hasNext()) {
                    X1.h pair = (X1.h) it.next();
                    int roomId = ((Number) pair.i).intValue();
                    JSONObject payload = (JSONObject) pair.j;
                    ChatWebSocketManager.this.sendWebRtcSignal(roomId, payload);
                }
            }
        };
        y_2 httpClient = this.client;
        P2.f_2 webSocket = new P2.f_2(F2.d_2.h_2, request, listener, new Random(), httpClient.I, httpClient.J);
        // A caller-supplied Sec-WebSocket-Extensions header fails the socket instead of opening
        // it, because the header is set below.
        if (request.c.f("Sec-WebSocket-Extensions") != null) {
            webSocket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null);
        } else {
            x_2 builder = httpClient.a();
            builder.e = new p();
            List protocolsCopy = Y1.i.y0(P2.f_2.w);
            z_2 h2PriorKnowledge = z_2.H2_PRIOR_KNOWLEDGE;
            // Protocol rules: the list must contain h2_prior_knowledge or http/1.1, and
            // h2_prior_knowledge must be its only entry. http/1.0 and null are rejected, and
            // spdy/3 is dropped. Violations throw from connect().
            if (protocolsCopy.contains(h2PriorKnowledge) || protocolsCopy.contains(z_2.HTTP_1_1)) {
                if (protocolsCopy.contains(h2PriorKnowledge) && protocolsCopy.size() > 1) {
                    throw new IllegalArgumentException(("protocols containing h2_prior_knowledge cannot use other protocols: " + protocolsCopy).toString());
                }
                if (protocolsCopy.contains(z_2.HTTP_1_0)) {
                    throw new IllegalArgumentException(("protocols must not contain http/1.0: " + protocolsCopy).toString());
                }
                if (protocolsCopy.contains(null)) {
                    throw new IllegalArgumentException("protocols must not contain null".toString());
                }
                protocolsCopy.remove(z_2.SPDY_3);
                if (!protocolsCopy.equals(builder.s)) {
                    builder.C = null;
                }
                List unmodifiableList = Collections.unmodifiableList(protocolsCopy);
                builder.s = unmodifiableList;
                y_2 upgradeClient = new y_2(builder);
                A_2 upgradeBuilder = request.b();
                upgradeBuilder.c("Upgrade", "websocket");
                upgradeBuilder.c("Connection", "Upgrade");
                upgradeBuilder.c("Sec-WebSocket-Key", webSocket.f);
                upgradeBuilder.c("Sec-WebSocket-Version", "13");
                upgradeBuilder.c("Sec-WebSocket-Extensions", "permessage-deflate");
                B_2 updatedRequest = upgradeBuilder.a();
                G2.j_2 call = new G2.j_2(upgradeClient, updatedRequest, true);
                webSocket.g = call;
                K0.e_2 upgradeCallback = new K0.e_2(webSocket, updatedRequest);
                call.e(upgradeCallback);
            } else {
                throw new IllegalArgumentException(("protocols must contain h2_prior_knowledge or http/1.1: " + protocolsCopy).toString());
            }
        }
        // Stored even when the request was rejected above, so disconnect() can still close it.
        this.webSocket = webSocket;
    }

    /**
     * Clears shouldReconnect and removes the posted retry before closing, so the resulting
     * onClosed schedules nothing. Signals buffered while offline are discarded. Close code 1000 is
     * the normal WebSocket closure.
     */
    public final void disconnect() {
        DebugLogger.INSTANCE.d(TAG, "disconnect");
        this.shouldReconnect = false;
        this.handler.removeCallbacks(this.reconnectRunnable);
        this.isConnecting = false;
        J_2 ws = this.webSocket;
        if (ws != null) {
            ((P2.f_2) ws).b(1000, "Client disconnect");
        }
        this.webSocket = null;
        this.isConnected = false;
        this.pendingSignals.clear();
        this.pendingOutgoing.clear();
    }

    /**
     * Removes and returns the room's buffered signals, oldest first. The map no longer holds the
     * returned list.
     */
    public final List<JSONObject> drainPendingSignals(int chatroomId) {
        List queue = this.pendingSignals.remove(Integer.valueOf(chatroomId));
        return queue == null ? Y1.r_2.i_2 : queue;
    }

    /**
     * Silently ignored while not connected, and not buffered. This message uses the key roomId,
     * unlike chatroom_id in signal envelopes.
     */
    public final void joinChatroom(int chatroomId) {
        try {
            if (!this.isConnected) {
                return;
            }
            JSONObject json = new JSONObject();
            json.put("type", "join_chatroom");
            json.put("roomId", chatroomId);
            J_2 ws = this.webSocket;
            if (ws != null) {
                String string = json.toString();
                ((P2.f_2) ws).g(string);
            }
        } catch (Throwable t) {
            // JSONException from put is rethrown unchecked.
            throw sneakyThrow(t);
        }
    }

    public final void removeOnConnectListener(a_2 listener) {
        this.connectListeners.remove(listener);
    }

    public final void removeOnDisconnectListener(a_2 listener) {
        this.disconnectListeners.remove(listener);
    }

    public final void removeOnMessageListener(k2.l_2 listener) {
        this.messageListeners.remove(listener);
    }

    public final void removeOnWebRtcSignalListener(k2.l_2 listener) {
        this.signalListeners.remove(listener);
    }

    /**
     * While not connected, including while still connecting, only the room and the raw payload are
     * buffered. The envelope is rebuilt when onOpen resends it. Past 20 entries the oldest is
     * dropped.
     */
    public final void sendWebRtcSignal(int chatroomId, JSONObject payload) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("type", "webrtc_signal");
            envelope.put("chatroom_id", chatroomId);
            envelope.put("payload", payload);
            String kind = payload.optString("kind", "");
            if (!this.isConnected) {
                DebugLogger.INSTANCE.d(TAG, "sendWebRtcSignal buffered (disconnected) kind=" + kind);
                this.pendingOutgoing.add(new X1.h(Integer.valueOf(chatroomId), payload));
                if (this.pendingOutgoing.size() > this.maxPendingOutgoing) {
                    this.pendingOutgoing.remove(0);
                }
                return;
            }
            DebugLogger.INSTANCE.d(TAG, "sendWebRtcSignal kind=" + kind + " chatroom=" + chatroomId);
            J_2 ws = this.webSocket;
            if (ws != null) {
                String string = envelope.toString();
                ((P2.f_2) ws).g(string);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
