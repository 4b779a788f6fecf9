/*
 * Maps the leading characters of a card number to a Card.Brand by walking nested switch
 * statements, one character per level. It stops at the first level where the prefix decides the
 * brand. Before each level reads its character it checks the length, so a prefix too short to
 * decide returns UNKNOWN rather than throwing. Card.guessBrand delegates here, and
 * Card.Builder.build calls that when no brand code was given, passing the PAN as it is. The method
 * keeps no state, and characters past the deciding prefix are never read or checked.
 */
package com.squareup;

/**
 * Package-private, so code outside com.squareup reaches it only through Card.guessBrand.
 */
class CardBrandGuesser {

    /**
     * Guesses the card brand from the leading digits of the PAN, walking the
     * known prefix ranges one digit at a time. A prefix too short to decide
     * yields {@link Card.Brand#UNKNOWN}.
     */
    static Card.Brand guessBrand(CharSequence cs) {

        // A null PAN, which Builder.build passes when no PAN was set, gives UNKNOWN rather than a
        // NullPointerException from length().
        if (cs == null) {
            return Card.Brand.UNKNOWN;
        }
        int length = cs.length();
        // An empty sequence has no first character to switch on, so it is undecided.
        if (length < 1) {
            return Card.Brand.UNKNOWN;
        }

        // Any first character other than 3, 4, 5 or 6, including non-digits, falls to the final
        // default and gives UNKNOWN.
        switch (cs.charAt(0)) {
        case '3':
            // Every level repeats this pattern: if the character about to be read is past the end,
            // the answer is UNKNOWN. So "3" alone gives UNKNOWN, while "34" gives
            // AMERICAN_EXPRESS.
            if (length < 2) {
                return Card.Brand.UNKNOWN;
            }
            switch (cs.charAt(1)) {
            case '0': // 300-305
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                // Third digits 0 through 5 give DISCOVER_DINERS, and 6, 7 and 8 fall to the
                // default, so "306" gives UNKNOWN.
                switch (cs.charAt(2)) {
                case '0':
                    return Card.Brand.DISCOVER_DINERS;

                case '1':
                    return Card.Brand.DISCOVER_DINERS;

                case '2':
                    return Card.Brand.DISCOVER_DINERS;

                case '3':
                    return Card.Brand.DISCOVER_DINERS;

                case '4':
                    return Card.Brand.DISCOVER_DINERS;

                case '5':
                    return Card.Brand.DISCOVER_DINERS;

                // A prefix of "309" needs a fourth digit: "3095" gives DISCOVER_DINERS, while
                // "3096" or "309" alone gives UNKNOWN.
                case '9': // 3095
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    case '5':
                        return Card.Brand.DISCOVER_DINERS;
                    default:
                        return Card.Brand.UNKNOWN;
                    }

                default:
                    return Card.Brand.UNKNOWN;
                }
            // Every branch of the switch above returns, so control never falls through into this
            // case. A new inner case must also return, or it would run on into the
            // AMERICAN_EXPRESS return here.
            case '4':
                return Card.Brand.AMERICAN_EXPRESS;

            case '5':
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                switch (cs.charAt(2)) {
                // The prefix "352" alone is undecided. "3528" and "3529" give JCB, while "3527"
                // gives UNKNOWN.
                case '2': // 3528-3529
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    case '8':
                        return Card.Brand.JCB;
                    case '9':
                        return Card.Brand.JCB;
                    default:
                        return Card.Brand.UNKNOWN;
                    }

                // Third digits 3 through 8 give JCB at three digits, and "359" or "350" falls to
                // the default below.
                case '3':
                    return Card.Brand.JCB;

                case '4':
                    return Card.Brand.JCB;

                case '5':
                    return Card.Brand.JCB;

                case '6':
                    return Card.Brand.JCB;

                case '7':
                    return Card.Brand.JCB;

                case '8':
                    return Card.Brand.JCB;

                default:
                    return Card.Brand.UNKNOWN;
                }

            // Second digits 6, 8 and 9 give DISCOVER_DINERS from two digits. Second digits 1, 2
            // and 3 are not listed and give UNKNOWN through the default.
            case '6':
                return Card.Brand.DISCOVER_DINERS;

            case '7':
                return Card.Brand.AMERICAN_EXPRESS;

            case '8':
                return Card.Brand.DISCOVER_DINERS;

            case '9':
                return Card.Brand.DISCOVER_DINERS;

            default:
                return Card.Brand.UNKNOWN;
            }

