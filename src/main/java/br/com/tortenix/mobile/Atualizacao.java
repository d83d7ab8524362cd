/*
 * Checks a JSON manifest for a newer APK, shows an update dialog, then downloads, verifies and
 * hands the APK to the system installer. conferirAoAbrir throttles checks with timestamps in
 * shared preferences and calls buscar, whose background thread parses the manifest through ler and
 * posts the result to the main thread. mostrar builds the dialog, and its update button calls
 * baixar, which streams the file while hashing it, checks the hash and then the signer through
 * mesmaAssinatura, and only then lets instalar commit a PackageInstaller session. The static
 * baixando flag is shared by the dialog and the download thread so that a second download cannot
 * start while one runs.
 */
package br.com.tortenix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auto-atualizacao do APK pelo portal.
 *
 * Fluxo:
 *  1) conferirAoAbrir(): no maximo 1x a cada 6h busca versao.json; se vier
 *     versao maior, abre o dialogo (a nao ser que a mesma versao tenha sido
 *     adiada com "Depois" ha menos de 24h e nao seja obrigatoria).
 *  2) "Atualizar agora": pede permissao de instalar de fontes
 *     desconhecidas, baixa o APK com barra de progresso, confere
 *     SHA-256 E a assinatura do certificado (tem que ser a MESMA do
 *     app instalado), e entrega pro PackageInstaller do Android, que
 *     pede a confirmacao do usuario.
 *
 * Confianca na origem: HTTPS no host do portal + sha256 do APK
 * conferindo com o do manifesto + assinatura do certificado conferindo
 * com a do app instalado.
 */
final class Atualizacao {

  static final String TAG = "RwAtualiza";
  static final String HOST_APK = "cp.portal.example";
  static final String URL_VERSAO = "https://" + HOST_APK + "/apk/versao.json";
  /** Host do emulador (build depuravel); a propriedade aponta outro, como 127.0.0.1 nos testes. */
  static final String HOST_EMULADOR = System.getProperty("tortenix.host-emulador", "10.0.2.2");

  /**
   * Action set on the broadcast intent that carries the installer session result to
   * InstalacaoReceiver.
   */
  static final String ACAO_RESULTADO = "br.com.tortenix.mobile.INSTALACAO";

  private static final long INTERVALO = 6L * 60 * 60 * 1000;      // conferir a cada 6h
  private static final long ADIAR = 24L * 60 * 60 * 1000;          // "Depois" adia 24h

  private static final int LAVANDA_FUNDO = 0xFFF4F2FF;
  private static final int AZUL = 0xFF5B7CFA;
  private static final int ROSA = 0xFFE0609A;
  private static final int TEXTO = 0xFF3B3560;
  private static final int TEXTO2 = 0xFF8A85A8;
  private static final int BORDA = 0xFFDCD6F7;

