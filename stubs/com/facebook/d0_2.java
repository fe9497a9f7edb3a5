/*
 * Stand-in for the Facebook SDK's Graph response, under the renamed name the code calls (the
 * Facebook client can't be had here). The callers read nothing from it: the answer itself (or
 * null when the request failed) comes as the callback's first argument.
 */
package com.facebook;

public final class d0_2 {

    d0_2() {
    }
}
