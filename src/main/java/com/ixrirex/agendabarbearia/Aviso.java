package com.ixrirex.agendabarbearia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/* ============================================================================
   AVISO DO DIA SEGUINTE (ferramentas Android/Java)
   Lógica destacada e bem separada: o app (HTML) só guarda "ligado", a hora
   e escolhe quando chamar mostrar()/configurar(). Aqui contamos os clientes
   de amanhã direto do arquivo 'Agendamentos', pra não depender do app aberto.
   Usa o HORÁRIO BRASILIANO (America/Sao_Paulo) pra a hora e a "data de amanhã"
   baterem com o app mesmo se o celular estiver em outro fuso ou viajando.
   ============================================================================ */
public class Aviso {

    /**
     * Channel id used both when creating the channel and in the Builder below. Changing it creates
     * a new channel, and user settings on the old one do not carry over.
     */
    static final String CANAL = "aviso_dia_seguinte";
    /** Mesmo fuso do app (Brasil), pra a "data de amanhã" e a hora baterem. */
    static final TimeZone FUSO = TimeZone.getTimeZone("America/Sao_Paulo");

    /** Guarda em SharedPreferences a config do aviso */
    static SharedPreferences prefs(Context ctx) {
        // Holds the keys "ativo", "h" and "m", which are written by configurar and read by
        // reagendar.
        return ctx.getSharedPreferences("aviso", Context.MODE_PRIVATE);
    }

    /** PendingIntent que dispara o receiver (sem depender do app aberto) */
    static PendingIntent alarme(Context ctx) {
        Intent it = new Intent(ctx, AvisoReceiver.class);
        // Each call builds the same receiver Intent with request code 77, so it matches the same
        // PendingIntent. That match is what lets reagendar cancel the previous alarm.
        return PendingIntent.getBroadcast(ctx, 77, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /* ---------- API p/ MainActivity (chamada via JS) ---------- */

    /** Guarda a config (ligado, hora, minuto) e (re)agenda o próximo disparo */
    static void configurar(Context ctx, boolean ativo, int h, int m) {
        prefs(ctx).edit()
                .putBoolean("ativo", ativo).putInt("h", h).putInt("m", m).apply();
        // apply() updates the in-memory values at once, so reagendar already reads the new
        // settings.
        reagendar(ctx);
    }

    /** Cancela o alarme antigo e agenda o próximo no horário configurado */
    static void reagendar(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancel comes before the "ativo" check, so turning the notice off leaves no alarm, and
        // turning it on never leaves two.
        am.cancel(alarme(ctx));
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("ativo", false)) return;   // desligado = fica quieto

        // hora/minuto no HORÁRIO DO BRASIL (não no fuso do aparelho)
        Calendar cal = Calendar.getInstance(FUSO);
        // With nothing saved yet, the time defaults to 18:00.
        cal.set(Calendar.HOUR_OF_DAY, p.getInt("h", 18));
        cal.set(Calendar.MINUTE, p.getInt("m", 0));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // se esse horário já passou hoje, agenda pra amanhã
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 30_000) {
            // Adding DAY_OF_YEAR rolls over month and year ends correctly.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        try {   // dispara mesmo no modo soneca (Doze)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarme(ctx));
        } catch (Exception e) {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarme(ctx));
        }
    }

    /* ---------- Contagem (lê o MESMO arquivo que o app usa) ---------- */

    static String lerAgenda(Context ctx) {
        // This is the file name Ponte.arquivo builds for the tab "Agendamentos": "dados_" + name +
        // ".json".
        File f = new File(ctx.getFilesDir(), "dados_aba_Agendamentos.json");
        // A missing or unreadable file gives "[]", which counts as zero clients.
        if (!f.exists()) return "[]";
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return "[]"; }
    }

    /** limpa o apóstrofo "'" na frente do valor (ex: "'agendado") e os espaços */
    static String limpa(Object o) {
        return o == null ? "" : String.valueOf(o).replaceFirst("^'", "").trim();
    }

    /** Conta quantos com status "agendado" têm data = amanhã (pelo horário do Brasil) */
    static int contarAmanha(Context ctx) {
        try {
            JSONArray rows = new JSONArray(lerAgenda(ctx));
            // Row 0 is the header, so there must be at least one data row after it.
            if (rows.length() < 2) return 0;

            // acha as colunas pelo cabeçalho (linha 0)
            JSONArray head = rows.getJSONArray(0);
            int cData = -1, cStatus = -1;
            for (int i = 0; i < head.length(); i++) {
                // Header cells must equal "data" or "status" exactly, after removing the leading
                // apostrophe. If a name repeats, the last column with it wins.
                String nome = limpa(head.get(i));
                if (nome.equals("data")) cData = i;
                if (nome.equals("status")) cStatus = i;
            }
            if (cData < 0 || cStatus < 0) return 0;

            // data de AMANHÃ no HORÁRIO DO BRASIL (não no fuso do aparelho)
            Calendar c = Calendar.getInstance(FUSO);
            // Tomorrow is counted from the current day in São Paulo, whatever the device time zone
            // is.
            c.add(Calendar.DAY_OF_YEAR, 1);
            // Locale.US keeps the digits ASCII, so the result compares with stored "yyyy-MM-dd"
            // text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(FUSO);
            String amanha = sdf.format(c.getTime());

            int conta = 0;
            for (int r = 1; r < rows.length(); r++) {
                JSONArray row = rows.getJSONArray(r);
                // Rows too short to hold both columns are skipped instead of throwing.
                if (row.length() <= Math.max(cData, cStatus)) continue;
                // startsWith also matches values that have a time after the date.
                if (!limpa(row.get(cData)).startsWith(amanha)) continue;       // não é amanhã
                if (!limpa(row.get(cStatus)).equals("agendado")) continue;     // pula concluídos/cancelados
                conta++;
            }
            return conta;
        } catch (Exception e) { return 0; }
    }

    /* ---------- Notificação (chamado pelo AvisoReceiver e pelo "Testar") ---------- */

    /** @param forcar true = notifica mesmo se for ZERO amanhã (só p/ teste manual) */
    static void mostrar(Context ctx, boolean forcar) {
        // The count is read when the alarm fires, not when the notice was configured.
        int qtd = contarAmanha(ctx);
        // A count of zero also covers read or parse failures, so the automatic notice stays silent
        // then.
        if (qtd == 0 && !forcar) return;     // automático: zero = silêncio

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists is allowed, so this runs on every notice.
            nm.createNotificationChannel(new NotificationChannel(
                    CANAL, "Aviso do dia seguinte", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent it = new Intent(ctx, MainActivity.class);
        it.putExtra("aviso", true);
        // SINGLE_TOP with CLEAR_TOP lets an open MainActivity receive this Intent in onNewIntent
        // instead of being recreated.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 78 keeps this PendingIntent separate from the alarm's 77.
        PendingIntent pi = PendingIntent.getActivity(ctx, 78, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String titulo = qtd == 0 ? "Nenhum cliente para amanhã"
                : (qtd == 1 ? "Amanhã você tem 1 cliente" : "Amanhã você tem " + qtd + " clientes");
        String texto = qtd == 0 ? "Toque para abrir o Markappday."
                : "Toque para ver a lista e avisar cada um no WhatsApp.";

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(titulo).setContentText(texto)
                .setContentIntent(pi).setAutoCancel(true);
        // The fixed id 7001 makes a new notice replace the previous one instead of stacking.
        // Errors from notify are swallowed.
        try { nm.notify(7001, b.build()); } catch (Exception ignore) {}
    }
}
