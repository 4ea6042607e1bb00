/*
 * Shows the score breakdown for both players after a round and reports whether the game goes on.
 * onCreate copies every score and both names from the intent extras into fields and text views.
 * findWinner then compares the totals with pointsToWin and sets weHaveWinner, which decides the
 * button label. When the button is pressed, hideSummarize returns RESULT_FINISH_GAME or
 * RESULT_CONTINUE_GAME to the caller.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Summary extends Activity {

	/**
	 * Codes 1 and 2 differ from RESULT_CANCELED (0), which the caller receives if Back closes the
	 * screen instead.
	 */
	private static final int RESULT_CONTINUE_GAME = 1;
	private static final int RESULT_FINISH_GAME = 2;

	int p1SingOros, p2SingOros;
	int p1SingCopas, p2SingCopas;
	int p1SingEspadas, p2SingEspadas;
	int p1SingBastos, p2SingBastos;
	int p1Monte, p2Monte;
	int p1Points, p2Points;
	int p1Sum, p2Sum;
	int p1Total, p2Total;
	String p1Name, p2Name;
	
	int pointsToWin;
	TextView txtWinners = null;
	Button btnContinue = null;
	boolean weHaveWinner;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);

        Bundle extras=getIntent().getExtras();

        // Missing int extras read as 0. With pointsToWin 0, findWinner would treat any
        // non-negative total as a win.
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
		TextView txtP1Oros = (TextView) findViewById(R.id.txtP1Oros);
		txtP1Oros.setText(p1SingOros+"");
		TextView txtP2Oros = (TextView) findViewById(R.id.txtP2Oros);
		txtP2Oros.setText(p2SingOros+"");
		TextView txtP1Copas = (TextView) findViewById(R.id.txtP1Copas);
		txtP1Copas.setText(p1SingCopas+"");
		TextView txtP2Copas = (TextView) findViewById(R.id.txtP2Copas);
		txtP2Copas.setText(p2SingCopas+"");
		TextView txtP1Espadas = (TextView) findViewById(R.id.txtP1Espadas);
		txtP1Espadas.setText(p1SingEspadas+"");
		TextView txtP2Espadas = (TextView) findViewById(R.id.txtP2Espadas);
		txtP2Espadas.setText(p2SingEspadas+"");
		TextView txtP1Bastos = (TextView) findViewById(R.id.txtP1Bastos);
		txtP1Bastos.setText(p1SingBastos+"");
		TextView txtP2Bastos = (TextView) findViewById(R.id.txtP2Bastos);
		txtP2Bastos.setText(p2SingBastos+"");
		TextView txtP1Monte = (TextView) findViewById(R.id.txtP1Monte);
		txtP1Monte.setText(p1Monte+"");
		TextView txtP2Monte = (TextView) findViewById(R.id.txtP2Monte);
		txtP2Monte.setText(p2Monte+"");
		TextView txtP1Points = (TextView) findViewById(R.id.txtP1Points);
		txtP1Points.setText(p1Points+"");
		TextView txtP2Points = (TextView) findViewById(R.id.txtP2Points);
		txtP2Points.setText(p2Points+"");
		TextView txtP1Sum = (TextView) findViewById(R.id.txtP1Sum);
		txtP1Sum.setText(p1Sum+"");
		TextView txtP2Sum = (TextView) findViewById(R.id.txtP2Sum);
		txtP2Sum.setText(p2Sum+"");
		TextView txtP1Total = (TextView) findViewById(R.id.txtP1Total);
		txtP1Total.setText(p1Total+"");
		TextView txtP2Total = (TextView) findViewById(R.id.txtP2Total);
		txtP2Total.setText(p2Total+"");
		TextView txtP1Name = (TextView) findViewById(R.id.txtP1Name);
		txtP1Name.setText(p1Name);
		TextView txtP2Name = (TextView) findViewById(R.id.txtP2Name);
		txtP2Name.setText(p2Name);
		
		// txtWinners must be assigned before findWinner runs, because findWinner writes the winner
		// text into it.
		txtWinners = (TextView) findViewById(R.id.txtWinners);
		findWinner();
		
		btnContinue = (Button) findViewById(R.id.btnContinue);
		// Relies on findWinner having just set weHaveWinner.
		if (weHaveWinner)
		{
			btnContinue.setText(getResources().getString(R.string.endgame));
		} else {
			btnContinue.setText(getResources().getString(R.string.continuegame));
		}
		btnContinue.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 hideSummarize();
	         }
	     });
		
	}

	private void findWinner() {
		weHaveWinner = false;

		// Takes the higher of the two totals. A game is won once that total reaches pointsToWin,
		// and both names are listed on a tie.
		int maxTotal = p1Total;
		if (p2Total > maxTotal) maxTotal = p2Total;
		
		if (maxTotal >= pointsToWin)
		{
			weHaveWinner = true;
			
			String winners = "";
			// Example: totals 4 and 4 with pointsToWin 4 give winners " p1Name p2Name". Totals 5
			// and 3 give only " p1Name".
			if (p1Total == maxTotal)
			{
				winners = winners+" "+p1Name;
			}
			if (p2Total == maxTotal)
			{
				winners += " "+p2Name;
			}
			// The list starts with a space, so the winner label is followed directly by the names.
			// When nobody has won, the text view keeps its layout text.
			txtWinners.setText(getResources().getString(R.string.winner)+winners);
		}
	}


	private void hideSummarize() {
		// The result follows the state computed once in onCreate, so pressing the button never
		// recalculates the winner.
		if (weHaveWinner)
		{
			setResult(RESULT_FINISH_GAME);
		} else {
			setResult(RESULT_CONTINUE_GAME);
		}
        finish();
	}
}
