package com.ixrirex.agendabarbearia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Alarmes somem quando o celular reinicia — este receiver religa o aviso. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Works from the saved settings; if the notice is off, nothing is scheduled.
        Aviso.reagendar(ctx);
    }
}
