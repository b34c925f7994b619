/*
 * Names a user role and exposes the Student and Tutor label strings.
 */
package co.drasalix.snapask.model;

public class Role {
  private String name;
  private int id;
  public static final String STUDENT = "Student";
  public static final String TUTOR = "Tutor";
}
