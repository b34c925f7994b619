/*
 * Stand-in for the PubNub real-time messaging client: a small working replacement of the network
 * inside this process. Every client subscribed to a channel under the same subscribe key receives
 * each message published there (the publisher too, if subscribed), as the JSONObject published.
 * Each client calls its callbacks on its own background thread, in order: connect after a
 * subscribe, each message while subscribed, disconnect after an unsubscribe, and the answer to a
 * publish ([1, "Sent", timetoken]). After unsubscribe no more messages of that channel arrive.
 */
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Pubnub {
    /** "subscribe key/channel" to the subscribed clients and their callbacks. */
    private static final Map<String, Map<Pubnub, Callback>> sSubscribers = new HashMap<>();

    private final String mSubscribeKey;
    private final ThreadPoolExecutor mThread;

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

    /** Holds sSubscribers' lock. */
    private Map<Pubnub, Callback> subscribers(String channel) {
        String key = mSubscribeKey + "/" + channel;
        Map<Pubnub, Callback> subscribers = sSubscribers.get(key);
        if (subscribers == null) {
            subscribers = new HashMap<>();
            sSubscribers.put(key, subscribers);
        }
        return subscribers;
    }

    /** Subscribing again to a channel replaces its callback. */
    public void subscribe(final String channel, final Callback callback) throws PubnubException {
        if (channel == null || channel.isEmpty() || callback == null) {
            throw new PubnubException("subscribe needs a channel and a callback");
        }
        synchronized (sSubscribers) {
            subscribers(channel).put(this, callback);
        }
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                callback.connectCallback(channel, "connected");
            }
        });
    }

    public void unsubscribe(final String channel) {
        final Callback callback;
        synchronized (sSubscribers) {
            callback = subscribers(channel).remove(this);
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
        if (channel == null || channel.isEmpty()) {
            mThread.execute(new Runnable() {
                @Override
                public void run() {
                    callback.errorCallback(channel, new PubnubError("publish needs a channel"));
                }
            });
            return;
        }
        ArrayList<Pubnub> receivers;
        synchronized (sSubscribers) {
            receivers = new ArrayList<>(subscribers(channel).keySet());
        }
        for (Pubnub receiver : receivers) {
            receiver.deliver(channel, message);
        }
        final String timetoken = String.valueOf(System.currentTimeMillis() * 10000);
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                callback.successCallback(channel, new JSONArray().put(1).put("Sent").put(timetoken));
            }
        });
    }

    /** Calls the callback this client has on the channel when the message's turn comes, if any. */
    private void deliver(final String channel, final Object message) {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                Callback callback;
                synchronized (sSubscribers) {
                    callback = subscribers(channel).get(Pubnub.this);
                }
                if (callback != null) {
                    callback.successCallback(channel, message);
                }
            }
        });
    }
}
