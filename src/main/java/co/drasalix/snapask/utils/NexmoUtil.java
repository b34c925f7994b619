/*
 * Builds request URLs for an SMS PIN verification service: verify asks for a PIN to be sent to a
 * phone number, and check submits the PIN the user typed. The base address comes from the system
 * property snapask.sms, falling back to the service's public host. Both URLs carry the api key and
 * secret as query parameters, and check needs a request_id that this class does not produce.
 */
package co.drasalix.snapask.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class NexmoUtil {
    private static final String PARAM_API_KEY = "api_key";
    private static final String PARAM_API_SECRET = "api_secret";
    private static final String PARAM_NUMBER = "number";
    private static final String PARAM_BRAND = "brand";
    private static final String PARAM_PIN_EXPIRY = "pin_expiry";
    private static final String PARAM_REQUEST_ID = "request_id";
    private static final String PARAM_CODE = "code";

    private static final String DEFAULT_PIN_EXPIRY = "300";
    private static final String SMS_BASE = System.getProperty("snapask.sms", "https://api.nexmo.com");

    /**
     * The number is countryCode and phone joined with no separator, either skipped when empty; for
     * example 852 and 91234567 give 85291234567. pin_expiry is always DEFAULT_PIN_EXPIRY, and
     * Uri.Builder percent-encodes each value.
     */
    public static URL verify(String countryCode, String phone, String brand) throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(countryCode)) {
            sb.append(countryCode);
        }
        if (!TextUtils.isEmpty(phone)) {
            sb.append(phone);
        }

        Uri.Builder builder = Uri.parse(SMS_BASE + "/verify/json").buildUpon();
        builder.appendQueryParameter(PARAM_API_KEY, "YOUR_NEXMO_API_KEY");
        builder.appendQueryParameter(PARAM_API_SECRET, "YOUR_NEXMO_API_SECRET");
        builder.appendQueryParameter(PARAM_NUMBER, sb.toString());
        builder.appendQueryParameter(PARAM_BRAND, brand);
        builder.appendQueryParameter(PARAM_PIN_EXPIRY, DEFAULT_PIN_EXPIRY);

        URL url = new URL(builder.build().toString());
        return url;
    }

    public static URL check(String requestId, String code) throws MalformedURLException {
        Uri.Builder builder = Uri.parse(SMS_BASE + "/verify/check/json?").buildUpon();
        builder.appendQueryParameter(PARAM_API_KEY, "YOUR_NEXMO_API_KEY");
        builder.appendQueryParameter(PARAM_API_SECRET, "YOUR_NEXMO_API_SECRET");
        builder.appendQueryParameter(PARAM_REQUEST_ID, requestId);
        builder.appendQueryParameter(PARAM_CODE, code);

        URL url = new URL(builder.build().toString());
        return url;
    }
}
