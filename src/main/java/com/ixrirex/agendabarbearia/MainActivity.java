package com.ixrirex.agendabarbearia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

// Casca do app: hospeda o index.html (a interface, em assets/) num WebView.
// Lê/grava os dados DIRETO locais (JSON privado do app), via ponte JavaScript.
// Integra: WhatsApp com foto, links externos no navegador, escolha de foto,
// agenda do celular, impressão e o aviso do dia seguinte.
public class MainActivity extends Activity {

    private WebView web;
    private static final int ESCOLHER_ARQUIVO = 101;
    private ValueCallback<Uri[]> callbackArquivo;
    private WebView webImpressao;   // usada só pra imprimir
    /**
     * Set in onCreate and consumed once in onPageFinished, because the JS function may not exist
     * yet.
     */
    private boolean avisoPendente = false;   // abriu pelo aviso ANTES da página carregar?
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle estadoSalvo) {
        super.onCreate(estadoSalvo);

        // Barras de status e navegação ESCURAS (preto).
        Window janela = getWindow();
        janela.setStatusBarColor(Color.parseColor("#0b0b0b"));
        janela.setNavigationBarColor(Color.parseColor("#0b0b0b"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0b0b0b"));   // tom escuro atrás dos cantos arredondados
        setContentView(web);

        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setDatabaseEnabled(true);
        cfg.setAllowFileAccess(true);
        cfg.setAllowUniversalAccessFromFileURLs(true);
        cfg.setMediaPlaybackRequiresUserGesture(false);
        cfg.setSupportMultipleWindows(false);
        cfg.setTextZoom(100);   // fonte fixa: não cresce com o tamanho de fonte do celular

        // Ponte que o JavaScript (index.html) usa pra ler/gravar o JSON local
        web.addJavascriptInterface(new Ponte(), "AppBarbearia");

        web.setWebViewClient(new ClienteWeb());
        web.setWebChromeClient(new ChromeWeb());   // permite escolher arquivo (<input type="file">)

        // Veio da notificação do aviso? marca pra abrir o aviso APÓS a página carregar.
        avisoPendente = (getIntent() != null && getIntent().getBooleanExtra("aviso", false));

        // On recreation the saved WebView state is restored instead of reloading the page.
        if (estadoSalvo == null) {
            web.loadUrl("file:///android_asset/index.html");
        } else {
            web.restoreState(estadoSalvo);
        }
    }

    /* Testa se um app está instalado (ex.: WhatsApp Business) */
    public boolean instalado(String pacote) {
        try {
            getPackageManager().getPackageInfo(pacote, 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /* App já aberto e o usuário tocou no aviso: a Activity reaproveitada recebe
       a nova Intent AQUI. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the Intent lets later getIntent() calls see the one from the notification.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("aviso", false)) {
            abrirAviso();
        }
    }

    /* Chama a função abrirDoAviso do index.html; se ela ainda não existe,
       marca window.__avisoPend pro próprio JS tratar depois. */
    void abrirAviso() {
        // If the page hasn't defined abrirDoAviso yet, the flag is left for the page's own code to
        // pick up.
        web.evaluateJavascript(
                "(window.abrirDoAviso ? abrirDoAviso() : (window.__avisoPend = true))", null);
    }

    /* Links externos sempre abrem fora do app (navegador ou app do link) */
    public boolean abrirFora(String url) {
        // Só tira links EXTERNOS (http/https, mailto, tel etc.) do app.
        // arquivos locais (file:///android_asset/...) ficam no próprio app.
        if (url == null || url.startsWith("file:///android_asset/")) return false;
        // Returning true stops the WebView from loading the URL itself. It stays true even when no
        // app can open it, so external links never load inside the app.
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "Não consegui abrir o link", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /* Devolve pro WebView a foto escolhida no seletor */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ESCOLHER_ARQUIVO) {
            if (callbackArquivo != null) {
                Uri[] resultado = null;
                // On cancel or empty result, null is passed. The WebView still needs an answer to
                // reset the input.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    resultado = new Uri[]{ data.getData() };
                }
                callbackArquivo.onReceiveValue(resultado);
                // Each callback is answered once, then dropped so it is not reused.
                callbackArquivo = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle saida) {
        super.onSaveInstanceState(saida);
        web.saveState(saida);
    }

    /**
     * The decision is asynchronous: Voltar receives the JS result and only then may close the app.
     */
    @Override
    public void onBackPressed() {
        // Pergunta ao JS (voltarApp) se ele tratou o voltar; se não, sai do app.
        web.evaluateJavascript("(window.voltarApp ? voltarApp() : false)", new Voltar());
    }

    /* ---------------- Ponte JavaScript <-> arquivos locais ---------------- */

    private class Ponte {
        private File arquivo(String nome) {
            // Every character other than letters, digits, "_" and "-" becomes "_", so names like
            // "../x" stay inside getFilesDir. Different names can map to one file, e.g. "a b" and
            // "a_b".
            String seguro = nome.replaceAll("[^A-Za-z0-9_\\-]", "_");
            return new File(getFilesDir(), "dados_" + seguro + ".json");
        }

        @JavascriptInterface
        public String ler(String nome) {
            File f = arquivo(nome);
            // "" stands for both a missing file and a read error; the caller can't tell them
            // apart.
            if (!f.exists()) return "";
            try {
                FileInputStream in = new FileInputStream(f);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                String txt = new String(bo.toByteArray(), StandardCharsets.UTF_8);
                in.close();
                return txt;
            } catch (Exception e) { return ""; }
        }

        @JavascriptInterface
        public boolean salvar(String nome, String conteudo) {
            File f = arquivo(nome);
            // The data goes to a .tmp file first and then replaces the real file by rename, so a
            // failed write leaves the old content. Returns false when the data was not saved.
            File tmp = new File(f.getPath() + ".tmp");
            try {
                // sync runs before close (end of the try block), so the bytes are on storage
                // before the rename; the stream is closed on the error path too.
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(conteudo.getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();          // garante que foi pro armazenamento
                }
                // If rename onto an existing file fails, the old file is deleted and the rename
                // retried. Between those two steps only the .tmp holds the data.
                if (!tmp.renameTo(f)) {          // troca pelo arquivo temporário: nunca fica pela metade
                    f.delete();
                    return tmp.renameTo(f);
                }
                return true;
            } catch (Exception e) { return false; /* não conseguiu salvar */ }
        }

        @JavascriptInterface
        public void whatsComFoto(String telefone, String mensagem, String imagemBase64) {
            // JavascriptInterface methods run off the UI thread, so anything touching views or
            // starting activities is posted with runOnUiThread.
            runOnUiThread(new EnviarFoto(telefone, mensagem, imagemBase64));
        }

        @JavascriptInterface
        public void copiar(final String texto) {
            // Copia o texto pra área de transferência do celular
            runOnUiThread(new Runnable() { public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Markappday", texto));
                } catch (Exception e) { }
            }});
        }

        @JavascriptInterface
        public void corBarras(String cor, boolean iconesClaros) {
            // Muda a cor de fundo das barras na hora; os ÍCONES delas alternam claros↔escuros.
            runOnUiThread(new CorBarras(cor, iconesClaros));
        }

        @JavascriptInterface
        public void lembrete(String titulo, double inicioMs, double fimMs, String local) {
            // Abre a AGENDA do próprio celular com o compromisso pré-preenchido
            // (horário e endereço). Quem salva é o usuário.
            runOnUiThread(new Lembrete(titulo, (long) inicioMs, (long) fimMs, local));
        }

        @JavascriptInterface
        public void avisoDiario(final boolean ligado, final int hora, final int minuto, boolean pedirPermissao) {
            // O NÚCLEO fica em Aviso.java; aqui só a ponte pro JavaScript.
            Aviso.configurar(MainActivity.this, ligado, hora, minuto);   // guarda + (re)agenda
            // Android pede permissão de notificação (13+) — só pede quando o usuário LIGA
            if (ligado && pedirPermissao && Build.VERSION.SDK_INT >= 33) {
                runOnUiThread(new Runnable() { public void run() {
                    // The dialog result is not awaited; the notice settings are already saved
                    // above.
                    try { requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 202); }
                    catch (Exception ignore) {}
                }});
            }
        }

        @JavascriptInterface
        public void avisoTeste() {
            // "Testar aviso agora": pede permissão se precisar e MOSTRA na hora (mesmo com 0)
            if (Build.VERSION.SDK_INT >= 33) {
                runOnUiThread(new Runnable() { public void run() {
                    try { requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 203); }
                    catch (Exception ignore) {}
                }});
            }
            // Runs right after the permission request is posted, without waiting for the user's
            // answer.
            Aviso.mostrar(MainActivity.this, true);
        }

        @JavascriptInterface
        public void abrir(final String url) {
            runOnUiThread(new AbrirLink(url));
        }

        @JavascriptInterface
        public void imprimir(final String html, final String nome) {
            runOnUiThread(new Impressao(html, nome));
        }
    }

    /* ---------------- WebViewClient: manda navegação externa pra fora do app ---------------- */

    private class ClienteWeb extends WebViewClient {
        @Override
        public void onPageFinished(WebView v, String url) {
            // Abriu pelo aviso e a página já está pronta? abre o aviso agora.
            if (avisoPendente) {
                avisoPendente = false;
                abrirAviso();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            return abrirFora(req.getUrl().toString());
        }
    }

    /* ---------------- WebChromeClient: permite <input type="file"> ----------------
       Sem isso o input de foto fica MORTO no celular — não abre nada.
       Este método abre o seletor do Android. */

    private class ChromeWeb extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // A pending callback must be answered with null before a new one replaces it.
            if (callbackArquivo != null) callbackArquivo.onReceiveValue(null);
            callbackArquivo = callback;
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            try {
                startActivityForResult(Intent.createChooser(it, "Escolher foto"), ESCOLHER_ARQUIVO);
            } catch (ActivityNotFoundException e) {
                // After returning false the WebView keeps no pending callback, so the field is
                // cleared too.
                callbackArquivo = null;
                Toast.makeText(MainActivity.this, "Nenhum app de fotos encontrado", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /* ---------------- Runnables e callbacks ---------------- */

    /* Volta do botão voltar: só fecha o app se o JS não respondeu "true" */
    private class Voltar implements ValueCallback<String> {
        public void onReceiveValue(String r) {
            // r is the JSON form of the JS result, so only a boolean true keeps the app open.
            // null, false or any other value goes on to close it.
            if (!"true".equals(r)) {
                // Calls Activity's own back handling, which bypasses this class's override and so
                // avoids looping back into the JS.
                MainActivity.super.onBackPressed();
            }
        }
    }

    /* Abre um link fora do app. */
    private class AbrirLink implements Runnable {
        private final String url;
        AbrirLink(String url) { this.url = url; }
        public void run() { abrirFora(url); }
    }

    /** Recolore as BARRAS DE SISTEMA (alinhado ao tema): fundo da
     *  barra de status + faixa de baixo (navegação) + cor atrás das bordas. */
    private class CorBarras implements Runnable {
        private final String cor; private final boolean iconesClaros;
        CorBarras(String cor, boolean iconesClaros) {
            this.cor = cor; this.iconesClaros = iconesClaros;
        }
        public void run() {
            int c;
            // An invalid color string falls back to the default dark tone.
            try { c = Color.parseColor(cor); } catch (Exception e) { c = Color.parseColor("#0b0b0b"); }
            Window janela = getWindow();
            // 1) o FUNDO das barras (status em cima + navegação embaixo), no MESMO tom do site
            janela.setStatusBarColor(c);
            janela.setNavigationBarColor(c);
            // 2) a faixa ATRÁS dos cantos arredondados, na mesma cor
            web.setBackgroundColor(c);
            // 3) os ÍCONES das barras: flags de barra "clara" ligadas ou desligadas
            View deco = janela.getDecorView();
            // The current flags are read first, so only the light-bar bits change and other flags
            // are kept.
            int flags = deco.getSystemUiVisibility();
            int claro = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR                    // status
                      | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0); // nav (só 8.0+)
            if (iconesClaros) flags |= claro; else flags &= ~claro;
            deco.setSystemUiVisibility(flags);
        }
    }

    /** Abre a AGENDA do celular com o compromisso pré-preenchido (horário + endereço).
     *  Usa o app de agenda do aparelho (não precisa de permissão) — o aparelho salva. */
    private class Lembrete implements Runnable {
        private final String titulo; private final long ini, fim; private final String local;
        Lembrete(String t, long i, long f, String l) {
            this.titulo = t; this.ini = i; this.fim = f; this.local = l;
        }
        public void run() {
            try {
                Intent it = new Intent(Intent.ACTION_INSERT);
                // The calendar app receives the event data and the user saves it there, so no
                // calendar permission is needed.
                it.setData(CalendarContract.Events.CONTENT_URI);
                it.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ini);
                it.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, fim);
                it.putExtra(CalendarContract.Events.TITLE, titulo);
                if (local != null && !local.isEmpty())
                    it.putExtra(CalendarContract.Events.EVENT_LOCATION, local);
                startActivity(it);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this,
                        "Nenhum app de agenda encontrado neste celular", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Renderiza OFF-SCREEN um HTML e abre a caixa de IMPRIMIR do Android
     *  (que também salva em PDF). */
    private class Impressao implements Runnable {
        private final String html; private final String nome;
        Impressao(String html, String nome) { this.html = html; this.nome = nome; }
        public void run() {
            // Each print uses a new off-screen WebView. The field holds it while the page loads.
            webImpressao = new WebView(MainActivity.this);
            webImpressao.setWebViewClient(new ClienteImpressao(nome));
            // baseURL file:///android_asset/ → arquivos de assets/ carregam no HTML
            webImpressao.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
    }

    /** Quando o HTML off-screen termina de carregar, manda imprimir em A4. */
    private class ClienteImpressao extends WebViewClient {
        private final String nome;
        ClienteImpressao(String nome) { this.nome = nome; }
        @Override public void onPageFinished(WebView view, String url) {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            // An empty or null name falls back to "Barbearia" as the job title.
            String job = (nome != null && !nome.isEmpty()) ? nome : "Barbearia";
            pm.print(job, view.createPrintDocumentAdapter(job),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        }
    }

    private class EnviarFoto implements Runnable {
        private final String tel; private final String msg; private final String dataUrl;
        EnviarFoto(String tel, String msg, String dataUrl) {
            this.tel = tel; this.msg = msg; this.dataUrl = dataUrl;
        }

        public void run() {
            // Normaliza o telefone (só dígitos; sem DDI ganha o 55 do Brasil)
            String num = (tel != null) ? tel.replaceAll("\\D", "") : "";
            // 1 to 11 digits are treated as missing the country code and get "55" in front. 12 or
            // more digits are kept as they are.
            if (num.length() > 0 && num.length() <= 11) num = "55" + num;

            // Any failure in this block, such as bad Base64 or no app able to receive the Intent,
            // falls back to a text-only wa.me link.
            try {
                // Takes everything after the first comma of a data URL. With no comma, indexOf
                // gives -1 and the whole string is used.
                String b64 = dataUrl.substring(dataUrl.indexOf(',') + 1);
                byte[] dados = Base64.decode(b64, Base64.DEFAULT);
                // The same file name is overwritten on every send.
                File foto = new File(getCacheDir(), "barbearia.jpg");
                FileOutputStream fos = new FileOutputStream(foto);
                fos.write(dados); fos.close();

                // Compartilha FOTO + TEXTO + número. JID com o número → abre o chat dele.
                String W4B = "com.whatsapp.w4b"; // WhatsApp Business
                // This path ends in the same file name written above.
                Uri uri = Uri.parse("content://com.ixrirex.agendabarbearia.arquivos/barbearia.jpg");
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("image/jpeg");
                it.putExtra(Intent.EXTRA_STREAM, uri);
                if (msg != null && !msg.isEmpty()) it.putExtra(Intent.EXTRA_TEXT, msg);   // a mensagem já vai escrita
                if (num.length() > 0) it.putExtra("jid", num + "@s.whatsapp.net");        // <-- abre DIRETO o chat do número
                // Lets the receiving app read the content URI.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // prefere a WhatsApp Business, depois o WhatsApp; senão deixa o Android
                // mostrar a lista de apps
                String pacote = instalado(W4B) ? W4B : (instalado("com.whatsapp") ? "com.whatsapp" : null);
                if (pacote != null) {
                    it.setPackage(pacote);
                    startActivity(it);
                } else {
                    startActivity(Intent.createChooser(it, "Enviar para o cliente"));
                }
            } catch (Exception e) {
                // Sem WhatsApp ou erro: manda só o texto pelo wa.me
                abrirFora("https://wa.me/" + (num.length() > 0 ? num : "") + "?text=" + Uri.encode(msg));
            }
        }
    }
}
