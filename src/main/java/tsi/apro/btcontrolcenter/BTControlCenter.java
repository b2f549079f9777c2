/*
 * Starts the background service of this package as soon as the screen is created, then closes the
 * screen at once, so opening the app mainly serves to start that service. The start button and the
 * startup path share one private startService method. That method toggles between starting and
 * stopping through the started flag, and stopService is reached only from that toggle.
 */
package tsi.apro.btcontrolcenter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BTControlCenter extends Activity {
    private static final String LOG_TAG = "DUALSERVICECLIENT";
    /**
     * Per instance, so each new screen begins with false and its first startService call takes the
     * start branch.
     */
    private boolean started = false;
   
    private NotificationManager mManager;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Button startServiceButton = findViewById(R.id.startservice);
		startServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService();
			}
		});
		
		final Button stopServiceButton = findViewById(R.id.stopservice);
		stopServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {}
		});
		
		Button bindServiceButton = findViewById(R.id.bindservice);
		bindServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {}
		});
		
		Button unbindServiceButton = findViewById(R.id.unbindservice);
		unbindServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {}
		});
		
		Button invokeServiceButton = findViewById(R.id.invokeservice);
		invokeServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {}
		});
		// Runs the same toggle as the start button before finish() closes the screen; the service
		// keeps running afterwards because it was started rather than bound.
		startService();
		
		finish();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * The no-argument call resolves to this private method, while startService(i) below is the
     * platform Context method; the same split holds for stopService.
     */
    private void startService() {
    	    	
        if (started) {
             Toast.makeText(this, "Service already started", Toast.LENGTH_SHORT).show();
             stopService();
        }
        else {
        	Intent i = new Intent();
            // An explicit component, so the intent reaches btservice in this package without
            // relying on intent filters.
            i.setClassName("tsi.apro.btcontrolcenter", "tsi.apro.btcontrolcenter.btservice");
            try {
                startService(i);
            }
            catch (Exception d) {
                Toast.makeText(this, d.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // These steps run even when the start call threw and its message was shown, so started
            // becomes true either way.
            Log.d(LOG_TAG, "startService()");
            started = true;
            
            Enviar_Notificacion("Alert Pro BT Control Center start:");
            
        }
    }
    
    private void stopService() {
        if (!started) {
             Toast.makeText(this, "Service not yet started", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent i = new Intent();
            i.setClassName("tsi.apro.btcontrolcenter", "tsi.apro.btcontrolcenter.btservice");
            stopService(i);
            Log.d(LOG_TAG, "stopService()");
            started = false;
        }
    }
    
    
    private void Enviar_Notificacion(String datos) {
    	  	
    	return;
    }
    
    private void Enviar_NotificacionOff(String datos) {

    	    final Notification notification =
    	         new Notification(R.drawable.btcontrolcenterred, "BT Control Center",
    	         System.currentTimeMillis());

    	 
    	     //Un PendingIntent indica la accion a ejecutar cuando el usuario toca la
    	     //notificacion desplegada.
    	     final PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 
    		         0, 
    		         null, 
    		         Intent.FLAG_ACTIVITY_NEW_TASK);
    	     
    	     notification.setLatestEventInfo(this, "Alert Pro BT Control Center", datos, contentIntent);
    	     
    	     
    	     try {

    	    	
    	    	  // Id 0 makes each call replace this app's earlier notification with the same id
    	    	  // instead of adding another; a failure is shown as a long toast.
    	    	  mManager.notify(0, notification);
    	    	     	  
    	    	 
    	     } catch (Exception e) {
    	    	 Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    	     }
    }
    
    
    
}
