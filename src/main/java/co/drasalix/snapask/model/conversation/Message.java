/*
 * Holds one conversation message: its type, sending user, text, picture and audio URLs, owning
 * question id and timestamps. Each is read and written through plain accessors.
 */
package co.drasalix.snapask.model.conversation;

import co.drasalix.snapask.model.User;

public class Message {

  /**
   * These are the values expected in mtype; setType stores any string without checking it against
   * them.
   */
  public static final String TYPE_TEXT = "Text";
  public static final String TYPE_IMAGE = "Image";
  public static final String TYPE_AUDIO = "Audio";

  private int id;
  /**
   * Snake_case fields back camelCase accessors, so getType and setType read and write mtype.
   */
  private String mtype;
  private User user;
  private String description;
  private String picture_thumb_url;
  private String picture_url;
  private String audio_record_url;
  private int question_id;
  private String created_at;
  private String updated_at;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getType() {
    return mtype;
  }

  public void setType(String type) {
    this.mtype = type;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPictureThumbUrl() {
    return picture_thumb_url;
  }

  public void setPictureThumbUrl(String pictureThumbUrl) {
    this.picture_thumb_url = pictureThumbUrl;
  }

  public String getPictureUrl() {
    return picture_url;
  }

  public void setPictureUrl(String pictureUrl) {
    this.picture_url = pictureUrl;
  }

  public String getAudioRecordUrl() {
    return audio_record_url;
  }

  public void setAudioRecordUrl(String audioRecordUrl) {
    this.audio_record_url = audioRecordUrl;
  }

  public void setQuestionId(int questionId) {
    this.question_id = questionId;
  }

  /**
   * Timestamps are stored as plain strings, with no parsing or format check.
   */
  public void setCreatedAt(String timestamp) {
    this.created_at = timestamp;
  }

  public String getUpdatedAt() {
    return updated_at;
  }

  public void setUpdatedAt(String updated_at) {
    this.updated_at = updated_at;
  }

  public String getCreatedAt() {
    return created_at;
  }

}
