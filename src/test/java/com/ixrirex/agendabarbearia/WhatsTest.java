/*
 * Robolectric tests of sending a photo with text to a client. whatsComFoto takes a formatted
 * phone, a message and a data URL, and the decoded image is saved to the cache. The started intent
 * carries a content URI, which the Arquivos provider must resolve back to the same bytes. Which
 * app is targeted depends on the packages each test installs into the shadow PackageManager.
 */
package com.ixrirex.agendabarbearia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/* WhatsApp com a foto: AppBarbearia.whatsComFoto → EnviarFoto → provedor Arquivos. */
@RunWith(RobolectricTestRunner.class)
public class WhatsTest {
    private static final byte[] FOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * The photo travels as a base64 data URL, the way the page sends it. NO_WRAP keeps it on one
     * line.
     */
    private static final String DATA_URL = "data:image/jpeg;base64," + Base64.encodeToString(FOTO, Base64.NO_WRAP);
    private MainActivity a;

    @Before public void abre() { a = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private void instala(String pacote) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pacote;
        Shadows.shadowOf(a.getPackageManager()).installPackage(pi);
    }

    private Intent envia(String dataUrl) throws Exception {
        Teste.chamar(a, "whatsComFoto", "(11) 98888-7777", "Oi", dataUrl);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void business_recebeFotoTextoENumero() throws Exception {
        // With both apps installed, the w4b package is the one targeted.
        instala("com.whatsapp");
        instala("com.whatsapp.w4b");
        Intent it = envia(DATA_URL);
        assertEquals(Intent.ACTION_SEND, it.getAction());
        assertEquals("com.whatsapp.w4b", it.getPackage());
        assertEquals("image/jpeg", it.getType());
        assertEquals("Oi", it.getStringExtra(Intent.EXTRA_TEXT));
        // The formatted phone is reduced to its digits inside the jid extra.
        assertEquals("5511988887777@s.whatsapp.net", it.getStringExtra("jid"));
        Uri uri = it.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI through the content resolver goes through Arquivos, which must give back
        // the JPEG type and the same bytes.
        assertEquals("image/jpeg", a.getContentResolver().getType(uri));
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(FOTO, in.readAllBytes());
        }
    }

    @Test
    public void semBusiness_escolheWhatsappOuMostraALista() throws Exception {
        // With neither package installed, a chooser titled "Enviar para o cliente" wraps the SEND
        // intent. Once com.whatsapp is installed, the send targets it directly.
        Intent lista = envia(DATA_URL);
        assertEquals(Intent.ACTION_CHOOSER, lista.getAction());
        assertEquals("Enviar para o cliente", lista.getStringExtra(Intent.EXTRA_TITLE));
        Intent dentro = lista.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, dentro.getAction());

        instala("com.whatsapp");
        assertEquals("com.whatsapp", envia(DATA_URL).getPackage());
    }

    @Test
    public void fotoInvalida_mandaSoOTextoPeloWaMe() throws Exception {
        // A data URL that is not a base64 JPEG drops the photo. Only the text goes, through an
        // ACTION_VIEW link that carries the digits and the message.
        Intent it = envia("data:text/plain,texto");
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://wa.me/5511988887777?text=Oi", it.getDataString());
    }
}
