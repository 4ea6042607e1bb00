/*
 * Runs one online two-player game of the card game on a single screen. A GameField view holds the
 * deck, both hands, the table and the scores, draws them and turns touches into plays. Its
 * Refresco runnable runs on its own thread: it animates cards, repaints, writes queued outgoing
 * messages and polls the server for the opponent's messages. The server-mode side (player 1) picks
 * the dealer, shuffles, and sends the deck order with a start message; the other side (player 0)
 * replays that order, so both devices deal the same cards. Each local action (play, muestra swap,
 * sing, chat) is sent as a string: the sender's one-digit id, a two-digit type and the content;
 * processMessageOnline parses incoming strings and applies them on the UI thread. A block ends in
 * showSummary, which scores it and opens OnlineSummary; its result, like the Sing screen's,
 * returns through onActivityResult to start the next block or close the game.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import es.privotix.david.library.UserFunctions;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity-level settings and network helpers; GameField, nested below, keeps the game
 * state and reaches these fields and the send methods directly, so both work on one instance.
 */
public class GameOnline extends Activity {
	private Display display;
	private Dip dip;

	/**
	 * vibration and sound come from intent extras and gate the 50 ms vibration on card touch, the
	 * click sound on buttons and the deal sound.
	 */
	private boolean vibration;
	private boolean sound;
	protected GameField gameField;
	private Vibrator vibratorService;
	/**
	 * cardDesign is passed to the Deck constructor; deckDesign picks the deck and card-back
	 * drawables in GameField, with any value other than 2 or 3 falling back to design 1.
	 */
	private int cardDesign;
	private int deckDesign;
	/**
	 * True when the animationSpeed extra is 1 (its default); startAnimationDealCards then sets a
	 * 40 ms sleep instead of 60 ms.
	 */
	private boolean speedFast = true;

	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell the summary screen
	 * from the sing screen.
	 */
	private static final int REQUEST_SHOW_SUMMARY = 1;
	private static final int REQUEST_SING = 2;

	/**
	 * Result codes of the summary screen; they share the values 1 and 2 with the sing results
	 * below, and onActivityResult keeps them apart by checking the request code first.
	 */
	private static final int RESULT_CONTINUE_GAME = 1;
	private static final int RESULT_FINISH_GAME = 2;
	/**
	 * Sing results 1 to 4 are also the palo numbers compared with paloMuestra, sent by
	 * sendSingOnline and passed as the palo to panelInfo.showPlayersSing.
	 */
	private static final int RESULT_SING_OROS = 1;
	private static final int RESULT_SING_ESPADAS = 2;
	private static final int RESULT_SING_COPAS = 3;
	private static final int RESULT_SING_BASTOS = 4;
	private static final int RESULT_SING_TUTE_CABALLOS = 5;
	private static final int RESULT_SING_TUTE_REYES = 6;

	/**
	 * True on the side that starts the game: it is player 1, picks the dealer, shuffles and sends
	 * the deck order; the other side is player 0 and waits for those messages.
	 */
	private boolean serverMode;

	/**
	 * Indexes into gameField.players, always 0 and 1 in opposite order; each device draws its own
	 * player at position 0.
	 */
	private int yourPlayerId;
	private int opponentPlayerId;

	/**
	 * Names from the intent; the client's own name is player1Name and the server's own is
	 * player2Name, matching the ids above and the choice in startBlock.
	 */
	private String player1Name;
	private String player2Name;

	/**
	 * Keys read from server replies: success holds "1" when the request worked, and message holds
	 * an object with one string per field read in preProcessMessageOnline.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_MESSAGE_BARAJA = "baraja";
	private static final String KEY_MESSAGE_MENSAJE = "mensaje";
	private static final String KEY_MESSAGE_CAMBIO = "cambio";
	private static final String KEY_MESSAGE_CANTE = "cante";
	private static final String KEY_MESSAGE_CHATRECIBIDO = "chat";
	private static final String KEY_MESSAGE_CHATENVIADO = "chatEnviado";

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/* Caracteres entero que antecede al tipo de mensaje */
	public static final int MESSAGE_TYPE_DECK = 12;
	/**
	 * Each type must stay two digits (10 to 99): a message is the sender id digit, the type and
	 * the content, and processMessageOnline reads the type from characters 1 and 2.
	 */
	public static final int MESSAGE_TYPE_GAME_SETTINGS = 13;
	public static final int MESSAGE_TYPE_NAME = 14;
	public static final int MESSAGE_TYPE_CHANGEMUESTRA = 18;
	public static final int MESSAGE_TYPE_SING = 19;
	public static final int MESSAGE_TYPE_SINGTUTE = 20;
	public static final int MESSAGE_TYPE_START_GAME = 30;
	public static final int MESSAGE_TYPE_START_BLOCK = 31;
	public static final int MESSAGE_TYPE_MOVE = 17;
	public static final int MESSAGE_TYPE_CHAT = 21;
	public static final int MESSAGE_TYPE_OPPONENT_HAS_GONE = 32;

	/**
	 * Server-side field names passed to UserFunctions; the deck order, a game message, a muestra
	 * change, a chat and a sing each go to their own field and come back under the matching reply
	 * key.
	 */
	public static final String FIELD_TO_WRITE_DECK = "parBaraja";
	public static final String FIELD_TO_WRITE_MESAGGE = "parMensaje";
	public static final String FIELD_TO_WRITE_CHANGE = "parCambio";
	public static final String FIELD_TO_WRITE_CHAT = "parChat";
	public static final String FIELD_TO_WRITE_SING = "parCante";

	private Button btnChat;
	private EditText editChat;

	/**
	 * The opponent is shown as disconnected once the counter exceeds this, that is on the 11th
	 * failed write in a row or the 11th read in a row that still reports an unread chat.
	 */
	public static final int MAX_TIMES_OPPONENT_WITHOUT_READING = 10;
	/**
	 * Reset to 0 by a successful write, by sending a chat and by a read whose chatEnviado field is
	 * empty.
	 */
	private int countTimesOpponentDoesntRead;

	/**
	 * Content of the last 'mensaje' field applied; it is sent with every read, and a reply
	 * repeating it is skipped so one move is not played twice.
	 */
	private String lastMessageRead = "";

	/**
	 * Sent with registerBegin, registerResult and deleteTable.
	 */
	private int userId;
	private int tableId;

	private AdView adView;

	/**
	 * Reads settings from the intent extras, which must be present, builds the GameField (whose
	 * constructor already starts the Refresco thread), adds the banner and the chat controls,
	 * registers the start of the game in the background and, on the server side, starts the first
	 * block.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Make to bar control the volume for the game audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// No title bar and keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Bundle extras = getIntent().getExtras();
		vibration = extras.getBoolean("vibration");
		sound = extras.getBoolean("sound");
		int numberOfPlayers = extras.getInt("numberOfPlayers");
		int numberOfCards = extras.getInt("numberOfCards");
		player1Name = extras.getString("player1Name");
		player2Name = extras.getString("player2Name");
		serverMode = extras.getBoolean("server");
		// The server side is player 1 and the client player 0; every later index into players goes
		// through these two ids.
		if (!serverMode) {
			yourPlayerId = 0;
			opponentPlayerId = 1;
		} else {
			yourPlayerId = 1;
			opponentPlayerId = 0;
		}
		cardDesign = extras.getInt("cardDesign", 1);
		deckDesign = extras.getInt("deckDesign", 1);
		speedFast = extras.getInt("animationSpeed", 1) == 1;
		// numTable and idPartida identify the remote game; GameField hands them to Refresco, which
		// sends them with each read and write.
		int numTable = extras.getInt("numTable");
		int idPartida = extras.getInt("idPartida");
		
		userId = extras.getInt("userId");
		tableId = extras.getInt("tableId");

		display = getWindowManager().getDefaultDisplay();
		dip = new Dip(display.getHeight(), display.getWidth());

		vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup dlgView = (ViewGroup) li.inflate(R.layout.gamefieldonl, null);
		// Added at index 0, so the game view is the layout's first child and is drawn under the
		// chat controls and the banner.
		gameField = new GameField(this, dip, numberOfPlayers, player1Name, player2Name, numberOfCards, numTable, idPartida);
		dlgView.addView(gameField, 0);
		setContentView(dlgView);

		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adView.setGravity(Gravity.TOP);
		FrameLayout flayout = (FrameLayout) findViewById(R.id.mainLayOut);
		flayout.addView(adView);
		adView.loadAd(new AdRequest());

		btnChat = (Button) findViewById(R.id.btnChat);
		editChat = (EditText) findViewById(R.id.editChat);

		// The chat button sends the typed text; sendChatMessage also toggles the controls, which
		// hides them after sending.
		btnChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gameField.sendChatMessage();
			}

		});

		// Registration runs on an AsyncTask; the activity thread then sleeps one second before the
		// server side starts the game, and nothing here waits for or reads the task's result.
		AsyncRegisterBegin arb = new AsyncRegisterBegin();
		arb.execute();
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Only the server side starts play; the client's first block starts when its Refresco
		// reads the START_GAME message.
		if (serverMode){

			beginGame();
		}
	}

	/**
	 * Hides the soft keyboard that editChat opened.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editChat.getWindowToken(), 0);

	}

	
	/**
	 * Blocking network call through UserFunctions; run from AsyncDeleteTable so it stays off the
	 * UI thread.
	 */
	private void deleteTable(int tableId) {
		UserFunctions userFunction = new UserFunctions();
		userFunction.deleteTable(String.valueOf(tableId));

	}
	
	/**
	 * The button's visibility decides the state of both controls, so they show and hide together;
	 * hiding also closes the keyboard.
	 */
	private void showHideChatControls() {
		if (btnChat.getVisibility() == View.VISIBLE) {
			btnChat.setVisibility(View.INVISIBLE);
			editChat.setVisibility(View.INVISIBLE);
			hideKeyboard();
		} else {
			btnChat.setVisibility(View.VISIBLE);
			editChat.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the return of the summary and sing screens. After a summary, finishing tells the
	 * opponent and closes the game, while continuing registers a new start and, on the server side
	 * only, moves the dealer on and starts a block, which sends the deck and START_BLOCK to the
	 * client. After a sing, the chosen sing is scored for the current player and sent to the
	 * opponent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		adView.loadAd(new AdRequest());
		if (requestCode == REQUEST_SHOW_SUMMARY) {
			if (resultCode == RESULT_FINISH_GAME) {
				sendMessageOnline(yourPlayerId, MESSAGE_TYPE_OPPONENT_HAS_GONE,getResources().getString(R.string.opponenthasgone),
						FIELD_TO_WRITE_MESAGGE, true);
				finishGame();
			} else if (resultCode == RESULT_CONTINUE_GAME) {
				
				AsyncRegisterBegin arb = new AsyncRegisterBegin();
				arb.execute();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (serverMode) {
					gameField.nextDealer();
					gameField.startBlock(false);
				}
			}
		} else if (requestCode == REQUEST_SING) {
			// Stays 0 for a tute, so the sing panel and playerHasJustSung below are only set for a
			// suit sing.
			int pointsSing = 0;
			// A suit sing is worth 40 when its suit is the muestra's and 20 otherwise; for
			// example, with paloMuestra 1, singing oros scores 40, adds it to the block points and
			// sends palo 1 with 40 points.
			if (resultCode == RESULT_SING_OROS) {
				if (gameField.paloMuestra == 1) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}

				gameField.players.get(gameField.currentPlayer).setSingOros(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingOnline(1, pointsSing);
			} else if (resultCode == RESULT_SING_ESPADAS) {
				if (gameField.paloMuestra == 2) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}

				gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingOnline(2, pointsSing);
			} else if (resultCode == RESULT_SING_COPAS) {
				if (gameField.paloMuestra == 3) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}

				gameField.players.get(gameField.currentPlayer).setSingCopas(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingOnline(3, pointsSing);
			} else if (resultCode == RESULT_SING_BASTOS) {
				if (gameField.paloMuestra == 4) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}

				gameField.players.get(gameField.currentPlayer).setSingBastos(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingOnline(4, pointsSing);
			} else if (resultCode == RESULT_SING_TUTE_CABALLOS || resultCode == RESULT_SING_TUTE_REYES) {
				// A tute adds 4 to the game total rather than to the block points, marks the
				// player so checkIfPlayerCanSing no longer offers it, and is sent as the SINGTUTE
				// message.
				int newTotalPoints = gameField.players.get(gameField.currentPlayer).getTotalPoints();
				newTotalPoints += 4;
				gameField.players.get(gameField.currentPlayer).setTotalPoints(newTotalPoints);
				gameField.players.get(gameField.currentPlayer).setSingTute(true);
				gameField.panelInfo.showPlayerSingTute(gameField.players.get(gameField.currentPlayer)
						.getName());
				sendSingTuteOnline();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// playerHasJustSung makes buttonSingTouch refuse another sing until nextPlayer clears
			// the flag.
			if (pointsSing > 0) {
				gameField.panelInfo.showPlayersSing(gameField.players.get(gameField.currentPlayer).getName(),
						resultCode, pointsSing, false);
				gameField.playerHasJustSung = true; // Indicamos que acaba de
													// cantar
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The back key does not leave at once; it asks first.
	 */
	@Override
	public void onBackPressed() {
		backPressed();
	}

	/**
	 * Confirmation dialog: yes ends the game through forceFinishGame(true), which notifies the
	 * opponent and shows a connection-error toast; no just closes the dialog.
	 */
	private void backPressed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.doyouwanttoquitthegame));
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				forceFinishGame(true);
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no), null);

