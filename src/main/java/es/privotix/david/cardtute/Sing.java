/*
 * Offers the player the suits and tute options that can be declared, then returns the choice to
 * the launching activity as the result code. onCreate reads six int extras. A value above zero
 * shows the matching button and wires it to a handler, and zero or less hides it. Each handler
 * sets one of the fixed codes 1 to 6 and closes the screen.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Sing extends Activity {


	/**
	 * Result codes 1 to 6 do not overlap RESULT_CANCELED (0), which is what the caller gets if the
	 * screen is closed with Back instead of a button.
	 */
	private static final int CODE_SING_OROS = 1;
	private static final int CODE_SING_ESPADAS = 2;
	private static final int CODE_SING_COPAS = 3;
	private static final int CODE_SING_BASTOS = 4;
	private static final int CODE_TUTE_CABALLOS = 5;
	private static final int CODE_TUTE_REYES = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sing);
		
        Bundle extras=getIntent().getExtras();
        // getInt returns 0 for a missing key, so any value the caller did not put in the extras
        // leaves that button hidden.
        int valueSingOros = extras.getInt("valueSingOros");
        int valueSingEspadas = extras.getInt("valueSingEspadas");
        int valueSingCopas = extras.getInt("valueSingCopas");
        int valueSingBastos = extras.getInt("valueSingBastos");
        int singTuteCaballos = extras.getInt("singTuteCaballos");
        int singTuteReyes = extras.getInt("singTuteReyes");

        Button btnOros = (Button) findViewById(R.id.btnSingOros);
        if (valueSingOros > 0)
        {
	        // The suit buttons show the number passed in, for example 20 for an extra of 20,
	        // concatenated with "" to turn it into text.
	        btnOros.setText(valueSingOros+"");
	        btnOros.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		singOros();
	        	}
	        });
        } else {
        	// INVISIBLE keeps the button's space in the layout, so the other buttons do not move
        	// when some are hidden.
        	btnOros.setVisibility(View.INVISIBLE);
        }
        
        
        Button btnEspadas = (Button) findViewById(R.id.btnSingEspadas);
        if (valueSingEspadas > 0)
        {
        	btnEspadas.setText(valueSingEspadas+"");
        	btnEspadas.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			singEspadas();
        		}
        	});
        } else {
        	btnEspadas.setVisibility(View.INVISIBLE);
        }
        
        
        Button btnCopas = (Button) findViewById(R.id.btnSingCopas);
        if (valueSingCopas > 0)
        {
        	btnCopas.setText(valueSingCopas+"");
        	btnCopas.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			singCopas();
        		}
        	});
        } else {
        	btnCopas.setVisibility(View.INVISIBLE);
        }
        
        Button btnBastos = (Button) findViewById(R.id.btnSingBastos);
        if (valueSingBastos > 0)
        {
        	btnBastos.setText(valueSingBastos+"");
        	btnBastos.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			singBastos();
        		}
        	});
        } else {
        	btnBastos.setVisibility(View.INVISIBLE);
        }
        
        Button btnTuteCaballos = (Button) findViewById(R.id.btnSingTuteCaballos);
        if (singTuteCaballos > 0)
        {
        	// Both tute buttons show the same R.string.tute label. Only their result codes tell
        	// them apart.
        	btnTuteCaballos.setText(getResources().getString(R.string.tute));
        	btnTuteCaballos.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			singTuteCaballos();
        		}
        	});
        } else {
        	btnTuteCaballos.setVisibility(View.INVISIBLE);
        }
        
        Button btnTuteReyes = (Button) findViewById(R.id.btnSingTuteReyes);
        if (singTuteReyes > 0)
        {
        	btnTuteReyes.setText(getResources().getString(R.string.tute));
        	btnTuteReyes.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			singTuteReyes();
        		}
        	});
        } else {
        	btnTuteReyes.setVisibility(View.INVISIBLE);
        }
	}

	private void singOros() {
 		// setResult must come before finish so the code is delivered with the closing activity.
 		setResult(CODE_SING_OROS);
        finish();		
	}

	private void singEspadas() {
 		setResult(CODE_SING_ESPADAS);
        finish();		
	}

	private void singCopas() {
 		setResult(CODE_SING_COPAS);
        finish();		
	}

	private void singBastos() {
 		setResult(CODE_SING_BASTOS);
        finish();		
	}

	private void singTuteCaballos() {
 		setResult(CODE_TUTE_CABALLOS);
        finish();		
	}

	private void singTuteReyes() {
 		setResult(CODE_TUTE_REYES);
        finish();		
	}

	

}
