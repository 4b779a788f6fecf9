/*
 * Holds an activation status reply: the server's state string and any quiz questions. The state is
 * kept as raw text, and getState maps it to the State enum on each call. getRawState still exposes
 * text that the enum does not know.
 */
package com.squareup.server.activation;

import com.squareup.server.QuizQuestion;
import com.squareup.server.SimpleResponse;

public class ActivationStatus extends SimpleResponse {
  public enum State {
    NO_APPLICATION("no_application"),
    MORE_INFORMATION_REQUESTED("more_information_requested"),
    CONFIRMATION_REQUESTED("confirmation_requested"),
    PENDING("pending"),
    UNDERWRITING_ERROR("underwriting_error"),
    QUIZ_TIMED_OUT("quiz_timed_out"),
    APPROVED("approved"),
    DECLINED("declined"),
    UNRECOGNIZED("<unrecognized>");

    private final String jsonString;

    private State(String jsonString) {
      this.jsonString = jsonString;
    }

    public String getJsonString() {
      return jsonString;
    }

    /**
     * Matches the JSON text against each constant in turn. Null or unknown text such as
     * "suspended" falls to UNRECOGNIZED, while "approved" maps to APPROVED.
     */
    private static State fromJsonString(String jsonString) {
      for (State state : values()) {
        if (state.jsonString.equals(jsonString)) {
          return state;
        }
      }
      return UNRECOGNIZED;
    }
  }

  private final String state;
  private final QuizQuestion[] questions;

  public ActivationStatus() {
    this(false, null, null, State.UNRECOGNIZED, null);
  }

  public ActivationStatus(boolean success, String title, String message, State state,
      QuizQuestion[] questions) {
    super(success, title, message);
    this.questions = questions;
    // Stores the enum's JSON text, so a null state throws here.
    this.state = state.getJsonString();
  }

  public State getState() {
    return State.fromJsonString(state);
  }

  /** Get the state string received from the server. */
  public String getRawState() {
    return state;
  }

  public QuizQuestion[] getQuestions() {
    return questions;
  }
}
