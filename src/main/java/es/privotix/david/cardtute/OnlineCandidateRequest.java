/*
 * Shows another player's request to join, with that player's alias and trust, played, won and lost
 * figures taken from the launching intent. A yes or no answer is returned to the caller as an
 * activity result, and the screen then closes.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OnlineCandidateRequest extends Activity {
	/**
	 * These result codes are read by the caller in onActivityResult: 1 means accepted and 2 means
	 * declined. Both differ from RESULT_OK and RESULT_CANCELED, so leaving with Back, which
	 * reports canceled, is told apart from either answer.
	 */
	private static final int RESULT_ACCEPT_CANDIDATE = 1;
	private static final int RESULT_DECLINE_CANDIDATE = 2;

	int candidateId;
	String candiAlias;
	String candiTrust;
	String candiPlayed;
	String candiWon;
	String candiLost;

	TextView lblCandidate;
	TextView lblCandidateTrusted;
	TextView lblCandidatePlayed;
	TextView lblCandidateWon;
	TextView lblCandidateLost;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinecandidaterequest);

		// The launching intent must carry extras, because getExtras returns null otherwise and the
		// reads below would throw.
		final Bundle extras = getIntent().getExtras();
        candidateId = extras.getInt("candidateId");
        candiAlias = extras.getString("candiAlias");
        candiTrust = extras.getString("candiTrust");
        candiPlayed = extras.getString("candiPlayed");
        candiWon = extras.getString("candiWon");
        candiLost = extras.getString("candiLost");

        final TextView lblCandidate = (TextView) findViewById(R.id.lblCandidate);
        final TextView lblCandidateTrusted = (TextView) findViewById(R.id.lblCandidateTrusted);
        final TextView lblCandidatePlayed = (TextView) findViewById(R.id.lblCandidatePlayed);
        final TextView lblCandidateWon =  (TextView) findViewById(R.id.lblCandidateWon);
        final TextView lblCandidateLost = (TextView) findViewById(R.id.lblCandidateLost);

        // The alias and the localized phrase are joined with one space. For example, alias "abc"
        // gives "abc " followed by the phrase.
        lblCandidate.setText(candiAlias + " " + getResources().getString(R.string.wantstoplaywithyou));
        lblCandidateTrusted.setText(candiTrust);
        lblCandidatePlayed.setText(candiPlayed);
        lblCandidateWon.setText(candiWon);
        lblCandidateLost.setText(candiLost);

        final Button btnYes = (Button) findViewById(R.id.btnTableYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				acceptCandidate();
			}
		});

        final Button btnNo = (Button) findViewById(R.id.btnTableNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				declineCandidate();
			}
		});
	}

	private void acceptCandidate() {
		// The result is set before finish so the caller receives it when this screen closes.
		setResult(RESULT_ACCEPT_CANDIDATE);
		finish();
	}

	private void declineCandidate() {
		setResult(RESULT_DECLINE_CANDIDATE);
		finish();
	}
}
