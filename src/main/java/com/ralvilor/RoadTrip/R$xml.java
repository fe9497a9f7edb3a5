/*
 * Declares no resource IDs for this package, because the class is empty.
 */
package com.ralvilor.RoadTrip;

public final class R$xml {
}
