/*
 * Turns connectivity-change broadcasts into two callbacks for subclasses. A status of 0 from
 * NetworkUtil means disconnected, and any other value means connected.
 */
package es.lannerio.tictactiquet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast Receive to monitor the network connection state
 */

public abstract class InternetCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = NetworkUtil.getConnectivityStatusString(context);
        if (status == 0) {
            onNetworkDisconnected();
        } else {
            onNetworkConnected();
        }
    }

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();
}
