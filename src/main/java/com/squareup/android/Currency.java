/*
 * Enumerates supported currencies; USD is the only constant defined.
 */
package com.squareup.android;

public enum Currency {
    USD;
}
