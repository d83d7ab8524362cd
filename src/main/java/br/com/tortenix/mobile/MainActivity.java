package br.com.tortenix.mobile;

import android.app.Activity;
import android.os.Bundle;

/** Tela de entrada: ao abrir, confere se ha versao nova do app. */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle estado) {
    super.onCreate(estado);
    Atualizacao.conferirAoAbrir(this);
  }

  /** Fecha o app (atualizacao obrigatoria recusada com "Sair"). */
  void sairDoApp() {
    finishAndRemoveTask();
  }
}
