// Stand-in for Google Play Services: GoogleApiClient. Signing in always succeeds at once;
// onConnected is delivered on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    // Every API and scope is granted and connecting never fails, so only the connection
    // callbacks are kept.
    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(callbacks));
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks cb : callbacks) {
                // Stop if disconnect() ran before (or during) delivery.
                if (!connected) {
                    return;
                }
                cb.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    // connect() completes at once, so the client is never seen half-connected.
    public boolean isConnecting() {
        return false;
    }
}
