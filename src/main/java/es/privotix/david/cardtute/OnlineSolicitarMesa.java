/*
 * Waits for a table owner to answer this player's request to join a table. onCreate starts a
 * ScanOwner thread that polls the server through getTableResponse every three seconds. On its
 * second pass the thread also calls loadTableInfo, which fires AsyncLoadTableData to fetch and
 * show the owner's stats and watches ownerId for an unavailable table. The owner's answer decides
 * how the screen ends: a success code above 1 launches GameOnline with the match data, 0 ends with
 * a decline result, and the cancel button sends a decline to the server. Each way out sets
 * scanOwner.paused, which makes the polling thread return.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineSolicitarMesa extends Activity {

	/**
	 * Owner object from the last successful table request; loadTableData writes it on a background
	 * thread and setTableData reads it afterwards on the UI thread.
	 */
	JSONObject json_user = null;

	ScanOwner scanOwner;

	TextView lblOwner;
	TextView lblOwnerTrusted;
	TextView lblOwnerPlayed;
	TextView lblOwnerWon;
	TextView lblOwnerLost;
	int tableId;
	int candidateId;
	/**
	 * Shared by the polling thread and AsyncLoadTableData: 0 means no answer yet, a positive value
	 * is the owner's id, -2 means the server reported error 1 (table unavailable) and -1 means the
	 * reply could not be parsed.
	 */
	int ownerId;
	String alias;
	/**
	 * While true, the next getTableResponse call throws away the server's answer, reports 1 (still
	 * waiting) and then clears the flag.
	 */
	boolean ignoreJsonResult;
	/**
	 * numTable, idPartida and numCards are filled from the "partida" object once the owner
	 * accepts, and are passed on to GameOnline.
	 */
	int numTable;
	int idPartida;
	int numCards;

	/**
	 * Result codes handed back to the calling activity through setResult.
	 */
	private static final int RESULT_ACCEPT_CANDIDATE = 1;
	private static final int RESULT_DECLINE_CANDIDATE = 2;
	private static final int RESULT_TABLE_UNAVAILABLE = 3;

	// JSON Node names
	private static String KEY_SUCCESS = "success";
	private static String KEY_ERROR = "error";
	private static String KEY_OWNER_ALIAS = "usuAlias";
	private static String KEY_OWNER_ID = "usuId";
	private static String KEY_GANADAS = "usuGanadas";
	private static String KEY_PERDIDAS = "usuPerdidas";
	private static String KEY_EMPEZADAS = "usuEmpezadas";
	private static String KEY_NUMTABLE = "numTable";
	private static String KEY_NUMCARDS = "numCartas";
	private static String KEY_IDPARTIDA = "idPartida";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinesolicitarmesa);
		Bundle extras = getIntent().getExtras();
		tableId = extras.getInt("tableId");
		candidateId = extras.getInt("candidateId");
		alias = extras.getString("alias");
		lblOwner = (TextView) findViewById(R.id.lblOwnerName);
		lblOwnerTrusted = (TextView) findViewById(R.id.lblOwnerTrusted);
		lblOwnerPlayed = (TextView) findViewById(R.id.lblOwnerPlayed);
		lblOwnerWon = (TextView) findViewById(R.id.lblOwnerWon);
		lblOwnerLost = (TextView) findViewById(R.id.lblOwnerLost);

		scanOwner = new ScanOwner();
		Thread t = new Thread(scanOwner);
		t.start();
		// Set after the thread starts; the thread sleeps 3000 ms before its first poll, so in
		// practice that first answer is the one skipped.
		ignoreJsonResult = true;
		ProgressBar bar = (ProgressBar) findViewById(R.id.pgbTableRequestWait);
		Button btnCancel = (Button) findViewById(R.id.btnCancelInvitation);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelInvitation();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Leaving the screen ends the polling.
		scanOwner.paused = true;
		super.onDestroy();
	}

	/**
	 * Reports RESULT_TABLE_UNAVAILABLE to the caller and stops polling; loadTableInfo calls it
	 * when ownerId is -2.
	 */
	private void tableNotAvailable() {
		setResult(RESULT_TABLE_UNAVAILABLE);
		scanOwner.paused = true;
		finish();
	}

	/**
	 * Runs on the polling thread, so its sleeps block only the scan. It sends a table request,
	 * then checks ownerId at about 1 s, 3 s, 6 s and 12 s. If ownerId is still 0 at the 6 s check,
	 * it sends a second request. A -2 at any check closes the screen as unavailable. Example: a
	 * reply of error 1 that arrives within the first second gives ownerId -2 at the first check.
	 */
	private void loadTableInfo() {

		new AsyncLoadTableData().execute();

		try {
			Thread.sleep(1000);
			if (ownerId == 0)
				Thread.sleep(2000);
			else if (ownerId == -2)
				tableNotAvailable();

			if (ownerId == 0)
				Thread.sleep(3000);
			else if (ownerId == -2)
				tableNotAvailable();

			if (ownerId == 0) {
				if (ownerId == 0)
					new AsyncLoadTableData().execute();

				Thread.sleep(6000);
			} else if (ownerId == -2)
				tableNotAvailable();

			if (ownerId == 0) {

			} else if (ownerId == -2)
				tableNotAvailable();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private void goBackToTables() {
		Intent intent = new Intent(this, OnlineListaMesas.class);
		intent.putExtra("userId", candidateId);
		intent.putExtra("alias", alias);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches the owner's data away from the UI thread, then fills the labels on the UI thread
	 * only when a positive owner id comes back.
	 */
	class AsyncLoadTableData extends AsyncTask<String, String, String> {
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			ownerId = loadTableData();
			if (ownerId > 0)
				result = "ok";
			else
				result = "err";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("ok")) {
				setTableData();
			}
		}
	}

	/**
	 * Returns the owner id when success is 1, -2 when success is not 1 and error is 1, -1 when the
	 * JSON cannot be parsed, and 0 otherwise. Callers watching ownerId treat 0 as "keep waiting".
	 */
	private int loadTableData() {
		int result = 0;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.sendTableRequest(String.valueOf(tableId),
				String.valueOf(candidateId));
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res) == 1) {
					json_user = json.getJSONObject("user");
					result = Integer.parseInt(json_user.getString(KEY_OWNER_ID));
				} else {

					if (json.getString(KEY_ERROR) != null) {
						String err = json.getString(KEY_ERROR);
						if (Integer.parseInt(err) == 1) {

							result = -2;

						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -1;
		}

		return result;
	}

	/**
	 * Also works out the trust label: the share of started games that ended in either a win or a
	 * loss. Example: 10 started, 4 won and 3 lost gives round(0.7 * 100) = 70%. With 0 started the
	 * division is skipped and the new-user text is shown.
	 */
	private void setTableData() {

		try {
			lblOwner.setText(json_user.getString(KEY_OWNER_ALIAS));
			lblOwnerPlayed.setText(json_user.getString(KEY_EMPEZADAS));
			lblOwnerWon.setText(json_user.getString(KEY_GANADAS));
			lblOwnerLost.setText(json_user.getString(KEY_PERDIDAS));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reads the counts back from the labels just set, so those labels must hold integer text.
		if (Integer.parseInt(lblOwnerPlayed.getText().toString()) > 0) {
			float t = Float.parseFloat(lblOwnerPlayed.getText().toString());
			float w = Float.parseFloat(lblOwnerWon.getText().toString());
			float l = Float.parseFloat(lblOwnerLost.getText().toString());
			int r = Math.round(((w + l) / t) * 100);
			lblOwnerTrusted.setText(String.valueOf(r) + "%");
		} else
			lblOwnerTrusted.setText(this.getResources().getString(
					R.string.newuser));

	}

	/**
	 * Sends the decline in the background and closes the screen straight away, without waiting for
	 * the request's outcome.
	 */
	private void cancelInvitation() {
		new AsyncCancelRequest().execute();
		scanOwner.paused = true;
		finish();
	}

	class AsyncCancelRequest extends AsyncTask<String, String, String> {
		String result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			boolean reqCan = cancelRequest();
			if (reqCan)
				result = "ok";
			else
				result = "err";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * True only when the server's success field is 1; any other value, or a reply that cannot be
	 * parsed, gives false.
	 */
	private boolean cancelRequest() {
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction
				.declineCandidate(String.valueOf(tableId));
		boolean result = false;
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res) == 1) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Copies the server-supplied match data and local settings into the intent for GameOnline.
	 */
	private void startGame() {
		// Inicializamos variables
		String player1Name = alias;
		// Player two's name is left empty and the player count is fixed at two.
		String player2Name = "";
		int numberOfPlayers = 2;
		SharedPreferences settings = getSharedPreferences("settings",
				Activity.MODE_PRIVATE);
		// Local display preferences; each defaults to 1 or true if it was never saved.
		int cardDesign = settings.getInt("cardDesign", 1);
		int deckDesign = settings.getInt("deckDesign", 1);
		int animationSpeed = settings.getInt("animationSpeed", 1);
		boolean sound = settings.getBoolean("sound", true);
		boolean vibration = settings.getBoolean("vibration", true);

		Intent intent = new Intent(this, GameOnline.class);
		intent.putExtra("player1Name", player1Name);
		intent.putExtra("player2Name", player2Name);
		intent.putExtra("numTable", numTable);
		intent.putExtra("idPartida", idPartida);
		intent.putExtra("userId", candidateId);
		intent.putExtra("tableId", tableId);
		intent.putExtra("sound", sound);
		intent.putExtra("vibration", vibration);
		intent.putExtra("numberOfPlayers", numberOfPlayers);
		intent.putExtra("numberOfCards", numCards);
		intent.putExtra("cardDesign", cardDesign);
		intent.putExtra("deckDesign", deckDesign);
		intent.putExtra("animationSpeed", animationSpeed);
		intent.putExtra("server", false);
		// Desbloqueamos el flag de condicion para poder salir.
		scanOwner.paused = true;
		finish();
		startActivity(intent);

	}

	/**
	 * Acts on the polled answer: above 1 means accepted and starts the game, 1 means still waiting
	 * and does nothing, and 0 means declined.
	 */
	private void getOwnerResponse() {
		int respons = getTableResponse();
		if (respons > 1) {

			startGame();

		} else if (respons == 1) {

		} else if (respons == 0) {
			setResult(RESULT_DECLINE_CANDIDATE);
			scanOwner.paused = true;
			finish();
		}

	}

	private void setOwnerResponseToFail() {
		setResult(RESULT_DECLINE_CANDIDATE);
		scanOwner.paused = true;
		finish();
	}

	/**
	 * Always sends the request, but while ignoreJsonResult is set it returns 1 without reading the
	 * reply. Otherwise it returns the success code, and when that code is above 1 it also stores
	 * the table number, match id and card count from "partida". A parse failure returns 0, which
	 * getOwnerResponse treats as a decline. A negative success code leaves the result at 1.
	 */
	private int getTableResponse() {
		int i = 1;
		int result = 1;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.getTableResponse(
				String.valueOf(tableId), String.valueOf(candidateId));
		if (!ignoreJsonResult) {
			try {
				if (json.getString(KEY_SUCCESS) != null) {
					String res = json.getString(KEY_SUCCESS);
					if (Integer.parseInt(res) > 1) {
						result = Integer.parseInt(res);
						JSONObject json_partida = json.getJSONObject("partida");
						numTable = Integer.parseInt(json_partida
								.getString(KEY_NUMTABLE));
						idPartida = Integer.parseInt(json_partida
								.getString(KEY_IDPARTIDA));
						numCards = Integer.parseInt(json_partida
								.getString(KEY_NUMCARDS));

					} else if (Integer.parseInt(res) == 1) {
						result = 1;
					} else if (Integer.parseInt(res) == 0) {
						result = 0;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = 0;
			}
			i = result;
		} else {
			ignoreJsonResult = false;
			i = 1;
		}
		return i;
	}

	/**
	 * Polling loop on its own thread; paused is volatile so the loop sees a stop request made from
	 * the UI thread.
	 */
	private class ScanOwner implements Runnable {

		private int sleepTime = 3000;
		/**
		 * Number of completed polls; the first poll's answer is ignored, and the second pass also
		 * fetches the owner's details.
		 */
		private int count = 0;
		private volatile boolean paused = false;

		public ScanOwner() {
			count = 0;
			ownerId = 0;

		}

		public void run() {

			while (true) {
				if (!paused) {

					// Owner details are fetched once, at the start of the second pass.
					if (count == 1) {
						loadTableInfo();

					}
					try {

						Thread.sleep(sleepTime);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A screen left during the wait does not act on the answer.
					if (paused) return;
					getOwnerResponse();
					count++;
					// Gives up after 16 polls (about 48 s of 3000 ms sleeps plus the wait inside
					// loadTableInfo), or as soon as loadTableData has reported -1 or -2. Either
					// way it sets paused, so the next pass returns.
					if (count > 15 || ownerId < 0)
						setOwnerResponseToFail();
				} else {
					// Once paused the scan is over; stop the thread
					return;
				}
			}

		}
	}

}
