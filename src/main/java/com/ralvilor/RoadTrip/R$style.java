/*
 * Declares no resource IDs, because the class body is empty.
 */
package com.ralvilor.RoadTrip;

public final class R$style {
}
