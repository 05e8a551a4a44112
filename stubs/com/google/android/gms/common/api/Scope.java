// Stand-in for Google Play Services: Scope, an OAuth scope requested by a client.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
