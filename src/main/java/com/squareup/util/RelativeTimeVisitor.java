package com.squareup.util;

import java.util.Date;

/**
 * Receives a date sorted into one of the buckets of {@link Times#visitRelativeDate}.
 */
public interface RelativeTimeVisitor {
    /** The date is after the end of today. */
    void visitFuture(Date date);

    /** The date is today. */
    void visitToday(Date date);

    /** The date is yesterday. */
    void visitYesterday(Date date);

    /** The date is within the five days before yesterday. */
    void visitPastWeek(Date date);

    /** The date is older than that. */
    void visitOlder(Date date);
}