  /**
   * Set when baixar starts and cleared in its finally block; the update button ignores taps while
   * it is true, and volatile makes the write from the download thread visible to the main thread.
   */
  private static volatile boolean baixando;
  /**
   * Both background threads post their callbacks through this handler, so every Resposta,
   * Progresso and Fim call runs on the main thread.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());

  // ---------------------------------------------------------------------
  // Verificacao
  // ---------------------------------------------------------------------

  static final class Info {
    /**
     * Must be greater than the installed version code for the dialog to appear.
     */
    int code;
    String nome;
    String url;
    String sha256;
    /**
     * Size in bytes from the manifest, or 0 when absent; it is used for the size text and as the
     * progress total when the server sends no length.
     */
    long tamanho;
    /**
     * When the installed version is below this, the update is mandatory: the dialog cannot be
     * dismissed and the postpone window is ignored.
     */
    int minimo;
    String[] notas;
  }

  /**
   * Exactly one argument is non-null: buscar sets info only after ler succeeds, and otherwise it
   * always fills erro.
   */
  interface Resposta {
    void pronto(Info manifesto, /*nullable*/ String erro);
  }

  /** Conferencia silenciosa (com intervalo) — chamada ao abrir o app. */
  static void conferirAoAbrir(final Activity activity) {
    final SharedPreferences sp = prefs(activity);
    long agora = System.currentTimeMillis();
    // The timestamp is written before the fetch, so a failed or offline check also waits the full
    // interval before the next try.
    if (agora - sp.getLong("atualiza-ultima", 0L) < INTERVALO) return;
    sp.edit().putLong("atualiza-ultima", agora).apply();
    buscar(activity, (info, erro) -> {
      if (info == null || activity.isFinishing() || activity.isDestroyed()) return;
      // Runs on the main thread after the fetch, so the activity may already be closing, which the
      // previous line guards against.
      if (info.code <= versaoInstalada(activity)) return;
      // "Depois" nao incomoda de novo antes de 24h
      if (versaoInstalada(activity) >= info.minimo
          && sp.getInt("atualiza-adiada-code", 0) == info.code
          && System.currentTimeMillis() - sp.getLong("atualiza-adiada-em", 0L) < ADIAR) {
        // Example: installed 40, manifest code 42 with minimo 40. The install is not mandatory, so
        // if 42 was postponed less than 24h ago, nothing is shown; with minimo 41 and installed
        // 40, the dialog would show anyway.
        return;
      }
      mostrar(activity, info);
    });
  }

  /** Busca o manifesto em thread de fundo e entrega na main thread. */
  static void buscar(Context ctx, final Resposta resposta) {
    // The thread keeps only the application context, not the activity.
    final Context app = ctx.getApplicationContext();
    new Thread(() -> {
      Info info = null;
      String erro = null;
      HttpURLConnection conexao = null;
      try {
        conexao = (HttpURLConnection) new URL(urlVersao(app)).openConnection();
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(10000);
        conexao.setUseCaches(false);
        conexao.setRequestProperty("Cache-Control", "no-cache");
        conexao.setRequestProperty("User-Agent", "RagnaWickeDApp/" + nomeInstalado(app));
        int http = conexao.getResponseCode();
        // A 404 gets its own code so callers can tell a missing manifest apart from other HTTP
        // failures.
        if (http == HttpURLConnection.HTTP_NOT_FOUND) {
          erro = "sem-arquivo";
        } else if (http != HttpURLConnection.HTTP_OK) {
          erro = "HTTP " + http;
        } else {
          // lerTudo fails once the body passes 64 KiB, so an oversized manifest ends as an
          // exception name in erro.
          byte[] corpo = lerTudo(conexao.getInputStream(), 64 * 1024);
          info = ler(new String(corpo, "UTF-8"), app);
        }
      } catch (Exception e) {
        // Missing required JSON keys surface here as the simple name of the JSON exception,
        // because ler throws for them.
        erro = e.getClass().getSimpleName();
      } finally {
        if (conexao != null) conexao.disconnect();
      }
      // Reached when ler returned null, meaning the hash or the URL was rejected.
      if (info == null && erro == null) erro = "arquivo-invalido";
      final Info infoFinal = info;
      final String erroFinal = erro;
      ui.post(() -> resposta.pronto(infoFinal, erroFinal));
    }, "rw-atualiza").start();
  }

  /**
   * versionCode, url and sha256 are required and throw if absent; the other keys fall back to
   * defaults.
   */
  private static Info ler(String json, Context ctx) throws Exception {
    JSONObject o = new JSONObject(json);
    Info info = new Info();
    info.code = o.getInt("versionCode");
    info.nome = o.optString("versionName", String.valueOf(info.code));
    info.url = o.getString("url");
    // Lower-cased and trimmed so it can be compared directly with the lowercase output of hex.
    info.sha256 = o.getString("sha256").toLowerCase(Locale.ROOT).trim();
    info.tamanho = o.optLong("tamanho", 0);
    info.minimo = o.optInt("minimo", 0);
    JSONArray notas = o.optJSONArray("notas");
    // Keeps at most the first 12 notes; a missing array gives an empty one, never null.
    info.notas = new String[notas == null ? 0 : Math.min(notas.length(), 12)];
    for (int i = 0; i < info.notas.length; i++) info.notas[i] = notas.optString(i, "");
    // Exactly 64 lowercase hex digits, i.e. a 32-byte SHA-256 digest.
    if (!info.sha256.matches("[0-9a-f]{64}")) return null;
    if (!urlPermitida(ctx, info.url)) return null;
    return info;
  }

  /** https obrigatorio a partir do proprio dominio do portal. */
  private static boolean urlPermitida(Context ctx, String url) {
    // The path must start with /apk/, so a bare host or another folder on the same host is
    // rejected.
    Uri u = Uri.parse(url);
    if ("https".equals(u.getScheme()) && HOST_APK.equalsIgnoreCase(u.getHost()) &&
        u.getPath() != null && u.getPath().startsWith("/apk/")) return true;
    // Build depuravel: aceita tambem http do host do emulador (HOST_EMULADOR).
    return depuravel(ctx) && "http".equals(u.getScheme()) && HOST_EMULADOR.equals(u.getHost());
  }

  private static String urlVersao(Context ctx) {
    if (depuravel(ctx)) {
      try {
        java.io.File f = new java.io.File(ctx.getFilesDir(), "teste-versao-url.txt");
        if (f.isFile()) {
          String u = new String(lerTudo(new java.io.FileInputStream(f), 1024), "UTF-8").trim();
          if (u.startsWith("http://" + HOST_EMULADOR + ":")) return u;
        }
      } catch (Exception ignorado) { /* cai no real */ }
    }
    return URL_VERSAO;
  }

  // ---------------------------------------------------------------------
  // Dialogo
  // ---------------------------------------------------------------------

  static void mostrar(final Activity activity, final Info info) {
    // Computed once, so every branch of the dialog and its click handlers share the same answer.
    final boolean obrigatoria = versaoInstalada(activity) < info.minimo;
    final Dialog dlg = new Dialog(activity);
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Touching outside never dismisses; back only does when the update is optional.
    dlg.setCancelable(!obrigatoria);
    dlg.setCanceledOnTouchOutside(false);

    LinearLayout raiz = new LinearLayout(activity);
    raiz.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable casca = new GradientDrawable();
    casca.setColor(LAVANDA_FUNDO);
    casca.setCornerRadius(dp(activity, 16));
    raiz.setBackground(casca);
    raiz.setClipToOutline(true);

    // cabecalho
    raiz.addView(barra(activity, "Nova versão do app"));

    LinearLayout corpo = new LinearLayout(activity);
    corpo.setOrientation(LinearLayout.VERTICAL);
    corpo.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 4));

    corpo.addView(texto(activity, "RagnaWickeD " + info.nome, 17, TEXTO, true));
    // Example: tamanho 15728640 bytes is 15.0 MB, shown as "15,0 MB" after the decimal point
    // becomes a comma; the part is omitted when the size is 0.
    String resumo = "Você está com a " + nomeInstalado(activity) + "."
        + (info.tamanho > 0 ? " Download de "
            + String.format(Locale.ROOT, "%.1f", info.tamanho / (1024.0 * 1024.0)).replace('.', ',') + " MB." : "");
    corpo.addView(texto(activity, resumo, 13, TEXTO2, false));

    if (info.notas.length > 0) {
      StringBuilder sb = new StringBuilder();
      // Empty notes are skipped, and the final trim drops the trailing newline.
      for (String n : info.notas) if (!n.isEmpty()) sb.append("•  ").append(n).append('\n');
      TextView notas = texto(activity, sb.toString().trim(), 14, TEXTO, false);
      notas.setPadding(0, dp(activity, 10), 0, 0);
      ScrollView scroll = new ScrollView(activity);
      scroll.addView(notas);
      // Width matches the parent and height wraps content, so long notes scroll inside the dialog.
      corpo.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    if (obrigatoria) {
      TextView aviso = texto(activity,
          "Esta atualização é necessária para continuar jogando pelo app.", 13, ROSA, true);
      aviso.setPadding(0, dp(activity, 10), 0, 0);
      corpo.addView(aviso);
    }

    // progresso (escondido ate o download comecar)
    final TextView status = texto(activity, "", 13, TEXTO2, false);
    status.setPadding(0, dp(activity, 10), 0, 0);
    status.setVisibility(View.GONE);
    corpo.addView(status);
    final ProgressBar barra = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    // A scale of 1000 gives per-mille precision to the progress computed in the download callback.
    barra.setMax(1000);
    barra.setProgressTintList(android.content.res.ColorStateList.valueOf(AZUL));
    barra.setVisibility(View.GONE);
    corpo.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 14)));
    raiz.addView(corpo);

    // botoes
    LinearLayout bar = new LinearLayout(activity);
    bar.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 16));
    // In mandatory mode the secondary button closes the app instead of postponing.
    final Button depois = botao(activity, obrigatoria ? "Sair" : "Depois", Color.WHITE, TEXTO);
    final Button atualizar = botao(activity, "Atualizar agora", AZUL, Color.WHITE);
    LinearLayout.LayoutParams paramsDepois = new LinearLayout.LayoutParams(0, dp(activity, 46), 1);
    // The 1 : 1.4 weights make the update button wider than the other one.
    LinearLayout.LayoutParams paramsAtualizar = new LinearLayout.LayoutParams(0, dp(activity, 46), 1.4f);
    paramsAtualizar.leftMargin = dp(activity, 10);
    bar.addView(depois, paramsDepois);
    bar.addView(atualizar, paramsAtualizar);
    raiz.addView(bar);

    depois.setOnClickListener(v -> {
      if (obrigatoria) {
        dlg.dismiss();
        // MainActivity gets its own exit routine; any other activity is just finished.
        if (activity instanceof MainActivity) ((MainActivity) activity).sairDoApp();
        else activity.finish();
        return;
      }
      // Stores which version was postponed and when, which conferirAoAbrir reads to skip the
      // dialog for 24h.
      prefs(activity).edit()
          .putInt("atualiza-adiada-code", info.code)
          .putLong("atualiza-adiada-em", System.currentTimeMillis()).apply();
      dlg.dismiss();
    });

    atualizar.setOnClickListener(v -> {
      // 1) Permissao de instalar de fontes desconhecidas.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        // Without permission nothing downloads; the user must return and tap again after enabling
        // it.
        status.setVisibility(View.VISIBLE);
        status.setTextColor(TEXTO);
        status.setText("Na próxima tela, ligue \"Permitir desta fonte\" para o RagnaWickeD e volte aqui para tocar em Atualizar de novo.");
        try {
          activity.startActivity(new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception ignorado) { /* aparelho sem a tela: usuario ativa em Configuracoes */ }
        return;
      }
      // Guards against a second tap starting a parallel download while one is running.
      if (baixando) return;
      atualizar.setEnabled(false);
      depois.setEnabled(false);
      atualizar.setAlpha(0.6f);
      // The dialog cannot be closed mid-download, even when the update is optional.
      dlg.setCancelable(false);
      status.setVisibility(View.VISIBLE);
      status.setTextColor(TEXTO2);
      status.setText("Baixando…");
      barra.setVisibility(View.VISIBLE);
      baixar(activity, info, (feitos, total) -> {
        // Example: 5 MiB done of 20 MiB gives 1000 × 5 / 20 = 250; with an unknown total the bar
        // stays put and only the text moves.
        if (total > 0) barra.setProgress((int) (1000L * feitos / total));
        // max(total, feitos) keeps the shown total from being smaller than what has already
        // arrived.
        String msg = String.format(Locale.ROOT, "Baixando… %.1f de %.1f MB",
            feitos / (1024.0 * 1024.0), Math.max(total, feitos) / (1024.0 * 1024.0)).replace('.', ',');
        status.setText(msg);
      }, erroFinal -> {
        // A null error means the session was committed; the dialog becomes dismissable again, even
        // when the update is mandatory.
        if (erroFinal == null) {
          status.setText("Abrindo o instalador do Android…");
          dlg.setCancelable(true);
          depois.setEnabled(true);
          return;
        }
        status.setTextColor(ROSA);
        status.setText(erroFinal);
        barra.setVisibility(View.GONE);
        atualizar.setEnabled(true);
        atualizar.setAlpha(1f);
        atualizar.setText("Tentar de novo");
        depois.setEnabled(true);
        // On failure the buttons return and cancelability goes back to the mandatory rule, letting
        // the user retry.
        dlg.setCancelable(!obrigatoria);
      });
    });

    dlg.setContentView(raiz);
    Window janela = dlg.getWindow();
    if (janela != null) {
      janela.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Example: density 2 and 720 px screen width give min(720 − 64, 840) = 656 px.
      int largura = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32), dp(activity, 420));
      janela.setLayout(largura, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    dlg.show();
  }

  // ---------------------------------------------------------------------
  // Download + verificacao + instalacao
  // ---------------------------------------------------------------------

  interface Progresso { void em(long feitos, long total); }
  /**
   * A non-null text is already meant for the user and is shown as is in the dialog.
   */
  interface Fim { void pronto(/*nullable*/ String erro); }   // null = instalador aberto

  static void baixar(final Activity activity, final Info info, final Progresso progresso, final Fim fim) {
    // Set on the calling thread before the worker starts, so a tap right after cannot slip past
    // the guard.
    baixando = true;
    final Context app = activity.getApplicationContext();
    new Thread(() -> {
      HttpURLConnection conexao = null;
      // The file name carries the version code, so each version writes to its own file in the
      // cache folder.
      java.io.File arquivo = new java.io.File(app.getCacheDir(), "atualizacao/RagnaWickeD-" + info.code + ".apk");
      String erro = null;
      try {
        arquivo.getParentFile().mkdirs();
        conexao = (HttpURLConnection) new URL(info.url).openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(30000);
        conexao.setUseCaches(false);
        conexao.setInstanceFollowRedirects(false);   // origem fixa: nao segue redirect pra fora
        int http = conexao.getResponseCode();
        // Any non-200 status, including a redirect that is not followed, ends here with a message
        // ending in a period.
        if (http != HttpURLConnection.HTTP_OK) throw new Exception("O site respondeu " + http + ".");
        long total = conexao.getContentLengthLong();
        // Falls back to the manifest size when the server sends no length.
        if (total <= 0) total = info.tamanho;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long feitos = 0;
        long ultimoRelato = 0;
        try (InputStream in = conexao.getInputStream(); OutputStream out = new FileOutputStream(arquivo)) {
          byte[] buf = new byte[65536];
          int n;
          // The hash is updated over the same bytes written to disk, so the file is never read a
          // second time for the check.
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            digest.update(buf, 0, n);
            feitos += n;
            // Progress is posted at most about once per 64 KiB to avoid flooding the main thread.
            if (feitos - ultimoRelato > 64 * 1024) {
              final long f = feitos, t = total;
              ui.post(() -> progresso.em(f, t));
              ultimoRelato = feitos;
            }
          }
        }
        final long feitosFinal = feitos, totalFinal = total;
        // A final report after the loop, so the display reaches the true byte count even when the
        // last chunk was under the threshold.
        ui.post(() -> progresso.em(feitosFinal, totalFinal));
        // The hash is checked before the signer and before anything reaches the installer.
        if (!hex(digest.digest()).equals(info.sha256)) {
          throw new Exception("O arquivo baixado não confere (SHA-256). Nada foi instalado.");
        }
        // Confianca de ponta a ponta: a assinatura do APK tem que ser a mesma
        // do app instalado.
        if (!mesmaAssinatura(app, arquivo)) {
          throw new Exception("O arquivo não foi assinado pelo RagnaWickeD. Nada foi instalado.");
        }
        instalar(app, arquivo);
      } catch (Exception e) {
        Log.w(TAG, "atualizacao falhou: " + e);
        // Only messages ending in a period, the ones this method throws, reach the user; network
        // and other exceptions get the generic text instead.
        erro = e.getMessage() != null && e.getMessage().endsWith(".")
            ? e.getMessage() : "Não foi possível baixar agora. Confira a internet e tente de novo.";
        arquivo.delete();
      } finally {
        if (conexao != null) conexao.disconnect();
        // Cleared in finally so a failed download always allows a retry.
        baixando = false;
      }
      final String erroFinal = erro;
      ui.post(() -> fim.pronto(erroFinal));
    }, "rw-atualiza-apk").start();
  }

  static boolean mesmaAssinatura(Context app, java.io.File apk) {
    try {
      android.content.pm.PackageManager pm = app.getPackageManager();
      // API 28 and later use signing certificates; older versions fall back to the signatures
      // field.
      int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
          ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
          : android.content.pm.PackageManager.GET_SIGNATURES;
      android.content.pm.PackageInfo doApk = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flag);
      android.content.pm.PackageInfo doApp = pm.getPackageInfo(app.getPackageName(), flag);
      // The archive must parse and carry this app's own package name.
      if (doApk == null || !app.getPackageName().equals(doApk.packageName)) return false;
      android.content.pm.Signature[] novas;
      android.content.pm.Signature[] atuais;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        if (doApk.signingInfo == null || doApp.signingInfo == null) return false;
        novas = doApk.signingInfo.getApkContentsSigners();
        atuais = doApp.signingInfo.getApkContentsSigners();
      } else {
        novas = doApk.signatures;
        atuais = doApp.signatures;
      }
      // An APK with no signers is rejected rather than matching an app that also has none.
      if (novas == null || atuais == null || novas.length == 0) return false;
      String[] a = new String[atuais.length];
      String[] b = new String[novas.length];
      for (int i = 0; i < atuais.length; i++) a[i] = atuais[i].toCharsString();
      for (int i = 0; i < novas.length; i++) b[i] = novas[i].toCharsString();
      // Sorting makes the comparison ignore signer order while still requiring the same number of
      // each signer.
      java.util.Arrays.sort(a);
      java.util.Arrays.sort(b);
      return java.util.Arrays.equals(a, b);
    } catch (Exception ignorado) {
      return false;
    }
  }

  /** Entrega o APK baixado ao PackageInstaller numa sessao propria. */
  private static void instalar(Context app, java.io.File arquivo) throws Exception {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Ties the session to this app's package.
    params.setAppPackageName(app.getPackageName());
    params.setSize(arquivo.length());
    int id = installer.createSession(params);
    try (PackageInstaller.Session sessao = installer.openSession(id)) {
      try (InputStream in = new java.io.FileInputStream(arquivo);
           OutputStream out = sessao.openWrite("app.apk", 0, arquivo.length())) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        sessao.fsync(out);
      }
      // On API 31 and later the PendingIntent must state mutability, and it has to be mutable so
      // the installer can add its status extras.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      Intent retorno = new Intent(app, InstalacaoReceiver.class).setAction(ACAO_RESULTADO);
      // The session id is used as request code, so each session gets its own PendingIntent.
      PendingIntent resultado = PendingIntent.getBroadcast(app, id, retorno, flags);
      sessao.commit(resultado.getIntentSender());   // dali pra frente: tela de confirmacao do Android
    } catch (Exception e) {
      installer.abandonSession(id);   // sessao que falhou nao fica parada no instalador
      throw e;
    }
  }

  // ---------------------------------------------------------------------
  // Plumbing
  // ---------------------------------------------------------------------

  static int versaoInstalada(Context ctx) {
    try {
      android.content.pm.PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      // The long version code is cast to int to compare with the int codes from the manifest.
      return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      // On failure 0 is returned, so any positive manifest code counts as newer.
      return 0;
    }
  }

  static String nomeInstalado(Context ctx) {
    try {
      return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "?";
    }
  }

  static boolean depuravel(Context ctx) {
    return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("rw-app", Context.MODE_PRIVATE);
  }

  /**
   * Closes the given stream in every case; the limit is checked after each chunk, so 65536 bytes
   * pass and 65537 fail for a 64 KiB limit.
   */
  private static byte[] lerTudo(InputStream in, int maximo) throws Exception {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = stream.read(buf)) > 0) {
        out.write(buf, 0, n);
        if (out.size() > maximo) throw new Exception("grande demais");
      }
      return out.toByteArray();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // Formatter treats a negative Byte as unsigned, so −1 becomes "ff" and each byte always gives
    // two digits.
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  // ----- visual -----

  private static View barra(Context ctx, String titulo) {
    LinearLayout bar = new LinearLayout(ctx);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
    bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{0xFF7E8CEC, 0xFFC4A0EC}));

    View dot = new View(ctx);
    GradientDrawable d = new GradientDrawable();
    d.setShape(GradientDrawable.OVAL);
    d.setColor(0xFFFF9CCF);
    d.setStroke(dp(ctx, 1), Color.WHITE);
    dot.setBackground(d);
    bar.addView(dot, new LinearLayout.LayoutParams(dp(ctx, 12), dp(ctx, 12)));

    TextView t = texto(ctx, titulo, 16, Color.WHITE, true);
    t.setPadding(dp(ctx, 10), 0, 0, 0);
    bar.addView(t);
    return bar;
  }

  private static TextView texto(Context ctx, String texto, int sp, int cor, boolean negrito) {
    TextView t = new TextView(ctx);
    t.setText(texto);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(cor);
    t.setTypeface(Typeface.create("tahoma", negrito ? Typeface.BOLD : Typeface.NORMAL));
    t.setLineSpacing(0, 1.15f);
    return t;
  }

  private static Button botao(Context ctx, String rotulo, int fundo, int cor) {
    Button b = new Button(ctx);
    b.setText(rotulo);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    b.setTypeface(Typeface.create("tahoma", Typeface.BOLD));
    b.setStateListAnimator(null);
    b.setTextColor(cor);
    GradientDrawable forma = new GradientDrawable();
    forma.setColor(fundo);
    forma.setCornerRadius(dp(ctx, 10));
    // White buttons get a border so they stay visible on the light dialog background.
    if (fundo == Color.WHITE) forma.setStroke(dp(ctx, 1), BORDA);
    b.setBackground(forma);
    return b;
  }

  private static int dp(Context ctx, int dp) {
    // Example: 16 dp at density 2.625 is 42.0, rounded to 42 px.
    return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
  }
}
