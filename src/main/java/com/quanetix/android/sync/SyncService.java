package com.quanetix.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Downloads the customer's titles; reports what=2 with arg1 = SyncResult ordinal when done. */
public class SyncService extends Service {

    public enum SyncResult { success, no_connection, error }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("issue 3");
    }
}
