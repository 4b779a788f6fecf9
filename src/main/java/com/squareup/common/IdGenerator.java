package com.squareup.common;

import java.util.UUID;

/**
 * API/interface for generating unique string identifiers.
 */
public interface IdGenerator {
  String generateId();

  static IdGenerator RANDOM = new IdGenerator() {
    @Override
    public String generateId() {
      // Random version 4 UUID in its 36-character string form.
      return UUID.randomUUID().toString();
    }
  };
}
