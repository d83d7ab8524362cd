package br.com.tortenix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/** Recebe o resultado da sessao do PackageInstaller aberta por Atualizacao.instalar. */
public class InstalacaoReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // O Android pede a confirmacao do usuario: abre a tela que ele mandou.
      Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmar != null) ctx.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }
    Log.i(Atualizacao.TAG, "instalacao: status " + status + " "
        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
  }
}
