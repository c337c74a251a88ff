package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** The client side of SyncService: hands it the profile, data folder and server, and the reply Messenger. */
public class SyncServiceConnection implements ServiceConnection {

    private final Messenger client;
    private final Profile profile;
    private final String dataDir;
    private final String server;

    public SyncServiceConnection(Messenger client, Profile profile, String dataDir, String server) {
        this.client = client;
        this.profile = profile;
        this.dataDir = dataDir;
        this.server = server;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        throw new UnsupportedOperationException("issue 3");
    }
}
