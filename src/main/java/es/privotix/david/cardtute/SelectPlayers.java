/*
 * Shows the setup screen for a local two-player game and launches Game with the chosen options. On
 * creation, displayPreferences loads the last saved choices from the "settings" preferences into
 * the fields and widgets. When Continue is pressed, startGame reads the widgets back into the same
 * fields and saves them with savePreferences. It then adds the display and sound settings kept in
 * the same preferences file and passes everything to Game as intent extras.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public class SelectPlayers extends Activity {

	
	/**
	 * These fields start with the same values that displayPreferences uses as defaults, and each
	 * later step overwrites them from preferences or from the widgets.
	 */
	int numberOfPlayers = 2;
	String player1Name = "";
	String player2Name = "";
	int numberOfCards = 6;
	int pointsToWin = 4;
	boolean player2Human;
	boolean player3, player4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectplayers);
		
		// Must come after setContentView, because displayPreferences looks up views that only
		// exist once the layout has been inflated.
		displayPreferences();
		
		final Button btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 startGame();
	         }
	     });
	}

	private void startGame() {
		EditText editT = (EditText) findViewById(R.id.editP1);
		player1Name = editT.getText().toString();
		
		editT = (EditText) findViewById(R.id.editP2);
		player2Name = editT.getText().toString();
		
		
		RadioGroup rbAux = (RadioGroup) findViewById(R.id.rdgPlayer2);
		// getCheckedRadioButtonId returns -1 when nothing is checked, which falls to the default
		// branch below, so player 2 becomes a CPU player.
		int value = rbAux.getCheckedRadioButtonId();
		switch(value)
		{
		case R.id.rbP2Human:
			player2Human = true;
			break;
		
		case R.id.rbP2CPU:
			player2Human = false;
			break;
		
		default:
			player2Human = false;
			break;
		}
		
		rbAux = (RadioGroup) findViewById(R.id.rdgNumberOfCards);
		value = rbAux.getCheckedRadioButtonId();
		// With nothing checked the default branch keeps 6 cards, the same value displayPreferences
		// falls back to.
		switch(value) 
		{
		case R.id.rb6Cards:
			numberOfCards = 6;
			break;
		
		case R.id.rb8Cards:
			numberOfCards = 8;
			break;
			
		default:
			numberOfCards = 6;
			break;
		}
		
		rbAux = (RadioGroup) findViewById(R.id.rdgPointsToWin);
		value = rbAux.getCheckedRadioButtonId();
		// Any id other than the three buttons, including -1 for no selection, gives 4 points.
		switch(value) 
		{
		case R.id.rbPoints4:
			pointsToWin = 4;
			break;
		
		case R.id.rbPoints6:
			pointsToWin = 6;
			break;
		
		case R.id.rbPoints8:
			pointsToWin = 8;
			break;
			
		default:
			pointsToWin = 4;
			break;
		}
		
		// Always reset to 2 before saving, so a different stored count cannot reach Game from this
		// screen.
		numberOfPlayers = 2;
		
		savePreferences();
		
		// These keys are not written here; they are read with fixed defaults (1, 1, 1, true, true)
		// when nothing has stored them yet.
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		int cardDesign = settings.getInt("cardDesign", 1);
		int deckDesign = settings.getInt("deckDesign", 1);
		int animationSpeed = settings.getInt("animationSpeed", 1);
		boolean sound = settings.getBoolean("sound", true);
		boolean vibration = settings.getBoolean("vibration", true);
		
		Intent intent = new Intent(this,es.privotix.david.cardtute.Game.class);
		intent.putExtra("player1Name", player1Name);
		intent.putExtra("player2Name", player2Name);
		intent.putExtra("numberOfCards", numberOfCards);
		intent.putExtra("sound", sound);
		intent.putExtra("vibration", vibration);
		intent.putExtra("numberOfPlayers", numberOfPlayers);
		intent.putExtra("pointsToWin", pointsToWin);
		intent.putExtra("player2Human", player2Human);
		intent.putExtra("cardDesign", cardDesign);
		intent.putExtra("deckDesign", deckDesign);
		intent.putExtra("animationSpeed", animationSpeed);
		// finish only schedules this screen to close, so startActivity on the next line still
		// runs; this screen is then left out of the back stack.
		finish();
		startActivity(intent);
	}


	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences("settings",MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("numberOfPlayers", numberOfPlayers);
		editor.putString("player1Name", player1Name);
		editor.putString("player2Name", player2Name);
		editor.putInt("numberOfCards", numberOfCards);
		editor.putInt("pointsToWin", pointsToWin);
		editor.putBoolean("player2Human", player2Human);
		
		// commit writes synchronously, so the values are on disk before Game starts.
		editor.commit();
	}

	private void displayPreferences()
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		
		numberOfPlayers = settings.getInt("numberOfPlayers", 2);
		player1Name = settings.getString("player1Name", "");
		player2Name = settings.getString("player2Name", "");
		numberOfCards = settings.getInt("numberOfCards", 6);
		pointsToWin = settings.getInt("pointsToWin", 4);
		player2Human = settings.getBoolean("player2Human", false);
		
		EditText editT = (EditText) findViewById(R.id.editP1);
		editT.setText(player1Name);
		
		editT = (EditText) findViewById(R.id.editP2);
		editT.setText(player2Name);
		
		
		RadioGroup rbAux;
		
		// Player 2's radio group is only restored when the stored count is 2 or more; a smaller
		// stored value leaves its default check state.
		if (numberOfPlayers >= 2)
		{
			rbAux = (RadioGroup) findViewById(R.id.rdgPlayer2);
			if (player2Human) rbAux.check(R.id.rbP2Human);
			else rbAux.check(R.id.rbP2CPU);
		}
		
		
		rbAux = (RadioGroup) findViewById(R.id.rdgNumberOfCards);
		if (numberOfCards == 8) {
			rbAux.check(R.id.rb8Cards);
		} else {
			rbAux.check(R.id.rb6Cards);
		}
		
		rbAux = (RadioGroup) findViewById(R.id.rdgPointsToWin);
		// Any stored value other than 8 or 6, for example 5, selects the 4-point button.
		if (pointsToWin == 8) {
			rbAux.check(R.id.rbPoints8);
		} else {
			if (pointsToWin == 6) {
				rbAux.check(R.id.rbPoints6);
			} else {
				rbAux.check(R.id.rbPoints4);
			}			
		}
		
	}

	
}
