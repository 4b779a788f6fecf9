package com.squareup;

import com.squareup.card.LuhnChecker;

/**
 * A representation of a payment card.
 */
public class Card {

    /**
     * Possible card issuers.
     */
    public static enum Brand {
        // @formatter:off
        VISA("VI", 16),
        /**
         * Order matters: the Brand constructor keeps validNumberLengths in the order written, and
         * isMaximumNumberLength takes the last entry as the longest, so lengths must be listed in
         * ascending order.
         */
        MASTER_CARD("MC", 16),
        /**
         * American Express overrides only cvvLength, giving 4 digits, while every other brand
         * keeps the default of 3.
         */
        AMERICAN_EXPRESS("AX", 15) {
            @Override public int cvvLength() {
                return 4;
            }
        },
        DISCOVER("DI", 16),
        DISCOVER_DINERS("DD", 14),
        JCB("JC", 14, 15, 16),
        UNKNOWN("XX", 14, 15, 16);
        // @formatter:on

        public static Brand fromShortCode(String shortCode) {
            // Matching is exact and case-sensitive against the two-letter codes, so "vi" finds no
            // brand.
            for (Brand brand : Brand.values()) {
                if (brand.getShortCode().equals(shortCode)) {
                    return brand;
                }
            }
            // A code that matches no brand yields null rather than UNKNOWN; Builder.build turns
            // that null into UNKNOWN before it calls the Card constructor.
            return null;
        }

        /**
         * Only bytes 0x00 to 0x05 are accepted, and any other value throws. DISCOVER_DINERS has no
         * byte of its own here, so it can never come back from this method.
         */
        public static Brand fromO1Code(int issuerByte) {
            switch (issuerByte) {
            case 0x00:
                return VISA;
            case 0x01:
                return MASTER_CARD;
            case 0x02:
                return DISCOVER;
            case 0x03:
                return AMERICAN_EXPRESS;
            case 0x04:
                return JCB;
            case 0x05:
                return UNKNOWN;
            default:
                throw new IllegalArgumentException("Illegal card issuer byte");
            }
        }

        public final String shortCode;
        public final int[] validNumberLengths;

        Brand(String shortCode, int... validLengths) {
            this.shortCode = shortCode;
            validNumberLengths = validLengths;
        }

        /**
         * Gets a two-letter code representing this issuer.
         */
        public String getShortCode() {
            return shortCode;
        }

        /**
         * Must stay the inverse of fromO1Code for the six brands it maps. DISCOVER_DINERS falls to
         * the default and encodes as 0x05, which decodes back as UNKNOWN, so that brand does not
         * survive a round trip.
         */
        public byte toO1Code() {
            final byte result;
            switch (this) {
            case VISA:
                result = 0x00;
                break;
            case MASTER_CARD:
                result = 0x01;
                break;
            case DISCOVER:
                result = 0x02;
                break;
            case AMERICAN_EXPRESS:
                result = 0x03;
                break;
            case JCB:
                result = 0x04;
                break;
            default:
                result = 0x05;
                break;
            }
            return result;
        }

        /**
         * Whether a certain length is a valid length for this type.
         */
        public boolean isValidNumberLength(int length) {
            for (int len : validNumberLengths) {
                if (length == len) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Whether a certain length of credit card number is the longest valid
         * length for this brand.
         */
        public boolean isMaximumNumberLength(int length) {
            // Takes the last listed length as the maximum. For JCB with lengths 14, 15 and 16,
            // only 16 counts as the maximum length.
            int maxLengthValidForThisBrand = validNumberLengths[validNumberLengths.length - 1];
            return length == maxLengthValidForThisBrand;
        }

        /**
         * The length of the verification number (CVV/CVC) for this type.
         */
        public int cvvLength() {
            return 3;
        }

        /**
         * The number of digits exposed in the unmasked version of the credit
         * card number.
         *
         * Oddly, this is the same regardless of brand.
         */
        public int unmaskedDigits() {
            return 4;
        }

        /**
         * The longest valid length for a credit card number, across all
         * supported card brands.
         */
        public static int maxNumberLength() {
            // Kept by hand to equal the largest length in any brand's list; if a brand is given a
            // longer length, this value must change with it.
            return 16;
        }

        @Override
        public String toString() {
            return shortCode;
        }
    }

    public static enum InputType {
        MANUAL, TRACK1, TRACK2, ENCRYPTED_TRACK, TOKEN
    }

    private final String trackData;
    private final Brand brand;
    private final String pan;
    private final String unmaskedDigits;
    private final String countryCode;
    private final String name;
    private final String title;
    private final String expirationYear;
    private final String expirationMonth;
    private final String serviceCode;
    private final String pinVerification;
    private final String discretionaryData;
    private final String verification;
    private final String postalCode;
    private final InputType trackType;

    public static class Builder {
        private String trackData;
        private String pan;
        private String brandCode;
        private String postalCode;
        private String countryCode;
        private String name;
        private String title;
        private String expirationYear;
        private String expirationMonth;
        private String serviceCode;
        private String pinVerification;
        private String discretionaryData;
        private String verification;
        private InputType track;

        public Builder() {
        }

        public Card build() {
            Brand brand;
            // An explicit brand code wins even when a PAN is present; the PAN is only used to
            // guess the brand when the code is null or empty.
            if (brandCode != null && brandCode.length() != 0) {
                brand = Brand.fromShortCode(brandCode);
                if (brand == null) {
                    brand = Brand.UNKNOWN;
                }
            } else {
                brand = Card.guessBrand(pan);
            }
            return new Card(trackData, pan, countryCode, name, title, expirationYear,
                    expirationMonth, serviceCode, pinVerification, discretionaryData, verification,
                    postalCode, brand, track);
        }

        public Builder trackData(String trackData) {
            this.trackData = trackData;
            return this;
        }

        public Builder pan(String pan) {
            this.pan = pan;
            return this;
        }

        public Builder brandCode(String brandCode) {
            this.brandCode = brandCode;
            return this;
        }

        public Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the expiration year as a two-digit string.
         */
        public Builder expirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }

        /**
         * Set the expiration month as a two-digit string, e.g. "01" ...
         * "12"
         */
        public Builder expirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }

