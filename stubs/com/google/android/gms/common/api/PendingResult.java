// Stand-in for Google Play Services: PendingResult, a result that may arrive later.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {
    public abstract R await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