        // A single 4 is enough for VISA, so this branch needs no further length check.
        case '4':
            return Card.Brand.VISA;

        case '5':
            if (length < 2) {
                return Card.Brand.UNKNOWN;
            }
            // Only second digits 1 through 5 give MASTER_CARD, so "50" and "56" give UNKNOWN.
            switch (cs.charAt(1)) {
            case '1': // 51-55
                return Card.Brand.MASTER_CARD;

            case '2':
                return Card.Brand.MASTER_CARD;

            case '3':
                return Card.Brand.MASTER_CARD;

            case '4':
                return Card.Brand.MASTER_CARD;

            case '5':
                return Card.Brand.MASTER_CARD;

            default:
                return Card.Brand.UNKNOWN;
            }

        case '6':
            if (length < 2) {
                return Card.Brand.UNKNOWN;
            }
            switch (cs.charAt(1)) {
            // Under 60, only the prefix 6011 gives DISCOVER; "6012" or "602" gives UNKNOWN.
            case '0': // 60
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                switch (cs.charAt(2)) {
                case '1': // 601
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    case '1':
                        return Card.Brand.DISCOVER;
                    default:
                        return Card.Brand.UNKNOWN;
                    }

                default:
                    return Card.Brand.UNKNOWN;
                }

            // The 62 branch is the deepest: the 6221 and 6229 sub-ranges need up to six digits,
            // while 6222 to 6228, 624, 625 and 626 settle sooner.
            case '2': // 62
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                switch (cs.charAt(2)) {
                case '2': // 622
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    // Under 6221 the fifth digit decides unless it is 2, and "62210" and "62211"
                    // give UNKNOWN.
                    case '1': // 622126-622199
                        if (length < 5) {
                            return Card.Brand.UNKNOWN;
                        }
                        switch (cs.charAt(4)) {
                        case '2': // 622126-622129
                            if (length < 6) {
                                return Card.Brand.UNKNOWN;
                            }
                            // The sixth digit decides here, so "622126" gives DISCOVER while
                            // "622125" gives UNKNOWN.
                            switch (cs.charAt(5)) {
                            case '6':
                                return Card.Brand.DISCOVER;
                            case '7':
                                return Card.Brand.DISCOVER;
                            case '8':
                                return Card.Brand.DISCOVER;
                            case '9':
                                return Card.Brand.DISCOVER;
                            default:
                                return Card.Brand.UNKNOWN;
                            }
                        case '3':
                            return Card.Brand.DISCOVER;
                        case '4':
                            return Card.Brand.DISCOVER;
                        case '5':
                            return Card.Brand.DISCOVER;
                        case '6':
                            return Card.Brand.DISCOVER;
                        case '7':
                            return Card.Brand.DISCOVER;
                        case '8':
                            return Card.Brand.DISCOVER;
                        case '9':
                            return Card.Brand.DISCOVER;
                        default:
                            return Card.Brand.UNKNOWN;
                        }
                    case '2':
                        return Card.Brand.DISCOVER;
                    case '3':
                        return Card.Brand.DISCOVER;
                    case '4':
                        return Card.Brand.DISCOVER;
                    case '5':
                        return Card.Brand.DISCOVER;
                    case '6':
                        return Card.Brand.DISCOVER;
                    case '7':
                        return Card.Brand.DISCOVER;
                    case '8':
                        return Card.Brand.DISCOVER;
                    // Under 6229, "62290" and "62291" give DISCOVER at five digits. A fifth digit
                    // of 2 needs a sixth, and a fifth digit of 3 or higher gives UNKNOWN.
                    case '9': // 622900-622925
                        if (length < 5) {
                            return Card.Brand.UNKNOWN;
                        }
                        switch (cs.charAt(4)) {
                        case '0':
                            return Card.Brand.DISCOVER;
                        case '1':
                            return Card.Brand.DISCOVER;
                        case '2': // 622920-622925
                            if (length < 6) {
                                return Card.Brand.UNKNOWN;
                            }
                            // The prefix "622925" gives DISCOVER, while "622926" through "622929"
                            // give UNKNOWN.
                            switch (cs.charAt(5)) {
                            case '0':
                                return Card.Brand.DISCOVER;
                            case '1':
                                return Card.Brand.DISCOVER;
                            case '2':
                                return Card.Brand.DISCOVER;
                            case '3':
                                return Card.Brand.DISCOVER;
                            case '4':
                                return Card.Brand.DISCOVER;
                            case '5':
                                return Card.Brand.DISCOVER;
                            default:
                                return Card.Brand.UNKNOWN;
                            }
                        default:
                            return Card.Brand.UNKNOWN;
                        }
                    default:
                        return Card.Brand.UNKNOWN;
                    }

