/*
 * Robolectric tests of each job the AppBarbearia bridge and MainActivity do for the page. Bridge
 * methods are invoked by name through Teste.chamar, with the argument types the page sends.
 * Android-side callbacks (WebViewClient, WebChromeClient, back press, state saving) are invoked
 * directly on the shadows. Every test gets a fresh activity from abre.
 */
package com.ixrirex.agendabarbearia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/* Cada job da ponte AppBarbearia e da casca MainActivity, chamado como a página e o Android chamam. */
@RunWith(RobolectricTestRunner.class)
public class PonteTest {
    private ActivityController<MainActivity> controle;
    private MainActivity a;

    @Before public void abre() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        a = controle.get();
    }

    private ShadowWebView web() { return Shadows.shadowOf(Teste.web(a)); }

    @Test
    public void salvarELer_ficamNaPastaDoApp() throws Exception {
        // salvar and ler round-trip text by key. Reading a key that was never saved gives an empty
        // string, not null.
        Teste.chamar(a, "salvar", "aba_Agendamentos", "[[\"cliente\"],[\"Zé\"]]");
        assertEquals("[[\"cliente\"],[\"Zé\"]]", Teste.chamar(a, "ler", "aba_Agendamentos"));
        assertEquals("", Teste.chamar(a, "ler", "nunca_salvo"));
        // The key "../x" is stored as dados____x.json, so '.' and '/' become '_' inside the dados_
        // prefix and .json suffix. Nothing is written next to the files folder, and reading with
        // the same key finds the stored text.
        Teste.chamar(a, "salvar", "../x", "fora?");
        assertTrue(new File(a.getFilesDir(), "dados____x.json").exists());
        assertFalse(new File(a.getFilesDir().getParentFile(), "x.json").exists());
        assertEquals("fora?", Teste.chamar(a, "ler", "../x"));
        // sem onde gravar (o .tmp não pode ser criado): a página fica sabendo e o dado antigo fica
        assertEquals(true, Teste.chamar(a, "salvar", "config", "{}"));
        // A directory sitting on the .tmp path makes the write fail. salvar then returns false,
        // and the earlier "{}" can still be read.
        assertTrue(new File(a.getFilesDir(), "dados_config.json.tmp").mkdir());
        assertEquals(false, Teste.chamar(a, "salvar", "config", "{\"tema\":\"claro\"}"));
        assertEquals("{}", Teste.chamar(a, "ler", "config"));
    }

    @Test
    public void copiar_levaOTextoParaAAreaDeTransferencia() throws Exception {
        Teste.chamar(a, "copiar", "Olá, Zé!");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Olá, Zé!", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void corBarras_pintaAsBarrasEMudaOsIcones() throws Exception {
        // The mask keeps only the two light-bar flags, so other visibility bits do not affect the
        // checks.
        int claro = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        Teste.chamar(a, "corBarras", "#f4f4f4", true);
        assertEquals(Color.parseColor("#f4f4f4"), a.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#f4f4f4"), a.getWindow().getNavigationBarColor());
        assertEquals(claro, a.getWindow().getDecorView().getSystemUiVisibility() & claro);

        // Text that is not a color falls back to #0b0b0b. Passing false clears both light flags.
        Teste.chamar(a, "corBarras", "não é cor", false);
        assertEquals(Color.parseColor("#0b0b0b"), a.getWindow().getStatusBarColor());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & claro);
    }

    @Test
    public void lembrete_abreAAgendaDoCelular() throws Exception {
        // Times arrive as doubles, as numbers do from the page, and become long millisecond extras
        // on the ACTION_INSERT intent.
        Teste.chamar(a, "lembrete", "Barbearia: Zé", 1000.0, 2000.0, "Rua A, 1");
        Intent it = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, it.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, it.getData());
        assertEquals(1000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Barbearia: Zé", it.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Rua A, 1", it.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // An empty location leaves out the EVENT_LOCATION extra entirely.
        Teste.chamar(a, "lembrete", "Barbearia: Zé", 1000.0, 2000.0, "");
        assertFalse(Shadows.shadowOf(a).getNextStartedActivity().hasExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void links_externosSaemDoApp_assetsFicam() throws Exception {
        // abrir hands the URL to the system as ACTION_VIEW instead of loading it in the WebView.
        Teste.chamar(a, "abrir", "https://wa.me/5511988887777");
        Intent it = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://wa.me/5511988887777", it.getDataString());

        // Non-asset URLs make shouldOverrideUrlLoading return true and start a VIEW activity. The
        // asset page returns false, stays in the WebView and starts nothing.
        assertTrue(navega("mailto:barbearia@exemplo.com"));
        assertEquals("mailto:barbearia@exemplo.com", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(navega("file:///android_asset/index.html"));
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
    }

    private boolean navega(String url) {
        // Every method of this proxy answers with the Uri, which is enough as long as the client
        // only reads getUrl.
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
        return web().getWebViewClient().shouldOverrideUrlLoading(Teste.web(a), req);
    }

    @Test
    public void seletorDeFoto_devolveAFotoOuNull() {
        // A one-slot array lets the lambda store what the callback receives.
        Uri[][] recebido = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> recebido[0] = v;
        // Returning true claims the chooser. The started intent is a chooser wrapping a
        // GET_CONTENT request for images, found under EXTRA_INTENT.
        assertTrue(web().getWebChromeClient().onShowFileChooser(Teste.web(a), cb, null));
        ShadowActivity.IntentForResult pedido = Shadows.shadowOf(a).getNextStartedActivityForResult();
        Intent dentro = pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, dentro.getAction());
        assertEquals("image/*", dentro.getType());
        Uri foto = Uri.parse("content://fotos/1");
        // RESULT_OK with data delivers a one-element array holding that Uri.
        Shadows.shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(foto));
        assertEquals(foto, recebido[0][0]);

        web().getWebChromeClient().onShowFileChooser(Teste.web(a), cb, null);
        pedido = Shadows.shadowOf(a).getNextStartedActivityForResult();
        // A cancelled pick still calls the same callback, this time with null.
        Shadows.shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        assertNull(recebido[0]);
    }

    /* O Robolectric não tem serviço de impressão: esta sombra só anota o pedido. */
    @Implements(PrintManager.class)
    public static class ImpressoraDeTeste {
        /**
         * Static, so the test can read what the shadowed print call received.
         */
        static String trabalho;
        static PrintAttributes atributos;
        @Implementation
        protected Object print(String nome, PrintDocumentAdapter adaptador, PrintAttributes attrs) {
            trabalho = nome;
            atributos = attrs;
            return null;
        }
    }

    @Test
    @Config(shadows = ImpressoraDeTeste.class)
    public void imprimir_carregaOHtmlEMandaParaAImpressora() throws Exception {
        // The HTML is loaded into a separate WebView held in the private field webImpressao, with
        // the asset folder as base URL.
        Teste.chamar(a, "imprimir", "<table><tr><td>Zé</td></tr></table>", "");
        Field f = MainActivity.class.getDeclaredField("webImpressao");
        f.setAccessible(true);
        WebView fora = (WebView) f.get(a);
        ShadowWebView.LoadDataWithBaseURL carga = Shadows.shadowOf(fora).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", carga.baseUrl);
        assertEquals("<table><tr><td>Zé</td></tr></table>", carga.data);
        // Nothing is printed until that page finishes loading.
        assertNull(ImpressoraDeTeste.trabalho);

        // Finishing the load starts the print job, named "Barbearia" and sized to A4.
        Shadows.shadowOf(fora).getWebViewClient().onPageFinished(fora, "file:///android_asset/");
        assertEquals("Barbearia", ImpressoraDeTeste.trabalho);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ImpressoraDeTeste.atributos.getMediaSize());
    }

    @Test
    public void voltar_perguntaAPagina() {
        // Back asks the page through evaluateJavascript with voltarApp. Its answer decides what
        // happens next: "true" keeps the activity open, and "false" finishes it.
        a.onBackPressed();
        assertTrue(web().getLastEvaluatedJavascript().contains("voltarApp"));
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void girarATela_restauraOWebViewSemRecarregar() {
        // Saving state and then building a new activity from that bundle restores the WebView's
        // current entry. The #ajustes URL shows it was not reloaded from index.html.
        web().pushEntryToHistory("file:///android_asset/index.html#ajustes");   // o que o WebView visitou
        Bundle estado = new Bundle();
        controle.saveInstanceState(estado);
        MainActivity nova = Robolectric.buildActivity(MainActivity.class).setup(estado).get();
        assertEquals("file:///android_asset/index.html#ajustes", Teste.web(nova).getUrl());
    }
}
