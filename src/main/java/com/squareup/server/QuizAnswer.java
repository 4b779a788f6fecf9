/*
 * A plain id/answer pair with value equality, where either field may be null.
 */
package com.squareup.server;

/** A generic quiz answer type. */
public class QuizAnswer {
  private String id;
  private String answer;

  public QuizAnswer(String id, String answer) {
    this.id = id;
    this.answer = answer;
  }

  public QuizAnswer() {
  }

  public String getId() {
    return id;
  }

  public String getAnswer() {
    return answer;
  }

  /**
   * Two answers are equal when both id and answer match; two nulls in the same field count as a
   * match.
   */
  @Override public boolean equals(Object o) {
    return o instanceof QuizAnswer
        && ((id == null) ? (((QuizAnswer) o).id == null) : id.equals(((QuizAnswer) o).id))
        && ((answer == null) ? (((QuizAnswer) o).answer == null)
            : answer.equals(((QuizAnswer) o).answer));
  }

  @Override public int hashCode() {
    // This is consistent with equals. With both fields null it yields (17*23)*23 = 391*23 = 8993.
    return (17 * 23 + (id == null ? 0 : id.hashCode())) * 23 + (answer == null ? 0 : answer.hashCode());
  }

  @Override public String toString() {
    return String.format("{id: %s, answer: %s}", id, answer);
  }
}
