/*
 * Joins PubNub question-room channels, mirrors what arrives into the app's content provider, and
 * publishes outgoing JSON messages. Each start intent goes through onHandleIntent, which sends
 * ACTION_SUBSCRIBE to subscribeChannel and ACTION_SEND to sendPubnubMessage. Both use the single
 * Pubnub client held in sendChannel. The shared mCallback, built in onCreate, handles every
 * subscribed channel: it parses the payload, recovers the question id from the channel name, and
 * stores either a message or a status change. onDestroy walks mChannelMap to unsubscribe each
 * channel that subscribeChannel recorded.
 */
package co.drasalix.snapask.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import co.drasalix.snapask.L;
import co.drasalix.snapask.http.PubNubConfig;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.model.conversation.PubnubMessage;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.utils.CoreProviderUtil;
import co.drasalix.snapask.utils.GsonUtil;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubIntentService extends Service {

	private static final String TAG = PubnubIntentService.class.getSimpleName();

	public static final String ACTION_SUBSCRIBE = "co.drasalix.snapask.service.PubnubIntentService.ACTION_SUBSCRIBE";
	public static final String ACTION_SEND = "co.drasalix.snapask.service.PubnubIntentService.ACTION_SEND";

	public static final String BUNDLE_PUBNUB_MESSAGE = "co.drasalix.snapask.service.PubnubIntentService.BUNDLE_PUBNUB_MESSAGE";
	public static final String BUNDLE_CHANNEL_NAME = "co.drasalix.snapask.service.PubnubIntentService.BUNDLE_CHANNEL_NAME";

	/**
	 * One client, built from the PubNubConfig keys when the service object is created, does both
	 * the publishing and every subscription, so every mChannelMap value is this same object.
	 */
	Pubnub sendChannel = new Pubnub(PubNubConfig.publishKey,
			PubNubConfig.subscribeKey, PubNubConfig.secretKey);

	/**
	 * Maps each subscribed channel name to the client it was subscribed on. Subscribing to the
	 * same name again only overwrites its entry, so onDestroy unsubscribes that channel once.
	 */
	private HashMap<String, Pubnub> mChannelMap = new HashMap <>();

	/**
	 * Source of temporary ids for received messages, starting at -1. decrementAndGet hands out -2,
	 * -3 and so on, so ids stay distinct within one service instance.
	 */
	private AtomicInteger mNextMessageId = new AtomicInteger(-1);

	private Callback mCallback;

	/**
	 * Builds a question's channel name, so 42 gives "Question_room_42".
	 * extractQuestionIdFromChannel strips the same prefix, so the two must stay in step.
	 */
	public static String getChannelName(int questionId) {
		return "Question_room_" + questionId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once per service instance, so every subscription shares one handler. onCreate runs
		// before onStartCommand, so the handler exists before subscribeChannel passes it on.
		mCallback = new Callback() {
			@Override
			public void connectCallback(String channel, Object message) {
				Log.d("PUBNUB","SUBSCRIBE : CONNECT on channel:" + channel
						+ " : " + message.getClass() + " : "
						+ message.toString());
			}

			@Override
			public void disconnectCallback(String channel, Object message) {
				Log.d("PUBNUB","SUBSCRIBE : DISCONNECT on channel:" + channel
						+ " : " + message.getClass() + " : " + message.toString());
			}

			@Override
			public void reconnectCallback(String channel, Object message) {
				Log.d("PUBNUB","SUBSCRIBE : RECONNECT on channel:" + channel
						+ " : " + message.getClass() + " : "
						+ message.toString());
			}

			@Override
			public void successCallback(String channel, Object message) {

				Log.d("PUBNUB", "SUBSCRIBE : " + channel + " : "
						+ message.getClass() + " : " + message.toString());

				// The payload's string form is parsed as JSON into a PubnubMessage using the
				// shared Gson instance.
				String string = message.toString();
				PubnubMessage pm = GsonUtil.getInstance().fromJson(string, PubnubMessage.class);

				// Assumes the channel name has the getChannelName form; a suffix that is not a
				// number makes parseInt throw.
				int questionId = extractQuestionIdFromChannel(channel);
				L.D(TAG, String.format("received message for question[%d]", questionId));
				String type = pm.getType();
				// Types not listed are ignored. A null type would throw, because a switch on a
				// String calls hashCode on it.
				switch (type) {
					case "Text":
					case "Image":
					case "Audio":
						// This fixed greeting text marks a tutor's arrival. The stored question
						// takes the sender, school and rating and is saved as CustomTutorArrived,
						// and then the greeting itself is stored as a message below.
						if (type.equals("Text") && pm.getText().equals("Yay, your tutor is here!")) {
							L.D(TAG, String.format("tutor arrives! school[%s] rating[%s]", pm.getSchool(), pm.getRating()));
							Question q = CoreProviderUtil.Questions.load(getContentResolver(), questionId);
							if (q != null) {
								q.setAnsweredBy(pm.getUser());
								q.setSchool(pm.getSchool());
								q.setRating(pm.getRating());
								L.D(TAG, "successCallback() change from '' to STATUS_CUSTOM_TUTOR");
								CoreProviderUtil.Questions.saveQuestion(getContentResolver(), q, "CustomTutorArrived");
							} else {
								L.D(TAG, String.format("question id[%d] is null", questionId));
							}

						}
						// Each received message gets the next negative id (the first gets -2, the
						// next -3) as its id when it is converted and saved under the question.
						int tempDbMessageId = mNextMessageId.decrementAndGet();
						Message msg = CoreProviderUtil.Messages.fromPubnubMessage(pm, tempDbMessageId);
						CoreProviderUtil.Messages.saveMessage(getContentResolver(), questionId, msg);
						break;
					// Finish and RequestFinish only change the question's status; they store no
					// message.
					case "Finish":
						L.D(TAG, String.format("question[%d] is finished", questionId));
						CoreProviderUtil.Questions.saveStatus(getContentResolver(), questionId,
								"Finish");
						break;
					case "RequestFinish":
						L.D(TAG, String.format("request to finish question[%d]", questionId));
						CoreProviderUtil.Questions.saveStatus(getContentResolver(), questionId,
								"ReqestFinish");
						break;

				}
			}

			@Override
			public void errorCallback(String channel, PubnubError error) {
				Log.d("PUBNUB",
						"SUBSCRIBE : ERROR on channel " + channel
								+ " : " + error.toString());
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The work runs synchronously on the main thread, because this class extends Service
		// rather than IntentService.
		onHandleIntent(intent);

		// If the process is killed, the system does not recreate the service for this start, so
		// subscriptions come back only when another intent arrives.
		return START_NOT_STICKY;
	}

	protected void onHandleIntent(Intent intent) {
		// Intents without an action do nothing.
		final String action = intent.getAction();
		L.D(TAG, String.format("onHandleIntent() action[%s]", action));
		try {
			if (action != null) {
				switch (action) {
					case ACTION_SUBSCRIBE: {
						final String channelName = intent.getStringExtra(BUNDLE_CHANNEL_NAME);
						subscribeChannel(channelName);
						break;
					}
					case ACTION_SEND: {
						final String channelName = intent.getStringExtra(BUNDLE_CHANNEL_NAME);
						final String pubnubMessage = intent.getStringExtra(BUNDLE_PUBNUB_MESSAGE);
						sendPubnubMessage(channelName, pubnubMessage);
						break;
					}

				}
			}
		} catch (PubnubException e) {
			e.printStackTrace();
		}


	}

	@Override
	public void onDestroy() {
		L.D(TAG, "onDestroy()");
		// Leaves every channel subscribed here, so the client stops calling this service back.
		for (String channelName : mChannelMap.keySet()) {
			mChannelMap.get(channelName).unsubscribe(channelName);
		}
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service only by starting it with the ACTION_
		// intents.
		return null;
	}

	/**
	 * Subscribes the shared client with mCallback and then records the channel for onDestroy. If
	 * subscribe throws PubnubException, the channel is not recorded, and onHandleIntent prints the
	 * stack trace.
	 */
	private synchronized void subscribeChannel(String channelName) throws PubnubException {
		String message = "subscribeChannel() " + channelName;
		L.D(TAG, message);
		sendChannel.subscribe(channelName, mCallback);
		mChannelMap.put(channelName, sendChannel);
	}

	private int extractQuestionIdFromChannel(String channelName) {
		// For example, "Question_room_17" has a prefix length of 14, leaves the substring "17" and
		// returns 17.
		int prefixLength = "Question_room_".length();
		String sQuestionId = channelName.substring(prefixLength); // skip the header
		return Integer.parseInt(sQuestionId);
	}

	/**
	 * Parses the caller's string as a JSON object and publishes it on the given channel. Text that
	 * is not a JSON object is only printed, and nothing is sent. The callback overrides just call
	 * the base Callback, so the publish result is not acted on here.
	 */
	public void sendPubnubMessage(String channel, String pubnubMessageString) {

		try {
			JSONObject json = new JSONObject(pubnubMessageString);
			sendChannel.publish(channel, json, new Callback() {
				@Override
				public void successCallback(String channel, Object message) {
					super.successCallback(channel, message);
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					super.errorCallback(channel, error);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
