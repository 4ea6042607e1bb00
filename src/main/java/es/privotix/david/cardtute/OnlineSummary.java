/*
 * Shows both players' score breakdown for a finished online hand and asks whether to play again.
 * onCreate copies each value from the launching intent's extras into fields and into the matching
 * text views. It picks the win or lose message from youWin and wires the two buttons. Each button
 * only sets a result code for the calling activity and closes the screen.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OnlineSummary extends Activity {

	String p1Name;
	String p2Name;
	int p1Monte;
	int p2Monte;
	int p1Points;
	int p2Points;
	int p1Sum;
	int p2Sum;
	int p1Total;
	int p2Total;
	/**
	 * The p1Sing and p2Sing counts are shown exactly as the caller passed them.
	 */
	int p1SingOros;
	int p2SingOros;
	int p1SingCopas;
	int p2SingCopas;
	int p1SingEspadas;
	int p2SingEspadas;
	int p1SingBastos;
	int p2SingBastos;
	TextView txtWinners = null;
	Button btnContinue = null;
	Button btnExit = null;
	int pointsToWin;
	boolean youWin;

	/**
	 * Result codes read by the activity that started this one: 1 to play another hand, 2 to leave
	 * the game.
	 */
	private static final int RESULT_CONTINUE_GAME = 1;
	private static final int RESULT_FINISH_GAME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.summaryonline);
		// A missing int extra reads as 0, and a missing youWin reads as false, which shows the
		// losing message.
		Bundle extras = getIntent().getExtras();
		pointsToWin = extras.getInt("pointsToWin");
		p1Name = extras.getString("p1Name");
		p2Name = extras.getString("p2Name");
		p1SingOros = extras.getInt("p1SingOros");
		p2SingOros = extras.getInt("p2SingOros");
		p1SingCopas = extras.getInt("p1SingCopas");
		p2SingCopas = extras.getInt("p2SingCopas");
		p1SingEspadas = extras.getInt("p1SingEspadas");
		p2SingEspadas = extras.getInt("p2SingEspadas");
		p1SingBastos = extras.getInt("p1SingBastos");
		p2SingBastos = extras.getInt("p2SingBastos");
		p1Monte = extras.getInt("p1Monte");
		p2Monte = extras.getInt("p2Monte");
		p1Points = extras.getInt("p1Points");
		p2Points = extras.getInt("p2Points");
		p1Sum = extras.getInt("p1Sum");
		p2Sum = extras.getInt("p2Sum");
		p1Total = extras.getInt("p1Total");
		p2Total = extras.getInt("p2Total");
		youWin = extras.getBoolean("youWin");
		TextView txt = (TextView) findViewById(R.id.txtP1Oros);
		// Concatenating with an empty string gives setText a String; a bare int would be taken as
		// a resource id.
		txt.setText(p1SingOros + "");
		txt = (TextView) findViewById(R.id.txtP2Oros);
		txt.setText(p2SingOros + "");
		txt = (TextView) findViewById(R.id.txtP1Copas);
		txt.setText(p1SingCopas + "");
		txt = (TextView) findViewById(R.id.txtP2Copas);
		txt.setText(p2SingCopas + "");
		txt = (TextView) findViewById(R.id.txtP1Espadas);
		txt.setText(p1SingEspadas + "");
		txt = (TextView) findViewById(R.id.txtP2Espadas);
		txt.setText(p2SingEspadas + "");
		txt = (TextView) findViewById(R.id.txtP1Bastos);
		txt.setText(p1SingBastos + "");
		txt = (TextView) findViewById(R.id.txtP2Bastos);
		txt.setText(p2SingBastos + "");
		txt = (TextView) findViewById(R.id.txtP1Monte);
		txt.setText(p1Monte + "");
		txt = (TextView) findViewById(R.id.txtP2Monte);
		txt.setText(p2Monte + "");
		txt = (TextView) findViewById(R.id.txtP1Points);
		txt.setText(p1Points + "");
		txt = (TextView) findViewById(R.id.txtP2Points);
		txt.setText(p2Points + "");
		txt = (TextView) findViewById(R.id.txtP1Sum);
		txt.setText(p1Sum + "");
		txt = (TextView) findViewById(R.id.txtP2Sum);
		txt.setText(p2Sum + "");
		txt = (TextView) findViewById(R.id.txtP1Total);
		txt.setText(p1Total + "");
		txt = (TextView) findViewById(R.id.txtP2Total);
		txt.setText(p2Total + "");
		txt = (TextView) findViewById(R.id.txtP1Name);
		txt.setText(p1Name);
		txt = (TextView) findViewById(R.id.txtP2Name);
		txt.setText(p2Name);
		txtWinners = (TextView) findViewById(R.id.txtWinnersOnline);
		if (youWin)
			txtWinners.setText(this.getResources().getString(
					R.string.congratulationsyouwin));
		else
			txtWinners.setText(this.getResources().getString(R.string.youlose));
		btnContinue = (Button) findViewById(R.id.btnOneMore);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playAgain();
			}
		});
		btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endGame();
			}
		});

	}

	/**
	 * Reports RESULT_FINISH_GAME and closes; the caller decides what happens next.
	 */
	private void endGame() {
		setResult(RESULT_FINISH_GAME);
		finish();
	}

	/**
	 * Reports RESULT_CONTINUE_GAME and closes, leaving the caller to set up the next hand.
	 */
	private void playAgain() {
		setResult(RESULT_CONTINUE_GAME);
		finish();
	}

}
