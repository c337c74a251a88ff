/*
 * Binds a client to UpdateService through Messengers: once the binding completes, it sends one
 * message (what 1) whose replyTo is the client's Messenger and whose data bundle carries the
 * customer key, creator id, data folder and server. The service can then answer the client
 * directly. Disconnection and the activity flag change nothing here.
 */
package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** The client side of UpdateService; progress comes back as what=3 with CAT_CODE_BACK and arg1 = percent. */
public class UpdateServiceConnection implements ServiceConnection {

    public enum BundleValues { CAT_CODE_BACK }

    /**
     * Set as replyTo, so every reply the service sends lands on this client's handler.
     */
    private final Messenger client;
    private final String customerKey;
    private final String creatorId;
    private final String dataDir;
    private final String server;

    public UpdateServiceConnection(Messenger client, String customerKey, String creatorId, String dataDir, String server) {
        this.client = client;
        this.customerKey = customerKey;
        this.creatorId = creatorId;
        this.dataDir = dataDir;
        this.server = server;
    }

    /** The service runs on whether or not the screen is active. */
    public void setActivityIsActive(boolean activityIsActive) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The null target is allowed because the message travels through a Messenger that wraps
        // the service binder.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = client;
        Bundle b = msg.getData();
        b.putString(UpdateService.KEY, customerKey);
        b.putString(UpdateService.CREATOR_ID, creatorId);
        b.putString(UpdateService.DATA_DIR, dataDir);
        b.putString(UpdateService.SERVER, server);
        try {
            // A RemoteException is only logged and the send is not retried.
            new Messenger(service).send(msg);
        } catch (RemoteException e) {
            Log.e("UB_UpdateServiceConn", "onServiceConnected: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
