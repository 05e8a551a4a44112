// Stand-in for Google Play Services: Api, a token naming an API a client can use.
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
