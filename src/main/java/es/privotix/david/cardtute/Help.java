package es.privotix.david.cardtute;

import android.app.Activity;
import android.os.Bundle;

/**
 * Rules screen opened from Welcome's Help button.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows only the rules layout and returns no result.
		setContentView(R.layout.help);
	}
}