        /**
         * Set the expiration date in YYMM format.
         */
        public Builder expirationDate(String expirationDate) {
            // Takes characters 0 and 1 as the year and 2 and 3 as the month, so "2605" gives year
            // "26" and month "05". Anything after the fourth character is ignored, and a null or
            // shorter string clears both fields.
            if (expirationDate != null && expirationDate.length() >= 4) {
                expirationYear = expirationDate.substring(0, 2);
                expirationMonth = expirationDate.substring(2, 4);
            } else {
                expirationYear = null;
                expirationMonth = null;
            }
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder serviceCode(String serviceCode) {
            this.serviceCode = serviceCode;
            return this;
        }

        public Builder pinVerification(String pinVerification) {
            this.pinVerification = pinVerification;
            return this;
        }

        public Builder discretionaryData(String discretionaryData) {
            this.discretionaryData = discretionaryData;
            return this;
        }

        public Builder verification(String verification) {
            this.verification = verification;
            return this;
        }

        public Builder postalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public Builder inputType(InputType track) {
            this.track = track;
            return this;
        }
    }

    /**
     * Returns null when either part is missing rather than producing a partial name such as "Jane
     * null".
     */
    static String combineName(String firstName, String lastName) {
        if (firstName != null && lastName != null) {
            return firstName + " " + lastName;
        } else {
            return null;
        }
    }

    Card(String trackData, String pan, String countryCode, String name,
            String title, String expirationYear, String expirationMonth, String serviceCode,
            String pinVerification, String discretionaryData, String verification,
            String postalCode, Brand brand, InputType input) {
        super();

        this.trackData = trackData;
        this.trackType = input;

        this.pan = pan;
        this.countryCode = countryCode;
        this.name = name;
        this.title = title;
        this.expirationYear = expirationYear;
        this.expirationMonth = expirationMonth;
        this.serviceCode = serviceCode;
        this.pinVerification = pinVerification;
        this.discretionaryData = discretionaryData;
        this.verification = verification;
        this.postalCode = postalCode;
        this.brand = brand;

        /*
         * An unmaskedDigits of null means the PAN was missing or shorter than
         * the number of digits to expose.
         */
        int numUnmaskedDigits = brand.unmaskedDigits();
        // Keeps the last four characters of the PAN: for "4111111111111111" this gives "1111".
        this.unmaskedDigits = (pan != null && pan.length() >= numUnmaskedDigits) ?
                pan.substring(pan.length() - numUnmaskedDigits) : null;
    }

    /**
     * Return true if the current card information looks valid. A card without
     * a PAN looks valid. Otherwise, validity is determined by checking for the
     * correct length and passing the luhn check. Note that a valid card may be
     * rejected by your payment processor. This is no substitute for actually
     * checking that the card works.
     */
    public boolean isValid() {
        boolean isValid = true;
        if (pan != null) {
            int length = pan.length();
            // Length 0 and length 4 pass without a Luhn check, so an empty PAN or just the last
            // four digits count as valid. Lengths 14 to 16 must also pass the Luhn check, and
            // every other length fails.
            isValid = length == 0 || length == 4 || (length > 13 && length < 17 && LuhnChecker
                    .isValid(pan));
        }
        return isValid;
    }

    /**
     * Returns the brand of card, if known. Otherwise, returns
     * {@link Brand#UNKNOWN}.
     *
     * @return the brand of card, if known
     */
    public Brand getBrand() {
        return brand;
    }

    /**
     * @return The four digit card identifier that the user can use to refer to
     *         the card instead of typing in the whole number.
     */
    public String getUnmaskedDigits() {
        return unmaskedDigits;
    }

    /**
     * @return The track data obtained from the reader. This should be treated
     *         as opaque by the client and passed directly to the server.
     */
    public String getTrackData() {
        return trackData;
    }

    /**
     * @return The primary account number.
     */
    public String getPan() {
        return pan;
    }

