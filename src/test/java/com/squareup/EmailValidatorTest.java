/*
 * Checks EmailValidator.isValid() on addresses it must accept, including plus tags, hyphens and
 * domains with many parts. It also checks forms it must refuse, null and the empty string among
 * them.
 */
package com.squareup;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EmailValidatorTest {
  @Test public void acceptsLocalAtDottedDomain() {
    assertTrue(EmailValidator.isValid("pat@example.com"));
    assertTrue(EmailValidator.isValid("pat.buyer+tabs@mail.example-shop.co.uk"));
  }

  @Test public void refusesOtherForms() {
    String[] invalid = { null, "", "pat", "pat@", "@example.com", "pat@example", "pat@example.c",
        "pat@example.com.", "pat@-example.com", "pat@@example.com", "pat buyer@example.com",
        "pat@exa mple.com", " pat@example.com" };
    for (String email : invalid) {
      // Passing the input as the message names the entry that was wrongly accepted.
      assertFalse(email, EmailValidator.isValid(email));
    }
  }
}
