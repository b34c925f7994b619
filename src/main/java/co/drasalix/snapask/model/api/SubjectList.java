/*
 * Wraps the list of subjects carried in an API payload.
 */
package co.drasalix.snapask.model.api;

import co.drasalix.snapask.model.Subject;

import java.util.List;

public class SubjectList {

  private List<Subject> subjects;

  public List<Subject> getSubjects() {
    return subjects;
  }
}
