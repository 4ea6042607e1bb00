/*
 * Creates a game table on the server for the given user, with 6 or 8 cards chosen in a radio
 * group, and opens its waiting screen on success. A background task sends the create request and
 * stores the server's table id in idTable. A separate thread reads that field after growing
 * pauses, so the field is shared across threads and declared volatile. When the waiting ends, the
 * UI thread either opens the waiting screen or shows an error dialog whose button closes this
 * screen.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineCrearMesa extends Activity {
	private static String KEY_SUCCESS = "success";
	private static String KEY_USERID = "usuId";
	private static String KEY_TABLEID = "mesId";

	int userId;
    String alias;
    /**
     * Holds the outcome of the latest create request. It is a positive table id on success, 0
     * before a reply or when success is not 1, and -1 when the reply could not be read.
     */
    volatile int idTable;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinecrearmesa);

		final Bundle extras = getIntent().getExtras();
        userId = extras.getInt("userId");
        alias = extras.getString("alias");
        idTable = 0;

        final Button btnCreateTable = (Button) findViewById(R.id.btnCreateNewTable);
        btnCreateTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	// One request at a time: the button stays off while the table is asked for.
            	view.setEnabled(false);
            	createTableAndGoToWaitScreen();
            }
        });
	}

	/**
	 * The background task sets idTable while a thread of its own waits for it, up to 15.5 seconds
	 * (1.5 + 2 + 4 + 8), so the screen stays responsive; the outcome is shown on the UI thread.
	 */
	private void createTableAndGoToWaitScreen() {
		new AsyncCreateTable().execute();

		new Thread(new Runnable() {
			public void run() {
		int numTries = 1;

        try {
            // Wait with increasing delays for the table id; retry the request once if it failed
            Thread.sleep(1500);

            // The id is checked only after each pause, so a table id is noticed at the 1.5, 3.5,
            // 7.5 or 15.5 second mark. After the check at numTries 4 the loop ends.
            while (idTable <= 0 && numTries <= 3) {
            	numTries++;
            	if (numTries == 2) Thread.sleep(2000);
            	else if (numTries == 3) Thread.sleep(4000);
            	else if (numTries == 4) {
            		// Only an unreadable reply (-1) is requested again, synchronously on this
            		// waiting thread. A 0 reply is not retried.
            		if (idTable == -1) createTable();
            		Thread.sleep(8000);
            		}
            	}

            } catch (InterruptedException e) {
            	e.printStackTrace();
            }

		// Dialogs and activity starts must run on the UI thread, so the outcome is posted back to
		// it.
		runOnUiThread(new Runnable() {
			public void run() {
        if (idTable > 0) {
        	goToWaitScreen(idTable);
        	}
        else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(OnlineCrearMesa.this);
          	alert.setMessage(getResources().getString(R.string.couldntcreatetable));
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                	finish();
                	}
            	});
            alert.show();
        	}
			}
		});
			}
		}).start();
	}

	/**
	 * Passes the user, alias, new table id and card count to the waiting screen, and closes this
	 * screen so Back does not return to it.
	 */
	private void goToWaitScreen(final int tableId) {
		final Intent intent = new Intent(this, OnlineMesa.class);
		intent.putExtra("userId", userId);
		intent.putExtra("alias", alias);
		intent.putExtra("tableId", tableId);
		intent.putExtra("numberOfCards", getNumberOfCards());
		finish();
		startActivity(intent);
	}

	/**
	 * Only its side effect matters: createTable writes idTable, which the waiting thread reads.
	 * The "ok" or "err" it returns goes to an empty onPostExecute.
	 */
	class AsyncCreateTable extends AsyncTask<String, String, String> {
		boolean resBo;
		String result;

        protected void onPreExecute() {
        	}

	    @Override
	    protected String doInBackground(final String... params) {
    	    int resInt = createTable();

	    	if (resInt > 0) {
	    		resBo = true;
	    		result = "ok";
	    		}
	    	else {
	    		resBo = false;
	    		result = "err";
	    		}

	   		return result;
	    	}

        protected void onPostExecute(final String result) {
        	}
    }

	@SuppressWarnings("deprecation")
private int createTable() {
			int numberOfCards;
			int result = 0;
			final String aux =  String.valueOf(userId);

			numberOfCards = getNumberOfCards();

			String res = "";
	        final UserFunctions userFunction = new UserFunctions();
	    	final JSONObject json = userFunction.createTable(aux, String.valueOf(numberOfCards));

	    	try {
				if (json.getString(KEY_SUCCESS) != null) {
					res = json.getString(KEY_SUCCESS);
					if(Integer.parseInt(res) == 1){
						final JSONObject json_table = json.getJSONObject("table");

						result = Integer.parseInt(json_table.getString(KEY_TABLEID));
						idTable = result;
						}
					else {
						result = 0;
						idTable = 0;
						}
					}
				} catch (final JSONException e) {
					e.printStackTrace();
					result = -1;
					idTable = -1;
					}
    			
    	    return result;
	    	}

	private int getNumberOfCards() {
		final RadioGroup rbAux = (RadioGroup) findViewById(R.id.rdgNumberOfCardsOnline);
		final int value =rbAux.getCheckedRadioButtonId();
		int numberOfCards;
		
        // Any other id, including -1 when nothing is checked, falls back to 6 cards.
        switch(value) {
        case R.id.rb6CardsOnline:
        	numberOfCards = 6;
        	break;

        case R.id.rb8CardsOnline:
        	numberOfCards = 8;
        	break;

        default:
        	numberOfCards = 6;
        }

        return numberOfCards;
	}
}
