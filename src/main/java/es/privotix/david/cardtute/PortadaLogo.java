package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * 
 * Portada presentada al comenzar el juego
 *
 */
public class PortadaLogo extends Activity {
	// Duración en milisegundos que se mostrará el splash
	private final int DURACION_SPLASH=2000; // 2000 = 2 segundos
	private final Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portadalogo);

		// After 2 seconds opens Welcome, then finish() removes the splash so Back does not return
		// to it.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Cuando pasen los 2 segundos, pasamos a la pantalla de bienvenida
				Intent intent = new Intent(PortadaLogo.this, Welcome.class);
				startActivity(intent);
				finish();				
			}
		}, DURACION_SPLASH);

	}

	// Leaving the splash early (Back) drops the pending start of Welcome.
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
