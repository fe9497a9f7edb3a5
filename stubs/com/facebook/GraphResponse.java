/*
 * Stand-in for the Facebook SDK's Graph response (the Facebook client can't be had here). The callers read nothing from it: the answer itself (or
 * null when the request failed) comes as the callback's first argument.
 */
package com.facebook;

/**
 * Unlike the SDK's GraphResponse, this one carries no JSON body and no error.
 */
public final class GraphResponse {

    GraphResponse() {
    }
}
