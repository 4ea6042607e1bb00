/*
 * Lets the user choose whether this device is the server or the client of a Bluetooth game, then
 * opens SelectPlayersBT2. Each change of the rdgServer radio group goes through
 * checkedChangedUser, which sets serverMode and reveals the Continue button. continueGameOptions
 * passes serverMode on as the "server" extra.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class SelectPlayersBT1 extends Activity {

    public static final int REQUEST_CONNECT_DEVICE = 11;
    public static final int REQUEST_ENABLE_BT = 69;
    public static final int REQUEST_DISCOVERABILITY = 12;

    private BluetoothAdapter mBluetoothAdapter = null;

    

    Button btnContinue;
    boolean serverMode;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectplayersbt1);
		
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 continueGameOptions();
	         }
	     });

		RadioGroup rdgPlayers = (RadioGroup) findViewById(R.id.rdgServer);
		rdgPlayers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				checkedChangedUser();
			}
		});
	}

	/**
	 * finish runs before startActivity, so Back from the next screen does not return here.
	 */
	private void continueGameOptions() {
		Intent intent = new Intent(this, es.privotix.david.cardtute.SelectPlayersBT2.class);
		intent.putExtra("server", serverMode);
		finish();
		startActivity(intent);
	}

	private void checkedChangedUser() {
		// selectedNum is 0 only when no known button is checked, for example -1 after the group is
		// cleared; only then does the button stay as it was.
		int selectedNum = 0;    	
		RadioGroup rbAux = (RadioGroup) findViewById(R.id.rdgServer);
		int value = rbAux.getCheckedRadioButtonId();
		switch(value)
		{
		case R.id.rbServer:
			serverMode = true;
			selectedNum = 1;
			break;
		
		case R.id.rbClient:
			serverMode = false;
			selectedNum = 2;
			break;
		
		default:
			// With no selection serverMode falls back to true, but the Continue button is not
			// shown in that case.
			serverMode = true;
			selectedNum = 0;
			break;
		}
    	
		if (selectedNum > 0)
		{
			Button btnContinue = (Button) findViewById(R.id.btnContinue);
			btnContinue.setVisibility(View.VISIBLE);
		}
		    	
	}

	
}
