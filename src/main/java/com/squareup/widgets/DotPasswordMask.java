/*
 * Masks a string by replacing every character with a bullet, optionally leaving the last one
 * readable; for "abc" with showLastCharacter set the result is two bullets followed by c.
 */
package com.squareup.widgets;

import java.util.Arrays;

/**
 * A PasswordMask implementation that masks input with dots.
 */
public class DotPasswordMask implements SquareEditor.PasswordMask {

    @Override
    public String mask(String input, boolean showLastCharacter) {
        int inputLength = input.length();
        String result;
        // Empty input is returned as is, which also keeps the last-character step from reading
        // index -1.
        if (inputLength == 0) {
            result = input;
        } else {
            char[] maskedInput = new char[inputLength];
            Arrays.fill(maskedInput, '\u2022');
            if (showLastCharacter) {
                maskedInput[inputLength - 1] = input.charAt(inputLength - 1);
            }
            result = String.valueOf(maskedInput);
        }
        return result;
    }
}
