/*
 * Stand-in for the Play in-app review flow's ticket (the Play review client can't be had here): a
 * requested flow, handed back to launch it.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
