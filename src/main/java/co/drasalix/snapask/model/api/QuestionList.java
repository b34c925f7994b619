/*
 * Wraps the list of questions carried in an API payload.
 */
package co.drasalix.snapask.model.api;

import co.drasalix.snapask.model.conversation.Question;

import java.util.List;

public class QuestionList {

  private List<Question> questions;

  public List<Question> getQuestions() {
    return questions;
  }
}
