package co.drasalix.snapask.model;

/**
 * A user as the server sends it inside a message ("user") or a question ("asked_by",
 * "answered_by").
 */
public class User {

  private int id;
  private String username;
  private String email;
  private String profile_pic_url;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getProfilePicUrl() {
    return profile_pic_url;
  }
}