		alert.show();
	}

	class AsyncWrite extends AsyncTask<String, String, String> {
		boolean resBo;
		String result;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String first = params[0];
			String second = params[1];

			if (resBo)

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
	 * Runs deleteTable for this activity's tableId off the UI thread; started when the client
	 * processes START_GAME.
	 */
	class AsyncDeleteTable extends AsyncTask<String, String, String> {
		boolean resBo;
		String result;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			
			deleteTable(tableId);
			
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	
	/**
	 * Runs registerBegin off the UI thread and turns its result into "ok" or "err".
	 */
	class AsyncRegisterBegin extends AsyncTask<String, String, String> {
		boolean resBo;
		String result;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
				
			resBo = registerBegin(userId, tableId);
			if (resBo)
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
	 * params[0] and params[1] are the win and lost flags, "1" or "0", built by registerStatistics.
	 */
	class AsyncRegisterResult extends AsyncTask<String, String, String> {
		boolean resBo;
		String result;

		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
							
			String win = params[0];
			String lost = params[1];
			
			resBo = registerResult(userId, win, lost);
			if (resBo)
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
	 * Each argument is the value offered for that sing: 0 when it is not available, 20 or 40 for a
	 * suit and 100 for a tute. The choice comes back through onActivityResult under REQUEST_SING.
	 */
	private void showSingScreen(int valueSingOros, int valueSingEspadas, int valueSingCopas, int valueSingBastos,
			int singTuteCaballos, int singTuteReyes) {
		Intent intent = new Intent(this, Sing.class);
		intent.putExtra("valueSingOros", valueSingOros);
		intent.putExtra("valueSingEspadas", valueSingEspadas);
		intent.putExtra("valueSingCopas", valueSingCopas);
		intent.putExtra("valueSingBastos", valueSingBastos);
		intent.putExtra("singTuteCaballos", singTuteCaballos);
		intent.putExtra("singTuteReyes", singTuteReyes);
		startActivityForResult(intent, REQUEST_SING);
	}

	/**
	 * Ends a block: gathers both players' block scores, gives one game point to the block winner,
	 * reports a win or loss for this device's player and opens OnlineSummary, whose result goes to
	 * onActivityResult.
	 */
	private void showSummary() {
		gameField.deck.empty();

		int p1SingOros = gameField.players.get(0).getSingOros();
		int p2SingOros = gameField.players.get(1).getSingOros();
		int p1SingCopas = gameField.players.get(0).getSingCopas();
		int p2SingCopas = gameField.players.get(1).getSingCopas();
		int p1SingEspadas = gameField.players.get(0).getSingEspadas();
		int p2SingEspadas = gameField.players.get(1).getSingEspadas();
		int p1SingBastos = gameField.players.get(0).getSingBastos();
		int p2SingBastos = gameField.players.get(1).getSingBastos();
		int p1Monte = gameField.players.get(0).getMonte();
		int p2Monte = gameField.players.get(1).getMonte();
		int p1Points = gameField.players.get(0).getPoints();
		int p2Points = gameField.players.get(1).getPoints();
		int p1Total = gameField.players.get(0).getTotalPoints();
		int p2Total = gameField.players.get(1).getTotalPoints();

		Intent intent = new Intent(this, OnlineSummary.class);
		intent.putExtra("p1SingOros", p1SingOros);
		intent.putExtra("p2SingOros", p2SingOros);
		intent.putExtra("p1SingCopas", p1SingCopas);
		intent.putExtra("p2SingCopas", p2SingCopas);
		intent.putExtra("p1SingEspadas", p1SingEspadas);
		intent.putExtra("p2SingEspadas", p2SingEspadas);
		intent.putExtra("p1SingBastos", p1SingBastos);
		intent.putExtra("p2SingBastos", p2SingBastos);
		intent.putExtra("p1Monte", p1Monte);
		intent.putExtra("p2Monte", p2Monte);
		intent.putExtra("p1Points", p1Points);
		intent.putExtra("p2Points", p2Points);

		// Block score is card points plus monte plus the four suit sings; for example 45 card
		// points, 10 of monte and a 20 sing give 75.
		int p1Sum = p1Points + p1Monte + p1SingOros + p1SingCopas + p1SingEspadas + p1SingBastos;
		int p2Sum = p2Points + p2Monte + p2SingOros + p2SingCopas + p2SingEspadas + p2SingBastos;

		// ************************************
		// Check who win!!
		// ************************************

		if (p1Sum == p2Sum) {
			// On a tie of two non-zero scores the player with more monte gets the point, and equal
			// monte gives it to the second player; a block scored 0 to 0 gives no point.
			if (p1Sum != 0) {
				if (p1Monte > p2Monte) {
					gameField.players.get(0).setTotalPoints(p1Total + 1);
				} else {
					gameField.players.get(1).setTotalPoints(p2Total + 1);
				}
			}
		} else if (p1Sum > p2Sum) {
			// The block winner gains exactly one game point.
			int pointsToAdd = 1;
			int pointsTotalP1 = gameField.players.get(0).getTotalPoints();

			gameField.players.get(0).setTotalPoints(pointsTotalP1 + pointsToAdd);
		} else { // p2Sum >p1Sum
			int pointsToAdd = 1;
			int pointsTotalP2 = gameField.players.get(1).getTotalPoints();
			gameField.players.get(1).setTotalPoints(pointsTotalP2 + pointsToAdd);
		}

		p1Total = gameField.players.get(0).getTotalPoints();
		p2Total = gameField.players.get(1).getTotalPoints();

		// Compared on the totals after this block's point; equal totals count as not winning.
		boolean youWin = false;
		if (yourPlayerId == 0 && p1Total > p2Total) {
			youWin = true;
		}

		if (yourPlayerId == 1 && p2Total > p1Total) {
			youWin = true;
		}

		int yourPoints;
		if (yourPlayerId == 0){
			yourPoints = p1Total;
		}
		else{
			yourPoints = p2Total;
		}
		
		// Sends the win or loss flags on a background task.
		registerStatistics(yourPoints, youWin);
		
		
		
		intent.putExtra("p1Sum", p1Sum);
		intent.putExtra("p2Sum", p2Sum);
		intent.putExtra("p1Total", p1Total);
		intent.putExtra("p2Total", p2Total);
		intent.putExtra("p1Name", gameField.players.get(0).getName());
		intent.putExtra("p2Name", gameField.players.get(1).getName());
		intent.putExtra("youWin", youWin);

		// The summary screen's continue or finish answer comes back to onActivityResult under
		// REQUEST_SHOW_SUMMARY.
		startActivityForResult(intent, REQUEST_SHOW_SUMMARY);

	}

	/**
	 * Queues the 'opponent has gone' notice with forceSendNow, so it takes the first write slot at
	 * once, then ends the game; Refresco's loop writes whatever is still queued after it stops.
	 */
	public void forceFinishGame(boolean showMessage) {
		sendMessageOnline(yourPlayerId, MESSAGE_TYPE_OPPONENT_HAS_GONE,
				getResources().getString(R.string.opponenthasgone), FIELD_TO_WRITE_MESAGGE, true);
		if (showMessage) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.connectionerror),
					Toast.LENGTH_SHORT);
			toast.show();
		}
		finishGame();
	}

	/**
	 * Setting gameFinished stops Refresco's loop, onDraw and touch handling; releaseResources then
	 * pauses the thread and frees bitmaps and sounds.
	 */
	public void finishGame() {
		gameField.gameFinished = true; 
		finish(); // it closes the activity and call onDestroy(); then we
					// destroy everything
		releaseResources();
	}

	/**
	 * Stores a name in the opponent's slot: player2Name on the client, player1Name on the server.
	 */
	private void saveEnemyPlayersName(String pName) {
		if (!serverMode) {
			player2Name = pName;
		} else {
			player1Name = pName;
		}
	}

	/**
	 * Shows the turn panel; on this player's turn it also sets reading to false, so Refresco stops
	 * polling until cardTouch sees a touch end and sets it back.
	 */
	private void paintYourTurn() {
		if (gameField.currentPlayer == yourPlayerId) {
			gameField.panelTurno.setVisible(true);
			gameField.refresh.reading = false;
			gameField.panelTurno.showPlayersTurnOnline(0, true);
		} else {
			gameField.panelTurno.setVisible(true);
			gameField.panelTurno.showPlayersTurnOnline(0, false);
		}
	}

	/**
	 * Custom view that owns the game state: deck and cards, both players, the table as a virtual
	 * player, the muestra, dealer, current player and last trick winner. It draws everything in
	 * onDraw, turns touches into plays, and steps play forward through nextPlayer and the
	 * finishMoveStep chain, while Refresco posts redraws and animation endings back to it.
	 */
	private class GameField extends View {

		/**
		 * Sizes and positions as fractions, passed with dip to the control constructors.
		 */
		private static final float WIDTH_CARD = 0.16f;
		private static final float WIDTH_DEALER_CHIP = 0.10f;
		private static final float WIDTH_PANEL_INFO = 0.7f;
		private static final float WIDTH_PANEL_TURNO = 0.45f;
		private static final float LEFT_PERCENT_TAPETE = 0.4f;
		private static final float TOP_PERCENT_TAPETE = 0.3f;
		private static final float WIDTH_TAPETE = 0.52f;
		private static final float HEIGHT_TAPETE = 0.27f;
		private static final float WIDTH_DECK = 0.16f;

		private static final float WIDTH_PLAYER = 0.4f;
		private static final float WIDTH_BUTTON_SING = 0.14f;
		private static final float WIDTH_CARD_MULTI = 0.19f;
		

		/**
		 * Loops run from 0 to this value inclusive, so three face-down sprites exist.
		 */
		private static final int MAX_NUMBER_OF_REVERSE_CARDS = 2;

		private static final int NUMBER_OF_CARDS_TO_TABLE = 1;
		private static final int POINTS_TO_WIN = 15;

		/**
		 * Counted up on every drawn frame and wrapped to 0 once past 1000.
		 */
		private int internalCounter = 0;
		// Thread that repaints the view, runs the animations and polls the
		// server (Refresco)
		private Refresco refresh;
		/**
		 * volatile because Refresco's thread reads it to end its loop while the UI thread sets it.
		 */
		private volatile boolean gameFinished;

		private Context context;

		private int numberOfCards;
		private ControlBoard controlBoard = null;
		private Deck deck = null;
		private ArrayList<Player> players = null;
		private ArrayList<Card> cards = null;
		/**
		 * The hand entry being dragged, set on ACTION_DOWN and cleared on ACTION_UP;
		 * paintCardInUse draws it above the rest of the hand.
		 */
		private CardInfo cardInfoTouched = null;
		/**
		 * The table's card list holds the muestra at index 0 while the deck has cards, followed by
		 * the cards of the current trick; once the deck is empty the muestra goes to a hand and
		 * the list holds only played cards.
		 */
		private Player table = null;
		private int handWinner = -1; // If the hand is finished, this variable
										// identifies the winner
		private PanelInfo panelInfo;
		private PanelInfo panelTurno;
		private ControlObject dealerChip = null;
		/**
		 * Set after this player sings and cleared in nextPlayer; blocks a second sing in a row.
		 */
		private boolean playerHasJustSung = false;
		/**
		 * Suit of the muestra, read in dealCardsToTable; a muestra swap needs a card of the same
		 * palo, so this does not change during a block.
		 */
		private int paloMuestra;
		/**
		 * Copy of the muestra painted with the niebla overlay; drawn at table slot 0 once the deck
		 * is empty.
		 */
		private Card cardMuestra;
		private ArrayList<ControlObject> cardsReverse;
		/**
		 * topPositionDisplay is 50 dip from the top; bottomPositionDisplay is the control board's
		 * y, where this player's hand row begins.
		 */
		private int topPositionDisplay;
		private int bottomPositionDisplay;
		private Boton buttonSing = null;
		private Boton buttonChat = null;
		private Boton buttonBell = null;

		/**
		 * Indexes into players; setDealer and setCurrentPlayer also update each player's flags,
		 * while nextPlayer assigns currentPlayer directly.
		 */
		private int dealer;
		private int currentPlayer;

		private ControlObject tapete = null;
		private int drawableReverseMulti;
		private int drawableReverse;

		/**
		 * Created in the constructor, then released and set to null in releaseResources.
		 */
		private MediaPlayer mpDealCard = null;
		private MediaPlayer mpShuffleCards = null;
		private MediaPlayer mpTouch = null;

		private int numberOfPlayers;

		/**
		 * Builds all controls and game objects, places them on screen and starts the Refresco
		 * thread last, so the thread starts only after every field it reads has been set.
		 */
		public GameField(Context context, Dip dip, int numberOfPlayers, String player1Name, String player2Name,
				int numberOfCards, int idTable, int idPartida) {
			super(context);
			setFocusable(true);

			this.context = context;
			this.numberOfCards = numberOfCards;

			mpDealCard = MediaPlayer.create(context, R.raw.deal);
			mpShuffleCards = MediaPlayer.create(context, R.raw.suffle);
			mpTouch = MediaPlayer.create(context, R.raw.touch);
			gameFinished = false;

			controlBoard = new ControlBoard(context, dip.getScreenWidth(), numberOfCards, dip);
			this.panelInfo = new PanelInfo(context, dip, R.drawable.panelinfo, GameField.WIDTH_PANEL_INFO);
			this.panelTurno = new PanelInfo(context, dip, R.drawable.panelturno, GameField.WIDTH_PANEL_TURNO);
			this.buttonSing = new Boton(context, dip, R.drawable.buttonsing, GameField.WIDTH_BUTTON_SING, "",
					R.color.cwhite,R.drawable.buttonsing);
			this.buttonChat = new Boton(context, dip, R.drawable.buttonchat, GameField.WIDTH_BUTTON_SING, "",
					R.color.cwhite, R.drawable.buttonchat);
			this.buttonBell = new Boton(context, dip, R.drawable.buttonbell, GameField.WIDTH_BUTTON_SING, "",
					R.color.cwhite, R.drawable.buttonbell);

			tapete = new ControlObject(context, dip, R.drawable.tapete, GameField.WIDTH_TAPETE, GameField.HEIGHT_TAPETE,
					GameField.LEFT_PERCENT_TAPETE, GameField.TOP_PERCENT_TAPETE);
			// deckDesign 2 and 3 pick their own deck image; any other value uses the first.
			switch (deckDesign) {
			case 1:
				deck = new Deck(context, dip, R.drawable.deck1, GameField.WIDTH_DECK, cardDesign);
				break;
			case 2:
				deck = new Deck(context, dip, R.drawable.deck2, GameField.WIDTH_DECK, cardDesign);
				break;
			case 3:
				deck = new Deck(context, dip, R.drawable.deck3, GameField.WIDTH_DECK, cardDesign);
				break;
			default:
				deck = new Deck(context, dip, R.drawable.deck1, GameField.WIDTH_DECK, cardDesign);
			}
			// All cards by number; every CardInfo number, and every card number sent over the
			// network, indexes this list.
			cards = deck.getAllCards();

			players = new ArrayList<Player>();
			players.add(new Player(context, dip, R.drawable.playerempty, GameField.WIDTH_PLAYER, true, 0,
					numberOfPlayers, player1Name));
			// The online game indexes players 0 and 1 everywhere, so it needs numberOfPlayers of
			// at least 2.
			if (numberOfPlayers > 1) {
				players.add(new Player(context, dip, R.drawable.playerempty, GameField.WIDTH_PLAYER, true, 1,
						numberOfPlayers, player2Name));
			}

			this.numberOfPlayers = numberOfPlayers;

			dealerChip = new ControlObject(context, dip, R.drawable.dealer, GameField.WIDTH_DEALER_CHIP);

			// The table is a virtual player
			table = new Player(context, dip, R.drawable.playerempty, GameField.WIDTH_PLAYER, false, 4, numberOfPlayers, "");
			// Card backs follow the deck design; the multi image is used when dealing from the
			// dealer's position and the single one when dealing from the deck.
			switch (deckDesign) {
			case 1:
				drawableReverseMulti = R.drawable.reverse1multi;
				drawableReverse = R.drawable.reverse1;
				break;
			case 2:
				drawableReverseMulti = R.drawable.reverse2multi;
				drawableReverse = R.drawable.reverse2;
				break;
			case 3:
				drawableReverseMulti = R.drawable.reverse3multi;
				drawableReverse = R.drawable.reverse3;
				break;
			default:
				drawableReverseMulti = R.drawable.reverse1multi;
				drawableReverse = R.drawable.reverse1;
			}
			cardsReverse = new ArrayList<ControlObject>();
			for (int i = 0; i <= GameField.MAX_NUMBER_OF_REVERSE_CARDS; i++) {
				cardsReverse.add(new ControlObject(context, dip, drawableReverse, GameField.WIDTH_CARD));
				cardsReverse.get(i).setVisible(false);
			}

			topPositionDisplay = dip.getDipHeight(50);
			// fitControlBoard sets the board's y, so it must run before that y is read as the
			// bottom row.
			fitControlBoard();// We update the boardheight
			bottomPositionDisplay = (int) controlBoard.getY();

			// Now we center in screen the info panel
			this.panelInfo.centerInScreen(topPositionDisplay, dip.getScreenHeight());
			this.panelTurno.centerInScreen(topPositionDisplay, dip.getScreenHeight(), dip.getDipHeight(30),
					dip.getDipWidth(30));
			// The deck sits at 6% of the width and 34% of the height; the sing button at the right
			// edge, 17 dip in, level with the hand row; the chat and bell buttons just below the
			// deck.
			deck.setXY(dip.getScreenWidth() * 0.06f, dip.getScreenHeight() * 0.34f);
			buttonSing.setX(dip.getScreenWidth() - buttonSing.getControlWidth() - dip.getDipWidth(17));
			buttonSing.setY(bottomPositionDisplay);

			// X, Y for buttons Chat and Bell
			buttonChat.setX(dip.getDipWidth(12));
			buttonChat.setY(deck.getY() + deck.getControlHeight() + dip.getDipHeight(5));
			buttonBell.setX(buttonChat.getControlWidth() + dip.getDipWidth(16));
			buttonBell.setY(buttonChat.getY());
			// Started last; from here on the thread reads and changes GameField state alongside
			// the UI thread.
			refresh = new Refresco(GameField.this, context, idTable, idPartida);
			Thread t = new Thread(refresh);
			t.start();
		}

		private void endGame() {
			gameFinished = true;
		}

		/**
		 * Picks a dealer uniformly among the players and makes the next one, wrapping round, the
		 * first to play; with two players dealer 1 gives current 0 and dealer 0 gives current 1.
		 */
		private void setRandomDealerAndCurrentPlayer() {
			int dealerNumb = (int) (Math.random() * (players.size()));
			int currentPlayerNumb;

			if (dealerNumb == players.size() - 1) {
				currentPlayerNumb = 0;
			} else {
				currentPlayerNumb = dealerNumb + 1;
			}

			setDealer(dealerNumb);
			setCurrentPlayer(currentPlayerNumb);
		}

		/**
		 * Marks only dealerNumb as dealer among the players and stores the index.
		 */
		private void setDealer(int dealerNumb) {
			for (int i = 0; i < players.size(); i++) {
				if (i == dealerNumb)
					players.get(i).setDealer(true);
				else
					players.get(i).setDealer(false);
			}
			dealer = dealerNumb;
		}

		private void setCurrentPlayer(int currentPlayerNumb) {
			for (int i = 0; i < players.size(); i++) {
				if (i == currentPlayerNumb)
					players.get(i).setCurrent(true);
				else
					players.get(i).setCurrent(false);
			}
			currentPlayer = currentPlayerNumb;
		}

		/**
		 * Called on the server side only, through beginGame.
		 */
		private void startGame() {
			setRandomDealerAndCurrentPlayer();

			startBlock(true);
		}

		/**
		 * Moves the dealer one seat on and the first player to the seat after it; with two players
		 * dealer 0 becomes 1 and current becomes 0.
		 */
		private void nextDealer() {
			int dealerNumb;
			int currentPlayerNumb;

			if (dealer == players.size() - 1) {
				dealerNumb = 0;
			} else {
				dealerNumb = dealer + 1;
			}

			if (dealerNumb == players.size() - 1) {
				currentPlayerNumb = 0;
			} else {
				currentPlayerNumb = dealerNumb + 1;
			}

			setDealer(dealerNumb);
			setCurrentPlayer(currentPlayerNumb);
		}

		/**
		 * Starts a block on both sides: empties hands and table, clears block points and the trick
		 * winner, lays out players and the turn panel, deals numberOfCards each, turns up the
		 * muestra, sends the setup (server) or its own name (client) and starts the deal
		 * animation. On the client the deck order must already have come from the DECK field,
		 * which preProcessMessageOnline applies before the message that calls this.
		 */
		private void startBlock(boolean isFirst) {
			deleteCardsFromPlayers();
			deleteParcialPointsPlayers(); // We only delete the points obtained
											// in this mano
			handWinner = -1;

			setPositionPlayers();
			panelTurno.showPlayersTurnOnline(0,
					(currentPlayer == yourPlayerId ? true : false));
			paintYourTurn();

			// Only the server shuffles; the client's order comes from the server's DECK message,
			// so both deal identical cards.
			if (serverMode)
				deck.shuffle();

			dealCards(numberOfCards);
			dealCardsToTable();

			// This device's own name: player1Name on the client (player 0) and player2Name on the
			// server (player 1).
			String playerName;
			if (!serverMode){
				playerName = player1Name;
			} else{
				playerName = player2Name;
			}
			
			if (serverMode) {
				// Deck order as numbers each followed by a comma, such as "5,12,0,"; String.split
				// drops the trailing empty piece on the receiving side.
				String strCardsOrder = "";
				for (Integer in : deck.getCardsOrder()) {
					strCardsOrder += in.toString() + ",";
				}
				if (isFirst){
					// First block: the deck plus a START_GAME payload of number of cards, dealer
					// and current player as single digits, then the sender's name; 6 cards, dealer
					// 1, current 0 and name N give "610N". The receiver reads one digit each, so
					// numberOfCards must be below 10.
					sendTwoMessagesOnline(yourPlayerId, GameOnline.MESSAGE_TYPE_DECK, strCardsOrder,FIELD_TO_WRITE_DECK,
							GameOnline.MESSAGE_TYPE_START_GAME, String.valueOf(gameField.numberOfCards) + String.valueOf(dealer) + String.valueOf(currentPlayer) +  playerName, FIELD_TO_WRITE_MESAGGE);
				}
				else{
					// Later blocks only send dealer and current player, such as "01".
					sendTwoMessagesOnline(yourPlayerId, GameOnline.MESSAGE_TYPE_DECK, strCardsOrder,FIELD_TO_WRITE_DECK, GameOnline.MESSAGE_TYPE_START_BLOCK,
							String.valueOf(dealer) + String.valueOf(currentPlayer), FIELD_TO_WRITE_MESAGGE);
				}
			}
			else{
				if (isFirst){
					// The client's first block sends its name so the server can show it; the
					// server sends its own inside START_GAME.
					sendMessageOnline(yourPlayerId, GameOnline.MESSAGE_TYPE_NAME, playerName, FIELD_TO_WRITE_MESAGGE,false);
				}
			}

			// With continueWithAnimationCardsToTable true, the deal animation goes on to move the
			// muestra card to the table.
			refresh.startAnimationDealCards(dealer, 1, true, false, false);

		}

		private void setAllCardsSelected(boolean selected) {
			for (Card card : cards) {
				card.setSelected(selected);
			}
		}

		/**
		 * Shows whose turn it is, lays out this player's hand and clears all card selections
		 * before the turn's input.
		 */
		private void startMove() {
			paintYourTurn();

			showPlayerCards();
			setAllCardsSelected(false);

		}

		/**
		 * The next deck card goes to the table at index 0 and becomes the muestra; its palo is
		 * kept for the trump and sing rules.
		 */
		private void dealCardsToTable() {
			table.addCard(deck.getCard(), true, false);

			paloMuestra = cards.get(table.getCardInfo().get(0).getNumber()).getPalo();
			cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
			cardMuestra.paintBitmap(0, 0, R.drawable.niebla, GameField.WIDTH_CARD);
		}

		/**
		 * Also clears the table, muestra included, for the next block.
		 */
		private void deleteCardsFromPlayers() {
			for (int i = 0; i < players.size(); i++) {
				players.get(i).deleteCardInfo();
			}
			table.deleteCardInfo();
		}

		private void deleteParcialPointsPlayers() {
			for (int i = 0; i < players.size(); i++) {
				players.get(i).resetParcialPoints();
			}
		}

		/**
		 * Called at block end, when each player's list holds the cards won in tricks.
		 */
		private void summarizePointsAllPlayers() {
			for (Player player : players) {
				player.setPoints(getTotalPointsPlayer(player));
			}
		}

		/**
		 * Sums the puntos of every card in the player's list.
		 */
		private int getTotalPointsPlayer(Player player) {
			int result = 0;
			for (CardInfo cardInfo : player.getCardInfo())
				result = result + cards.get(cardInfo.getNumber()).getPuntos();
			return result;
		}

		/**
		 * Decides whether cardToPlay may be played. The lead card is always allowed; a reply is
		 * checked against the last card on the table. While the deck has cards the only rule is to
		 * answer a trump lead with a trump if holding one. Once the deck is empty the player must
		 * follow suit and beat the lead if able, and with no card of the lead suit must play a
		 * trump if holding one.
		 */
		private boolean checkIfMoveIsCorrect(Card cardToPlay) {
			boolean thisIsFirstCardOnTable;
			boolean result;
			int size = table.getCardInfo().size();

			// With cards in the deck the muestra occupies index 0, so the table needs two cards
			// before this one is a reply; with the deck empty one card is enough.
			if (deck.isFinished()) {
				if (size >= 1) {
					thisIsFirstCardOnTable = false;
				} else {
					thisIsFirstCardOnTable = true;
				}
			} else { // Still there are cards in the deck
				if (size >= 2) {
					thisIsFirstCardOnTable = false;
				} else {
					thisIsFirstCardOnTable = true;
				}
			}

			if (thisIsFirstCardOnTable) {
				result = true;
			} else {
				int card1Palo = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPalo();
				int card2Palo = cardToPlay.getPalo();
				int card1Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getValor();
				int card2Valor = cardToPlay.getValor();

				if (card1Valor == card2Valor) { // If the cards are the same
												// number, we compare the
												// points
					card1Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPuntos();
					card2Valor = cardToPlay.getPuntos();
				}

				if (deck.isFinished()) {
					// Example with the deck empty: lead copas valor 5, reply copas valor 3; the
					// reply is refused if the player holds copas above valor 5 and accepted
					// otherwise.
					if (card1Palo == card2Palo) {
						if (card2Valor > card1Valor) {
							result = true;
						} else {
							if (checkIfPlayerHasACard(card1Valor, card1Palo, currentPlayer)) {
								result = false;
							} else {
								result = true;
							}
						}
					} else { // Different kind of palo
						// Passing 0 asks whether the player holds any card of the lead suit with
						// valor above 0.
						if (checkIfPlayerHasACard(0, card1Palo, currentPlayer)) {
							result = false;
						} else { // has not of the required palo

							if (card2Palo == paloMuestra) {
								result = true;
							} else {
								if (checkIfPlayerHasACard(0, paloMuestra, currentPlayer)) {
									result = false;
								} else { // doesnt have of the required palo
									result = true;
								}
							}
						}
					}
				} else { // Still there are cards in the deck
					if (card1Palo == paloMuestra) {
						if (card2Palo == paloMuestra) {
							result = true;
						} else {
							if (checkIfPlayerHasACard(0, paloMuestra, currentPlayer)) {
								result = false;
							} else { // has no card of the trump palo
								result = true;
							}
						}

					} else {
						result = true;
					}
				}
			}

			return result;
		}

		/**
		 * True when the player has an in-use card of palo with valor strictly above higherThan;
		 * stops at the first match.
		 */
		private boolean checkIfPlayerHasACard(int higherThan, int palo, int player) {
			boolean result = false;
			for (CardInfo cardInfo : players.get(player).getCardInfo()) {
				if (cardInfo.isInUse()) {
					if (cards.get(cardInfo.getNumber()).getPalo() == palo) {
						if (cards.get(cardInfo.getNumber()).getValor() > higherThan) {
							result = true;
							break;
						}
					}
				}
			}

			return result;
		}

		/**
		 * Applies the opponent's play: the card goes to the table with the opponent as original
		 * owner and is animated from the top-left corner to the table centre. If it completes the
		 * trick, the animation's end calls finishMoveStep2; otherwise nextPlayer passes the turn
		 * here.
		 */
		private void opponentMove(int cardNumber) {
			boolean continueWithMoveCardsToWinner = false;

			cards.get(cardNumber).setSelected(true);
			table.addCard(cardNumber, true, false, opponentPlayerId);
			// The trick is complete with the muestra plus two cards while the deck has cards, or
			// with two cards once it is empty.
			if (table.getCardInfo().size() > 2 || (table.getCardInfo().size() == 2 && deck.isFinished()))
				continueWithMoveCardsToWinner = true;
			Point startPointAnim = new Point(0, 0);

			// Must run before removeCard: the animation collects the selected cards from the
			// current player's hand, which is the opponent's when its move arrives.
			refresh.startAnimationMove2(new Point(-1, -1), startPointAnim, continueWithMoveCardsToWinner, false);

			players.get(opponentPlayerId).removeCard(cardNumber);

			if (!continueWithMoveCardsToWinner) {
				nextPlayer();
			}

		}

		/**
		 * Repeats a muestra swap made on the other device: the opponent's card becomes the table's
		 * index 0 card, the old muestra goes hidden into the opponent's hand, and the greyed copy
		 * is rebuilt.
		 */
		private void opponentChangeMuestra(int cardNumber) {
			int cardMuestraNum = table.getCardInfo().get(0).getNumber();
			int cardPlayerNum = cardNumber;

			cards.get(cardMuestraNum).setXY(0, 0);
			cards.get(cardMuestraNum).setVisible(false);
			cards.get(cardPlayerNum).setVisible(true);

			table.removeCard(cardMuestraNum);
			players.get(opponentPlayerId).removeCard(cardPlayerNum);

			table.addCard(cardPlayerNum, true, false);
			players.get(opponentPlayerId).addCard(cardMuestraNum, true, false);
			showPlayerCards();

			cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
			cardMuestra.paintBitmap(0, 0, R.drawable.niebla, GameField.WIDTH_CARD);
			panelInfo.showPlayerHasChangedMuestra(players.get(opponentPlayerId).getName(), false);
		}

		/**
		 * The trick-ending chain: step 1 hides the hand and calls step 2; step 2 picks the winner
		 * and animates the two cards to it; the animation's end calls step 3, which stores the
		 * trick and deals or passes the turn.
		 */
		private void finishMoveStep1() {
			showMove();
		}

		private void finishMoveStep2() {
			// The last two table cards form the trick; both are selected so startAnimationMove1
			// moves them together to the winner.
			handWinner = checkWhoWinTheHand();
			int size = table.getCardInfo().size();
			// Get the 2 cards to move
			cards.get(table.getCardInfo().get(size - 2).getNumber()).setSelected(true);
			cards.get(table.getCardInfo().get(size - 1).getNumber()).setSelected(true);
			refresh.startAnimationMove1(handWinner, false, true);

		}

		private void finishMoveStep3() {
			saveMove();

			// With cards left, each player draws one, winner first, and the deal animation ends by
			// calling nextPlayer.
			if (!deck.isFinished()) {
				dealCards(1);

				refresh.startAnimationDealCards(dealer, 1, false, true, true);
			} else {
				nextPlayer();
			}

		}

		/**
		 * Returns the original owner of the winning card among the last two on the table. A trump
		 * beats any other suit; two trumps, or two cards of one suit, go to the higher valor,
		 * equal valor goes to the higher puntos and equal puntos to the second card; two different
		 * non-trump suits go to the lead. Example: muestra bastos, lead copas valor 12, reply
		 * bastos valor 2: the reply wins.
		 */
		private int checkWhoWinTheHand() {
			int winner;
			int size = table.getCardInfo().size();
			int card1Palo = cards.get(table.getCardInfo().get(size - 2).getNumber()).getPalo();
			int card2Palo = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPalo();
			int card1Valor = cards.get(table.getCardInfo().get(size - 2).getNumber()).getValor();
			int card2Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getValor();
			int card1Puntos = cards.get(table.getCardInfo().get(size - 2).getNumber()).getPuntos();
			int card2Puntos = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPuntos();
			int card1Owner = table.getCardInfo().get(size - 2).getOriginalOwner();
			int card2Owner = table.getCardInfo().get(size - 1).getOriginalOwner();

			// First, check if there are a cow
			if (card1Palo == paloMuestra) {
				if (card2Palo == paloMuestra) {
					if (card1Valor == card2Valor) {
						if (card1Puntos > card2Puntos) {
							winner = card1Owner;
						} else {
							winner = card2Owner;
						}
					} else {
						if (card1Valor > card2Valor) {
							winner = card1Owner;
						} else {
							winner = card2Owner;
						}
					}
				} else { // Only the first is cow
					winner = card1Owner;
				}
			} else if (card2Palo == paloMuestra) {
				winner = card2Owner;
			} else { // Neither is a cow
				winner = -1;
			}

			// If there are not winner yet, check who win
			if (winner == -1) {
				if (card2Palo == card1Palo) {
					if (card1Valor == card2Valor) {
						if (card1Puntos > card2Puntos) {
							winner = card1Owner;
						} else {
							winner = card2Owner;
						}
					} else {
						if (card1Valor > card2Valor) {
							winner = card1Owner;
						} else {
							winner = card2Owner;
						}
					}
				} else {
					winner = card1Owner;
				}
			}

			return winner;
		}

		/**
		 * Moves the trick into the winner's won cards with Refresco paused, so neither its loop
		 * nor onDraw, which both check paused, works on the lists mid-change.
		 */
		private void saveMove() {
			refresh.pauseGame();
			int size = table.getCardInfo().size();
			players.get(handWinner).addCard(table.getCardInfo().get(size - 2).getNumber(), false, true);
			players.get(handWinner).addCard(table.getCardInfo().get(size - 1).getNumber(), false, true);

			// The last card is removed first: the list is then one shorter, so index size - 2
			// still names the other trick card.
			table.removeCard(table.getCardInfo().get(size - 1).getNumber());
			table.removeCard(table.getCardInfo().get(size - 2).getNumber());
			refresh.continueGame();
		}

		/**
		 * True while any player still holds an in-use card.
		 */
		private boolean isAnyCardInUse() {
			boolean result = false;
			for (int i = 0; i < players.size(); i++) {
				for (CardInfo cardInfo : players.get(i).getCardInfo()) {
					if (cardInfo.isInUse()) {
						result = true;
						break;
					}
				}
				if (result) {
					break;
				}
			}
			return result;
		}

		/**
		 * Advances play after each card. A complete trick starts the finishMoveStep chain.
		 * Otherwise, with the deck empty and no cards left in hand, the block is over: the last
		 * trick winner gets a monte of 10, points are summed and the summary opens. Otherwise the
		 * turn passes to the next player, except that a new trick is led by the last trick winner.
		 */
		private void nextPlayer() {
			playerHasJustSung = false; // Si la jugada ha pasado de aqui es que
										// no ha cantado o ya no lo hara.

			if (table.getCardInfo().size() > 2 || (table.getCardInfo().size() == 2 && deck.isFinished())) {

				finishMoveStep1();

			} else { // Nobody wins the hand still

				if (deck.isFinished() && !isAnyCardInUse()) {

					// The winner of the last hand gets the 10 de monte
					players.get(handWinner).setMonte(10);

					summarizePointsAllPlayers();
					showSummary();

				} else {

					int newCurrentPlayer = currentPlayer + 1;
					if (newCurrentPlayer > players.size() - 1) {
						newCurrentPlayer = 0;
					}
					currentPlayer = newCurrentPlayer;

					// A trick is just starting when only the muestra is on the table with the deck
					// in play, or nothing is once it is empty.
					if (((!deck.isFinished() && (table.getCardInfo().size() == 1))
							|| (table.getCardInfo().size() == 0 && deck.isFinished())) && handWinner != -1) {
						// The player that has won the last hand plays first
						currentPlayer = handWinner;
					}
					// For a human player the turn is not shown while a deal animation runs, since
					// the animation's end step shows it.
					if (players.get(currentPlayer).isHuman()) {
						if (!refresh.movingCardsDeal)
							showsPlayerTurn();

					} else {
						startMove();
					}

				}
			}

		}

		/**
		 * Hides the current player's unselected cards at the player's position and keeps selected
		 * ones visible; for a non-human player, selected cards are placed at its position, 20 dip
		 * left when it sits at position 1.
		 */
		private void hideCurrentPlayerCards() {
			for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
				if (!cards.get(cardInfo.getNumber()).isSelected()) {
					cards.get(cardInfo.getNumber()).setVisible(false);
					cards.get(cardInfo.getNumber()).setX(players.get(currentPlayer).getX());
					cards.get(cardInfo.getNumber()).setY(players.get(currentPlayer).getY());
				} else {
					cards.get(cardInfo.getNumber()).setVisible(true);
					if (!players.get(currentPlayer).isHuman()) {
						float posX;
						float posY;
						if (players.get(currentPlayer).getPosition() == 1) {
							posX = players.get(currentPlayer).getX() - dip.getDipWidth(20);
							posY = players.get(currentPlayer).getY();
						} else {
							posX = players.get(currentPlayer).getX();
							posY = players.get(currentPlayer).getY();
						}

						cards.get(cardInfo.getNumber()).setXY(posX, posY);
					}

				}
			}
		}

		private void showMove() {

			hideCurrentPlayerCards();

			finishMoveStep2();
		}

		/**
		 * Each device puts its own player at position 0 and the opponent at 1, then places players
		 * and the dealer chip from the board height.
		 */
		private void setPositionPlayers() {
			players.get(yourPlayerId).setPosition(0);
			players.get(opponentPlayerId).setPosition(1);

			for (Player player : players) {
				player.setImageRotation();
				player.setPositionForPlayer((int) controlBoard.getBoardHeight());
			}

			Point point = players.get(dealer).getPositionDealerChip((int) controlBoard.getBoardHeight());
			dealerChip.setXY(point.x, point.y);
		}

		private int getNumberOfHumanPlayers() {
			int result = 0;
			for (Player player : players) {
				if (player.isHuman()) {
					result++;
				}
			}
			return result;
		}

		private void rotatePositionPlayers() {
			for (Player player : players) {
				if (player.getPosition() == numberOfPlayers - 1) {
					player.setPosition(0);
				} else {
					player.setPosition(player.getPosition() + 1);
				}
			}
		}

		/**
		 * Shows every table card and gives the visible ones consecutive slots.
		 */
		private void setCardsOnTableVisible() {
			for (CardInfo cardInfo : table.getCardInfo()) {
				cards.get(cardInfo.getNumber()).setVisible(true);
			}
			setPositionCardsOnTable();
		}

		private void setPositionCardsOnTable() {
			int idOnTable = 0;
			for (CardInfo cardInfo : table.getCardInfo()) {
				if (cards.get(cardInfo.getNumber()).isVisible()) {
					cards.get(cardInfo.getNumber()).setPosition(idOnTable);
					idOnTable++;
				}
			}
		}

		/**
		 * Table cards are always drawn; hand cards are skipped during the deal animation. Each
		 * part's exceptions are logged so one failure does not stop the rest of the frame.
		 */
		private void paintCards(Canvas canvas) {
			try {
				paintCardsTable(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (!refresh.movingCardsDeal) {
					paintCardsPlayer(canvas);
					paintCardInUse(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Once the deck is empty the greyed muestra copy takes slot 0, so played cards start at
		 * slot 1. Slots are reassigned only when no card animation runs, so moving cards keep
		 * their animated positions; the counter also advances for hidden cards.
		 */
		private synchronized void paintCardsTable(Canvas canvas) {
			int i = 0;

			if (deck.isFinished()) {
				paintCardMuestra(canvas);
				i = 1;
			}

			for (CardInfo cardInfo : table.getCardInfo()) {
				if (cards.get(cardInfo.getNumber()).isVisible() && !refresh.movingCards)
					cards.get(cardInfo.getNumber()).setPosition(i);
				i++;
			}

			// Now we paint each card over their position
			for (CardInfo cardInfo : table.getCardInfo()) {
				if (cards.get(cardInfo.getNumber()).isVisible())
					canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(),
							cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);
			}
		}

		private void paintCardMuestra(Canvas canvas) {
			cardMuestra.setPosition(0);
			canvas.drawBitmap(cardMuestra.getBitmap(), cardMuestra.getX(), cardMuestra.getY(), null);
		}

		/**
		 * Draws the visible, in-use hand cards of every player.
		 */
		private synchronized void paintCardsPlayer(Canvas canvas) {
			for (Player player : players) {
				for (CardInfo cardInfo : player.getCardInfo()) {
					if (cards.get(cardInfo.getNumber()).isVisible() && cardInfo.getNumber() != -1
							&& cardInfo.isInUse()) {
						canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(),
								cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);
					}
				}
			}
		}

		/**
		 * Draws the dragged card a second time, after the hand, so it appears above the other
		 * cards.
		 */
		private synchronized void paintCardInUse(Canvas canvas) {

			if (cardInfoTouched != null) {
				for (Player player : players) {
					for (CardInfo cardInfo : player.getCardInfo()) {
						if (cards.get(cardInfo.getNumber()).isVisible() && cardInfo.getNumber() != -1
								&& cardInfo.isInUse()) {
							if (cardInfo.getNumber() == cardInfoTouched.getNumber()) {
								canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(),
										cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(),
										null);
							}
						}
					}
				}
			}
		}

		/**
		 * Lays out this player's in-use cards along the bottom in an arc and hides the rest.
		 * Positions 1 to 6 follow the arc's heights; with fewer cards the starting position and x
		 * shift so the hand stays centred. With 8 cards, positions 7 and 8 go to a lower row.
		 */
		private void showPlayerCards() {
			int playerToShow = yourPlayerId;

			for (Player player : players) {
				if (player.isHuman()) {
					for (CardInfo cardInfo : player.getCardInfo()) {
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}
			}

			float spacing = dip.getDipWidth(5);
			float initX = (dip.getScreenWidth() - cards.get(0).getControlWidth() * (6)) / 2;
			// Integer division before the float conversion: with 6 cards and 4 in use the offset
			// is 1; with 5 in use it is 0.
			float cardsOffset = ((numberOfCards - players.get(playerToShow).getNumberOfCardsInUse()) / 2);
			initX = initX + (cards.get(0).getControlWidth() * cardsOffset);

			float posX = initX;
			float posY = bottomPositionDisplay;

			// The first card takes arc position cardCount; with 6 cards and 4 in use it starts at
			// position 2, so the four cards take positions 2 to 5.
			int cardCount = numberOfCards - players.get(playerToShow).getNumberOfCardsInUse();
			if (cardCount == 0)
				cardCount = 1;

			// With 8 cards the row starts 5 dip from the left at position 1, and cards 7 and 8 go
			// below it, at two and three card widths from that start.
			if (numberOfCards == 8) {
				cardCount = 1;
				initX = dip.getDipWidth(5);
				posX = initX;
			}

			if (playerToShow != -1) {
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo()) {

					if (cardInfo.isInUse()) {
						// The cards are laid out in an arc
						switch (cardCount) {

						case 1:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
							break;
						case 2:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
							break;
						case 3:
							posY = bottomPositionDisplay;
							break;
						case 4:
							posY = bottomPositionDisplay;
							break;
						case 5:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
							break;
						case 6:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
							break;

						case 7:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
							posX = initX + cards.get(cardInfo.getNumber()).getControlWidth() * 2;
							break;
						case 8:
							posY = bottomPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
							posX = initX + cards.get(cardInfo.getNumber()).getControlWidth() * 3;
							break;
						}

						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);
						posX += cards.get(cardInfo.getNumber()).getControlWidth();
						cardCount++;

					} else {
						cards.get(cardInfo.getNumber()).setVisible(false);
					}

				}
			}
		}

		private void showIACards() {
			int playerToShow = 1;
			float posX = dip.getDipWidth(5);
			float posY = topPositionDisplay;

			int cardCount = 1;
			if (playerToShow != -1) {
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo()) {

					if (cardInfo.isInUse()) {
						switch (cardCount) {

						case 1:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
							break;
						case 2:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
							break;
						case 3:
							posY = topPositionDisplay;
							break;
						case 4:
							posY = topPositionDisplay;
							break;
						case 5:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
							break;
						case 6:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
							break;

						case 7:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
							posX = dip.getDipWidth(5) + cards.get(cardInfo.getNumber()).getControlWidth() * 2;
							break;
						case 8:
							posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
							posX = dip.getDipWidth(5) + cards.get(cardInfo.getNumber()).getControlWidth() * 3;
							break;
						}

						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);
						posX += cards.get(cardInfo.getNumber()).getControlWidth();
						cardCount++;

					} else {
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}
			}

		}

		/**
		 * Deals n cards to each player in turn, starting with the last trick winner or, before any
		 * trick, the current player, and wrapping until back at the first. Once deck.isFinished()
		 * reports true, the next card dealt is the table's index 0 card, the muestra, which is
		 * hidden and taken off the table. Example: two players, handWinner 1, n 1: player 1, then
		 * player 0.
		 */
		private void dealCards(int n) {

			// First, we deal to the handWinner, or to the currentPlayer if no
			// hand has been won yet
			int numPlayer = handWinner;
			if (handWinner == -1) {
				numPlayer = currentPlayer;
			}

			int firstPlayerDealt = numPlayer;

			boolean finish = false;
			while (!finish) {
				for (int i = 1; i <= n; i++) {
					if (deck.isFinished()) {
						CardInfo cardInfo = table.getCardInfo().get(0);
						cards.get(cardInfo.getNumber()).setXY(0, 0);
						cards.get(cardInfo.getNumber()).setVisible(false);
						players.get(numPlayer).addCard(cardInfo.getNumber(), true, false);
						table.removeCard(cardInfo.getNumber());

					} else {
						players.get(numPlayer).addCard(deck.getCard(), true, false);
					}
				}
				numPlayer++;
				if (numPlayer >= players.size()) {
					numPlayer = 0;
				}
				if (numPlayer == firstPlayerDealt) {
					finish = true;
				}
			}
		}

		/**
		 * Draws the frame back to front: board, table mat, players, dealer chip, deck, turn panel,
		 * buttons, then the info panel or, when it is hidden, the cards, and last the deal
		 * sprites. Nothing is drawn once the game is finished or while Refresco is paused.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (!gameFinished && !refresh.paused) {

				internalCounter++;

				canvas.save();

				// Paint the background
				canvas.drawBitmap(controlBoard.getBitmap(), controlBoard.getX(), controlBoard.getY(), null);

				// Paint the table
				canvas.drawBitmap(tapete.getBitmap(), tapete.getX(), tapete.getY(), null);

				// Paint the players
				for (Player player : players) {
					if (player.isVisible()) {
						canvas.drawBitmap(player.getBitmap(), player.getX(), player.getY(), null);
					}
				}

				// Paint the dealer chip
				canvas.drawBitmap(dealerChip.getBitmap(), dealerChip.getX(), dealerChip.getY(), null);

				// Paint the deck
				if (deck.isVisible() && !refresh.movingCardsDeal && !deck.isFinished()) {
					// The deck image is hidden during the deal animation and once the deck is
					// empty.
					canvas.drawBitmap(deck.getBitmap(), deck.getX(), deck.getY(), null);
				}

				if (panelTurno.isVisible()) {
					canvas.drawBitmap(panelTurno.getBitmap(), panelTurno.getX(), panelTurno.getY(), null);
				}

				// Paint 'sing' button
				if (buttonSing.getVisibility() == View.VISIBLE) {
					canvas.drawBitmap(buttonSing.getBitmap(), buttonSing.getX(), buttonSing.getY(), null);
				}

				if (buttonChat.getVisibility() == View.VISIBLE) {
					canvas.drawBitmap(buttonChat.getBitmap(), buttonChat.getX(), buttonChat.getY(), null);
				}

				if (buttonBell.getVisibility() == View.VISIBLE) {
					canvas.drawBitmap(buttonBell.getBitmap(), buttonBell.getX(), buttonBell.getY(), null);
				}

				// Paint the info panel
				if (panelInfo.isVisible()) {
					canvas.drawBitmap(panelInfo.getBitmap(), panelInfo.getX(), panelInfo.getY(), null);

				} else {

					// Paint the cards
					paintCards(canvas);
				}

				// Paint the animation reverse cards
				for (int i = 0; i <= GameField.MAX_NUMBER_OF_REVERSE_CARDS; i++) {
					if (cardsReverse.get(i).isVisible()) {
						canvas.drawBitmap(cardsReverse.get(i).getBitmap(), cardsReverse.get(i).getX(),
								cardsReverse.get(i).getY(), null);
					}
				}

				canvas.restore();

				if (internalCounter > 1000) {
					internalCounter = 0;
				}

			}
		}

		/**
		 * Card drags are handled only while the info panel is hidden. On ACTION_DOWN the buttons
		 * are checked; with the panel shown, a tap on it closes it and its flags pick the next
		 * step: show the pending trick, open the summary, just close for chat and other notices,
		 * or start the move. A panel flagged to close the game then ends it. Returning true claims
		 * the whole gesture, so the view also receives the move and up events.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int eventaction = event.getAction();

			float X = event.getX();
			float Y = event.getY();

			if (!gameFinished) {
				if (!panelInfo.isVisible()) {
					cardTouch(eventaction, X, Y);
				}

				switch (eventaction) {

				case MotionEvent.ACTION_DOWN:
					if (!panelInfo.isVisible()) {
						buttonSingTouch(X, Y, false);
						buttonChatTouch(X, Y);
						buttonBellTouch(X, Y);

					} else {
						if (panelInfo.isTouched(X, Y)) {
							if (panelInfo.isWaitForShowMove()) {
								panelInfo.setVisible(false);
								panelInfo.setWaitForShowMove(false);
								finishMoveStep2();
							} else if (panelInfo.isFinishBlockAfterTap()) {
								panelInfo.setVisible(false);
								showSummary();
							} else if (panelInfo.isSingIAAfterTap()) {
								panelInfo.setVisible(false);
								currentPlayer = currentPlayer;
							} else if (panelInfo.isMoveIAAfterTap()) {
								panelInfo.setVisible(false);
								currentPlayer = currentPlayer;
							} else if (panelInfo.isChatConversationShown()) {
								panelInfo.setVisible(false);
								currentPlayer = currentPlayer;
							} else {
								panelInfo.setVisible(false);
								startMove();
							}

							if (panelInfo.isCloseGameAfter()) {
								forceFinishGame(false);
							}
						}

					}
					break;
				default:
				}

			}
			return true;
		}

		/**
		 * Drag and drop of this player's cards: down picks the card under the finger and stops
		 * polling; move drags it and highlights the mat or the muestra; up resumes polling and
		 * then plays the card, swaps it with the muestra, or reorders the hand.
		 */
		private void cardTouch(int eventaction, float x, float y) {

			if (players.get(yourPlayerId).isHuman()) {
				switch (eventaction) {

				case MotionEvent.ACTION_DOWN:
					for (CardInfo cardInfo : players.get(yourPlayerId).getCardInfo()) {
						if (cards.get(cardInfo.getNumber()).isTouched(x, y)) {

							if (vibration)
								vibratorService.vibrate(50);

							cardInfoTouched = cardInfo;
							refresh.reading = false;

							break;
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					refresh.reading = true;
					if (cardInfoTouched != null) {
						Card cardTouched = cards.get(cardInfoTouched.getNumber());
						// The card is drawn with the finger at its bottom-right corner.
						cardTouched.setXY(x - cardTouched.getControlWidth(), y - cardTouched.getControlHeight());

						if (!checkChangeMuestra(cardTouched)) {
							// The mat is tested at the card's vertical middle, half a card above
							// the finger.
							if (tapete.isTouched(x, y - cardTouched.getControlHeight() / 2)) {
								if (currentPlayer == yourPlayerId) {
									if (checkIfMoveIsCorrect(cards.get(cardInfoTouched.getNumber()))) {
										table.addCard(cardInfoTouched.getNumber(), true, false, currentPlayer);

										players.get(yourPlayerId).removeCard(cardInfoTouched.getNumber());
										// Slot for the played card; with the deck empty the greyed
										// muestra copy uses slot 0, so the card goes one further.
										int pos = table.getCardInfo().size() - 1;
										if (deck.isFinished()) {
											pos++;
										}

										cards.get(cardInfoTouched.getNumber()).setPosition(pos);

										// The move is queued for Refresco to write, then the UI
										// thread sleeps one second before nextPlayer advances
										// play.
										sendMoveOnline(cardInfoTouched.getNumber());
										
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										
										nextPlayer();

									} else {
										// A card that breaks the rules is laid back into the hand.
										showPlayerCards();
									}
									tapete.setDrawableToOriginal();
								} else {
									showPlayerCards();
									tapete.setDrawableToOriginal();
								}
							} else {
								// Dropped over another own card: swap their places in the hand
								for (CardInfo cardInfo : players.get(yourPlayerId).getCardInfo()) {
									// Dropped on another own card: the two CardInfo entries
									// exchange card numbers, so the next layout shows them in
									// swapped places.
									if (cardInfo.getNumber() != cardInfoTouched.getNumber()) {
										float xCard = cards.get(cardInfoTouched.getNumber()).getCenterX();
										float yCard = cards.get(cardInfoTouched.getNumber()).getCenterY();
										if (cards.get(cardInfo.getNumber()).isTouched(xCard, yCard)) {
											int change1 = cardInfo.getNumber();
											int change2 = cardInfoTouched.getNumber();
											cardInfo.setNumber(change2);
											cardInfoTouched.setNumber(change1);
											break;
										}
									}
								}
								showPlayerCards();
							}
						} else {
							// Only the player that has won the last hand can change the muestra
							if (currentPlayer == handWinner && currentPlayer == yourPlayerId) {
								// The hand entry and the table's index 0 entry exchange card
								// numbers; the number sent is the card now on the table, which the
								// opponent applies in opponentChangeMuestra.
								int cardTouchedNumber = cardInfoTouched.getNumber();

								CardInfo cardInfo = table.getCardInfo().get(0);
								int numberCardMuestra = cardInfo.getNumber();

								cardInfo.setNumber(cardInfoTouched.getNumber());

								cardInfoTouched.setNumber(numberCardMuestra);

								cards.get(cardInfoTouched.getNumber()).setSelected(false);
								cards.get(cardInfoTouched.getNumber()).setDrawableToOriginal();

								sendChangeMuestraOnline(cardTouchedNumber);
								showPlayerCards();
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								panelInfo.showPlayerHasChangedMuestra(players.get(yourPlayerId).getName(), false);

							} else {
								// Refused swap: the muestra loses its highlight and the card goes
								// back to the hand.
								cards.get(table.getCardInfo().get(0).getNumber()).setDrawableToOriginal();

								String text = getResources().getString(R.string.youcannotychangemuestra);
								text = text + " " + getResources().getString(R.string.afterwinningahand);
								Toast toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 50);
								toast.show();
								showPlayerCards();
							}

							// The greyed copy is rebuilt from whatever is now at the table's index
							// 0.
							cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
							cardMuestra.paintBitmap(0, 0, R.drawable.niebla, GameField.WIDTH_CARD);
						}

						cardInfoTouched = null;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// While dragging, the mat is highlighted when the card is over it, unless the
					// card is over a muestra it can swap with; isSelected keeps the highlight from
					// being repainted on every move.
					if (cardInfoTouched != null) {
						Card cardTouched = cards.get(cardInfoTouched.getNumber());
						cardTouched.setXY(x - cardTouched.getControlWidth(), y - cardTouched.getControlHeight());

						if (!checkChangeMuestra(cardTouched)) {
							if (tapete.isTouched(x, y - cardTouched.getControlHeight() / 2)) {
								if (!tapete.isSelected()) {
									tapete.paintBitmap(0, 0, R.drawable.tapeteselected, GameField.WIDTH_TAPETE);
									tapete.setSelected(true);
								}
								break;
							}

							if (tapete.isSelected()) {
								tapete.setDrawableToOriginal();
								tapete.setSelected(false);
							}
						}
					}
					break;

				default:
				}
			}
		}

		/**
		 * True when the dragged card overlaps the muestra and may replace it, which is only
		 * checked while the deck has cards. It highlights the muestra and removes the mat's
		 * highlight, and clears the muestra's highlight once the card moves away.
		 */
		private boolean checkChangeMuestra(Card cardTouched) {
			boolean changeMuestra = false;

			if (!deck.isFinished()) { // We only can change muestra if there are
										// still cards in the deck
				if (table.getCardInfo().size() > 0) {
					Card cardMuestr = cards.get(table.getCardInfo().get(0).getNumber());

					if (cardMuestr.isTouched(cardTouched.getRectangle())) {
						if (cardsAreInterchangeable(cardMuestr, cardTouched)) {
							if (!cardMuestr.isSelected()) {
								cardMuestr.paintBitmap(0, 0, R.drawable.tapeteselected, GameField.WIDTH_CARD);
								cardMuestr.setSelected(true);
							}
							changeMuestra = true;

							if (tapete.isSelected()) {
								tapete.setDrawableToOriginal();
								tapete.setSelected(false);
							}
						}
					} else {
						if (cardMuestr.isSelected()) {
							cardMuestr.setSelected(false);
							cardMuestr.setDrawableToOriginal();
						}
					}
				}

			}
			return changeMuestra;
		}

		private boolean checkIfPlayerCanChangeMuestra(boolean doIt, boolean singIAAfterThis) { // doIt:
																								// make
																								// the
																								// change
			boolean result = false;

			if (!deck.isFinished() && currentPlayer == handWinner) {
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
					if (cardInfo.isInUse()) {
						if (cardsAreInterchangeable(cards.get(table.getCardInfo().get(0).getNumber()),
								cards.get(cardInfo.getNumber()))) {
							result = true;
							if (doIt) {
								int cardMuestraNum = table.getCardInfo().get(0).getNumber();
								int cardPlayerNum = cardInfo.getNumber();

								cards.get(cardMuestraNum).setXY(0, 0);
								cards.get(cardMuestraNum).setVisible(false);
								cards.get(cardPlayerNum).setVisible(true);

								table.removeCard(cardMuestraNum);
								players.get(currentPlayer).removeCard(cardPlayerNum);

								table.addCard(cardPlayerNum, true, false);
								players.get(currentPlayer).addCard(cardMuestraNum, true, false);

								showPlayerCards();

								cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
								cardMuestra.paintBitmap(0, 0, R.drawable.niebla, GameField.WIDTH_CARD);
								if (singIAAfterThis)
									panelInfo.showPlayerHasChangedMuestra(players.get(currentPlayer).getName(),
											singIAAfterThis);
							}

							break;
						}
					}
				}
			}// Can "NO" change if currentPlayer != handWinner
			return result;
		}

		private boolean cardsAreInterchangeable(Card cardMuestr, Card cardTouched) {
			boolean result = true;

			// Same palo only: a 7 swaps a muestra of valor above 7, a 2 swaps
			// a muestra of valor up to 7
			if (cardMuestr.getPalo() == cardTouched.getPalo()) {
				// Example: a 7 against a muestra of the same palo with valor 10 gives true;
				// against valor 5 it gives false; any other valor, or another palo, gives false.
				if (cardTouched.getValor() == 7) {
					if (cardMuestr.getValor() <= 7) {
						result = false;
					}
				} else if (cardTouched.getValor() == 2) {
					if (cardMuestr.getValor() > 7) {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}

			return result;
		}

		/**
		 * Plays the click when sound is on and shows or hides the chat controls.
		 */
		private void buttonChatTouch(float X, float Y) {
			if (buttonChat.isTouched(X, Y)) {
				if (sound)
					mpTouch.start();
				showHideChatControls();
			}
		}
		
		/**
		 * The bell sends a fixed 'are you there' text as a chat and tells this player that the
		 * opponent was warned.
		 */
		private void buttonBellTouch(float X, float Y) {
			if (buttonBell.isTouched(X, Y)) {
				if (sound)
					mpTouch.start();
				
				String textToSend = getResources().getString(R.string.areyouthere);
				textToSend = changeBadChars(textToSend);
				sendChatOnline(yourPlayerId, MESSAGE_TYPE_CHAT, textToSend);
				panelInfo.showSystemMessage("", getResources().getString(R.string.youhavewarnedyouropponent), false);
			}
		}
		
		/**
		 * Replaces the inverted question mark and accented Spanish letters with plain ones, so
		 * "¿Estás?" becomes "Estas?".
		 */
		private String changeBadChars(String text){
			String result = text;
			result = result.replace("¿","");
			result = result.replace("á","a");
			result = result.replace("é","e");
			result = result.replace("í","i");
			result = result.replace("ó","o");
			result = result.replace("ú","u");
			result = result.replace("Á","A");
			result = result.replace("É","E");
			result = result.replace("Í","I");
			result = result.replace("Ó","O");
			result = result.replace("Ú","U");
			result = result.replace("Ñ","N");
			result = result.replace("ñ","n");
			result = result.replace("ü","u");
			result = result.replace("Ü","U");
			result = result.replace("ç","c");
			return result;
		}
		
		/**
		 * Sends the edit text, with the same letter replacements as changeBadChars, unless it is
		 * empty, and clears it; the controls are toggled either way.
		 */
		private void sendChatMessage() {
			if (editChat.getText().length() > 0) {
				String textToSend = editChat.getText().toString();
				textToSend = textToSend.replace("¿","");
				textToSend = textToSend.replace("á","a");
				textToSend = textToSend.replace("é","e");
				textToSend = textToSend.replace("í","i");
				textToSend = textToSend.replace("ó","o");
				textToSend = textToSend.replace("ú","u");
				textToSend = textToSend.replace("Á","A");
				textToSend = textToSend.replace("É","E");
				textToSend = textToSend.replace("Í","I");
				textToSend = textToSend.replace("Ó","O");
				textToSend = textToSend.replace("Ú","U");
				textToSend = textToSend.replace("Ñ","N");
				textToSend = textToSend.replace("ñ","n");
				textToSend = textToSend.replace("ü","u");
				textToSend = textToSend.replace("ç","c");
				textToSend = textToSend.replace("Ü","U");
				
				sendChatOnline(yourPlayerId, MESSAGE_TYPE_CHAT, textToSend);
				editChat.setText("");
			}
			showHideChatControls();
		}
		

		/**
		 * A sing is accepted only with no animation running, cards still in the deck, and this
		 * player both the last trick winner and on turn; a sing right after another is refused
		 * with a toast. forceTouched skips the button hit test.
		 */
		private void buttonSingTouch(float X, float Y, boolean forceTouched) {
			if (!refresh.movingCards && !refresh.movingCardsDeal) {
				if (buttonSing.isTouched(X, Y) || forceTouched) {
					if (sound)
						mpTouch.start();
					if (!deck.isFinished()) { // If there are still cards in
												// deck, player can SING.
						if (currentPlayer == handWinner && currentPlayer == yourPlayerId) { // Only can SING if
															// the player has
															// won the hand
							if (playerHasJustSung) {
								String text = getResources().getString(R.string.youcannotsingtwiceinarow);
								Toast toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 50);
								toast.show();
							} else {
								checkIfPlayerCanSing(true, false);
							}
						}

					} else {
						String text = getResources().getString(R.string.youcannotsingiftherearenocardsinthedeck);
						Toast toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 50);
						toast.show();
					}
				}
			}

		}

		private void showChatMessageFromOpponent(String chatText) {
			gameField.panelInfo.showChat(gameField.players.get(opponentPlayerId).getName(),chatText);
			
		}
		
		private void showMessageFromSystem(String chatText, boolean closeGameAfter) {
			gameField.panelInfo.showSystemMessage("", chatText, closeGameAfter);
		}
		
		
		
		/**
		 * Applies a sing read from the opponent: a tute adds 4 to its game total; a suit sing
		 * stores the points for that palo, adds them to its block points and shows the panel.
		 */
		private void singOpponent(int paloToSing, int pointsToSing, boolean tute){
			
			if (tute){
				int newTotalPoints = gameField.players.get(opponentPlayerId).getTotalPoints();
				newTotalPoints += 4;
				gameField.players.get(opponentPlayerId).setTotalPoints(newTotalPoints);
				gameField.panelInfo.showPlayerSingTute(gameField.players.get(opponentPlayerId).getName());
			}
			else{
				switch (paloToSing){
					case 1:
						gameField.players.get(opponentPlayerId).setSingOros(pointsToSing);					
					break;
					
					case 2:
						gameField.players.get(opponentPlayerId).setSingEspadas(pointsToSing);
						break;
						
					case 3:
						gameField.players.get(opponentPlayerId).setSingCopas(pointsToSing);
						break;
						
					case 4:
						gameField.players.get(opponentPlayerId).setSingBastos(pointsToSing);
						break;
				}
				
				if (pointsToSing > 0) {
					gameField.players.get(opponentPlayerId).incrPoints(pointsToSing);
					gameField.panelInfo.showPlayersSing(gameField.players.get(opponentPlayerId).getName(), paloToSing, pointsToSing, true);
				}
				
			}
		}
		
		
		// Works out the sings available to the current player. initSingScreen
		// opens the sing screen, singForIA makes the best sing directly.
		private boolean checkIfPlayerCanSing(boolean initSingScreen, boolean singForIA) {
			boolean result;
			// A suit can be sung once per block, when the player holds both the valor 9, puntos 3
			// card and the valor 10, puntos 4 card of that palo; it is worth 40 in the muestra's
			// palo and 20 otherwise.
			int valueSingOros = 0;
			int valueSingCopas = 0;
			int valueSingBastos = 0;
			int valueSingEspadas = 0;
			int singTuteReyes = 0;
			int singTuteCaballos = 0;

			// Lets check if the Player can SING Oros
			if (players.get(currentPlayer).getSingOros() == 0 && hasACard(9, 1, 3) && hasACard(10, 1, 4)) {
				valueSingOros = 20;
				if (paloMuestra == 1) {
					valueSingOros = 40;
				}
			}
			// Lets check if the Player can SING Espadas
			if (players.get(currentPlayer).getSingEspadas() == 0 && hasACard(9, 2, 3) && hasACard(10, 2, 4)) {
				valueSingEspadas = 20;
				if (paloMuestra == 2) {
					valueSingEspadas = 40;
				}
			}

			// Lets check if the Player can SING Copas
			if (players.get(currentPlayer).getSingCopas() == 0 && hasACard(9, 3, 3) && hasACard(10, 3, 4)) {
				valueSingCopas = 20;
				if (paloMuestra == 3) {
					valueSingCopas = 40;
				}
			}

			// Lets check if the Player can SING Bastos
			if (players.get(currentPlayer).getSingBastos() == 0 && hasACard(9, 4, 3) && hasACard(10, 4, 4)) {
				valueSingBastos = 20;
				if (paloMuestra == 4) {
					valueSingBastos = 40;
				}
			}

			// Lets check if the Player can SING TUTE
			if (players.get(currentPlayer).getSingBastos() == 0 && players.get(currentPlayer).getSingCopas() == 0
					&& players.get(currentPlayer).getSingOros() == 0
					&& players.get(currentPlayer).getSingEspadas() == 0 && !players.get(currentPlayer).isSingTute()) {
				// A tute is offered only while no suit has been sung and no tute made: 100 for
				// holding the valor 9 card of all four palos, or the valor 10 card of all four.
				if (hasACard(9, 1, 3) && hasACard(9, 2, 3) && hasACard(9, 3, 3) && hasACard(9, 4, 3)) {
					singTuteCaballos = 100;
				}
				if (hasACard(10, 1, 4) && hasACard(10, 2, 4) && hasACard(10, 3, 4) && hasACard(10, 4, 4)) {
					singTuteReyes = 100;
				}
			}
			// Any available sing makes the result true and, when asked, opens the sing screen with
			// the values found.
			if ((valueSingOros + valueSingEspadas + valueSingCopas + valueSingBastos + singTuteCaballos
					+ singTuteReyes) > 0) {
				// If it has any card that corresponds to some sing, then we
				// active the sing screen
				result = true;
				if (initSingScreen) {
					showSingScreen(valueSingOros, valueSingEspadas, valueSingCopas, valueSingBastos, singTuteCaballos,
							singTuteReyes);
				}

				// Only one sing is applied per call, the first found in the order below.
				if (singForIA) {
					int pointsToSing = 0;
					int paloToSing = 0;

					// TUTE first, then the sings of 40, then those of 20
					if (singTuteCaballos > 0 || singTuteReyes > 0) {
						int newTotalPoints = gameField.players.get(currentPlayer).getTotalPoints();
						newTotalPoints += 4;

						gameField.players.get(currentPlayer).setTotalPoints(newTotalPoints);
						gameField.panelInfo.showPlayerSingTute(gameField.players.get(currentPlayer).getName());

					} else {
						if (valueSingBastos == 40) {
							pointsToSing = 40;
							paloToSing = 4;
							gameField.players.get(currentPlayer).setSingBastos(pointsToSing);
						} else if (valueSingCopas == 40) {
							pointsToSing = 40;
							paloToSing = 3;
							gameField.players.get(currentPlayer).setSingCopas(pointsToSing);
						} else if (valueSingOros == 40) {
							pointsToSing = 40;
							paloToSing = 1;
							gameField.players.get(currentPlayer).setSingOros(pointsToSing);
						} else if (valueSingEspadas == 40) {
							pointsToSing = 40;
							paloToSing = 2;
							gameField.players.get(currentPlayer).setSingEspadas(pointsToSing);
						} else if (valueSingBastos > 0) {
							pointsToSing = 20;
							paloToSing = 4;
							gameField.players.get(currentPlayer).setSingBastos(pointsToSing);
						} else if (valueSingCopas > 0) {
							pointsToSing = 20;
							paloToSing = 3;
							gameField.players.get(currentPlayer).setSingCopas(pointsToSing);
						} else if (valueSingOros > 0) {
							pointsToSing = 20;
							paloToSing = 1;
							gameField.players.get(currentPlayer).setSingOros(pointsToSing);
						} else if (valueSingEspadas > 0) {
							pointsToSing = 20;
							paloToSing = 2;
							gameField.players.get(currentPlayer).setSingEspadas(pointsToSing);
						}

						if (pointsToSing > 0) {
							gameField.players.get(currentPlayer).incrPoints(pointsToSing);
							gameField.panelInfo.showPlayersSing(gameField.players.get(currentPlayer).getName(),
									paloToSing, pointsToSing, true);
						}
					}
				}
			} else {
				result = false;
			}

			return result;
		}

		/**
		 * Looks in the current player's in-use cards for one matching valor, palo and puntos.
		 */
		private boolean hasACard(int valor, int palo, int puntos) {
			boolean result = false;
			for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
				if (cardInfo.isInUse()) {
					if (cards.get(cardInfo.getNumber()).getValor() == valor
							&& cards.get(cardInfo.getNumber()).getPalo() == palo) {
						if (cards.get(cardInfo.getNumber()).getPuntos() == puntos) {
							result = true;
							break;
						}

					}

				}
			}
			return result;
		}

		/**
		 * Puts the control board 10 dip above the bottom of the screen, at the left edge.
		 */
		private void fitControlBoard() {
			controlBoard.setY(dip.getScreenHeight() - controlBoard.getBoardHeight() - dip.getDipHeight(10));
			controlBoard.setX(0);
		}

		private void showsPlayerTurn() {
			startMove();

		}

		/**
		 * Runs on its own thread until gameFinished. Each pass runs the active animation step,
		 * requests a redraw and sleeps; after sleepTimeos of accumulated time with no animation
		 * running, it writes the queued message if there is one, otherwise reads, and then writes
		 * any queued chat. Game changes found here go back to the UI thread through a FutureTask
		 * or post.
		 */
		private class Refresco implements Runnable {

			private GameField gameField;
			private Context context;
			/**
			 * Set by pauseGame and cleared by continueGame; while set, the loop only spins and
			 * onDraw draws nothing.
			 */
			private volatile boolean paused;

			private int sleepTime = 150;

			int numTable;
			int idPartida;
			/**
			 * writting and writtingChat mark queued messages; reading is turned off when this
			 * player's turn is shown or a card is pressed, and back on when a touch ends.
			 */
			private volatile boolean writting;
			private boolean writtingBis;
			private volatile boolean writtingChat;
			private volatile boolean reading;
			/**
			 * Message object of the last successful read, handed to preProcessMessageOnline.
			 */
			private JSONObject jsonMessage;

			/**
			 * The outgoing queue: slot 1 (messageToWrite1 with fieldToWrite1), a waiting Bis slot
			 * for one more message, and messageToWrite2, written in the same request as slot 1;
			 * chats have their own single slot.
			 */
			private String messageToWrite1;
			private String messageToWrite1Bis;
			private String fieldToWrite1;
			private String fieldToWrite1Bis;
			private String messageToWrite2;
			private String fieldToWrite2;
			private String messageToWriteChat;

			/**
			 * Milliseconds added by each pass and compared with sleepTimeos; reset after a
			 * successful write or a processed read.
			 */
			private int timeAcum;

			/**
			 * Animation flags, read by the UI thread to skip drawing hands and to refuse sings
			 * while cards move.
			 */
			private volatile boolean movingCards;
			private volatile boolean movingCardsDeal;

			private Point pointIni;
			private Point pointEnd1;
			private Point pointEnd2;

			private Point startPoint;
			private Point endPoint;
			private float stepX;
			private float stepY;

			private int currentStep;
			private int totalSteps;

			/**
			 * Steps of the deal legs to the first and second player; -1 means there is no such
			 * leg.
			 */
			private int numSteps1;
			private int numSteps2;
			/**
			 * Deal leg in progress: 1 toward the first player, 2 toward the second; past 2 the
			 * deal ends.
			 */
			private int currentAnimation;
			private int currentCard;
			private int totalCardsToDeal;
			private int idCardReverse;
			// If true, after dealing the muestra card is moved to the table
			private boolean continueWithAnimationCardsToTable;
			// This boolean variable indicates which operation have to execute
			// after animation moveCards
			private boolean continueWithFinishMoveStep2;
			private boolean continueWithFinishMoveStep3;
			private boolean continueWithNextPlayer;

			private ArrayList<CardInfo> cardsToMove; // Cards to move at the
														// same time
			private int currentCardInMovement;

			private int timeMaxBetweenReadings;
			
			/**
			 * Minimum idle time, in milliseconds, between network passes; with 100 ms sleeps that
			 * is 35 passes.
			 */
			private int sleepTimeos = 3500;

			public Refresco(GameField gameField, Context context, int idTable, int idPartida) {
				this.cardsToMove = null;
				this.gameField = gameField;
				this.context = context;
				this.numTable = idTable;
				this.idPartida = idPartida;
				reading = true;
				messageToWrite1 = "";
				messageToWrite1Bis = "";
				timeAcum = 0;
				timeMaxBetweenReadings = 11000;
			}

			public void run() {
				while (!gameFinished) {
					if (!paused) {
						if (movingCardsDeal) {
							moveCardsDeal();
						}

						if (movingCards) {
							moveCards();
						}

						// Each pass sleeps 100 ms, which is also added to timeAcum.
						sleepTime = 100;

						gameField.postInvalidate();
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {

							e.printStackTrace();
						}

						timeAcum += sleepTime;

						// Network work waits until no animation runs.
						if (!movingCards && !movingCardsDeal) {

							// time here are in milliseconds
							if (timeAcum >= sleepTimeos) {

								// A queued write has priority; nothing is read while one is
								// pending.
								if (writting) {
									// Comprobamos si se ha escrito el
									// movimiento
									// anterior
									// o se necesita escribir un movimiento
									// anterior

									String written1 = messageToWrite1;
									int resultWrite = write(written1, fieldToWrite1, messageToWrite2,
											fieldToWrite2);

									// The queue is shared with the UI thread, which adds to it through
									// startWritting; a message forced in during the write stays queued.
									synchronized (this) {
									if (resultWrite == 1 && messageToWrite1 == written1) {
										messageToWrite1 = "";
										messageToWrite2 = "";
										if (messageToWrite1Bis != "" && messageToWrite1Bis != "null") {
											// The waiting message moves into slot 1 and timeAcum
											// restarts, so it is written one full interval later.
											messageToWrite1 = messageToWrite1Bis;
											messageToWrite1Bis = "";

											fieldToWrite1 = fieldToWrite1Bis;
											writting = true;
											timeAcum = 0;
										} else {
											writting = false;
										}
									} else if (resultWrite != 1) {
										// A failed write keeps the message and, since timeAcum is
										// not reset, retries on the next pass 100 ms later; more
										// than 10 failures in a row mark the opponent
										// disconnected.
										writting = true;
										
										countTimesOpponentDoesntRead++;
										
										if (countTimesOpponentDoesntRead > MAX_TIMES_OPPONENT_WITHOUT_READING){
											gameField.players.get(opponentPlayerId).setConnected(false);
										}
										
									}

									// A finished write restarts the interval and marks the
									// opponent connected again.
									if (!writting){
										timeAcum = 0;
										
										countTimesOpponentDoesntRead = 0;
										gameField.players.get(opponentPlayerId).setConnected(true);
									}									
									}
									
								} else if (reading) {
									tryToRead();
								}

								// A chat that the server did not take is sent again on the next pass.
								if (writtingChat) {
									String chat = messageToWriteChat;
									int resultChat = writeChat(chat);
									synchronized (this) {
									if (resultChat == 1 && chat == messageToWriteChat) {
									writtingChat = false;
									messageToWriteChat = "";
									}
									}
								}

							}
						}
					}
				}
				// The game is over: what is still queued, such as the notice that this player left,
				// is written before the thread ends.
				if (writting) {
					write(messageToWrite1, fieldToWrite1, messageToWrite2, fieldToWrite2);
				}
			}
		
			/**
			 * Reads on this thread; a message found is processed on the UI thread, and get()
			 * blocks until that is done. A processed message restarts the interval; otherwise
			 * timeAcum stays over the limit and the read is repeated on the next pass.
			 */
			private void tryToRead() {
				boolean messageRead = read(lastMessageRead);
				boolean messageProcessed = false;
				
				if (messageRead) {
					// The message changes the game, so it is applied on the UI thread, with the
					// drawing and the touches; this thread waits for the outcome.
					FutureTask<Boolean> processing = new FutureTask<Boolean>(new Callable<Boolean>() {
						public Boolean call() {
							// gameFinished is checked again on the UI thread, so nothing is
							// applied after the game ends.
							return !gameFinished && preProcessMessageOnline(jsonMessage);
						}
					});
					runOnUiThread(processing);
					try {
						messageProcessed = processing.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				if (messageProcessed){
					timeAcum = 0;
				}
			}

			/**
			 * Queues a message from the UI thread. forceSendNow puts it straight into slot 1;
			 * otherwise it waits in the Bis slot when slot 1 is taken, replacing any message
			 * already waiting there. The second message and its field always overwrite the
			 * previous ones. Synchronized with the result handling in run.
			 */
			private synchronized void startWritting(String message1, String fieldToWrite1, String message2, String fieldToWrite2, boolean forceSendNow) {
				if (forceSendNow){
					messageToWrite1 = message1;
					this.fieldToWrite1 = fieldToWrite1;
				} else {
					if (messageToWrite1 != "" && messageToWrite1 != "null") {
						messageToWrite1Bis = message1;
						fieldToWrite1Bis = fieldToWrite1;
					} else {
						messageToWrite1 = message1;
						this.fieldToWrite1 = fieldToWrite1;
					}
				}
				messageToWrite2 = message2;
				this.fieldToWrite2 = fieldToWrite2;

				writting = true;
			}

			/**
			 * A new chat replaces one not yet written.
			 */
			private synchronized void startWrittingChat(String message1) {
				messageToWriteChat = message1;

				writtingChat = true;
			}

			/**
			 * Asks the server for the opponent's messages in this game, passing the last mensaje
			 * applied; returns true with jsonMessage set when success is 1, false on any other
			 * value or a JSON error.
			 */
			private boolean read(String lastMsgRead) {
				boolean result;

				UserFunctions userFunction = new UserFunctions();
				JSONObject json = userFunction.read(String.valueOf(numTable), String.valueOf(idPartida),String.valueOf(opponentPlayerId),lastMsgRead);

				try {
					if (json.getString(KEY_SUCCESS) != null) {
						String res = json.getString(KEY_SUCCESS);
						if (Integer.parseInt(res) == 1) {
							jsonMessage = json.getJSONObject(KEY_MESSAGE);
							result = true;
						} else {
							result = false;
						}
					} else {
						result = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}

				return result;
			}

			/**
			 * Writes slot 1 alone when message2 is empty, otherwise both fields in one request;
			 * returns the server's success value, 1 meaning written, or -1 when the reply cannot
			 * be read.
			 */
			private int write(String message1, String fieldToWrite1, String message2, String fieldToWrite2) {
				JSONObject json;
				int result;

				UserFunctions userFunction = new UserFunctions();

				if (message2.equals("")) {
					json = userFunction.write(String.valueOf(numTable), String.valueOf(idPartida),
							String.valueOf(yourPlayerId), message1, fieldToWrite1);
				} else {
					json = userFunction.writeTwoFields(String.valueOf(numTable), String.valueOf(idPartida),
							String.valueOf(yourPlayerId), message1, fieldToWrite1, message2, fieldToWrite2);
				}

				try {
					if (json.getString(KEY_SUCCESS) != null) {
						String res = json.getString(KEY_SUCCESS);

						result = Integer.parseInt(res);

					} else {

						result = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = -1;
				}
				return result;
			}

			/**
			 * Same as write, for the chat field.
			 */
			private int writeChat(String message1) {
				JSONObject json;
				int result;

				UserFunctions userFunction = new UserFunctions();

				json = userFunction.writeChat(String.valueOf(numTable), String.valueOf(idPartida),
							String.valueOf(yourPlayerId), message1);

				try {
					if (json.getString(KEY_SUCCESS) != null) {
						String res = json.getString(KEY_SUCCESS);

						result = Integer.parseInt(res);

					} else {

						result = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = -1;
				}
				return result;
			}

			public void esperar(int milisecs) {
				try {
					Thread.sleep(milisecs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Requests one more redraw before pausing.
			 */
			public void pauseGame() {
				gameField.postInvalidate();
				paused = true;
			}

			public void continueGame() {
				paused = false;
			}

			/**
			 * Sets up the face-down deal animation. From the deck, cards start at the left edge,
			 * halfway down the area above the board; otherwise at the dealer's deal position. The
			 * first leg goes to the last trick winner or, before any trick, the current player,
			 * and the second to the other player. The deck branch writes into the existing
			 * pointIni, so an earlier animation must already have set it.
			 */
			private void startAnimationDealCards(int dealer, int totalCardsToDeal,
					boolean continueWithAnimationCardsToTable, boolean dealFromDeck, boolean continueWithNextPlayer) {
				if (dealFromDeck) {
					int pX = 0;
					int pY = (int) ((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);
					pointIni.x = pX;
					pointIni.y = pY;
					for (int i = 0; i <= GameField.MAX_NUMBER_OF_REVERSE_CARDS; i++) {
						gameField.cardsReverse.get(i).setDrawable(gameField.drawableReverse);
					}
				} else {
					pointIni = players.get(dealer).getPositionDealCards((int) gameField.controlBoard.getBoardHeight());
					for (int i = 0; i <= GameField.MAX_NUMBER_OF_REVERSE_CARDS; i++) {
						gameField.cardsReverse.get(i).setDrawable(gameField.drawableReverseMulti);
					}
				}

				numSteps1 = -1;
				numSteps2 = -1;

				int nextPlayer1;
				int nextPlayer2;

				if (gameField.handWinner >= 0) {
					nextPlayer1 = gameField.handWinner;
				} else {
					nextPlayer1 = gameField.currentPlayer;
				}

				if (nextPlayer1 == 0) {
					nextPlayer2 = 1;
				} else {
					nextPlayer2 = 0;
				}

				if (nextPlayer1 != -1) {
					pointEnd1 = players.get(nextPlayer1)
							.getPositionReceiveCards((int) gameField.controlBoard.getBoardHeight());
					// calcNumSteps turns the distance into a step count at one step per 20 dip.
					numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
				} else {
					pointEnd1 = new Point(-1, -1);
				}

				if (nextPlayer2 != -1) {
					pointEnd2 = players.get(nextPlayer2)
							.getPositionReceiveCards((int) gameField.controlBoard.getBoardHeight());
					numSteps2 = calcNumSteps(pointIni.x, pointIni.y, pointEnd2.x, pointEnd2.y);
				} else {
					pointEnd2 = new Point(-1, -1);
				}

				currentStep = 1;
				totalSteps = numSteps1;

				// At least one step, so the divisions below never divide by zero.
				if (totalSteps < 1) {
					totalSteps = 1;
				}

				// Per-step offsets; from (0, 400) to (300, 100) in 10 steps, each step moves 30
				// right and 30 up.
				float diffX = pointEnd1.x - pointIni.x;
				float diffY = pointEnd1.y - pointIni.y;
				stepX = diffX / totalSteps;
				stepY = diffY / totalSteps;

				currentAnimation = 1;
				currentCard = 1;
				this.totalCardsToDeal = totalCardsToDeal;

				idCardReverse = 0;
				gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
				gameField.cardsReverse.get(idCardReverse).setVisible(true);

				if (speedFast) {
					sleepTime = 40;
				} else {
					sleepTime = 60;
				}

				// Set last: the flag is volatile, so once Refresco sees it true it also sees the
				// fields written before it.
				movingCardsDeal = true;
				this.continueWithAnimationCardsToTable = continueWithAnimationCardsToTable;
				this.continueWithNextPlayer = continueWithNextPlayer;

			}

			/**
			 * Animates one card from the dealer's deal position to the table, 80 dip from the left
			 * and halfway down the area above the board. continueWithNextPlayer keeps the value
			 * set by the preceding deal; from startBlock it is false, so the end step shows the
			 * table cards and starts the turn.
			 */
			private void startAnimationCardsToTable(int dealer) {
				pointIni = players.get(dealer).getPositionDealCards((int) gameField.controlBoard.getBoardHeight());

				numSteps1 = -1;
				numSteps2 = -1;

				int posY = (int) ((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);
				pointEnd1 = new Point(dip.getDipWidth(80), posY);
				numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);

				currentStep = 0;
				totalSteps = numSteps1;

				if (totalSteps < 1) {
					totalSteps = 1;
				}

				float diffX = pointEnd1.x - pointIni.x;
				float diffY = pointEnd1.y - pointIni.y;
				stepX = diffX / totalSteps;
				stepY = diffY / totalSteps;

				currentAnimation = 1;
				currentCard = 1;
				totalCardsToDeal = 1;

				idCardReverse = 0;
				gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
				gameField.cardsReverse.get(idCardReverse).setVisible(true);

				movingCardsDeal = true;
				this.continueWithAnimationCardsToTable = false;
			}

			/**
			 * Moves the selected table cards, the finished trick, to the given player's position;
			 * finishMoveStep2 uses it with step 3 as the follow-up.
			 */
			private void startAnimationMove1(int player, boolean continueWithFinishMoveStep2,
					boolean continueWithFinishMoveStep3) {
				cardsToMove = new ArrayList<CardInfo>();

				cardsToMove.clear();

				// Copy the cards selected from table

				for (CardInfo cardInfo : table.getCardInfo()) {
					if (gameField.cards.get(cardInfo.getNumber()).isSelected()) {
						cardsToMove.add(cardInfo);
					}
				}

				if (cardsToMove.size() > 0) {
					currentCardInMovement = 0;

					int iniX = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
					int iniY = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
					pointIni = new Point(iniX, iniY);
					pointEnd1 = new Point((int) gameField.players.get(player).getX(),
							(int) gameField.players.get(player).getY());
					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;

					if (pointEnd1.x != -1 && pointEnd1.y != -1) {

						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);

						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;

						sleepTime = 120;
						movingCards = true;

					}
				}
			}

			/**
			 * Moves the current player's selected cards to the table, by default to the screen's
			 * middle plus one card width, at half the height above the board; a forced end or
			 * start replaces these, and a forced start also moves the card there first.
			 * opponentMove passes a start of (0, 0).
			 */
			private void startAnimationMove2(Point forcePointEnd, Point forcePointStart,
					boolean continueWithFinishMoveStep2, boolean continueWithFinishMoveStep3) {
				cardsToMove = new ArrayList<CardInfo>();

				cardsToMove.clear();

				// Copy the selected cards of the current player

				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
					if (gameField.cards.get(cardInfo.getNumber()).isSelected()) {
						cardsToMove.add(cardInfo);
						gameField.cards.get(cardInfo.getNumber()).setVisible(true);
					}
				}

				if (cardsToMove.size() > 0) {
					currentCardInMovement = 0;

					int iniX = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
					int iniY = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
					pointIni = new Point(iniX, iniY);
					pointEnd1 = new Point(-1, -1);

					int endX = dip.getScreenWidth() / 2 + (int) gameField.cards.get(0).getControlWidth();
					int endY = (int) ((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);

					pointEnd1.set(endX, endY);

					// (-1, -1) means no forced point.
					if (forcePointEnd.x != -1 || forcePointEnd.y != -1) {
						pointEnd1.set(forcePointEnd.x, forcePointEnd.y);
					}

					if (forcePointStart.x != -1 || forcePointStart.y != -1) {
						pointIni.set(forcePointStart.x, forcePointStart.y);
						gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setX(pointIni.x);
						gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setY(pointIni.y);
					}

					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;

					if (pointEnd1.x != -1 && pointEnd1.y != -1) {

						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);

						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;

						sleepTime = 120;
						movingCards = true;

					}
				}
			}

			/**
			 * Advances the moving cards one step, two at a time: the current card and the one
			 * after it. When a pair has arrived, the next pair starts from its own position; when
			 * none is left, the animation ends and the chosen next step is posted to the UI
			 * thread.
			 */
			private void moveCards() {

				if (currentStep <= totalSteps) {
					float nextPosX = gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX()
							+ stepX;
					float nextPosY = gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY()
							+ stepY;

					gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setXY(nextPosX, nextPosY);

					if (currentCardInMovement + 1 < cardsToMove.size()) {
						nextPosX = gameField.cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getX()
								+ stepX;
						nextPosY = gameField.cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getY()
								+ stepY;

						gameField.cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).setXY(nextPosX,
								nextPosY);
					}

				} else {
					currentCardInMovement = currentCardInMovement + 2;
					if (currentCardInMovement < cardsToMove.size()) {
						int iniX = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
						int iniY = (int) gameField.cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
						pointIni = new Point(iniX, iniY);

						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);

						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;
						movingCards = true;
					}

					else {
						movingCards = false;

						// The next step is game logic, so it runs on the UI thread, with the flags of
						// the animation that has just ended.
						final boolean continueWithFinishMoveStep2 = this.continueWithFinishMoveStep2;
						final boolean continueWithFinishMoveStep3 = this.continueWithFinishMoveStep3;
						gameField.post(new Runnable() {
							public void run() {
						if (continueWithFinishMoveStep2) {
							finishMoveStep2();
						} else if (continueWithFinishMoveStep3) {
							finishMoveStep3();
						}
							}
						});

					}
				}

				currentStep++;
			}

			/**
			 * Advances the face-down sprite one step. At the end of a leg it plays the deal sound
			 * and counts the card; if another leg remains, it starts the next sprite at pointIni
			 * toward the first or second player. After the last leg it hides the sprites and posts
			 * the next step. With totalCardsToDeal 1 there are two legs: sprite 0 to the first
			 * player, sprite 1 to the second.
			 */
			private void moveCardsDeal() {

				if (currentStep <= totalSteps) {
					gameField.cardsReverse.get(idCardReverse).setX(gameField.cardsReverse.get(idCardReverse).getX() + stepX);
					gameField.cardsReverse.get(idCardReverse).setY(gameField.cardsReverse.get(idCardReverse).getY() + stepY);

				} else { // Finish this row

					if (sound)
						mpDealCard.start();

					if (currentCard < totalCardsToDeal) {
						currentCard++;

					} else { // Finished this animation
						currentAnimation++;
						currentCard = 1;
					}

					if (numSteps1 != -1 && currentAnimation == 1) {
						idCardReverse++;
						gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
						gameField.cardsReverse.get(idCardReverse).setVisible(true);
						currentStep = 0;
						totalSteps = numSteps1;

						if (totalSteps < 1) {
							totalSteps = 1;
						}

						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;

					} else if (numSteps2 != -1 && currentAnimation == 2) {
						idCardReverse++;
						gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
						gameField.cardsReverse.get(idCardReverse).setVisible(true);
						currentStep = 0;
						totalSteps = numSteps2;

						if (totalSteps < 1) {
							totalSteps = 1;
						}

						float diffX = pointEnd2.x - pointIni.x;
						float diffY = pointEnd2.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;

					} else {

						movingCardsDeal = false;
						for (ControlObject cardReverse : cardsReverse) {
							cardReverse.setVisible(false);
						}

						// The next step runs on the UI thread: the table-card animation after an
						// opening deal, nextPlayer after a deal that follows a trick, otherwise
						// showing the table cards and the turn.
						final boolean continueWithAnimationCardsToTable = this.continueWithAnimationCardsToTable;
						final boolean continueWithNextPlayer = this.continueWithNextPlayer;
						gameField.post(new Runnable() {
							public void run() {
						if (continueWithAnimationCardsToTable) {
							startAnimationCardsToTable(gameField.dealer);
						} else if (continueWithNextPlayer) {
							nextPlayer();
						} else {
							setCardsOnTableVisible();
							showsPlayerTurn();
						}
							}
						});

					}

				}

				currentStep++;
			}

			/**
			 * Steps of 20 dip along the straight line between the points: the plain difference
			 * when the points share a row or column, the Pythagorean distance otherwise, cut to an
			 * int before dividing. Example: 300 across and 400 down is 500; if
			 * dip.getDipHeight(20) is 40, that gives 12 steps. Equal points give 0.
			 */
			private int calcNumSteps(float iniX, float iniY, float endX, float endY) {

				float distance = 0;
				int numberSteps;
				float catetoX;
				float catetoY;

				if (iniY == endY) {
					distance = Math.abs(endX - iniX);
				}

				if (iniX == endX) {
					distance = Math.abs(endY - iniY);
				}

				if (distance != 0) {
					numberSteps = (int) distance / dip.getDipHeight(20);
				} else {
					catetoX = Math.abs(endX - iniX);
					catetoY = Math.abs(endY - iniY);
					distance = (int) (distance + ((float) Math.sqrt(catetoX * catetoX + catetoY * catetoY)));
					numberSteps = (int) distance / dip.getDipHeight(20);
				}

				return numberSteps;

			}

		}

	}

	// Here is the place to release resources such as mediaplayer,
	// bitmaps/cursors, animations and sound

	protected void releaseResources() {
		// Pauses Refresco, frees the bitmaps of every control, card, sprite and player, releases
		// the media players and sets them to null, asks for a garbage collection and finishes the
		// activity; any exception is logged so closing goes on.
		try {
			gameField.refresh.pauseGame();

			gameField.controlBoard.releaseBitmap();
			gameField.dealerChip.releaseBitmap();
			gameField.deck.releaseBitmap();
			gameField.panelInfo.releaseBitmap();
			gameField.panelTurno.releaseBitmap();
			gameField.table.releaseBitmap();
			for (int i = 0; i < gameField.cards.size(); i++) {
				gameField.cards.get(i).releaseBitmap();
			}

			for (int i = 0; i < gameField.cardsReverse.size(); i++) {
				gameField.cardsReverse.get(i).releaseBitmap();
			}

			for (int i = 0; i < gameField.players.size(); i++) {
				gameField.players.get(i).releaseBitmap();
			}

			if (gameField.mpDealCard != null) {
				if (gameField.mpDealCard.isPlaying()) {
					gameField.mpDealCard.stop();
				}
				gameField.mpDealCard.release();
				gameField.mpDealCard = null;
			}

			if (gameField.mpTouch != null) {
				if (gameField.mpTouch.isPlaying()) {
					gameField.mpTouch.stop();
				}
				gameField.mpTouch.release();
				gameField.mpTouch = null;
			}
			if (gameField.mpShuffleCards != null) {
				gameField.mpShuffleCards.release();
				gameField.mpShuffleCards = null;
			}
			// This will call to the garbage collector
			Runtime.getRuntime().gc();

			finish();

		} catch (Exception e) {
			e.printStackTrace();		}

	}

	/**
	 * Blocking call that records this user's start at the table; true only when the reply's
	 * success is "1".
	 */
	private boolean registerBegin(int userId, int tableId){
		JSONObject json;
		boolean result;
	
		UserFunctions userFunction = new UserFunctions();
		json = userFunction.registerBegin(String.valueOf(userId), String.valueOf(tableId));
	
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				
				String res = json.getString(KEY_SUCCESS);
	
				if(Integer.parseInt(res) == 1){
					result = true;
				}
				else
					result = false;
	
			} else {
				result = false;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
	
		return result;
	}

	/**
	 * Sends "1","0" for a win and "0","1" for a loss, in that order, on a background task.
	 */
	private void registerStatistics(int yourPoints, boolean youWin) {
		String win;
		String lost;
		if (youWin) {
			win = "1";
			lost = "0";
		} else {
			win = "0";
			lost = "1";
		}
		
		AsyncRegisterResult arr = new AsyncRegisterResult();
		arr.execute(String.valueOf(win), String.valueOf(lost));
	}
	
	/**
	 * Blocking call that records a result for this user; true only when success is "1".
	 */
	private boolean registerResult(int userId, String win, String lost){
		JSONObject json;
		boolean result;
	
		UserFunctions userFunction = new UserFunctions();
		json = userFunction.registerResult(String.valueOf(userId), win, lost);
	
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				
				String res = json.getString(KEY_SUCCESS);
	
				if(Integer.parseInt(res) == 1){
					result = true;
				}
				else
					result = false;
	
			} else {
				result = false;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
	
		return result;
	}

	
	/**
	 * Server side only: picks the dealer and starts the first block.
	 */
	private void beginGame(){
		
		gameField.startGame();
		
	}
	
	
	/**
	 * The content is the card number; for example, player 1 playing card 23 sends "11723".
	 */
	private void sendMoveOnline(int cardNumber) {
		sendMessageOnline(yourPlayerId, MESSAGE_TYPE_MOVE, String.valueOf(cardNumber), FIELD_TO_WRITE_MESAGGE,false);
	}

	/**
	 * Sends the number of the card put in the muestra's place.
	 */
	private void sendChangeMuestraOnline(int cardNumber) {
		sendMessageOnline(yourPlayerId, MESSAGE_TYPE_CHANGEMUESTRA, String.valueOf(cardNumber), FIELD_TO_WRITE_CHANGE,false);
	}

	/**
	 * Palo digit followed by the points: palo 3 with 40 gives "340", and "119340" with player 1's
	 * header.
	 */
	private void sendSingOnline(int palo, int valor) {

		sendMessageOnline(yourPlayerId, MESSAGE_TYPE_SING, String.valueOf(palo) + String.valueOf(valor),
				FIELD_TO_WRITE_SING,false);

	}

	private void sendSingTuteOnline() {
		sendMessageOnline(yourPlayerId, MESSAGE_TYPE_SINGTUTE, "tute", FIELD_TO_WRITE_SING,false);
	}

	/**
	 * Puts the id digit and type before the content and queues it in Refresco; empty content
	 * queues nothing.
	 */
	private void sendMessageOnline(int idPlayer, int messageTypeConstant, String message, String fieldToWrite,boolean forceSendNow) {

		String fullMessage;

		if (message.length() > 0) {
			fullMessage = String.valueOf(idPlayer) + String.valueOf(messageTypeConstant) + message;
			gameField.refresh.startWritting(fullMessage, fieldToWrite, "", "", forceSendNow);
		}

	}

	/**
	 * Also resets the unread counter, since a new chat is about to be written.
	 */
	private void sendChatOnline(int idPlayer, int messageTypeConstant, String message) {

		String fullMessage;

		if (message.length() > 0) {
			countTimesOpponentDoesntRead = 0;
		
			fullMessage = String.valueOf(idPlayer) + String.valueOf(messageTypeConstant) + message;
			gameField.refresh.startWrittingChat(fullMessage);
		}

	}

	/**
	 * Builds both messages for one request; an empty part stays empty, with no header, so write
	 * sends only the first field.
	 */
	private void sendTwoMessagesOnline(int idPlayer, int messageTypeConstant1, String message1, String fieldToWrite1,
			int messageTypeConstant2, String message2, String fieldToWrite2) {

		String fullMessage1;
		String fullMessage2;

		if (message1.length() > 0) {
			fullMessage1 = String.valueOf(idPlayer) + String.valueOf(messageTypeConstant1) + message1;
		} else {
			fullMessage1 = message1;
		}

		if (message2.length() > 0) {
			fullMessage2 = String.valueOf(idPlayer) + String.valueOf(messageTypeConstant2) + message2;
		} else {
			fullMessage2 = message2;
		}

		gameField.refresh.startWritting(fullMessage1, fieldToWrite1, fullMessage2, fieldToWrite2, false);
	}

	/**
	 * Card numbers from the network must index gameField.cards; player numbers must index players.
	 */
	private boolean isValidCardNumber(int cardNumber) {
		return cardNumber >= 0 && cardNumber < gameField.cards.size();
	}

	private boolean isValidPlayerNumber(int playerNumber) {
		return playerNumber >= 0 && playerNumber < gameField.players.size();
	}

	/**
	 * Applies the fields of one read reply in a fixed order: baraja first, so the deck order is
	 * set before a START_GAME or START_BLOCK in mensaje deals; then mensaje, unless it repeats
	 * lastMessageRead; then cambio, cante and chat. A non-empty chatEnviado counts toward
	 * disconnection and an empty one resets the count. Returns true when any field was applied; a
	 * missing key throws JSONException and skips the remaining fields.
	 */
	private boolean preProcessMessageOnline(JSONObject jsonMessage){
		boolean result;
		String thisMessage;
		result = false;
		try {
			thisMessage = jsonMessage.getString(KEY_MESSAGE_BARAJA);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				processMessageOnline(thisMessage);
				result = true;
			}

			thisMessage = jsonMessage.getString(KEY_MESSAGE_MENSAJE);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				if (!thisMessage.equals(lastMessageRead)){
					processMessageOnline(thisMessage);
					lastMessageRead = thisMessage;
					result = true;
					gameField.players.get(opponentPlayerId).setConnected(true);
				}
			}

			thisMessage = jsonMessage.getString(KEY_MESSAGE_CAMBIO);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				processMessageOnline(thisMessage);
				result = true;
				gameField.players.get(opponentPlayerId).setConnected(true);
			}

			thisMessage = jsonMessage.getString(KEY_MESSAGE_CANTE);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				processMessageOnline(thisMessage);
				result = true;
				gameField.players.get(opponentPlayerId).setConnected(true);
			}

			thisMessage = jsonMessage.getString(KEY_MESSAGE_CHATRECIBIDO);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				processMessageOnline(thisMessage);
				result = true;
				gameField.players.get(opponentPlayerId).setConnected(true);
			}
			thisMessage = jsonMessage.getString(KEY_MESSAGE_CHATENVIADO);
			if (thisMessage.length() > 0 && thisMessage != "null") {
				
				countTimesOpponentDoesntRead++;
				
				if (countTimesOpponentDoesntRead > MAX_TIMES_OPPONENT_WITHOUT_READING){
					gameField.players.get(opponentPlayerId).setConnected(false);
				}
				
			}
			else{
				gameField.players.get(opponentPlayerId).setConnected(true);
				countTimesOpponentDoesntRead = 0;
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Parses one message and applies it to gameField. Known types with bad content are dropped:
	 * card or player numbers outside the lists, sings outside palo 1 to 4 or other than 20 and 40,
	 * and payloads too short to hold their digits.
	 */
	private void processMessageOnline(String messageText){

		String strMessage;

		int typeMessage;

		String strNumCards;
		String strDealer;
		String strCurPlayer;
		String oppName;

		ArrayList<Integer> auxCardsOrder;

		// Message layout: player id (1 digit), message type (2 digits), content
		if (messageText.length() < 3) {
			return;
		}
		Integer.parseInt(messageText.substring(0, 1));
		// Example: "11723" gives type 17 and content "23", a move of card 23.
		typeMessage = Integer.parseInt(messageText.substring(1, 3));
		strMessage = messageText.substring(3);

		switch (typeMessage) {

			case MESSAGE_TYPE_OPPONENT_HAS_GONE:

				gameField.showMessageFromSystem(strMessage,true);
			
				break;
	
		case MESSAGE_TYPE_DECK:
			auxCardsOrder = new ArrayList<Integer>();

			// One bad number drops the whole order and leaves the deck unchanged.
			String[] strCardsOrder = strMessage.split(",");
			for (int i = 0; i < strCardsOrder.length; i++) {
				int cardOrder = Integer.parseInt(strCardsOrder[i].toString());
				if (!isValidCardNumber(cardOrder)) {
					return;
				}
				auxCardsOrder.add(new Integer(cardOrder));
			}
			// The received order is set on the deck and reinit is called before any deal uses it.
			gameField.deck.setCardsOrder(auxCardsOrder);

			gameField.deck.reinit();

			break;

		case MESSAGE_TYPE_NAME:
			
			// The server learns the client's name and places the players again.
			gameField.players.get(opponentPlayerId).setName(strMessage);
			gameField.setPositionPlayers();

			break;

		case MESSAGE_TYPE_MOVE:
			int cardMoved = Integer.parseInt(strMessage);
			if (isValidCardNumber(cardMoved)) {
				gameField.opponentMove(cardMoved);
			}
			break;

		case MESSAGE_TYPE_CHANGEMUESTRA:
			int cardChanged = Integer.parseInt(strMessage);
			if (isValidCardNumber(cardChanged)) {
				gameField.opponentChangeMuestra(cardChanged);
			}

			break;

		case MESSAGE_TYPE_SING:
			String strPalo;
			String strPoints;

			if (strMessage.length() < 2) {
				break;
			}
			strPalo = strMessage.substring(0, 1);
			strPoints = strMessage.substring(1);
			int paloSung = Integer.parseInt(strPalo);
			int pointsSung = Integer.parseInt(strPoints);
			if (paloSung >= 1 && paloSung <= 4 && (pointsSung == 20 || pointsSung == 40)) {
				gameField.singOpponent(paloSung, pointsSung, false);
			}
			break;

		case MESSAGE_TYPE_SINGTUTE:
			gameField.singOpponent(-1, -1, true);
			break;

		case MESSAGE_TYPE_CHAT:
			gameField.showChatMessageFromOpponent(strMessage);
			break;
		
		case MESSAGE_TYPE_START_GAME:
			
			if (strMessage.length() < 3) {
				break;
			}
			// Example: "610N" gives 6 cards, dealer 1, current player 0 and the name "N".
			strNumCards = strMessage.substring(0, 1);
			strDealer = strMessage.substring(1, 2);
			strCurPlayer = strMessage.substring(2, 3);
			oppName = strMessage.substring(3);
			
			if (!isValidPlayerNumber(Integer.parseInt(strDealer))
					|| !isValidPlayerNumber(Integer.parseInt(strCurPlayer))) {
				break;
			}
			
			// The client takes the server's card count, dealer and first player, then starts the
			// block with the deck order set by the baraja field of the same reply, and removes the
			// table entry in the background.
			gameField.numberOfCards = Integer.parseInt(strNumCards);
			gameField.setDealer(Integer.parseInt(strDealer));
			gameField.setCurrentPlayer(Integer.parseInt(strCurPlayer));
			gameField.players.get(opponentPlayerId).setName(oppName);
			
			gameField.setPositionPlayers();
			gameField.startBlock(true);
			
			AsyncDeleteTable adt = new AsyncDeleteTable();
			adt.execute();
			
			break;
			
		case MESSAGE_TYPE_START_BLOCK:
			
			if (strMessage.length() < 2) {
				break;
			}
			// Example: "01" gives dealer 0 and current player 1.
			strDealer = strMessage.substring(0, 1);
			strCurPlayer = strMessage.substring(1, 2);
			
			if (!isValidPlayerNumber(Integer.parseInt(strDealer))
					|| !isValidPlayerNumber(Integer.parseInt(strCurPlayer))) {
				break;
			}
						
			gameField.setDealer(Integer.parseInt(strDealer));
			gameField.setCurrentPlayer(Integer.parseInt(strCurPlayer));
						
			gameField.startBlock(false);
			
			break;

		default:
			break;
	
		}		
	}
	
}
