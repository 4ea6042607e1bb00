/*
 * Lists open tables from the server and lets the user ask to join one or create a new one. A
 * ScanTables runnable on its own thread fetches the list repeatedly, builds a new adapter and
 * posts it to the ListView on the UI thread. Polling pauses when a screen is opened from here,
 * resumes in onResume and onActivityResult, and stops in onDestroy. Each row's text starts with
 * the table id before an underscore, which selectTable parses back out. connectionError, set by
 * each fetch, decides whether creating a table is allowed.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineListaMesas extends Activity {
	private static String KEY_SUCCESS = "success";
	private static String KEY_OPENTABLES = "openTables";

	private static final String RESULT_GET_OPEN_TABLES_ERROR = "error";
    private static final String RESULT_GET_OPEN_TABLES_NOTABLES = "notables";
    /**
     * Request code for the join screen. The result codes 2 and 3 below are the ones that produce
     * an explanatory dialog.
     */
    private static final int REQUEST_SHOW_OWNER = 1;
    private static final int RESULT_DECLINE_CANDIDATE = 2;
    private static final int RESULT_TABLE_UNAVAILABLE = 3;

    int userId;
    String alias;
    ListView lstTables;
    ArrayAdapter<String> mArrayAdapter;

    boolean connectionError;
    Button btnNewTable;

    ScanTables scanTables;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinelistamesas);

		final Bundle extras = getIntent().getExtras();
        userId = extras.getInt("userId");
        alias = extras.getString("alias");
        lstTables = (ListView) findViewById(R.id.lstMesas);
        btnNewTable = (Button) findViewById(R.id.btnNewTable);
        btnNewTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				createNewTable();
			}
		});

        lstTables.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				selectTable(position);
			}

        });


        // The polling thread runs until the screen is destroyed; it only idles while paused.
        scanTables = new ScanTables();
        final Thread t = new Thread(scanTables);
        t.start();
    }

	@Override
	protected void onResume() {
		super.onResume();
		scanTables.setPaused(false);
	}

	@Override
	protected void onDestroy() {
		// The loop sees this flag only at its next check, so a fetch or sleep already under way
		// still completes.
		scanTables.stopped = true;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any other result code shows no dialog, and in every case polling resumes below.
		if (requestCode == REQUEST_SHOW_OWNER){
			if (resultCode == RESULT_DECLINE_CANDIDATE) {
            	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getResources().getString(R.string.couldntaccesstable) + ". "
                		+ getResources().getString(R.string.invitationdenied));
                alert.setPositiveButton(android.R.string.ok, null);
                alert.show();
				}
			else if (resultCode == RESULT_TABLE_UNAVAILABLE) {
            	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getResources().getString(R.string.couldntaccesstable) + ". "
                		+ getResources().getString(R.string.tableunavailable));
                alert.setPositiveButton(android.R.string.ok, null);
                alert.show();
				}
			}

		scanTables.setPaused(false);
		super.onActivityResult(requestCode, resultCode, data);
	}

    private void selectTable(final int position) {
		// Rows look like "12_7 abc(3) 6 cards", so the text before the first underscore gives 12.
		// The error row starts "0_0" and yields 0, which the check below ignores.
		final int tableId = Integer.parseInt( (lstTables.getItemAtPosition(position).toString().split("_"))[0] );
		if (tableId != 0) {
			final Intent intent = new Intent(this, OnlineSolicitarMesa.class);
			intent.putExtra("tableId", tableId);
			intent.putExtra("candidateId", userId);
            intent.putExtra("alias", alias);
			// Polling pauses while the join screen is shown and resumes in onActivityResult.
			scanTables.setPaused(true);
			startActivityForResult(intent, REQUEST_SHOW_OWNER);
			}

	}

	private void createNewTable() {
		// Creating is blocked after a failed fetch until a later fetch succeeds. Before the first
		// fetch the flag is false, so creating is allowed.
		if (!connectionError) {
			final Intent intent = new Intent(this, OnlineCrearMesa.class);
			intent.putExtra("userId", userId);
			intent.putExtra("alias", alias);
			startActivity(intent);
			scanTables.setPaused(true);
			}
		else {
        	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getResources().getString(R.string.connectionerrortrylater));
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
			}
	}

	private void finishTables() {
		scanTables.setPaused(true);
        Toast.makeText(this, getResources().getString(R.string.connectionerrortrylater), Toast.LENGTH_LONG).show();
        finish();
	}

	private boolean loadAdapterTables() {
    	final String strOpenTables = getStringOpenTables();

        // A fresh adapter is built each pass, and the old one stays on the list until the posted
        // setAdapter swaps it in.
        mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1);
        mArrayAdapter.clear();
        final boolean result;

        if (strOpenTables.equals(RESULT_GET_OPEN_TABLES_ERROR)) {
        	connectionError = true;
            mArrayAdapter.add("0_0 " + getResources().getString(R.string.connectionerror));
            result = false;
        	}
        else if (strOpenTables.equals(RESULT_GET_OPEN_TABLES_NOTABLES)) {
        	connectionError = false;
            result = true;
        	}
        else {
        	connectionError = false;
        	final String[] openTables = strOpenTables.split(";");
        	// A reply whose first entry is the text "null" adds no rows, leaving the list empty.
        	if (!"null".equals(openTables[0])) {
	        	for (int i = 0; i < openTables.length; i++) {
	        		// Entries are separated by ";" and fields by ",_", and each entry needs at
	        		// least five fields. For example, fields 12, 7, abc, 6 and 3 become "12_7
	        		// abc(3) 6" followed by the localized cards word. Field 4 goes in parentheses
	        		// and field 3 comes before that word.
	        		final String[] oneTable = (openTables[i]).split(",_");
		        	mArrayAdapter.add(oneTable[0] + "_" + oneTable[1] + " " + oneTable[2] + "(" + oneTable[4] + ") " + oneTable[3] + " " +
	        			getResources().getString(R.string.cards));
		            }
        	}

        	result = true;
        	}

        return result;
	}

	@SuppressWarnings("deprecation")
	private String getStringOpenTables() {
		String res = "";
		String result = "";
        final UserFunctions userFunction = new UserFunctions();
    	final JSONObject json = userFunction.getOpenTables();

    	try {
			// A reply without a success key throws JSONException and counts as "error", like any
			// other JSON read failure.
			if (json.getString(KEY_SUCCESS) != null) {
				res = json.getString(KEY_SUCCESS);
				if(Integer.parseInt(res) == 1){
					result = json.getString(KEY_OPENTABLES);
					}
				else {
					result = RESULT_GET_OPEN_TABLES_NOTABLES;
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
				result = RESULT_GET_OPEN_TABLES_ERROR;
				}

		/**
		 * Returns json String, or "notables", or "error"
		 */
    	return result;
    }

    /**
     * Runs on its own thread. paused and stopped are volatile because the UI thread writes them
     * while this loop reads them.
     */
    private class ScanTables implements Runnable {
    	private static final int ORIGINAL_SLEEP_TIME = 5000;

        private Context context;
        private volatile boolean paused = false;
        private volatile boolean stopped = false;
        private int sleepTime = 1000;

        public boolean isPaused() {
			return paused;
		}

		/**
		 * Resetting sleepTime to 1 s makes the first two fetches after a resume come 1 s apart,
		 * before the usual 5 s spacing returns.
		 */
		public void setPaused(final boolean paused) {
			this.paused = paused;
			this.sleepTime = 1000;
		}

		public ScanTables() {

        }

        @Override
        public void run() {
            // This will go off in its own thread while the application runs

            while (!this.stopped) {
                // While paused the loop neither fetches nor sleeps; it only checks the flags
                // again.
                if (!this.paused) {
                	loadAdapterTables();
                	// The adapter is attached through post because views may only be changed on
                	// the UI thread.
                	lstTables.post(new Runnable() {
                        @Override
                        public void run() {
                        	lstTables.setAdapter(mArrayAdapter);
                        }
                    });

                    try {
                        Thread.sleep(sleepTime);
                        sleepTime = ORIGINAL_SLEEP_TIME;
                    } catch (final InterruptedException e) {
                    	e.printStackTrace();
                    }
                }

            }
        }
    }
}
