// Stand-in for the Dynatrace mobile agent's Dynatrace class, which no registry serves. It is
// compiled for this build and its tests only; an app gets the real agent. Without an agent there
// are no agent cookies to put back after the cookie store is cleared.
package com.dynatrace.android.agent;

public final class Dynatrace {

    private Dynatrace() {
    }

    public static void restoreCookies() {
    }
}
