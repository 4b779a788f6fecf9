/*
 * Makes com.squareup.SquarePhotoStore available in this package without adding anything.
 */
package com.squareup.cardcase;

public class SquarePhotoStore extends com.squareup.SquarePhotoStore {
}
