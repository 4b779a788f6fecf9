/*
 * Currencies with their decimal digit count; the constructor derives divisor as ten to the scale,
 * so USD's 2 gives 100.
 */
package com.squareup.terminal;

public enum Currency {

  USD(2);

  final int scale;

  final int divisor;

  Currency(int scale) {
    this.scale = scale;
    int divisor = 1;
    for (int i = 0; i < scale; i++) {
      divisor *= 10;
    }
    this.divisor = divisor;
  }
}
