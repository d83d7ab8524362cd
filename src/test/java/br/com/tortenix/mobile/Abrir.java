package br.com.tortenix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * O start do app (perfil abrir do Maven, fora dos testes): o Robolectric, como host, abre a
 * MainActivity do manifesto com o portal de stubs/portal.sh no ar e imprime o que a tela mostra.
 * -Dportal=URL do versao.json (padrao: a porta 8765); -Dpermitir=true liga "instalar apps
 * desconhecidos"; -Dtocar=TEXTO toca o botao com esse texto.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Hospedeiro.PacotesAssinados.class)
public class Abrir {

  @Test
  public void abrir() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // o que o testador empurra pro emulador
    String portal = System.getProperty("portal", "http://127.0.0.1:8765/apk/versao.json");
    Files.writeString(new File(app.getFilesDir(), "teste-versao-url.txt").toPath(), portal);
    Hospedeiro.assinarApp(app);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("permitir"));

    MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    Hospedeiro.esperar();
    Dialog dlg = ShadowDialog.getLatestDialog();
    if (dlg == null) {
      System.out.println("== a MainActivity abriu; nenhum dialogo de atualizacao");
      return;
    }
    mostrar(dlg);
    String tocar = System.getProperty("tocar", "");
    if (tocar.isEmpty()) return;
    System.out.println("== toque em [" + tocar + "]");
    Hospedeiro.tocar(dlg, tocar);
    Hospedeiro.esperar();
    if (dlg.isShowing()) mostrar(dlg);
    else System.out.println("== dialogo fechado");
    Intent confirmar = Hospedeiro.responderInstalador(app);
    if (confirmar != null) System.out.println("== sessao do PackageInstaller confirmada; o instalador pede a acao do usuario");
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("== tela aberta: " + i.toUri(0));
    if (tela.isFinishing()) System.out.println("== app fechado");
  }

  private static void mostrar(Dialog dlg) {
    System.out.println("== dialogo (" + (shadowOf(dlg).isCancelable() ? "" : "nao ") + "cancelavel):");
    for (String t : Hospedeiro.textos(dlg)) System.out.println("   " + t);
  }
}
