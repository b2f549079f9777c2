/*
 * Runs in the background and, after a delay, opens activities in two other packages when a
 * Bluetooth device named in the AUTORUN table connects or when external power is plugged in while
 * AUTORUN_POWER is enabled. Each receiver rereads its table from the User.and database on every
 * event, and that read also sets the shared delay fields that the timers then use. The orientation
 * listener keeps the latest pitch and roll in static fields so the power receiver can skip
 * launches while the device lies flat. onCreate registers the receivers and the listener, and
 * onDestroy undoes each registration.
 */
package tsi.apro.btcontrolcenter;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class btservice extends Service {
    private static final String LOG_TAG = "DUALSERVICE";
    private static final String TAG = "BTService";
    public static final String CONFIG = "Configuracion";
    /**
     * Resolved when the service object is created, against the external storage root at that
     * moment.
     */
    private File usuarioDB = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/apro4and/User.and");
    private SQLiteDatabase UserDB = null;
    private String Autorun;
    /**
     * Delays in milliseconds for the Timer calls; these starting values apply only until a table
     * read overwrites them, and a read that sets nothing leaves the previous values in place.
     */
    private int t_shadow = 15;
    private int t_apro = 20;
    /**
     * Static and never reset, so before the first sensor event both read 0, and a device with a
     * sensor counts as flat.
     */
    private static int ejeY;
    private static int ejeZ;
    private SensorManager mSensorManager;
    private static boolean HaySensor = true;
  
 
    private final SensorEventListener mSensorListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
		}

		@Override
		public void onSensorChanged(SensorEvent se) {
			// For the orientation sensor values[1] is pitch and values[2] is roll in degrees; the
			// int cast drops the fraction, so 25.9 counts as 25.
			ejeY = (int) se.values[1];
			ejeZ = (int) se.values[2];
		}
    	
   };

    
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(mReceiver, filter);
        
        IntentFilter myfilter = new IntentFilter();
        myfilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        registerReceiver(mIntentReceiver, myfilter);    
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // With no magnetic field sensor listed, no listener is registered, HaySensor is false, and
        // the power receiver skips its flat-position check.
        if (mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() != 0) {
        	mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_NORMAL);
        	HaySensor = true;
        }else {
        	HaySensor = false;
        }
        
        try {
        	// The receivers reopen the file on each event, so a failure here does not stop later
        	// reads.
        	UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
        } catch (Exception e) {
        	
        	
    	 	Toast.makeText(this,R.string.notinstalled,Toast.LENGTH_LONG).show();
        }
        
        Log.d(LOG_TAG, "onCreate");
    
 		CharSequence contentTitle = getString(R.string.app_name);
 		CharSequence contentText = getString(R.string.started);
   	
 		Notification notice = new Notification(R.drawable.btcontrolcentergreen, contentTitle,
 				System.currentTimeMillis());
		  
  	
    }


    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
     
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method ignores.
        return Service.START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister call mirrors a registration in onCreate; unregistering a receiver that
        // was never registered throws, so both places must stay in step.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mIntentReceiver);
        if (HaySensor) mSensorManager.unregisterListener(mSensorListener);
        if (UserDB != null) UserDB.close();
        
        Log.d(LOG_TAG, "onDestroy");
        
    }
    
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){
        public void onReceive( Context context, Intent intent  ){
            String action = intent.getAction();
            
            Log.e(TAG, " LO INTENTO");
            
            if( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
                Log.e(TAG, " ME CONECTO");
                try {
                	// Rereads AUTORUN on every connection, so a table change takes effect without
                	// restarting the service.
                	Actualizar_Autorun();
                } catch (Exception e) {
                	// Without a readable User.and or AUTORUN table nothing is launched.
                	return;
                }
                
                // Substring match against the space-joined names, so with " Car Kit" a device
                // named "Kit" also matches. A device whose name is not yet known matches nothing.
                if (device.getName() != null && Autorun.contains(device.getName()) ) {
      				
                	// AQUI TE CONECTAMOS LA SHADOW3 y la APRO
                	Handler handler = new Handler();
                	  // The handler belongs to the thread running onReceive, which is the main
                	  // thread for a receiver registered without a handler, so the Timer thread
                	  // posts each launch back there. With t_apro 5000 and t_shadow 15000, one
                	  // activity opens about 5 s after connection and the other about 15 s after.
                	  Timer t = new Timer();
                	  
                	  t.schedule(new TimerTask() {
                		   public void run() {
                		      handler.post(new Runnable() {
                		         public void run() {
                		            // Arrancamos primer la shadow3
                		        	 Arranca_Antena_Shadow3();                
                		        	 
                		         }
                		      });
                		      // Cancelling after the single task ends this Timer's thread; each
                		      // event creates its own pair of timers.
                		      t.cancel();
                		   }
                		  }, t_shadow);
                	 
                	  Handler handler1 = new Handler();
                	  Timer t1 = new Timer();
                	  
                	  t1.schedule(new TimerTask() {
                		   public void run() {
                		      handler1.post(new Runnable() {
                		         public void run() {
                		        	 Arrancalo_Carlos();                
                		        	 
                		         }
                		      });
                		      t1.cancel();
                		   }
                		  }, t_apro);
                	 
                }
            }
        }
    };

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // With a sensor present, nothing is launched while the phone lies flat
            if (action.equals(Intent.ACTION_POWER_CONNECTED) && Math.abs(ejeZ) <= 25 && Math.abs(ejeY) <= 25 && HaySensor) {
            	return;
            }
            // Reached when the device is tilted more than 25 degrees on either axis, or when no
            // sensor is present; for example, pitch -60 passes, while pitch -10 with roll 5
            // returns above.
            if (action.equals(Intent.ACTION_POWER_CONNECTED) && Actualizar_Autorun_Power()) {
          	  Handler handler = new Handler();
          	  Timer t = new Timer();
          	  
          	  t.schedule(new TimerTask() {
          		   public void run() {
          		      handler.post(new Runnable() {
          		         public void run() {
          		            // Arrancamos primer la shadow3
          		        	 Arranca_Antena_Shadow3();                
          		        	 
          		         }
          		      });
          		      t.cancel();
          		   }
          		  }, t_shadow);
          	 
          	  Handler handler1 = new Handler();
          	  Timer t1 = new Timer();
          	  
          	  t1.schedule(new TimerTask() {
          		   public void run() {
          		      handler1.post(new Runnable() {
          		         public void run() {
          		        	 Arrancalo_Carlos();                
          		        	 
          		         }
          		      });
          		      t1.cancel();
          		   }
          		  }, t_apro);
            }

        }
    };
    
    
    private void Arranca_Antena_Shadow3() {
  
    	 Intent i= new Intent();
	       
	       i.setAction("android.intent.action.MAIN");
	       i.addCategory("android.intent.category.LAUNCHER");
	         
	          // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; if
	          // the start fails, for example when the package is absent, the error is silently
	          // ignored.
	          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	          i.setClassName("tsi.apro.merlinbt",
	               "tsi.apro.merlinbt.Shadow3Activity");
	       
	       try {
	           startActivity(i);
	           } catch (Exception e) {

	           }
    }
    
    /**
     * Returns true when the first row's ACTIVO is anything but N, after loading its T column into
     * the delays; an empty table leaves s at N and returns false. With T 3, t_apro becomes 3000
     * and t_shadow 23000.
     */
    private Boolean Actualizar_Autorun_Power() {

    	String s = "N";
       	try {
        	// Closing and reopening makes each event read the current file; when UserDB is null,
        	// the close throws and the error is ignored.
        	UserDB.close();
        } catch (Exception e) {
        	
        }
        try {
        UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
 
        
        String SQLString = "SELECT ACTIVO, T FROM AUTORUN_POWER";
        
		
        	Cursor GridCursor = UserDB.rawQuery (SQLString, null);
        	if (GridCursor.getCount() != 0) {
        		GridCursor.moveToFirst();
        		// The body runs once, so only the first row is read.
        		do {
        				
        				s =  GridCursor.getString(0);
        				t_apro = GridCursor.getInt(1) * 1000;
        				t_shadow = t_apro + 20000;
                    	
        				
        	    } while (false);	   
        	}	
        	GridCursor.close();
        } catch (Exception e) {
        	// Any open or query failure, such as a missing table, creates AUTORUN_POWER where it
        	// can, and this event then returns false.
        	Crear_Tabla_Power();
        }
    	        
        if (s.equals("N")) return false;
        else return true;
        
    }

    
    /**
     * Creates AUTORUN_POWER with one row whose ACTIVO is N and T is 3, so later events return
     * false until ACTIVO is changed. If the table already exists, the CREATE fails and the insert
     * is skipped.
     */
    private void Crear_Tabla_Power() {
      	// Cierro Bases de Datos User.db por seguridad por si estuvieran abiertas
    	
    	try {
        	UserDB.close();
        } catch (Exception e) {

        }
        try {
        	UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
            String SQLString = "CREATE TABLE AUTORUN_POWER (ACTIVO VARCHAR(1) DEFAULT 'N', T INTEGER DEFAULT 3)";
    		UserDB.execSQL (SQLString);              
    		SQLString = "INSERT INTO AUTORUN_POWER (ACTIVO) VALUES ('N')";
    		UserDB.execSQL (SQLString);
        } catch (Exception e) {}
    	
    }
    
    
    /**
     * Builds Autorun from the DEVICE names of active rows, each with a leading space, and sets the
     * delays from each active row in turn, so the last active row wins. Only rows one to four,
     * counted by i, are used, and ACTIVO 0 means inactive. For rows (Car, 1, 5) and (Kit, 0, 9),
     * Autorun is " Car", t_apro is 5000 and t_shadow is 15000.
     */
    private void Actualizar_Autorun() {
    	 
    	Boolean merlin = false;
    	Boolean merlinbt = false;
    	Boolean alta = false;
    	Boolean tracker = false;
 		int i = 1;
       	try {
        	UserDB.close();
        } catch (Exception e) {
        	
        }
        UserDB = SQLiteDatabase.openOrCreateDatabase(usuarioDB, null);
 
        
        String SQLString = "SELECT DEVICE, ACTIVO, T FROM AUTORUN";
        Autorun = "";
        
        Cursor GridCursor = UserDB.rawQuery (SQLString, null);
        if (GridCursor.getCount() != 0) {
        	GridCursor.moveToFirst();
        	do {
        		if (i == 1) {
        			if (GridCursor.getInt(1) == 0) {
        				merlin = false;
        			}else {
        				merlin = true;
        				Autorun += " " + GridCursor.getString(0);
        				t_apro = GridCursor.getInt(2) * 1000;
        				t_shadow = t_apro + 10000;
        			}
        		}
        		if (i == 2) {
        			if (GridCursor.getInt(1) == 0) {
        				merlinbt = false;
        			}else {
        				merlinbt = true;
        				Autorun += " " + GridCursor.getString(0);
        				t_apro = GridCursor.getInt(2) * 1000;
        				t_shadow = t_apro + 10000;
        			}
        		}
           		if (i == 3) {
            		if (GridCursor.getInt(1) == 0) {
            			alta = false;
            		}else {
            			alta = true;
            			Autorun += " " + GridCursor.getString(0);
            			t_apro = GridCursor.getInt(2) * 1000;
        				t_shadow = t_apro + 10000;
            		}
        		}
           		if (i == 4) {
        			if (GridCursor.getInt(1) == 0) {
        				tracker = false;
        			}else {
        				tracker = true;
        				Autorun += " " + GridCursor.getString(0);
        				t_apro = GridCursor.getInt(2) * 1000; 
        				t_shadow = t_apro + 10000;
        			}
        		}
        		i = i + 1;  	
        	
        	} while (GridCursor.moveToNext());	       
        	           
        }

        GridCursor.close();
        
		Toast.makeText(getBaseContext(), "HandsFree: " + Autorun, Toast.LENGTH_LONG).show();
		return;        
    }

    
    
    
    /**
     * Unlike the other launcher, this one reports a failed start to the user as a toast.
     */
    private void Arrancalo_Carlos() {
    	
    
   	 Intent i= new Intent();
     
     i.setAction("android.intent.action.MAIN");
     i.addCategory("android.intent.category.LAUNCHER");
	 
     i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
     
     
     i.setClassName("tsi.apro.alertpro4android",
           "tsi.apro.alertpro4android.apro4android");
       
     try {
         startActivity(i);
         } catch (Exception e) {
        	 Toast.makeText(this,"Alert Pro is not installed!",Toast.LENGTH_LONG).show();

         }
    
    }
    
    
}
