/*
 * Stand-in for the attribution SDK's list of ad mediation networks (the attribution service can't
 * be had here); only the network the code reports.
 */
package com.appsflyer;

public enum MediationNetwork {
    IRONSOURCE
}
