/*
 * Pairs a long count of minor units with its Currency; the constructor stores both as given, and
 * no method changes them afterwards.
 */
package com.squareup.android;

/**
 * An immutable amount of money in the smallest unit of its currency, e.g. cents for USD.
 */
public final class Money {
    private final long amount;
    private final Currency currency;

    public Money(long amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /** The amount in the smallest unit of the currency. */
    public long amount() {
        return amount;
    }

    public Currency currency() {
        return currency;
    }
}
