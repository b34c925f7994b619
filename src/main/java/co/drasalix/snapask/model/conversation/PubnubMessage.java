/*
 * Builds and serialises chat event messages: plain text, images, audio clips, and the cancel,
 * finish-request and finish signals. Each static factory sets one type constant plus the fields
 * that type uses. toJson turns any instance into a flat JSON object with fixed keys, and getUser
 * rebuilds a User from the sender id and name.
 */
package co.drasalix.snapask.model.conversation;

import android.text.TextUtils;

import co.drasalix.snapask.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubMessage {

  public static final String TYPE_TEXT = "Text";
  public static final String TYPE_CANCEL = "Cancel";
  public static final String TYPE_REQUEST_FINISH = "RequestFinish";
  public static final String TYPE_FINISH = "Finish";
  public static final String TYPE_IMAGE = "Image";
  public static final String TYPE_AUDIO = "Audio";

  /**
   * Holds one of the TYPE_ constants when built by a factory; the public constructor accepts any
   * string.
   */
  private String mType;
  private String text;
  private String timestamp;
  private String from;
  private String username;
  private String audioLength;
  private String school;
  private String rating;
  private String fullImage;

  public PubnubMessage(String type, String from, String username, String timestamp) {
    this.mType = type;
    this.from = from;
    this.username = username;
    this.timestamp = timestamp;
  }

  /**
   * The finish, cancel and finish-request factories carry only sender, name and timestamp; text
   * and media fields stay null.
   */
  public static PubnubMessage factoryFinish(String from, String username, String timestamp) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_FINISH, from, username, timestamp);
    return pubnubMessage;
  }

  public static PubnubMessage factoryCancel(String from, String username, String timestamp) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_CANCEL, from, username, timestamp);
    return pubnubMessage;
  }

  public static PubnubMessage factoryRequestFinish(String from, String username, String timestamp) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_REQUEST_FINISH, from, username, timestamp);
    return pubnubMessage;
  }

  public static PubnubMessage factoryText(String from, String username, String timestamp, String text) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_TEXT, from, username, timestamp);
    pubnubMessage.text = text;
    return pubnubMessage;
  }

  /**
   * Image messages keep text plus the full image URL, and audio messages keep text plus a length
   * string; neither is parsed.
   */
  public static PubnubMessage factoryImage(String from, String username, String timestamp, String text, String fullImageUrl) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_IMAGE, from, username, timestamp);
    pubnubMessage.text = text;
    pubnubMessage.fullImage = fullImageUrl;
    return pubnubMessage;
  }

  public static PubnubMessage factoryAudio(String from, String username, String timestamp, String text, String audioLength) {
    PubnubMessage pubnubMessage = new PubnubMessage(PubnubMessage.TYPE_AUDIO, from, username, timestamp);
    pubnubMessage.text = text;
    pubnubMessage.audioLength = audioLength;
    return pubnubMessage;
  }

  /**
   * Null or empty optional fields are written as "" so their keys are always present, so a finish
   * message gets text, audioLength, fullImage, school and rating as "". mType, from and username
   * are put as given, and a null there drops the key, because JSONObject.put removes the mapping
   * for null.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject sendObj = new JSONObject();
    sendObj.put("mType", mType);
    sendObj.put("timestamp", TextUtils.isEmpty(timestamp) ? "" : timestamp);
    sendObj.put("from", from);
    sendObj.put("username", username);
    sendObj.put("text", TextUtils.isEmpty(text) ? "" : text);
    sendObj.put("audioLength", TextUtils.isEmpty(audioLength) ? "" : audioLength);
    sendObj.put("fullImage", TextUtils.isEmpty(fullImage) ? "" : fullImage);
    sendObj.put("school", TextUtils.isEmpty(school) ? "" : school);
    sendObj.put("rating", TextUtils.isEmpty(rating) ? "" : rating);
    return sendObj;
  }

  public String getSchool() {
    return school;
  }

  /**
   * School and rating are set only after construction, by no factory, and are serialised as ""
   * when unset.
   */
  public void setSchool(String school) {
    this.school = school;
  }

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }

  public String getType() {
    return mType;
  }

  public String getText() {
    return text;
  }

  /**
   * Builds a fresh User on each call, with the id parsed from the from string; a null or
   * non-numeric sender such as "abc" throws NumberFormatException.
   */
  public User getUser() {
    User user = new User();
    user.setId(Integer.parseInt(from));
    user.setUsername(username);
    return user;
  }

  public String getAudioLength() {
    return audioLength;
  }

  public String getFullImage() {
    return fullImage;
  }

  public String getTimestamp() {
    return timestamp;
  }
}
