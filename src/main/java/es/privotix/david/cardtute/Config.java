/*
 * Settings screen backed by the "settings" SharedPreferences file. displaySettings reads card
 * design, deck design, animation speed, sound and vibration and checks the matching radio buttons.
 * The accept button runs saveSettings and then closes the screen. Leaving by any other path writes
 * nothing, so changes are kept only through that button.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class Config extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		
		//Recuperar configuración y marcar los radiobuttons
		displaySettings();
		
		Button btnOK = (Button)findViewById(R.id.btnAccept);
		btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//Guardar los settings y cerrar
            	saveSettings();
            	finish();
            }
        });
	}
	
	private void displaySettings(){
		// The same file name and keys are used in saveSettings; renaming one side alone would lose
		// the stored value.
		SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        
		//Recuperamos el diseño de los naipes
		int result = sharedPreferences.getInt("cardDesign", 1);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rdgCardDesign);
		// Any stored value outside the listed cases, e.g. 7, falls back to the first radio button,
		// so one button is always checked.
		switch(result){
			case 1: radioGroup.check(R.id.rbCardDesign1); break;
			case 2: radioGroup.check(R.id.rbCardDesign2); break;
			default: radioGroup.check(R.id.rbCardDesign1); break;
		}
		
		//Recuperamos el diseño de la baraja
		result = sharedPreferences.getInt("deckDesign", 1);
		radioGroup = (RadioGroup) findViewById(R.id.rdgDeckDesign);
		switch(result){
			case 1: radioGroup.check(R.id.rbDeckDesign1); break;
			case 2: radioGroup.check(R.id.rbDeckDesign2); break;
			case 3: radioGroup.check(R.id.rbDeckDesign3); break;
			default: radioGroup.check(R.id.rbDeckDesign1); break;
		}
		
		
		//Recuperamos la velocidad de animación
		result = sharedPreferences.getInt("animationSpeed", 1);
		radioGroup = (RadioGroup) findViewById(R.id.rdgAnimationSpeed);
		switch(result){
			case 1: radioGroup.check(R.id.rbSpeed1); break;
			case 2: radioGroup.check(R.id.rbSpeed2); break;
			default: radioGroup.check(R.id.rbSpeed1); break;
		}
		
		//Recuperamos si hay sonido
		boolean resultb = sharedPreferences.getBoolean("sound", true);
		radioGroup = (RadioGroup) findViewById(R.id.rdgSound);
		if(resultb){
			radioGroup.check(R.id.rbSoundOn);
		} else {
			radioGroup.check(R.id.rbSoundOff);
		}
		
		//Recuperamos si hay vibracion
		resultb = sharedPreferences.getBoolean("vibration", true);
		radioGroup = (RadioGroup) findViewById(R.id.rdgVibration);
		if(resultb){
			radioGroup.check(R.id.rbVibrationOn);
		} else {
			radioGroup.check(R.id.rbVibrationOff);
		}
		
		
	}
	
	/**
	 * Maps each checked radio button back to the number or flag that displaySettings expects, and
	 * writes all five keys in one edit.
	 */
	private void saveSettings(){
		
		SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
		// Reused by each int setting; every switch has a default, so each put writes a value set
		// in that switch.
		int value=0;
		boolean valueB=false;
		

		RadioGroup rdgCardDesign = (RadioGroup) findViewById(R.id.rdgCardDesign);
		switch(rdgCardDesign.getCheckedRadioButtonId()){
			case R.id.rbCardDesign1: value = 1; break;
			case R.id.rbCardDesign2: value = 2; break;
			default: value = 1; break;
		}
		editor.putInt("cardDesign", value);
		
		RadioGroup rdgDeckDesign = (RadioGroup) findViewById(R.id.rdgDeckDesign);
		switch(rdgDeckDesign.getCheckedRadioButtonId()){
			case R.id.rbDeckDesign1: value = 1; break;
			case R.id.rbDeckDesign2: value = 2; break;
			case R.id.rbDeckDesign3: value = 3; break;
			default: value = 1; break;
		}
		editor.putInt("deckDesign", value);
		
		RadioGroup rdgAnimationSpeed = (RadioGroup) findViewById(R.id.rdgAnimationSpeed);
		switch(rdgAnimationSpeed.getCheckedRadioButtonId()){
			case R.id.rbSpeed1: value = 1; break;
			case R.id.rbSpeed2: value = 2; break;
			default: value = 1; break;
		}
		editor.putInt("animationSpeed", value);
		
		RadioGroup rdgVibration = (RadioGroup) findViewById(R.id.rdgVibration);
		// With no button checked the flag is saved as false, while a missing key reads as true in
		// displaySettings.
		switch(rdgVibration.getCheckedRadioButtonId()){
			case R.id.rbVibrationOn: valueB = true; break;
			case R.id.rbVibrationOff: valueB = false; break;
			default: valueB = false; break;
		}
		editor.putBoolean("vibration", valueB);
		
		RadioGroup rdgSound = (RadioGroup) findViewById(R.id.rdgSound);
		switch(rdgSound.getCheckedRadioButtonId()){
			case R.id.rbSoundOn: valueB=true; break;
			case R.id.rbSoundOff: valueB=false; break;
			default: valueB = false; break;
		}
		editor.putBoolean("sound", valueB);
		

		// commit writes synchronously, so the values are stored before the click handler calls
		// finish.
		editor.commit();
		
	}
}
