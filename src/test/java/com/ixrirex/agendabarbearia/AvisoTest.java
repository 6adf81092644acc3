/*
 * Robolectric tests of the next-day reminder, driven through the AppBarbearia bridge with
 * Teste.chamar. avisoDiario turns the reminder on or off and schedules it in AlarmManager. When
 * that alarm's PendingIntent fires, the manifest receiver counts tomorrow's bookings from the
 * saved aba_Agendamentos data and posts a notification. A boot broadcast restores the alarm, and
 * an "aviso" extra makes MainActivity call the page's abrirDoAviso. Each test starts from the
 * fresh activity and shadows that abre builds.
 */
package com.ixrirex.agendabarbearia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/* Aviso do dia seguinte: ligar/desligar, o alarme disparando, o reinício e o toque no aviso. */
@RunWith(RobolectricTestRunner.class)
public class AvisoTest {
    /**
     * Trigger times are read in this zone, so the alarm hour is expected to be computed in
     * Brazilian time whatever the machine's default zone is.
     */
    private static final ZoneId SP = ZoneId.of("America/Sao_Paulo");
    private ActivityController<MainActivity> controle;
    private MainActivity a;
    private ShadowAlarmManager alarmes;
    private NotificationManager nm;

    @Before public void abre() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        a = controle.get();
        alarmes = Shadows.shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> avisos() { return Shadows.shadowOf(nm).getAllNotifications(); }

    @Test
    public void ligado_agendaOProximoHorarioDoBrasil_desligado_nenhum() throws Exception {
        ZonedDateTime agora = ZonedDateTime.now(SP);
        // An hour already gone today pushes the alarm to tomorrow. At 14:30, for example, the
        // alarm is set for 13:30 and must fire tomorrow at 13:30:00, which is inside (now, now + 1
        // day].
        ZonedDateTime passou = agora.minusHours(1);
        Teste.chamar(a, "avisoDiario", true, passou.getHour(), passou.getMinute(), true);
        assertEquals(1, alarmes.getScheduledAlarms().size());
        ZonedDateTime disparo = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(alarmes.getNextScheduledAlarm().triggerAtTime), SP);
        assertTrue(disparo.isAfter(agora) && !disparo.isAfter(agora.plusDays(1)));
        // Compares minutes of the day. For 13:30, both sides are 13 * 60 + 30 = 810.
        assertEquals(passou.getHour() * 60 + passou.getMinute(), disparo.getHour() * 60 + disparo.getMinute());
        assertEquals(0, disparo.getSecond());

        // Turning the reminder off clears every scheduled alarm, whatever hour is passed.
        Teste.chamar(a, "avisoDiario", false, 18, 0, true);
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarme_contaOsClientesDeAmanhaENotifica() throws Exception {
        String amanha = LocalDate.now(SP).plusDays(1).toString();
        // A header row, then five bookings. The expected total of 3 shows that Ana, Bia and Caio
        // are counted, so Caio's status with a leading quote still counts as agendado. Davi is
        // cancelled and Edu is on another date, so neither counts.
        Teste.chamar(a, "salvar", "aba_Agendamentos", "[[\"cliente\",\"telefone\",\"data\",\"hora\",\"status\"],"
                + "[\"Ana\",\"\",\"" + amanha + "\",\"09:00\",\"agendado\"],"
                + "[\"Bia\",\"\",\"" + amanha + "\",\"10:00\",\"agendado\"],"
                + "[\"Caio\",\"\",\"" + amanha + "\",\"11:00\",\"'agendado\"],"
                + "[\"Davi\",\"\",\"" + amanha + "\",\"12:00\",\"cancelado\"],"
                + "[\"Edu\",\"\",\"2001-01-01\",\"12:00\",\"agendado\"]]");
        Teste.chamar(a, "avisoDiario", true, 18, 0, false);
        dispara();
        Notification n = avisos().get(0);
        assertEquals(Aviso.CANAL, n.getChannelId());
        assertEquals("Amanhã você tem 3 clientes", n.extras.getString(Notification.EXTRA_TITLE));
        // After it fires, exactly one alarm is still scheduled, so the receiver keeps the reminder
        // going.
        assertEquals(1, alarmes.getScheduledAlarms().size());

        // Clearing the first notification means the next check sees only what the second firing
        // posts. With just the header row, nothing is posted, yet the alarm is still kept.
        nm.cancelAll();
        Teste.chamar(a, "salvar", "aba_Agendamentos", "[[\"cliente\",\"telefone\",\"data\",\"hora\",\"status\"]]");
        dispara();
        assertTrue(avisos().isEmpty());
        assertEquals(1, alarmes.getScheduledAlarms().size());
    }

    /* o Android entrega o alarme: o PendingIntent agendado chega ao AvisoReceiver do manifesto */
    private void dispara() throws Exception {
        // Sending the scheduled PendingIntent and then idling the main looper makes sure the
        // broadcast is delivered and handled before the assertions run.
        alarmes.getNextScheduledAlarm().operation.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reinicio_religaOAvisoSoSeEstiverLigado() throws Exception {
        Teste.chamar(a, "avisoDiario", true, 8, 0, false);
        ((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).cancel(Aviso.alarme(a));   // reiniciou: sumiu
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
        // Only the boot broadcast brings the alarm back, and only while the reminder is on.
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarmes.getScheduledAlarms().size());

        Teste.chamar(a, "avisoDiario", false, 8, 0, false);
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    @Test
    public void testarAviso_mostraMesmoSemClientes() throws Exception {
        // avisoTeste posts a notification even with no saved bookings, using the empty-day title.
        Teste.chamar(a, "avisoTeste");
        assertEquals("Nenhum cliente para amanhã", avisos().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tocarNoAviso_abreALista() {
        // A second activity launched with the "aviso" extra, as when the notification is tapped.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(a, MainActivity.class).putExtra("aviso", true)).setup();
        WebView web = Teste.web(c.get());
        ShadowWebView sw = Shadows.shadowOf(web);
        assertNull(sw.getLastEvaluatedJavascript());   // a página ainda não carregou
        // The abrirDoAviso call waits for the page to finish loading.
        sw.getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertTrue(sw.getLastEvaluatedJavascript().contains("abrirDoAviso"));
        // Evaluating "1" marks the last script. A second onPageFinished must leave it as "1",
        // which proves abrirDoAviso is not sent again.
        web.evaluateJavascript("1", null);
        sw.getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertEquals("1", sw.getLastEvaluatedJavascript());   // só uma vez

        // For an activity that is already open, a new intent with the extra calls abrirDoAviso at
        // once, without waiting for a page load. String.valueOf covers the case where nothing has
        // been evaluated yet.
        ShadowWebView aberta = Shadows.shadowOf(Teste.web(a));
        assertFalse(String.valueOf(aberta.getLastEvaluatedJavascript()).contains("abrirDoAviso"));
        controle.newIntent(new Intent(a, MainActivity.class).putExtra("aviso", true));
        assertTrue(aberta.getLastEvaluatedJavascript().contains("abrirDoAviso"));
    }
}
