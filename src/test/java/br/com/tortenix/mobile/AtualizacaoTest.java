/*
 * Exercises the update flow under Robolectric against a local HTTP server that serves a
 * versao.json manifest and APKs copied from the portal directory. Each test fills the response
 * map, then opens MainActivity or calls Atualizacao.buscar. It then calls Hospedeiro.esperar so
 * the worker threads finish and the main looper runs what they posted. Only after that does it
 * check dialog texts, the recorded request paths, the preferences and the started activities.
 * Setup writes the server's manifest URL to teste-versao-url.txt and gives the installed app the
 * portal's "app" certificate, which downloaded APKs are compared against.
 */
package br.com.tortenix.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The PacotesAssinados shadow is needed so that getPackageArchiveInfo on a downloaded APK reports
 * its v1 signer; the signature case in the download-failure test depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hospedeiro.PacotesAssinados.class)
public class AtualizacaoTest {

  private HttpServer portal;
  private String base;
  /** caminho -> {status, corpo}; o que nao esta aqui responde 404. */
  private final Map<String, Object[]> respostas = new ConcurrentHashMap<>();
  /**
   * Every request path, in arrival order; it is synchronized because the server's handler thread
   * appends while the test thread reads.
   */
  private final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());
  private Application app;
  private Activity activity;
  /**
   * The error string passed to the last buscar callback, or null when it succeeded.
   */
  private String erro;

  @Before
  public void abrirPortal() throws Exception {
    // Port 0 asks the system for a free port, so the real port is read back when base is built.
    portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    portal.createContext("/", troca -> {
      String caminho = troca.getRequestURI().getPath();
      pedidos.add(caminho);
      // A path with no registered response gets a 404 with an empty body; buscarDizOErro relies on
      // this for the missing manifest.
      Object[] r = respostas.getOrDefault(caminho, new Object[] {404, new byte[0]});
      byte[] corpo = (byte[]) r[1];
      // o APK demora um pouco, como numa rede de verdade
      if (caminho.endsWith(".apk")) try { Thread.sleep(200); } catch (InterruptedException e) { }
      // A length of -1 tells HttpServer there is no body, while 0 would mean chunked; an empty
      // body therefore uses -1.
      troca.sendResponseHeaders((int) r[0], corpo.length == 0 ? -1 : corpo.length);
      troca.getResponseBody().write(corpo);
      troca.close();
    });
    portal.start();
    base = "http://127.0.0.1:" + portal.getAddress().getPort();
    app = RuntimeEnvironment.getApplication();
    // Requests reach this server only because the manifest URL is read from this file; every test
    // sees /apk/versao.json under this base.
    Files.writeString(new File(app.getFilesDir(), "teste-versao-url.txt").toPath(), base + "/apk/versao.json");
    Hospedeiro.assinarApp(app);
  }

  @After
  public void fecharPortal() {
    portal.stop(0);
  }

  /** Manifesto da versao 2 (o app instalado e a 1) para um APK do portal, que passa a ser servido. */
  private JSONObject manifesto(String apk, int minimo) throws Exception {
    // Registers the APK to be served and records its SHA-256 as lowercase hex. The notes include
    // an empty string, which the dialog test shows is dropped from the bullet list.
    byte[] arquivo = Files.readAllBytes(new File(Hospedeiro.PORTAL, "apk/" + apk).toPath());
    respostas.put("/apk/" + apk, new Object[] {200, arquivo});
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(arquivo));
    return new JSONObject().put("versionCode", 2).put("versionName", "1.2")
        .put("url", base + "/apk/" + apk).put("sha256", sha).put("tamanho", arquivo.length)
        .put("minimo", minimo).put("notas", new JSONArray().put("Correções").put("").put("Novo mapa"));
  }

  private void publicar(Object manifesto) {
    respostas.put("/apk/versao.json", new Object[] {200, manifesto.toString().getBytes(UTF_8)});
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences("rw-app", Context.MODE_PRIVATE);
  }

  /** Abre o app como o launcher (passadas as 6h da ultima conferencia); devolve o dialogo ou null. */
  private Dialog abrir() throws Exception {
    // Clearing the last-check time skips the 6-hour throttle, and resetting ShadowDialog keeps a
    // dialog from a previous open from being returned.
    prefs().edit().remove("atualiza-ultima").commit();
    ShadowDialog.reset();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Hospedeiro.esperar();
    return ShadowDialog.getLatestDialog();
  }

  private Atualizacao.Info buscar() throws Exception {
    // A one-element array lets the callback lambda hand back its result; it is filled only after
    // esperar drains the threads and looper.
    Atualizacao.Info[] info = new Atualizacao.Info[1];
    Atualizacao.buscar(app, (i, e) -> {
      info[0] = i;
      erro = e;
    });
    Hospedeiro.esperar();
    return info[0];
  }

  @Test
  public void abrirConfereNoMaximoACada6h() throws Exception {
    publicar(manifesto("app.apk", 0));
    // A check 5 hours ago is inside the 6-hour window, so opening makes no request and shows no
    // dialog. Once abrir clears it, exactly one manifest request follows.
    prefs().edit().putLong("atualiza-ultima", System.currentTimeMillis() - 5 * 3600_000L).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    Hospedeiro.esperar();
    assertTrue(pedidos.isEmpty());
    assertNull(ShadowDialog.getLatestDialog());

    Dialog dlg = abrir();
    assertEquals(List.of("/apk/versao.json"), pedidos);
    assertTrue(Hospedeiro.textos(dlg).contains("RagnaWickeD 1.2"));
  }

  @Test
  public void abrirSoMostraVersaoMaiorQueNaoFoiAdiada() throws Exception {
    JSONObject m = manifesto("app.apk", 0);
    // A versionCode equal to the installed 1 is not newer, so no dialog appears.
    publicar(m.put("versionCode", 1));
    assertNull(abrir());
    publicar(m.put("versionCode", 2));
    // Code 2 postponed 23 hours ago is still hidden, and at 25 hours it shows again, so the
    // postponement ends between those two ages.
    prefs().edit().putInt("atualiza-adiada-code", 2)
        .putLong("atualiza-adiada-em", System.currentTimeMillis() - 23 * 3600_000L).commit();
    assertNull(abrir());
    // obrigatoria passa por cima do "Depois"
    publicar(m.put("minimo", 2));
    assertNotNull(abrir());
    publicar(m.put("minimo", 0));
    prefs().edit().putLong("atualiza-adiada-em", System.currentTimeMillis() - 25 * 3600_000L).commit();
    assertNotNull(abrir());
  }

  @Test
  public void buscarLeOManifesto() throws Exception {
    JSONObject m = manifesto("app.apk", 0);
    JSONArray notas = new JSONArray();
    for (int i = 1; i <= 13; i++) notas.put("nota " + i);
    String sha = m.getString("sha256");
    // Thirteen notes come back as the first 12. An uppercase hash is accepted and returned in
    // lowercase, equal to the computed one.
    publicar(new JSONObject(m.toString()).put("notas", notas).put("sha256", sha.toUpperCase()));
    Atualizacao.Info info = buscar();
    assertNull(erro);
    assertEquals(2, info.code);
    assertEquals("1.2", info.nome);
    assertEquals(base + "/apk/app.apk", info.url);
    assertEquals(sha, info.sha256);
    assertEquals(new File(Hospedeiro.PORTAL, "apk/app.apk").length(), info.tamanho);
    assertEquals(12, info.notas.length);
    assertEquals("nota 12", info.notas[11]);

    // so versionCode, url e sha256 sao obrigatorios
    publicar(new JSONObject().put("versionCode", 3).put("url", m.get("url")).put("sha256", sha));
    info = buscar();
    assertEquals("3", info.nome);
    assertEquals(0, info.tamanho);
    assertEquals(0, info.minimo);
    assertEquals(0, info.notas.length);
  }

  @Test
  public void buscarDizOErro() throws Exception {
    // A 404 on the manifest is reported as "sem-arquivo", unlike other statuses, which come as
    // "HTTP " plus the code.
    assertNull(buscar());
    assertEquals("sem-arquivo", erro);
    respostas.put("/apk/versao.json", new Object[] {500, new byte[0]});
    buscar();
    assertEquals("HTTP 500", erro);
    JSONObject m = manifesto("app.apk", 0);
    // A hash that is not 64 hex characters, or a URL pointing to another host, both yield
    // "arquivo-invalido".
    publicar(new JSONObject(m.toString()).put("sha256", "abc123"));
    buscar();
    assertEquals("arquivo-invalido", erro);
    publicar(new JSONObject(m.toString()).put("url", "https://outro.example/apk/app.apk"));
    buscar();
    assertEquals("arquivo-invalido", erro);
    m.remove("versionCode");
    publicar(m);
    buscar();
    assertEquals("JSONException", erro);
    // A body one byte over 64 KiB is rejected with the generic "Exception" and no Info, even
    // though it is only whitespace.
    publicar(" ".repeat(64 * 1024 + 1));
    assertNull(buscar());
    assertEquals("Exception", erro);
  }

  @Test
  public void dialogoOpcionalEObrigatorio() throws Exception {
    publicar(manifesto("app.apk", 0));
    Dialog dlg = abrir();
    // The tiny test APK rounds to "0,0 MB", with a comma decimal separator; the installed name is
    // 1.0.
    assertEquals(List.of("Nova versão do app", "RagnaWickeD 1.2", "Você está com a 1.0. Download de 0,0 MB.",
        "•  Correções\n•  Novo mapa", "[Depois]", "[Atualizar agora]"), Hospedeiro.textos(dlg));
    assertTrue(shadowOf(dlg).isCancelable());

    // A minimum of 2 reaches the offered code 2, making the update mandatory. That adds the
    // required line, puts "Sair" in place of "Depois" and makes the dialog non-cancelable.
    publicar(manifesto("app.apk", 2));
    dlg = abrir();
    assertEquals(List.of("Nova versão do app", "RagnaWickeD 1.2", "Você está com a 1.0. Download de 0,0 MB.",
        "•  Correções\n•  Novo mapa", "Esta atualização é necessária para continuar jogando pelo app.",
        "[Sair]", "[Atualizar agora]"), Hospedeiro.textos(dlg));
    assertFalse(shadowOf(dlg).isCancelable());
  }

  @Test
  public void depoisAdiaESairFechaOApp() throws Exception {
    publicar(manifesto("app.apk", 0));
    Dialog dlg = abrir();
    Hospedeiro.tocar(dlg, "Depois");
    assertFalse(dlg.isShowing());
    // "Depois" stores the postponed code and the current time, the values the 23/25-hour check
    // above reads.
    assertEquals(2, prefs().getInt("atualiza-adiada-code", 0));
    assertTrue(System.currentTimeMillis() - prefs().getLong("atualiza-adiada-em", 0) < 60_000);
    assertFalse(activity.isFinishing());

    publicar(manifesto("app.apk", 2));
    dlg = abrir();
    Hospedeiro.tocar(dlg, "Sair");
    assertFalse(dlg.isShowing());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void semPermissaoAbreATelaDeFontesDesconhecidas() throws Exception {
    // Without permission to install unknown apps, tapping update opens this package's settings
    // screen and shows a hint, and no APK is requested.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    publicar(manifesto("app.apk", 0));
    Dialog dlg = abrir();
    Hospedeiro.tocar(dlg, "Atualizar agora");
    Hospedeiro.esperar();
    Intent tela = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tela.getAction());
    assertEquals("package:br.com.tortenix.mobile", tela.getDataString());
    assertTrue(Hospedeiro.textos(dlg).contains("Na próxima tela, ligue \"Permitir desta fonte\" para o"
        + " RagnaWickeD e volte aqui para tocar em Atualizar de novo."));
    assertEquals(List.of("/apk/versao.json"), pedidos);
  }

  @Test
  public void baixaConfereEEntregaAoInstalador() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    publicar(manifesto("app.apk", 0));
    Dialog dlg = abrir();
    Hospedeiro.tocar(dlg, "Atualizar agora");
    // segundo toque durante o download: ignorado
    Hospedeiro.tocar(dlg, "Atualizar agora");
    Hospedeiro.esperar();
    assertEquals(List.of("/apk/versao.json", "/apk/app.apk"), pedidos);
    assertTrue(Hospedeiro.textos(dlg).contains("Abrindo o instalador do Android…"));
    // a resposta do instalador chega ao InstalacaoReceiver, que abre a confirmacao
    Intent confirmar = Hospedeiro.responderInstalador(app);
    assertTrue(confirmar.filterEquals(shadowOf(app).getNextStartedActivity()));
  }

  @Test
  public void falhaDoDownloadMostraAMensagemEApagaOArquivo() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Each failure must leave no file at the download path in the cache directory and must offer
    // "Tentar de novo".
    File arquivo = new File(app.getCacheDir(), "atualizacao/RagnaWickeD-2.apk");
    JSONObject outra = manifesto("outra.apk", 0);
    // The cases are a hash mismatch, an APK with the right hash signed by another key, a 404, and
    // a refused connection on port 1 that gives the generic network message.
    Object[][] casos = {
        {manifesto("app.apk", 0).put("sha256", outra.get("sha256")),
            "O arquivo baixado não confere (SHA-256). Nada foi instalado."},
        {outra, "O arquivo não foi assinado pelo RagnaWickeD. Nada foi instalado."},
        {new JSONObject(outra.toString()).put("url", base + "/apk/sumiu.apk"), "O site respondeu 404."},
        {new JSONObject(outra.toString()).put("url", "http://127.0.0.1:1/apk/app.apk"),
            "Não foi possível baixar agora. Confira a internet e tente de novo."},
    };
    for (Object[] caso : casos) {
      publicar(caso[0]);
      Dialog dlg = abrir();
      Hospedeiro.tocar(dlg, "Atualizar agora");
      Hospedeiro.esperar();
      List<String> textos = Hospedeiro.textos(dlg);
      assertTrue(textos.toString(), textos.contains(caso[1]));
      assertTrue(textos.contains("[Tentar de novo]"));
      assertFalse(arquivo.exists());
    }
    // No failed download may leave an installer session open.
    assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
  }

  @Test
  public void receptorSoRegistraOutroStatus() {
    // Any status other than pending user action is only logged with its message, so the confirm
    // intent in the extras is never started.
    app.sendBroadcast(new Intent(Atualizacao.ACAO_RESULTADO).setPackage(app.getPackageName())
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflito")
        .putExtra(Intent.EXTRA_INTENT, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(ShadowLog.getLogsForTag(Atualizacao.TAG).get(0).msg.contains("conflito"));
  }
}