    /**
     * @return The two-character string representing the country that issued
     *         this card as specified by ISO/IEC 3166–1 alpha-2.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return The card holder name as returned by the reader, typically in the
     *         form LAST/FIRST.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The title of the card holder (e.g. Mrs., Ms, Mr., Dr., etc.).
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return true if both the expirationMonth and expirationYear are
     *         specified.
     */
    public boolean includesExpiration() {
        return expirationMonth != null && expirationMonth.length() > 0
                && expirationYear != null && expirationYear.length() > 0;
    }

    /**
     * @return The two digit (leading zero) year that the card expires.
     */
    public String getExpirationYear() {
        return expirationYear;
    }

    /**
     * @return The two digit (leading zero) month that the card expires.
     */
    public String getExpirationMonth() {
        return expirationMonth;
    }

    /**
     * @return The four digit expiration date YYMM as a string.
     */
    public String getExpiration() {
        // Concatenates the year and month with no null check, so a missing part shows up as the
        // text "null" in the result; includesExpiration tells whether both parts are present.
        return expirationYear + expirationMonth;
    }

    /**
     * @return The ISO/IEC 7813 number specifying what services the card can be
     *         used for.
     */
    public String getServiceCode() {
        return serviceCode;
    }

    /**
     * @return The pin verification code, PVC, specified by ISO/IEC 7813.
     */
    public String getPinVerification() {
        return pinVerification;
    }

    /**
     * @return The optional discretionary data defined by ISO/IEC 7813.
     */
    public String getDiscretionaryData() {
        return discretionaryData;
    }

    /**
     * @return The verification number for this card.
     */
    public String getVerification() {
        return verification;
    }

    /**
     * @return The postal code for this card set when instantiating the item.
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return whether the data has come from a swipe or manual entry
     */
    public InputType getInputType() {
        return trackType;
    }

    /**
     * @return Whether the card information is swiped or manually entered
     */
    public boolean isSwiped() {
        // A null input type counts as swiped, because only MANUAL returns false.
        return trackType != InputType.MANUAL;
    }

    /**
     * Returns a String with information about this Card, suitable for debugging
     * purposes only.
     *
     * In some implementations, this method may not return all information
     * within this object, for example, the PAN.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Guess the brand based on the supplied PAN.
     *
     * @param pan the PAN to inspect
     * @return the guessed brand, or {@link Brand#UNKNOWN} if unable to guess.
     */
    public static Brand guessBrand(CharSequence pan) {
        return CardBrandGuesser.guessBrand(pan);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Card card = (Card) o;

        // Every field, including the derived unmaskedDigits, takes part in equality; hashCode
        // below hashes the same set of fields, so the two methods must change together.
        if (brand != card.brand)
            return false;
        if (countryCode != null ? !countryCode.equals(card.countryCode) : card.countryCode != null)
            return false;
        if (discretionaryData != null ? !discretionaryData.equals(card.discretionaryData)
                : card.discretionaryData != null)
            return false;
        if (expirationMonth != null ? !expirationMonth.equals(card.expirationMonth)
                : card.expirationMonth != null)
            return false;
        if (expirationYear != null ? !expirationYear.equals(card.expirationYear)
                : card.expirationYear != null)
            return false;
        if (name != null ? !name.equals(card.name) : card.name != null)
            return false;
        if (pan != null ? !pan.equals(card.pan) : card.pan != null)
            return false;
        if (pinVerification != null ? !pinVerification.equals(card.pinVerification)
                : card.pinVerification != null)
            return false;
        if (postalCode != null ? !postalCode.equals(card.postalCode) : card.postalCode != null)
            return false;
        if (serviceCode != null ? !serviceCode.equals(card.serviceCode) : card.serviceCode != null)
            return false;
        if (title != null ? !title.equals(card.title) : card.title != null)
            return false;
        if (trackData != null ? !trackData.equals(card.trackData) : card.trackData != null)
            return false;
        if (trackType != card.trackType)
            return false;
        if (unmaskedDigits != null ? !unmaskedDigits.equals(card.unmaskedDigits)
                : card.unmaskedDigits != null)
            return false;
        if (verification != null ? !verification.equals(card.verification)
                : card.verification != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = trackData != null ? trackData.hashCode() : 0;
        result = 31 * result + (pan != null ? pan.hashCode() : 0);
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (expirationYear != null ? expirationYear.hashCode() : 0);
        result = 31 * result + (expirationMonth != null ? expirationMonth.hashCode() : 0);
        result = 31 * result + (serviceCode != null ? serviceCode.hashCode() : 0);
        result = 31 * result + (pinVerification != null ? pinVerification.hashCode() : 0);
        result = 31 * result + (discretionaryData != null ? discretionaryData.hashCode() : 0);
        result = 31 * result + (verification != null ? verification.hashCode() : 0);
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
        result = 31 * result + (trackType != null ? trackType.hashCode() : 0);
        result = 31 * result + (brand != null ? brand.hashCode() : 0);
        result = 31 * result + (unmaskedDigits != null ? unmaskedDigits.hashCode() : 0);
        return result;
    }
}
