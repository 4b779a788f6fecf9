/*
 * Wraps the list of FAQ entries returned for a product; getFaqs returns the list as stored, null
 * for the no-arg constructor. mock() builds a successful response with three sample entries.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;
import com.squareup.server.cardcase.Faq;

import java.util.ArrayList;
import java.util.List;

public class FaqResponse extends SimpleResponse {
  private final List<Faq> faq;

  public FaqResponse() {
    this(false, null);
  }

  public FaqResponse(boolean success, List<Faq> faq) {
    super(success);
    this.faq = faq;
  }

  public List<Faq> getFaqs() {
    return faq;
  }

  public static FaqResponse mock() {
    List<Faq> faqs = new ArrayList<Faq>();

    faqs.add(new Faq("Mock Faq 1", "http://www.company.example"));
    faqs.add(new Faq("Mock Faq 2", "http://www.omgwtf.com"));
    faqs.add(new Faq("Mock Faq 3", "http://www.bbq.com"));

    return new FaqResponse(true, faqs);
  }
}
