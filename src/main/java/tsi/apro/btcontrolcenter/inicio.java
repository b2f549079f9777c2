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
    // Matched by action, so it reaches only a service whose filter declares this action.
    servicio.setAction("tsi.apro.btcontrolcenter.btservice");
    context.startService(servicio);
  }
}
