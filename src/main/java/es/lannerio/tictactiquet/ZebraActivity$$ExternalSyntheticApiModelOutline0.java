package es.lannerio.tictactiquet;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final /* synthetic */ class ZebraActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Intent registerExported(ZebraActivity zebraActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return zebraActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
