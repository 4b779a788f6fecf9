/*
 * Holds a question, its answer choices, and the index of the chosen answer, which starts out
 * unset.
 */
package com.squareup.server;

import java.io.Serializable;

/** A question and its possible answers. */
public class QuizQuestion implements Serializable {
  private static final long serialVersionUID = 0L;

  /**
   * -1 is the marker for no selection, and hasSelectedAnswer tests for it.
   */
  private int selectedAnswer = -1;
  private String id;
  private String text;
  private String[] answers;

  public QuizQuestion() {
  }

  public QuizQuestion(String id, String question, String... possibleAnswers) {
    this.id = id;
    this.text = question;
    // The varargs array is stored as is, so later changes to that array show up in
    // getPossibleAnswers.
    this.answers = possibleAnswers;
  }

  public String getId() {
    return id;
  }

  public String getQuestion() {
    return text;
  }

  public String[] getPossibleAnswers() {
    return answers;
  }

  public int getSelectedIndex() {
    return selectedAnswer;
  }

  /**
   * Call this only when hasSelectedAnswer is true, because index -1 or any index past the end
   * throws ArrayIndexOutOfBoundsException.
   */
  public String getSelectedAnswer() {
    return answers[selectedAnswer];
  }

  public boolean hasSelectedAnswer() {
    return selectedAnswer != -1;
  }

  public void setSelectedAnswer(int selectedAnswer) {
    this.selectedAnswer = selectedAnswer;
  }
}
