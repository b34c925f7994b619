/*
 * Stand-in for the PubNub real-time messaging client: a small working replacement that carries messages
 * between the app's processes through the relay of the stand-in server (stubs/server/stubserver/StubServer.java,
 * port 4000 of the host that the setting snapask.host names, as for the app's backend). Every client subscribed
 * to a channel under the same subscribe key, in any process, receives each message published there (the
 * publisher too, if subscribed), as the JSONObject published. A subscription asks the relay for the channel's
 * current timetoken, then calls connect and asks for the messages after it, each request waiting for the next
 * (long poll), so none published after the connect is missed. Each client calls its callbacks on its own
 * background thread, in order: connect after a subscribe, each message while subscribed, disconnect after an
 * unsubscribe, and the answer to a publish ([1, "Sent", timetoken]). After unsubscribe no more messages of
 * that channel arrive.
 */
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Pubnub {
    private final String mSubscribeKey;
    private final ThreadPoolExecutor mThread;
    /** The subscribed channels; guarded by itself. */
    private final Map<String, Subscription> mSubscriptions = new HashMap<>();

    /** A channel's callback, and the timetoken after which its next messages are asked ("0" before connect). */
    private static class Subscription {
        Callback callback;
        String timetoken = "0";
    }

    public Pubnub(String publishKey, final String subscribeKey, String secretKey) {
        mSubscribeKey = subscribeKey;
        mThread = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Pubnub-" + subscribeKey);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        mThread.allowCoreThreadTimeOut(true);
    }

    /** Subscribing again to a channel replaces its callback. */
    public void subscribe(final String channel, final Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty() || callback == null) {
            throw new PubnubException("subscribe needs a channel and a callback");
        }
        final Subscription s;
        synchronized (mSubscriptions) {
            Subscription subscribed = mSubscriptions.get(channel);
            s = subscribed != null ? subscribed : new Subscription();
            s.callback = callback;
            mSubscriptions.put(channel, s);
        }
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                if (s.timetoken.equals("0")) {
                    // after this client's earlier publishes, as the requests go in order on this thread
                    try {
                        s.timetoken = new JSONArray(relay("subscribe", channel, "tt=0")).getString(1);
                    } catch (Exception e) {
                        callback.errorCallback(channel, new PubnubError(e.toString()));
                        return;
                    }
                    listen(channel, s);
                }
                if (subscribed(channel, s)) {
                    callback.connectCallback(channel, "connected");
                }
            }
        });
    }

    private boolean subscribed(String channel, Subscription s) {
        synchronized (mSubscriptions) {
            return mSubscriptions.get(channel) == s;
        }
    }

    /** Asks the relay for the channel's next messages, on a thread of its own, as long as the subscription lasts. */
    private void listen(final String channel, final Subscription s) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (subscribed(channel, s)) {
                    try {
                        JSONArray answer = new JSONArray(relay("subscribe", channel, "tt=" + s.timetoken));
                        JSONArray messages = answer.getJSONArray(0);
                        for (int i = 0; i < messages.length(); i++) {
                            deliver(channel, s, new JSONObject(messages.getString(i)));
                        }
                        s.timetoken = answer.getString(1);
                    } catch (Exception e) {
                        deliver(channel, s, new PubnubError(e.toString()));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        }, "Pubnub-" + channel);
        thread.setDaemon(true);
        thread.start();
    }

    /** Hands a message or an error to the callback the subscription has when its turn comes, while it lasts. */
    private void deliver(final String channel, final Subscription s, final Object event) {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                Callback callback;
                synchronized (mSubscriptions) {
                    callback = mSubscriptions.get(channel) == s ? s.callback : null;
                }
                if (callback != null && event instanceof PubnubError) {
                    callback.errorCallback(channel, (PubnubError) event);
                } else if (callback != null) {
                    callback.successCallback(channel, event);
                }
            }
        });
    }

    public void unsubscribe(final String channel) {
        final Callback callback;
        synchronized (mSubscriptions) {
            Subscription s = mSubscriptions.remove(channel);
            callback = s == null ? null : s.callback;
        }
        if (callback != null) {
            mThread.execute(new Runnable() {
                @Override
                public void run() {
                    callback.disconnectCallback(channel, "disconnected");
                }
            });
        }
    }

    public void publish(final String channel, final JSONObject message, final Callback callback) {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                if (channel == null || channel.isEmpty()) {
                    callback.errorCallback(channel, new PubnubError("publish needs a channel"));
                    return;
                }
                try {
                    callback.successCallback(channel, new JSONArray(
                            relay("publish", channel, "message=" + URLEncoder.encode(message.toString(), "UTF-8"))));
                } catch (Exception e) {
                    callback.errorCallback(channel, new PubnubError(e.toString()));
                }
            }
        });
    }

    /** One request to the stand-in server's relay; gives its answer. */
    private String relay(String action, String channel, String query) throws IOException {
        URL url = new URL("http://" + System.getProperty("snapask.host", "api.service.example") + ":4000/pubnub/"
                + action + "?key=" + URLEncoder.encode(mSubscribeKey, "UTF-8")
                + "&channel=" + URLEncoder.encode(channel, "UTF-8") + "&" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
