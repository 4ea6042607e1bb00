/*
 * Collects the local player's name and, on the server side only, the card count and points to win
 * for a Bluetooth game, then launches GameBT. onCreate needs a "server" boolean extra from
 * SelectPlayersBT1, because getExtras is dereferenced directly. displayPreferences fills the
 * widgets from the shared "settings" preferences, and showHideControls hides the game-rule rows
 * for a client. startGame reads the widgets, saves them and builds the GameBT intent. In client
 * mode the rule values are neither saved nor sent.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

public class SelectPlayersBT2 extends Activity {


    public static final int REQUEST_ENABLE_BT = 69;

    BluetoothAdapter btAdapter;
    

	
	int numberOfPlayers = 2;
	String playerName = "";
	int numberOfCards = 6;
	int pointsToWin = 4;
	boolean player2Human = true;
	boolean serverMode = true;

	ArrayAdapter mArrayAdapterBT;
	
	ListView lstDevices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectplayersbt2);
		
        // getBoolean returns false when the key is missing, which turns the screen into client
        // mode.
        serverMode = getIntent().getExtras().getBoolean("server");
		
		displayPreferences();
		
		showHideControls();
		
		final Button btnStartGame = (Button) findViewById(R.id.btnStartGame);
		btnStartGame.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 startGame();
	         }
	     });
		

	}


	private void showHideControls() {
		LinearLayout rowNumberOfCards = (LinearLayout) findViewById(R.id.rowNumberOfCards);
		LinearLayout rowRoundsToWin = (LinearLayout) findViewById(R.id.rowRoundsToWin);
		
		// Only the server decides cards and rounds, so a client's rows use GONE and take no space
		// in the layout.
		if (serverMode)
		{
			rowNumberOfCards.setVisibility(View.VISIBLE);
			rowRoundsToWin.setVisibility(View.VISIBLE);
		} else {
			rowNumberOfCards.setVisibility(View.GONE);
			rowRoundsToWin.setVisibility(View.GONE);			
		}
	}


	private void startGame()
	{
		String player1Name = "";
		String player2Name = "";
		
		EditText editT = (EditText) findViewById(R.id.editPName);
		playerName = editT.getText().toString();
		// The single typed name fills only one slot: player1Name on a client and player2Name on a
		// server. The other slot stays "".
		if (!serverMode)
		{
			player1Name = playerName;
		}
		else
		{
			player2Name = playerName;
		}

		// The card count and points are read only on the server. On a client the fields keep the
		// values loaded by displayPreferences.
		if (serverMode)
		{
			RadioGroup rbAux = (RadioGroup) findViewById(R.id.rdgNumberOfCards);
			int value = rbAux.getCheckedRadioButtonId();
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
		}
	
		if (serverMode)
		{
			RadioGroup rbAux = (RadioGroup) findViewById(R.id.rdgPointsToWin);
			int value = rbAux.getCheckedRadioButtonId();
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
		}
		
		
		// Forced to 2, as on the local setup screen.
		numberOfPlayers = 2;
		
		savePreferences();
		
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		int cardDesign = settings.getInt("cardDesign", 1);
		int deckDesign = settings.getInt("deckDesign", 1);
		int animationSpeed = settings.getInt("animationSpeed", 1);
		boolean sound = settings.getBoolean("sound", true);
		boolean vibration = settings.getBoolean("vibration", true);
		
		Intent intent = new Intent(this,es.privotix.david.cardtute.GameBT.class);
		intent.putExtra("player1Name", player1Name);
		intent.putExtra("player2Name", player2Name);
		// A client's intent has no numberOfCards or pointsToWin extras at all, rather than default
		// values.
		if (serverMode)
		{
			intent.putExtra("numberOfCards", numberOfCards);
			intent.putExtra("pointsToWin", pointsToWin);
		}
		intent.putExtra("sound", sound);
		intent.putExtra("vibration", vibration);
		intent.putExtra("numberOfPlayers", numberOfPlayers);
		intent.putExtra("cardDesign", cardDesign);
		intent.putExtra("deckDesign", deckDesign);
		intent.putExtra("animationSpeed", animationSpeed);
		intent.putExtra("server", serverMode);
		finish();
		startActivity(intent);
	}


	private void savePreferences()
	{
		SharedPreferences settings = getSharedPreferences("settings",MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		// The name uses the key "playerName", separate from the local screen's player1Name and
		// player2Name. numberOfCards and pointsToWin share their keys with SelectPlayers, so a
		// server-side change here also changes that screen's defaults.
		editor.putString("playerName", playerName);
		if (serverMode)
		{
			editor.putInt("numberOfCards", numberOfCards);
			editor.putInt("pointsToWin", pointsToWin);
		}
		
		editor.commit();
	}

	private void displayPreferences()
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		
		// Both radio groups are restored even in client mode, where their rows are hidden, so the
		// saved server values stay in place for the next server game.
		playerName = settings.getString("playerName", "");
		numberOfCards = settings.getInt("numberOfCards", 6);
		pointsToWin = settings.getInt("pointsToWin", 4);
		
		
		EditText editt = (EditText) findViewById(R.id.editPName);
		editt.setText(playerName);
		
		
		RadioGroup rbAux;
		

		rbAux = (RadioGroup) findViewById(R.id.rdgNumberOfCards);
		if (numberOfCards == 8) {
			rbAux.check(R.id.rb8Cards);
		} else {
			rbAux.check(R.id.rb6Cards);
		}
		
		rbAux = (RadioGroup) findViewById(R.id.rdgPointsToWin);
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