                // Third digits 3 and 7 are not listed under 62, so "623" and "627" give UNKNOWN
                // through the default below.
                case '4':
                    return Card.Brand.DISCOVER;

                case '5':
                    return Card.Brand.DISCOVER;

                case '6':
                    return Card.Brand.DISCOVER;

                // Under 628 a fourth digit of 2 through 8 gives DISCOVER, while "6280", "6281" and
                // "6289" give UNKNOWN.
                case '8': // 628
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    case '2':
                        return Card.Brand.DISCOVER;
                    case '3':
                        return Card.Brand.DISCOVER;
                    case '4':
                        return Card.Brand.DISCOVER;
                    case '5':
                        return Card.Brand.DISCOVER;
                    case '6':
                        return Card.Brand.DISCOVER;
                    case '7':
                        return Card.Brand.DISCOVER;
                    case '8':
                        return Card.Brand.DISCOVER;
                    default:
                        return Card.Brand.UNKNOWN;
                    }

                default:
                    return Card.Brand.UNKNOWN;
                }

            case '4': // 644-649
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                // Prefixes "644" through "649" give DISCOVER, and "640" through "643" give
                // UNKNOWN.
                switch (cs.charAt(2)) {
                case '4':
                    return Card.Brand.DISCOVER;
                case '5':
                    return Card.Brand.DISCOVER;
                case '6':
                    return Card.Brand.DISCOVER;
                case '7':
                    return Card.Brand.DISCOVER;
                case '8':
                    return Card.Brand.DISCOVER;
                case '9':
                    return Card.Brand.DISCOVER;
                default:
                    return Card.Brand.UNKNOWN;
                }

            // Any 65 prefix gives DISCOVER from two digits.
            case '5':
                return Card.Brand.DISCOVER;

            // Only the full six-digit prefix 677189 gives MASTER_CARD, so "67718" is still
            // UNKNOWN. Every other prefix under 67 also gives UNKNOWN.
            case '7': // 677189
                if (length < 3) {
                    return Card.Brand.UNKNOWN;
                }
                switch (cs.charAt(2)) {
                case '7':
                    if (length < 4) {
                        return Card.Brand.UNKNOWN;
                    }
                    switch (cs.charAt(3)) {
                    case '1':
                        if (length < 5) {
                            return Card.Brand.UNKNOWN;
                        }
                        switch (cs.charAt(4)) {
                        case '8':
                            if (length < 6) {
                                return Card.Brand.UNKNOWN;
                            }
                            switch (cs.charAt(5)) {
                            case '9':
                                return Card.Brand.MASTER_CARD;
                            default:
                                return Card.Brand.UNKNOWN;
                            }
                        default:
                            return Card.Brand.UNKNOWN;
                        }
                    default:
                        return Card.Brand.UNKNOWN;
                    }
                default:
                    return Card.Brand.UNKNOWN;
                }

            // After a leading 6, second digits 1, 3, 6, 8 and 9 give UNKNOWN, as in "61".
            default:
                return Card.Brand.UNKNOWN;
            }

        // Reached for first characters such as 1, 2, 7 or a letter, none of which maps to a brand
        // here.
        default:
            return Card.Brand.UNKNOWN;
        }
    }

}
