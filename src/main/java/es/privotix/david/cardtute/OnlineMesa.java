package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMesa extends Activity {

	/**
	 * Upper bound of the table number chosen in prepareForStartGame(). Valid numbers run from 1 to
	 * COUNT_TABLES.
	 */
	private static final int COUNT_TABLES = 12;
	private static final int REQUEST_SHOW_CANDIDATE = 1;
	/**
	 * Result codes that OnlineCandidateRequest is expected to return for REQUEST_SHOW_CANDIDATE.
	 */
	private static final int RESULT_ACCEPT_CANDIDATE = 1;
	private static final int RESULT_DECLINE_CANDIDATE = 2;
	
	private static String KEY_SUCCESS = "success";
	private static String KEY_CANDIDATE_ALIAS = "usuAlias";
	private static String KEY_CANDIDATE_ID = "usuId";
	private static String KEY_GANADAS = "usuGanadas";
	private static String KEY_PERDIDAS = "usuPerdidas";
	private static String KEY_EMPEZADAS = "usuEmpezadas";
	private static String KEY_PARTIDAID = "parId";

	
	// Variables
	String alias;
	int userId;
	int tableId;
	int numTable;
	volatile int gameId;
	int candidateId;
	int numberOfCards;
	

	// Candidato
	String candiAlias;
	String candiTrust;
	String candiPlayed;
	String candiWon;
	String candiLost;
	
	// Hilo escucha de jugadores
	ScanPlayers scanPlayers;

	// Elementos XML
	TextView lblCandidate;
	TextView lblCandidateTrusted;
	TextView lblCandidatePlayed;
	TextView lblCandidateWon;
	TextView lblCandidateLost;

	volatile boolean candidateAccepted;
	boolean candidateDeclined;
	boolean serverMode;
	
	// Opciones
	boolean sound;
	
	// Sonidos
	private MediaPlayer mpNewCandidate = null;

	/**************************************************************************/
	/** ********************** FUNCIONES PRINCIPALES **************************/
	/** ************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enlazamos el layout
		setContentView(R.layout.onlinemesa);

		// Obtenemos los datos pasados por la activity anterior
		Bundle extras = getIntent().getExtras();
		this.userId = extras.getInt("userId");
		this.alias = extras.getString("alias");
		this.tableId = extras.getInt("tableId");
		this.numberOfCards = extras.getInt("numberOfCards");
		
		// Inicializamos las opciones
		SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		this.sound = preferences.getBoolean("sound", true);
		this.mpNewCandidate = MediaPlayer.create(getApplicationContext(), R.raw.notification3);
		
		// Titulo mesa
		TextView txtTitle = (TextView) findViewById(R.id.txtTitleTable);
		// The title shows the table and the owner as "<tableId>_<userId>". For example, table 5
		// for user 12 reads "...: 5_12".
		txtTitle.setText(getResources().getString(R.string.table) + ": " + this.tableId + "_" + this.userId);
		
		// Elementos XML
		TextView lblCandidate = (TextView) findViewById(R.id.lblCandidate);
		TextView lblCandidateTrusted = (TextView) findViewById(R.id.lblCandidateTrusted);
		TextView lblCandidatePlayed = (TextView) findViewById(R.id.lblCandidatePlayed);
		TextView lblCandidateWon = (TextView) findViewById(R.id.lblCandidateWon);
		TextView lblCandidateLost = (TextView) findViewById(R.id.lblCandidateLost);
		
		// Iniciamos la escucha de oponentes
		scanPlayers = new ScanPlayers();
		// The candidate scan runs on a plain thread. obtenerCandidato() makes a network call,
		// which cannot run on the UI thread.
		Thread scanThread=new Thread(scanPlayers);
		scanThread.start();
		
		// Barra de progreso de espera de jugador
		ProgressBar waitProgressBar = (ProgressBar) findViewById(R.id.pgbWait);
		
		
		
		this.candidateAccepted = false;
		this.candidateDeclined = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Intentamos eliminar la mesa
		new AsyncDeleteTable().execute();
	}

	@Override
	protected void onDestroy() {
		// The scan thread ends and the sound is released with the screen.
		scanPlayers.stopped = true;
		if (mpNewCandidate != null) mpNewCandidate.release();
		super.onDestroy();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cuando se responda al candidato
		if (requestCode == REQUEST_SHOW_CANDIDATE) {
			// Si se aceptó el candidato
			if (resultCode == RESULT_ACCEPT_CANDIDATE) {
				this.prepareForStartGame();
			// Si se rechazó el candidato
			} else if (resultCode == RESULT_DECLINE_CANDIDATE) {
				new AsyncDeclineCandidate().execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**************************************************************************/
	/**********************  FUNCIONES DE APOYO *****************************/
	/**************************************************************************/

	/**
	 * Acepta al candidato y lo notifica en la BD
	 */
	private boolean acceptCandidate() {
		boolean result = false;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.acceptCandidate(String.valueOf(this.tableId));
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if(Integer.parseInt(res) == 1){
					result = true;
				} else {
					result = false;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Rechaza al candidato y lo notifica en la BD
	 */
	private boolean declineCandidate() {
		boolean result = false;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.declineCandidate(String.valueOf(this.tableId));
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if(Integer.parseInt(res) == 1){
					result = true;
				} else {
					result = false;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Obtener candidato
	 */
	private void obtenerCandidato() {

		// Obtenemos el usuario candidato
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.getCandidate(String.valueOf(this.userId));
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);

				if (Integer.parseInt(res) == 1) {
					// Obtenemos el usuario de la cadena de caracteres
					JSONObject json_user = json.getJSONObject("user");
					// Obtenemos las cadenas de caracteres que corresponden al id, alias, partidas empezadas, ganadas, perdidas
					candidateId = Integer.parseInt(json_user.getString(KEY_CANDIDATE_ID));
					candiPlayed = json_user.getString(KEY_EMPEZADAS);
					candiWon = json_user.getString(KEY_GANADAS);
					candiLost = json_user.getString(KEY_PERDIDAS);
					candiAlias = json_user.getString(KEY_CANDIDATE_ALIAS);
					// Calculamos el % de confianza en el candidato a traves de empezadas, ganadas y perdidas
					if (Integer.parseInt(candiPlayed) > 0) {
						float played = Float.parseFloat(candiPlayed);
						float won = Float.parseFloat(candiWon);
						float lost = Float.parseFloat(candiLost);
						// Trust is the share of started games that were finished, won or lost, as
						// a rounded percent. For example, played 10, won 4 and lost 3 give (7 /
						// 10) * 100 = 70, and the label reads "70%".
						int trusted = Math.round(((won + lost) / played) * 100);
						candiTrust = String.valueOf(trusted) + "%";
					} else {
						candiTrust = getResources().getString(R.string.newuser);
					}
					
					// Reproducimos sonido de nuevo candidato
					if (sound) mpNewCandidate.start();
					
					// Paramos el escaneo de candidatos
					scanPlayers.paused = true;
					
					// Iniciamos la ventana de peticion de partida
					startCandidateRequest();
					// Si no hay candidato se dejan los campos en blanco
				} else {
					// With no candidate, the fields are cleared so no earlier candidate's data is
					// sent on.
					candiAlias = "";
					candiTrust = "";
					candiPlayed = "";
					candiWon = "";
					candiLost = "";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Ir a la activity que selecciona las opciones de la partida contra el candidato
	private void startCandidateRequest() {
		Intent intent = new Intent(OnlineMesa.this, OnlineCandidateRequest.class);
		intent.putExtra("candidateId", candidateId);
		intent.putExtra("candiAlias", candiAlias);
		intent.putExtra("candiTrust", candiTrust);
		intent.putExtra("candiPlayed", candiPlayed);
		intent.putExtra("candiWon", candiWon);
		intent.putExtra("candiLost", candiLost);
		OnlineMesa.this.startActivityForResult(intent, REQUEST_SHOW_CANDIDATE);
	}
	
	// Preparar o repreparar para empezar el juego
	private void prepareForStartGame() {
		// Creamos la partida
		gameId = 0;
		// Elegimos una de las 12 mesas al azar
		int min = 1, max = COUNT_TABLES;
		// Math.random() is in [0, 1), so the product truncates to 0..11 and adding min gives
		// 1..12. For example, 0.5 * 12 = 6, which becomes table 7.
		numTable = (int) (Math.random() * (max - min + 1)) + min;
		// The arguments are passed as strings because the AsyncTask takes String params.
		// AsyncCreatePartida parses them back, in this order: numTable, tableId, userId,
		// candidateId, numberOfCards.
		new AsyncCreatePartida().execute(String.valueOf(numTable), String.valueOf(tableId), String.valueOf(userId), String.valueOf(candidateId), String.valueOf(numberOfCards));
		// The waits run on a thread of their own, so the screen stays responsive; the tasks they
		// wait for and what follows them run on the UI thread.
		new Thread(new Runnable() {
			public void run() {
		// Esperamos a que se cree la partida
		try {
			// Esperamos 1 segundo por si acaso
			Thread.sleep(1000);
			if (gameId <= 0) {
				// Si todavía no esta creada aumentamos el tiempo de espera
				Thread.sleep(2000);
			}
			if (gameId <= 0) {
				// Si todavía, aún más tiempo
				Thread.sleep(3000);
			}
			if (gameId <= 0) {
				// Si todavía, aún más tiempo
				Thread.sleep(7000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The candidate is told only once a game id exists, so the accept always refers to a
		// created game.
		if (gameId > 0) {
			// Avisamos al candidato de que se acepta
			runOnUiThread(new Runnable() {
				public void run() {
					new AsyncAcceptCandidate().execute();
				}
			});
			// Esperamos a que avise
			try {
				// Esperamos 1 segundo por si acaso
				Thread.sleep(1000);
				if (! candidateAccepted) {
					// Si todavía no esta creada aumentamos el tiempo de espera
					Thread.sleep(2000);
				}
				if (! candidateAccepted) {
					// Si todavía, aún más tiempo
					Thread.sleep(3000);
				}
				if (! candidateAccepted) {
					// Si todavía, aún más tiempo
					Thread.sleep(7000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
			if (candidateAccepted) {
				// Empezamos el juego
				startGame();
			} else {
				// No se empezará
				Toast.makeText(OnlineMesa.this, getResources().getString(R.string.couldntconnectcandidate), Toast.LENGTH_SHORT).show();
				// Si el candidato rechaza se vuelve a iniciar el escáner
				scanPlayers.paused = false;
			}
				}
			});
			
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(OnlineMesa.this);
			alert.setMessage(getResources().getString(R.string.connectionerrortrylater));
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// The game could not be created. The table is removed on a background task and
		        	// the screen closes.
		        	new AsyncDeleteTable().execute();
		        	OnlineMesa.this.finish();
		        }
		     });
		    alert.show();
				}
			});
		}
			}
		}).start();
	}

	// Iniciar el juego
	private void startGame() {
		// The table owner always starts as server. The candidate's alias is player 1 and the
		// owner's own alias is player 2.
		if (gameId > 0) {
			// Activamos el modo server (tu eres el server)
			serverMode = true;
			// Nombre del primer jugador (alias del candidato)
			String player1Name = candiAlias;
			// Nombre del segundo jugador (tu alias)
			String player2Name = alias;
			// Número de jugadores, 2 siempre
			int numberOfPlayers = 2;
			// Id de partida
			int idPartida = gameId;
			// Obtener datos de opciones de la partida y enviarlas
			SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
			int cardDesign = preferences.getInt("cardDesign", 1);
			int deckDesign = preferences.getInt("deckDesign", 1);
			int animationSpeed = preferences.getInt("animationSpeed", 1);
			boolean sound = preferences.getBoolean("sound", true);
			boolean vibration = preferences.getBoolean("vibration", true);
			
			// Comenzar juego contra la BD y un contrincante cualquiera
			Intent intent = new Intent(OnlineMesa.this, GameOnline.class);
			intent.putExtra("player1Name", player1Name);
			intent.putExtra("player2Name", player2Name);
			intent.putExtra("numberOfCards", this.numberOfCards);
			intent.putExtra("numTable", this.numTable);
			intent.putExtra("idPartida", idPartida);
			intent.putExtra("userId", this.userId);
			intent.putExtra("tableId", this.tableId);
			intent.putExtra("sound", sound);
			intent.putExtra("vibration", vibration);
			intent.putExtra("numberOfPlayers", numberOfPlayers);
			intent.putExtra("cardDesign", cardDesign);
			intent.putExtra("deckDesign", deckDesign);
			intent.putExtra("animationSpeed", animationSpeed);
			intent.putExtra("server", serverMode);
			// Scanning is paused so the scan thread stops looking for candidates once the game
			// begins.
			scanPlayers.paused = true;
			// Finalizar la actividad actual
			finish();
			// Empezar el juego
			OnlineMesa.this.startActivity(intent);
		} else {
			Toast.makeText(this, getResources().getString(R.string.couldntcreategame), Toast.LENGTH_SHORT).show();
		}
	}

	// Crear partida contra la BD
	private int createPartida(int numTable, int tableId, int userId, int candidateId, int numberOfCards) {
		int result = 0;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.createPartida(String.valueOf(numTable), String.valueOf(tableId), String.valueOf(userId), String.valueOf(candidateId), String.valueOf(numberOfCards));
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if(Integer.parseInt(res) == 1){
					JSONObject json_table = json.getJSONObject("partida");
					result = Integer.parseInt(json_table.getString(KEY_PARTIDAID));
				} else {
					result = 0;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 *  Elimina la mesa
	 * @param tableId id de la mesa a eliminar
	 */
	private void deleteTable(int tableId) {
		UserFunctions userFunction = new UserFunctions();
		userFunction.deleteTable(String.valueOf(tableId));
	}	
	/**************************************************************************/
	/************************* CLASES ASINCRONAS *****************************/
	/*************************************************************************/
	// ///
	// CLASE ASINCRONA PARA CREAR LA PARTIDA
	// //
	class AsyncCreatePartida extends AsyncTask<String, String, String> {

		String result;
		boolean resBo;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			// gameId is written here on the background thread. prepareForStartGame() polls it
			// between its pauses.
			gameId = OnlineMesa.this.createPartida(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4]));

			if (gameId > 0) {
				resBo = true;
				result = "ok";
			} else {
				resBo = false;
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {

		}

	}

	// ///
	// CLASE ASINCRONA PARA ACPETAR LA PETICIÓN DEL USUARIO
	// //
	class AsyncAcceptCandidate extends AsyncTask<String, String, String> {

		String result;
		boolean resBo;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			resBo = OnlineMesa.this.acceptCandidate();
			// The result is stored in the shared field so prepareForStartGame() can poll it while
			// it waits.
			OnlineMesa.this.candidateAccepted = resBo;
			
			if (resBo) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {

		}

	}

	// ///
	// CLASE ASINCRONA PARA RECHAZAR LA PETICION DEL USUARIO
	// //
	class AsyncDeclineCandidate extends AsyncTask<String, String, String> {

		String result;
		boolean resBo;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			resBo = OnlineMesa.this.declineCandidate();

			if (resBo) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {
			// Scanning is resumed in onPostExecute, after the decline has been sent, so the
			// declined candidate is not picked up again before the server records the decline.
			scanPlayers.paused = false;

		}

	}
	// ///
	// CLASE ASINCRONA PARA ELIMINAR MESAS
	// //
	class AsyncDeleteTable extends AsyncTask<String, String, String> {

		String result;
		boolean resBo;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			// Uses the tableId field of the activity, so it needs no parameters.
			OnlineMesa.this.deleteTable(tableId);
			return "";
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {

		}

	}
	
	/**************************************************************************/
	/******************************* HILOS ************************************/
	/**************************************************************************/
	private class ScanPlayers implements Runnable {
		/**
		 * Pause between candidate polls, in milliseconds.
		 */
		private int sleepTime = 4000;
		private volatile boolean paused = false;
		private volatile boolean stopped = false;

		public ScanPlayers() {}

		@Override
		public void run() {
			// The loop ends when the screen is destroyed; pausing stops the polling meanwhile.
			while(!stopped) {
				if (!paused) {
					OnlineMesa.this.obtenerCandidato();
					// Esperamos antes del siguiente escaneo
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
