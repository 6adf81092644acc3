package com.ixrirex.agendabarbearia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Recebe o alarme, mostra o aviso (se houver clientes amanhã) e REAGENDA
   o próximo dia — assim o alarme não morre. Tudo em segundo plano. */
public class AvisoReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try { Aviso.mostrar(ctx, false); } catch (Exception ignore) {}
        // This call is outside the try, so the next day is still scheduled if mostrar throws. Now
        // is past the target time, so reagendar moves it to tomorrow.
        Aviso.reagendar(ctx);   // agenda o próximo dia mesmo se falhou acima
    }
}
