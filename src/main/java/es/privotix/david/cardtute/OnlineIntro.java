/*
 * Entry screen for online play whose only button opens the account selection screen.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class OnlineIntro extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlineintro);

    	final Button btnContinue = (Button) findViewById(R.id.btnStartOnline);
    	btnContinue.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View view) {
    			goToOnline();
    			}
    		});
	}

	private void goToOnline() {
		final Intent intent = new Intent(this, OnlineLogin1.class);
        startActivity(intent);
        // Finishing after the start drops this screen from the back stack, so Back from the next
        // screen does not return here.
        finish();
		}
}
