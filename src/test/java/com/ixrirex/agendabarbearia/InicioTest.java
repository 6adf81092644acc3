/*
 * Opens MainActivity as the launcher would and checks what the app starts with. The WebView loads
 * index.html from the assets, the AppBarbearia bridge is registered, the status bar starts dark,
 * and the bundled page refers to the bridge by that name.
 */
package com.ixrirex.agendabarbearia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/* O app abre como o Android o abre: MainActivity pelo manifesto, com a página e a ponte. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Test
    public void abreAPaginaComAPonte() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView sw = Shadows.shadowOf(Teste.web(a));
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        assertNotNull(sw.getJavascriptInterface("AppBarbearia"));
        // #0b0b0b is the status bar color at startup. It is also the fallback that corBarras uses
        // for an invalid color.
        assertEquals(Color.parseColor("#0b0b0b"), a.getWindow().getStatusBarColor());
        // a página vem dos assets do app: sem index.html o app abre vazio
        try (InputStream in = a.getAssets().open("index.html")) {
            // Checking the asset text ties the registered interface name to the name the page
            // itself uses.
            assertTrue(new String(in.readAllBytes()).contains("AppBarbearia"));
        }
    }
}
