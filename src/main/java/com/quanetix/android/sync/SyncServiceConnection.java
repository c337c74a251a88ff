/*
 * Once bound to SyncService, sends it a single what=1 message carrying the profile text and the
 * data folder, with the client Messenger as replyTo so the service's reply reaches the caller
 * directly.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** The client side of SyncService: hands it the profile, the data folder and the reply Messenger. */
public class SyncServiceConnection implements ServiceConnection {

    private final Messenger client;
    private final Profile profile;
    private final String dataDir;

    public SyncServiceConnection(Messenger client, Profile profile, String dataDir, String server) {
        this.client = client;
        this.profile = profile;
        this.dataDir = dataDir;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Message msg = Message.obtain(null, 1);
        msg.replyTo = client;
        // Read at bind time, so the profile must be fetched before binding; a null string here
        // makes the service answer no_connection.
        msg.getData().putString(SyncService.PROFILE, profile.getProfileString());
        msg.getData().putString(SyncService.DATA_DIR, dataDir);
        try {
            new Messenger(service).send(msg);
        } catch (RemoteException e) {
            Log.e("UB_SyncServiceConnection", "onServiceConnected: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
