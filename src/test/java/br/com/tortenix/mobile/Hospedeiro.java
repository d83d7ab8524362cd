package br.com.tortenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A parte do host (Android) que o Robolectric nao faz, para o start e os testes: assinatura de
 * APK de arquivo, assinante do app instalado, resposta do instalador e a espera das threads.
 */
final class Hospedeiro {

  /** Chaves e APKs que stubs/portal.sh faz. */
  static final File PORTAL = new File("target/portal");

  /** O Robolectric nao le assinaturas de APK de arquivo: le a assinatura v1 com JarFile. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class PacotesAssinados extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String caminho, int flags) {
      int assinaturas = PackageManager.GET_SIGNING_CERTIFICATES;
      PackageInfo pi = super.getPackageArchiveInfo(caminho, flags & ~assinaturas);
      if (pi == null || (flags & assinaturas) == 0) return pi;
      try (JarFile jar = new JarFile(caminho, true)) {
        JarEntry manifesto = jar.getJarEntry("AndroidManifest.xml");
        // o JarFile confere a assinatura ao ler a entrada inteira
        try (InputStream in = jar.getInputStream(manifesto)) { in.readAllBytes(); }
        Certificate[] certs = manifesto.getCertificates();
        if (certs != null) pi.signingInfo = assinatura(certs);
      } catch (Exception e) {
        pi.signingInfo = null;
      }
      return pi;
    }
  }

  static SigningInfo assinatura(Certificate... certs) throws Exception {
    Signature[] assinantes = new Signature[certs.length];
    for (int i = 0; i < certs.length; i++) assinantes[i] = new Signature(certs[i].getEncoded());
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(assinantes);
    return info;
  }

  /** O Robolectric nao assina o app em teste: da a ele o certificado da chave "app" do portal. */
  static void assinarApp(Context app) throws Exception {
    try (InputStream in = new FileInputStream(new File(PORTAL, "app.cer"))) {
      Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(in);
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
          .signingInfo = assinatura(c);
    }
  }

  /** Espera as threads da Atualizacao terminarem e roda o que elas postaram na main thread. */
  static void esperar() throws InterruptedException {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().startsWith("rw-atualiza")) t.join(30000);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Os textos visiveis do dialogo, em ordem (botoes entre colchetes). */
  static List<String> textos(Dialog dlg) {
    List<String> lista = new ArrayList<>();
    for (TextView t : vistas(dlg.getWindow().getDecorView(), new ArrayList<>())) {
      lista.add(t instanceof Button ? "[" + t.getText() + "]" : t.getText().toString());
    }
    return lista;
  }

  /** Toca o botao visivel do dialogo com esse rotulo. */
  static void tocar(Dialog dlg, String rotulo) {
    for (TextView t : vistas(dlg.getWindow().getDecorView(), new ArrayList<>())) {
      if (t instanceof Button && t.getText().toString().equals(rotulo)) {
        t.performClick();
        return;
      }
    }
    throw new AssertionError("sem o botao " + rotulo);
  }

  private static List<TextView> vistas(View v, List<TextView> lista) {
    if (v.getVisibility() != View.VISIBLE) return lista;
    if (v instanceof TextView) lista.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), lista);
    }
    return lista;
  }

  /**
   * O instalador do Android responde a ultima sessao confirmada (commit) pedindo a acao do
   * usuario; devolve a tela de confirmacao mandada, ou null se nenhuma sessao foi confirmada.
   */
  static Intent responderInstalador(Context app) throws Exception {
    PackageInstaller instalador = app.getPackageManager().getPackageInstaller();
    List<PackageInstaller.SessionInfo> sessoes = instalador.getMySessions();
    if (sessoes.isEmpty()) return null;
    PackageInstaller.Session sessao = instalador.openSession(sessoes.get(sessoes.size() - 1).getSessionId());
    IntentSender retorno = ReflectionHelpers.getField(Shadow.extract(sessao), "statusReceiver");
    if (retorno == null) return null;
    Intent confirmar = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL);
    retorno.sendIntent(app, 0, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirmar), null, null);
    shadowOf(Looper.getMainLooper()).idle();
    return confirmar;
  }
}
