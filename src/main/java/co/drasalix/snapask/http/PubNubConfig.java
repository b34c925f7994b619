/*
 * Holds the PubNub subscribe, secret and publish keys as public static string constants.
 */
package co.drasalix.snapask.http;

public class PubNubConfig {
	public static final String subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	public static final String secretKey = "YOUR_PUBNUB_SECRET_KEY";
	public static final String publishKey = "YOUR_PUBNUB_PUBLISH_KEY";


}
