package co.drasalix.snapask.model.conversation;

import co.drasalix.snapask.model.Subject;
import co.drasalix.snapask.model.User;

/**
 * A question as the server sends it. school and rating are local only: they hold the arriving
 * tutor's details from the PubNub greeting and live in the stored JSON.
 */
public class Question {

  private int id;
  private String description;
  private String picture_url;
  private String picture_thumb_url;
  private String status;
  private Subject subject;
  private User asked_by;
  private User answered_by;
  private String created_at;
  private String updated_at;
  private String school;
  private String rating;

  public int getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getPictureUrl() {
    return picture_url;
  }

  public String getPictureThumbUrl() {
    return picture_thumb_url;
  }

  public String getStatus() {
    return status;
  }

  public Subject getSubject() {
    return subject;
  }

  public User getAskedBy() {
    return asked_by;
  }

  public User getAnsweredBy() {
    return answered_by;
  }

  public void setAnsweredBy(User answeredBy) {
    this.answered_by = answeredBy;
  }

  public String getCreatedAt() {
    return created_at;
  }

  public String getUpdatedAt() {
    return updated_at;
  }

  public String getSchool() {
    return school;
  }

  public void setSchool(String school) {
    this.school = school;
  }

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }
}
