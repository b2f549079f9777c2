package tsi.apro.btcontrolcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose only job is to start btservice.
 */
public class inicio extends BroadcastReceiver {
  @Override
  public void onReceive( Context context, Intent intent  ){
    Intent servicio = new Intent();
    // Matched by action within this app's package, so it reaches only a service of this app whose
    // filter declares this action.
    servicio.setAction("tsi.apro.btcontrolcenter.btservice");
    servicio.setPackage(context.getPackageName());
    context.startService(servicio);
  }
}
