/*
 * Holds one score record tying a question, user and tutor, with timestamps.
 */
package co.drasalix.snapask.model.api;

public class RateResult {

  private int id;
  private int question_id;
  private int user_id;
  private int tutor_id;
  private int score;
  private String created_at;
  private String updated_at;

}
