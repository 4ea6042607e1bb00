/*
 * Runs a two-player trick-taking card game between two Android devices over Bluetooth, one started
 * in server mode (player index 1) and one as client (player index 0). The inner GameField view
 * holds the game state, lays out and draws the cards, and turns touches into moves; its Refresco
 * runnable steps the deal and move animations on a background thread and posts the next game step
 * back to the UI thread when an animation ends. Each local action changes local state and is sent
 * as a text message made of player id, two-digit type and body; mHandler receives the peer's
 * messages on the UI thread and readMessageBluetoothParts applies them to the same state. The
 * server shuffles, picks the dealer and orders the client to start each block, and both devices
 * then deal the same way from the transmitted deck order.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

/**
 * Activity that owns the Bluetooth session, the game view and the Sing and Summary sub-screens;
 * onCreate reads every setting from the launching intent's extras, and onActivityResult is the
 * single entry point for the results of all four sub-activities.
 */
public class GameBT extends Activity {
	/**
	 * The one game view; besides drawing, it is read and changed directly by the message reader
	 * and by onActivityResult, which reach into its players, panels and flags.
	 */
	protected GameField gameField;
	/**
	 * Chosen from the "animationSpeed" extra, where 1 means fast; Refresco uses it to pick 40 ms
	 * frames instead of 60 ms (dealing) or 80 ms (moving cards).
	 */
	private boolean speedFast = true;
	/**
	 * Passed to the Summary screen; on the client it is replaced by the value the server sends in
	 * a POINTSTOWIN message.
	 */
	private int pointsToWin;
	/**
	 * Client is 0 and server is 1; the id indexes gameField.players, prefixes every outgoing
	 * message and decides whose hand is laid out at the bottom.
	 */
	private int yourPlayerId;
	private int opponentPlayerId;
	/**
	 * Both flags come from the intent; sound gates every MediaPlayer start, vibration the 50 ms
	 * buzz when a card is picked up.
	 */
	private boolean sound;
	private boolean vibration;
	/**
	 * player1Name belongs to player index 0 and player2Name to index 1, whichever device is local.
	 */
	private String player1Name;
	private String player2Name;
	private AdView adView;
	private Dip dip;
	/**
	 * Taken from the "server" extra; the server alone shuffles, advances the dealer after a
	 * summary and sends the start orders, while the client follows them.
	 */
	private boolean serverMode;
	private Vibrator vibratorService;

	/**
	 * Both default to 1 and must be set before GameField is constructed, because its constructor
	 * picks the deck and card-back drawables from them.
	 */
	private int cardDesign;
	private int deckDesign;

	/**
	 * Result codes returned by the Summary activity for the REQUEST_SHOW_SUMMARY request.
	 */
	private static final int RESULT_CONTINUE_GAME = 1;
	private static final int RESULT_FINISH_GAME = 2;

	// Activity requests
	private static final int REQUEST_SHOW_SUMMARY = 1;
	/**
	 * Request codes share one onActivityResult dispatch with the Bluetooth request codes below, so
	 * all of them must stay distinct (1, 2, 11, 12, 69).
	 */
	private static final int REQUEST_SING = 2;

	// Sing request types
	private static final int RESULT_SING_OROS = 1;
	/**
	 * The Sing screen's result codes 1 to 4 equal the suit numbers compared with paloMuestra,
	 * which is why onActivityResult can pass resultCode straight to showPlayersSing as the suit.
	 */
	private static final int RESULT_SING_ESPADAS = 2;
	private static final int RESULT_SING_COPAS = 3;
	private static final int RESULT_SING_BASTOS = 4;
	private static final int RESULT_SING_TUTE_CABALLOS = 5;
	private static final int RESULT_SING_TUTE_REYES = 6;

    private Display display;
	
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 11;
    /**
     * Request codes for the device list and the system Bluetooth prompts; REQUEST_ENABLE_BT
     * returns through onActivityResult and either sets up the service or leaves the game.
     */
    public static final int REQUEST_DISCOVERABILITY = 12;
    public static final int REQUEST_ENABLE_BT = 69;
    
    // Message types sent from the BluetoothCommService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * The what values mHandler switches on; READ carries the byte count in arg1 and the buffer in
     * obj, STATE_CHANGE carries the new state in arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_PLAYER_NAME = 6;

    // Bluetooth Commands Messages
    public static final String MESSAGE_ORDER_START_GAME = "startgame";
    /**
     * Bodies of MESSAGE_TYPE_ORDER messages; the reader compares them ignoring case.
     */
    public static final String MESSAGE_ORDER_START_BLOCK = "startblock";
    public static final String MESSAGE_ORDER_SHOWSTARTBUTTON = "showstartbutton";
    public static final String MESSAGE_ORDER_HIDECONTROLS = "hidecontrols";
    
    /**
     * Every type code has two digits (10 to 20) because readMessageBluetoothParts reads the type
     * from characters 1 and 2 of each message; a one-digit code would shift the body by a
     * character.
     */
    public static final int MESSAGE_TYPE_DECK = 12;
    public static final int MESSAGE_TYPE_CURRENTPLAYER = 16;
    public static final int MESSAGE_TYPE_DEALER = 15;
    public static final int MESSAGE_TYPE_NAME = 10;
    public static final int MESSAGE_TYPE_ORDER = 11;
    public static final int MESSAGE_TYPE_NUMBEROFCARDS = 13;
    public static final int MESSAGE_TYPE_POINTSTOWIN = 14;
    public static final int MESSAGE_TYPE_MOVE = 17;
    public static final int MESSAGE_TYPE_CHANGEMUESTRA = 18;
    public static final int MESSAGE_TYPE_SING = 19;
    public static final int MESSAGE_TYPE_SINGTUTE = 20;

    // Key names received from the BluetoothCommService Handler
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle key under which a MESSAGE_TOAST message carries its text.
     */
    public static final String TOAST = "toast";

    /**
     * Discoverable duration passed with ACTION_REQUEST_DISCOVERABLE, which the platform reads as
     * seconds, so 300 is five minutes.
     */
    public static final int TIME_BLUETOOTH_ENABLED = 300;
    
	// List of the messages exchanged
	private ArrayList<String> mCommArrayList;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the communication services
	private BluetoothCommService mCommService = null;
	/**
	 * Address of the device picked in DeviceListActivity, set only on the client before it
	 * connects.
	 */
	private String address;
	
    // The Handler that gets information back from the BluetoothCommService
    private final Handler mHandler = new Handler() {
        // The Handler is created with the activity's fields on the main thread, so this runs on
        // the UI thread and may touch the views and gameField directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // Each side sends SHOWSTARTBUTTON once the link is up; only the server acts on the
                // received order, so the start button appears on the server when the client
                // connects.
                case BluetoothCommService.STATE_CONNECTED:
                    // The message log is cleared on every new connection, so it only holds the
                    // current session.
                    mCommArrayList.clear();
                    sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_ORDER, GameBT.MESSAGE_ORDER_SHOWSTARTBUTTON);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                // Outgoing messages are logged with a "Me: " prefix; incoming ones below are
                // logged as received.
                mCommArrayList.add("Me: " + writeMessage);
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first arg1 bytes of the buffer hold the message; the rest of the array
                // may contain older data.
                String readMessage = new String(readBuf, 0, msg.arg1);
                mCommArrayList.add(readMessage);
            	readMessageBluetooth(readMessage);
            	System.out.println("READING MESSAGE: " + readMessage);
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

	
	
	/**
	 * Order matters here: settings and designs are read first because the GameField constructor
	 * uses them, the Bluetooth adapter is looked up before onStart calls bluetoothEnable, and the
	 * layout must be set before findViewById can find the buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setup volume control with music streaming
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// No title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The extras bundle is expected to be present; every game setting comes from it.
		Intent myIntent = getIntent();
		Bundle myBundle = myIntent.getExtras();

		vibration = myBundle.getBoolean("vibration");
		sound = myBundle.getBoolean("sound");
		int numberOfPlayers = myBundle.getInt("numberOfPlayers");
		pointsToWin = myBundle.getInt("pointsToWin");
		int numberOfCards = myBundle.getInt("numberOfCards");
		player1Name = myBundle.getString("player1Name");
		player2Name = myBundle.getString("player2Name");
		serverMode = myBundle.getBoolean("server");
		// Player ids are fixed by role, so both devices agree that the client is index 0 and the
		// server index 1 without exchanging them.
		if (!serverMode) {
			yourPlayerId = 0;
			opponentPlayerId = 1;
		} else {
			yourPlayerId = 1;
			opponentPlayerId = 0;
		}
		
		cardDesign = myBundle.getInt("cardDesign", 1);
		deckDesign = myBundle.getInt("deckDesign", 1);
		// Any value other than 1 selects the slow animation timings.
		speedFast = (myBundle.getInt("animationSpeed", 1) == 1)? true:false;

		display = getWindowManager().getDefaultDisplay();
		// Dip takes the screen height first, then the width; every layout size in GameField is
		// derived from it.
		dip = new Dip(display.getHeight(), display.getWidth());
		
		// If no adapter exists this shows a toast and calls finish(), which does not return from
		// onCreate, so the remaining setup still runs.
		bluetoothInit();
		
		vibratorService = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		// Get root view from XML
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated layout supplies the buttons and labels; the game view is added beneath
        // them.
        ViewGroup dlgView = (ViewGroup)factory.inflate(R.layout.gamefield, null);	        
		
		// Load the juego view

		gameField = new GameField(this, dip, numberOfPlayers, player1Name, player2Name, numberOfCards);
		// Index 0 puts the game view first among the children, so it is drawn below the layout's
		// buttons and labels.
		dlgView.addView(gameField, 0);
		setContentView(dlgView);
		
		// Add AdMob
	    adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	    // The banner is added to mainLayOut on top of the game view; onActivityResult loads a new
	    // ad after each summary when the game continues.
	    adView.setGravity(Gravity.TOP);
	    FrameLayout flayout = (FrameLayout)this.findViewById(R.id.mainLayOut);
	    flayout.addView(adView);
	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	    
		// Find BT Button
    	Button btnFind = (Button) findViewById(R.id.btnFind);
    	// The same button has two roles: on the server it asks for discoverability, on the client
    	// it opens the device list; the server also hides the info labels.
    	if (serverMode) {
        	btnFind.setText(getResources().getString(R.string.clickheretoactivatebluetooth));
        	hideLabels();
		} else {
	    	btnFind.setText(getResources().getString(R.string.clickheretofinddevices));
		}
		btnFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnFind_click();
			}
		});
		
		// Start Button
    	Button btnStart = (Button) findViewById(R.id.btnStart);
    	// Starting the game is the server's task; this button is made visible by showStartButton
    	// once the client's SHOWSTARTBUTTON order arrives.
    	btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				beginGame();
			}
		});
	}

	/**
	 * If Bluetooth is already on and no service exists yet, bluetoothEnable sets the service up
	 * directly; otherwise setup waits for the REQUEST_ENABLE_BT result.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        // Se o BT não está ativo, solicita para ativá-lo
        // bluetoothSetupCommunications() será chamado durante onActivityResult
        bluetoothEnable();
	}
	
	/**
	 * State 0 is the service's idle state, so start() runs only once and not on every resume.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (mCommService != null) {
            // Only if the state is none (0), do we know that we haven't
            // started already
            if (mCommService.getState() == 0) {
                // Start the Bluetooth communication services
                mCommService.start();
            }
        }
    }

	/**
	 * Dispatches on the request code: summary results continue or end the match, sing results
	 * score a sing and tell the peer, and the Bluetooth results connect or set up the service.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		// Summary result handling: RESULT_FINISH_GAME ends the activity; RESULT_CONTINUE_GAME
		// starts a new block.
		if (requestCode == GameBT.REQUEST_SHOW_SUMMARY)
		{
			if (resultCode == GameBT.RESULT_FINISH_GAME) {
				finishGame();
			} else if (resultCode == GameBT.RESULT_CONTINUE_GAME) {
				// Only the server advances the dealer and starts the block; startBlock sends the
				// new deck and a START_BLOCK order, and the client starts its own block when that
				// order arrives.
				if (serverMode) {
					gameField.nextDealer();
					gameField.startBlock(false);
				}
				adView.loadAd(new AdRequest());
			}
		} else if (requestCode == GameBT.REQUEST_SING) {
			// A suit sing is worth 40 when the suit is paloMuestra and 20 otherwise; it is stored
			// on the current player, added to the hand points and sent to the peer.
			int pointsSing = 0;
			if (resultCode == GameBT.RESULT_SING_OROS) {
				if (gameField.paloMuestra == 1) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}
				gameField.players.get(gameField.currentPlayer).setSingOros(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				// The message body is the suit digit followed by the points, so oros in the trump
				// suit sent from the server becomes "119140": id 1, type 19, suit 1, 40 points.
				sendSingBT(1, pointsSing);
			} else if (resultCode == GameBT.RESULT_SING_ESPADAS) {
				if (gameField.paloMuestra == 2) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}
				gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingBT(2, pointsSing);
			} else if (resultCode == GameBT.RESULT_SING_COPAS) {
				if (gameField.paloMuestra == 3) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}
				gameField.players.get(gameField.currentPlayer).setSingCopas(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingBT(3, pointsSing);
			} else if (resultCode == GameBT.RESULT_SING_BASTOS) {
				if (gameField.paloMuestra == 4) {
					pointsSing = 40;
				} else {
					pointsSing = 20;
				}
				gameField.players.get(gameField.currentPlayer).setSingBastos(pointsSing);
				gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				sendSingBT(4, pointsSing);
			} else if (resultCode == GameBT.RESULT_SING_TUTE_CABALLOS || resultCode == GameBT.RESULT_SING_TUTE_REYES) {
				// A tute adds 4 directly to the match total rather than to the hand points, and
				// marks the player so checkIfPlayerCanSing offers no further sings.
				int newTotalPoints = gameField.players.get(gameField.currentPlayer).getTotalPoints();
				newTotalPoints = newTotalPoints + 4;
				gameField.players.get(gameField.currentPlayer).setTotalPoints(newTotalPoints);
				gameField.players.get(gameField.currentPlayer).setSingTute(true);
				gameField.panelInfo.showPlayerSingTute(gameField.players.get(gameField.currentPlayer).getName());
				sendSingTuteBT();
			}
			// pointsSing stays 0 for a tute or a cancelled Sing screen, so the sing panel and the
			// one-sing-per-turn flag apply only to suit sings; nextPlayer clears the flag.
			if (pointsSing > 0) {
				gameField.panelInfo.showPlayersSing(gameField.players.get(gameField.currentPlayer).getName(), resultCode, pointsSing, false);
				gameField.playerHasJustSung = true;
			}
		/** ******** BLUETOOTH CODE ******** **/
		} else if (requestCode == REQUEST_CONNECT_DEVICE) {
            // Only the client gets here; the chosen address is turned into a device and the
            // service connects to it, after which the STATE_CONNECTED message starts the
            // handshake.
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mCommService.connect(device);
            }
		/** ******** BLUETOOTH CODE ******** **/
	    } else if (requestCode == REQUEST_ENABLE_BT) {
	        // When the request to enable Bluetooth returns
	        if (resultCode == Activity.RESULT_OK) {
	            // Creating the service here, after the user enabled Bluetooth, is what lets
	            // onResume start it.
	            bluetoothSetupCommunications();

	        } else {
	            // Without Bluetooth the game cannot be played, so the activity ends.
	            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	            finishGame();
	        }
		}
	}

	/**
	 * Asks for confirmation before leaving; the negative button has no listener, so "no" only
	 * dismisses the dialog.
	 */
	public void onBackPressed() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setMessage(getResources().getString(R.string.doyouwanttoquitthegame));
        alert.setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
        	public void onClick (DialogInterface dialog, int whichButton) {
        		finishGame();
        	}
        });
		alert.setNegativeButton(getResources().getString(R.string.no), null);
        alert.show();
    }

	/**
	 * Each value is the points available for that sing, 0 meaning it is not offered; the Sing
	 * screen answers with one of the RESULT_SING_* codes through REQUEST_SING.
	 */
	private void showSingScreen(int valueSingOros, int valueSingEspadas, int valueSingCopas, int valueSingBastos, int singTuteCaballos, int singTuteReyes) {
		Intent myIntent = new Intent(this, Sing.class);
		myIntent.putExtra("valueSingOros", valueSingOros);
		myIntent.putExtra("valueSingEspadas", valueSingEspadas);
		myIntent.putExtra("valueSingCopas", valueSingCopas);
		myIntent.putExtra("valueSingBastos", valueSingBastos);
		myIntent.putExtra("singTuteCaballos", singTuteCaballos);
		myIntent.putExtra("singTuteReyes", singTuteReyes);
		startActivityForResult(myIntent, REQUEST_SING);
	}

	/**
	 * Each device computes this from its own copy of the state. A player's hand sum is card points
	 * plus monte plus the four sung values; the higher sum earns 1 match point, or 2 when above
	 * 100. Example: 70 card points, 10 monte and a 40 sing give 120 against 60, so player 0 gets
	 * 2.
	 */
	private void showSummary() {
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
		
		Intent myIntent = new Intent(this, Summary.class);
		myIntent.putExtra("pointsToWin", pointsToWin);
		myIntent.putExtra("p1SingOros", p1SingOros);
		myIntent.putExtra("p2SingOros", p2SingOros);
		myIntent.putExtra("p1SingCopas", p1SingCopas);
		myIntent.putExtra("p2SingCopas", p2SingCopas);
		myIntent.putExtra("p1SingEspadas", p1SingEspadas);
		myIntent.putExtra("p2SingEspadas", p2SingEspadas);
		myIntent.putExtra("p1SingBastos", p1SingBastos);
		myIntent.putExtra("p2SingBastos", p2SingBastos);
		myIntent.putExtra("p1Monte", p1Monte);
		myIntent.putExtra("p2Monte", p2Monte);
		myIntent.putExtra("p1Points", p1Points);
		myIntent.putExtra("p2Points", p2Points);

		// getPoints already holds only the card points, because summarizePointsAllPlayers
		// overwrote what incrPoints added for sings; the sings are added back here from their own
		// fields.
		int p1Sum = p1Points + p1Monte + p1SingOros + p1SingCopas + p1SingEspadas + p1SingBastos;
		int p2Sum = p2Points + p2Monte + p2SingOros + p2SingCopas + p2SingEspadas + p2SingBastos;
		
		// Both sums 0 awards nothing. A nonzero tie goes to the player with the larger monte, and
		// to player index 1 when the montes are equal.
		if (p1Sum == p2Sum) {
			if (p1Sum != 0) {
				if (p1Monte > p2Monte) {
					gameField.players.get(0).setTotalPoints(p1Total + 1);
				} else {
					gameField.players.get(1).setTotalPoints(p2Total + 1);				
				}
			}
		} else if (p1Sum > p2Sum) {
			int pointsToAdd = 1;
			if (p1Sum > 100) {
				pointsToAdd = 2;
			}
			gameField.players.get(0).setTotalPoints(p1Total + pointsToAdd);				
		} else {
			int pointsToAdd = 1;
			if (p2Sum > 100) {
				pointsToAdd = 2;
			}
			gameField.players.get(1).setTotalPoints(p2Total + pointsToAdd);				
		}
		
		// Totals are read again so the Summary screen shows them after this block's award.
		p1Total = gameField.players.get(0).getTotalPoints();
		p2Total = gameField.players.get(1).getTotalPoints();

		myIntent.putExtra("p1Sum", p1Sum);
		myIntent.putExtra("p2Sum", p2Sum);
		myIntent.putExtra("p1Total", p1Total);
		myIntent.putExtra("p2Total", p2Total);
		myIntent.putExtra("p1Name", gameField.players.get(0).getName());
		myIntent.putExtra("p2Name", gameField.players.get(1).getName());
		
		startActivityForResult(myIntent, REQUEST_SHOW_SUMMARY);
	}

	/**
	 * gameFinished stops the Refresco loop and onDraw; releaseResources then frees bitmaps and
	 * sounds and stops the Bluetooth service.
	 */
	public void finishGame() {
		gameField.gameFinished = true;		
		finish(); 
		releaseResources();
	}
	
	/**
	 * Stores a name received from the peer in the slot of the other side: the client's opponent is
	 * player index 1, the server's is index 0.
	 */
	private void saveEnemyPlayersName(String pName) {
		if (!serverMode) {
			player2Name = pName;
		} else {
			player1Name = pName;
		}
	}
	
	/**
	 * Game view holding hands, table, deck and turn state; the UI thread changes it through
	 * touches, handler messages and posted animation callbacks, while the Refresco thread moves
	 * card positions and requests redraws.
	 */
	private class GameField extends View {
		// The height and the width of the phone are calculated 
		private static final float WIDTH_TAPETE = 0.52f;
		private static final float HEIGHT_TAPETE = 0.27f;
		private static final float LEFT_PERCENT_TAPETE = 0.40f;
		private static final float TOP_PERCENT_TAPETE = 0.30f;

// So that the tapete is big if the screen is big and low if the screen is small
// is used as a reference the height by multiplying the % for the width too
// there are diferents devices whith diferents height/width rates,
// so I have to fit 1 of them (height or width)

		private final float WIDTH_CARD = 0.16f;
		/**
		 * Widths of the drawn objects as fractions of the screen, passed to each object's
		 * constructor.
		 */
		private final float WIDTH_DEALER_CHIP = 0.10f;
		private final float WIDTH_PLAYER = 0.40f;
		private final float WIDTH_PANEL_TURNO = 0.45f;
		private final float WIDTH_PANEL_INFO = 0.70f;
		private final float WIDTH_DECK = 0.16f;
		private final float WIDTH_BUTTON_SING = 0.14f;
		private final int NUMBER_OF_CARDS_TO_TABLE = 1;
		/**
		 * Indexes 0 to 40 are used, so the constructor creates 41 face-down sprites for the deal
		 * animation.
		 */
		private final int MAX_NUMBER_OF_REVERSE_CARDS = 40;
		private final int POINTS_TO_WIN = 15;
		
		/** Contains and handles all graphics of control of the game
		 * buttons, cards played and messages display at runtime. */
		private ControlBoard controlBoard = null;
		/** Here is where the deck will be drawn */
		private Deck deck = null;
		/**
		 * Index 0 is player1 and index 1 is player2; the same index is the id sent over Bluetooth
		 * and stored as the original owner of a card on the table.
		 */
		private ArrayList<Player> players = null;
		/**
		 * Every card of the deck, indexed by card number; CardInfo entries and Bluetooth messages
		 * refer to cards by their index in this list.
		 */
		private ArrayList<Card> cards = null;
		/** The card that the player wants to move */
		private CardInfo cardInfoTouched = null;
		/** Cards that are on the table */
		private Player table = null;
		/**
		 * Index of the player whose turn it is; set from messages on the client and by the turn
		 * logic on both devices.
		 */
		private int currentPlayer;
		/**
		 * Index of the dealer; where face-down cards start flying from and where the dealer chip
		 * is drawn.
		 */
		private int dealer;
		/** The player who have won the hand. Or nobody yet -1 */
		private int handWinner = -1;
		/** The context of the project */
		private Context context;
		/** The dealer chip */
		private ControlObject dealerChip = null;
		/** If the player has already sung this turn */
		private boolean playerHasJustSung = false;
		/** The button to sing */
		private Boton buttonSing = null;
		/** The texture in witch the cards will be drawn. In this case it woul be a green tapetery */
		private ControlObject tapete = null;
		/** The class which makes the refresed in the screen */
		private Refresco refresh;
		/** Object that plays the sound which makes cards to handle */
		private MediaPlayer mpDealCard = null, mpShuffleCards = null, mpTouch = null;
		/** Show the turn of each player */
		private PanelInfo panelTurno, panelInfo;
		/**
		 * Copy of the trump card painted with the niebla overlay; once the deck is empty the real
		 * card is dealt to a hand and this copy is drawn in table slot 0 so the trump stays
		 * visible.
		 */
		private Card cardMuestra;
		/** The muestra of this round. The paro of the winner card */
		private int paloMuestra;
		/** The number of cards that you want in your hand */
		private int numberOfCards;
		/**
		 * Number of players passed in; rotatePositionPlayers wraps positions at this value.
		 */
		private int numberOfPlayers;
		/**
		 * Counts drawn frames and wraps to 0 after 1000.
		 */
		private int internalCounter = 0;
		/**
		 * Volatile because the Refresco thread reads it in its loop condition while the UI thread
		 * sets it.
		 */
		private volatile boolean gameFinished;
		/**
		 * Face-down sprites flown from the dealer during deals; all are hidden again when a deal
		 * animation ends.
		 */
		private ArrayList<ControlObject> cardsReverse;
		/**
		 * Top and bottom y coordinates of the area where panels and the local hand are placed.
		 */
		private int topPositionDisplay, bottomPositionDisplay;

		/**
		 * Builds every drawable object, sizes them with Dip, places them, and starts the animation
		 * thread last so run() finds all fields in place.
		 */
		public GameField(Context context, Dip dip, int numberOfPlayers, String player1Name, String player2Name, int numberOfCards)
		{	
			super(context);		
			setFocusable(true);
			this.context = context;
			this.numberOfCards = numberOfCards;
			mpDealCard = MediaPlayer.create(context, R.raw.deal);
			mpShuffleCards = MediaPlayer.create(context, R.raw.suffle);
			mpTouch = MediaPlayer.create(context, R.raw.touch);
			gameFinished = false;

			controlBoard = new ControlBoard(context, dip.getScreenWidth(), numberOfCards, dip);
			panelInfo = new PanelInfo(context, dip, R.drawable.panelinfo, WIDTH_PANEL_INFO);
			panelTurno = new PanelInfo(context, dip, R.drawable.panelturno, WIDTH_PANEL_TURNO);
			buttonSing = new Boton(context, dip, R.drawable.buttonsing, WIDTH_BUTTON_SING, "", R.color.cwhite, R.drawable.buttonsing);
			tapete = new ControlObject(context, dip, R.drawable.tapete, WIDTH_TAPETE, HEIGHT_TAPETE, LEFT_PERCENT_TAPETE, TOP_PERCENT_TAPETE);

			// Depending on the deckDesign and the cardDesign choosen by the user in the Menu the assets will be passed to prepare the Deck 
			switch (deckDesign) {
			// Unknown deck designs fall back to design 1.
			case 1:
				deck = new Deck(context, dip, R.drawable.deck1, WIDTH_DECK, cardDesign);
				break;
			case 2:
				deck = new Deck(context, dip, R.drawable.deck2, WIDTH_DECK, cardDesign);
				break;
			case 3:
				deck = new Deck(context, dip, R.drawable.deck3, WIDTH_DECK, cardDesign);
				break;
			default:
				deck = new Deck(context, dip, R.drawable.deck1, WIDTH_DECK, cardDesign);
				break;
			}
			
			// The card list is taken once; the deck's order changes later but card indexes stay
			// fixed.
			cards = deck.getAllCards();

			// Two players are created when numberOfPlayers is above 1; the rest of the class reads
			// both indexes 0 and 1.
			players = new ArrayList<Player>();
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, true, 0, numberOfPlayers, player1Name));
			if (numberOfPlayers > 1) {
				players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, true, 1, numberOfPlayers, player2Name));
			}
			
			this.numberOfPlayers = numberOfPlayers; 			

			dealerChip = new ControlObject(context, dip, R.drawable.dealer, WIDTH_DEALER_CHIP);
			
			// The table is a Player used only as a card container, with position 4; entry 0 is the
			// trump card while the deck still has cards.
			table = new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, false, 4, numberOfPlayers, "");			

            // The face-down sprite image follows the deck design, again with design 1 as fallback.
            int cardReverseDesign = 0;
			switch (deckDesign) {
			case 1:
				cardReverseDesign = R.drawable.reverse1;
				break;
			case 2:
				cardReverseDesign = R.drawable.reverse2;
				break;
			case 3:
				cardReverseDesign = R.drawable.reverse3;
				break;
			default:
				cardReverseDesign = R.drawable.reverse1;
				break;
			}
			
			cardsReverse = new ArrayList<ControlObject>();
			// The bound is inclusive, so 41 sprites are created, all hidden until a deal.
			for (int i = 0; i <= MAX_NUMBER_OF_REVERSE_CARDS; i++) {
				cardsReverse.add(new ControlObject(context, dip, cardReverseDesign, WIDTH_CARD));
				cardsReverse.get(i).setVisible(false);
			}
			
			// Vertical Position for display when no cards are in the deck or when you have an automatic request
			topPositionDisplay = dip.getDipHeight(50);

			// The control board has its own methods to fit the phone depending on variables like the number of cards you want to play with
			fitControlBoard();

			// Read after fitControlBoard so the hand is laid out at the board's final top edge.
			bottomPositionDisplay = (int)(controlBoard.getY());
			panelInfo.centerInScreen(topPositionDisplay, dip.getScreenHeight());
			panelTurno.centerInScreen(topPositionDisplay, dip.getScreenHeight(), dip.getDipHeight(30), dip.getDipWidth(80));
			// The deck sits at 6% of the width and 34% of the height.
			deck.setXY(dip.getScreenWidth() * 0.06f, dip.getScreenHeight() * 0.34f);
			buttonSing.setX(dip.getScreenWidth() - buttonSing.getControlWidth() - dip.getDipWidth(17));
			buttonSing.setY(bottomPositionDisplay);

			// The refresh thread runs until the game is finished; pauseGame only stops its work.
			refresh = new Refresco(this, context);
			// The thread ends when gameFinished becomes true.
			Thread t = new Thread(refresh);			
			t.start();
		}
		
		/**
		 * Setting the flag stops both drawing and the Refresco loop.
		 */
		private void endGame() {
			gameFinished = true;
		}
		
		/**
		 * The dealer is chosen uniformly among the players and the first player is the next index,
		 * wrapping; with two players a dealer of 1 gives current player 0. Both values are sent so
		 * the client uses the same ones.
		 */
		private void setRandomDealerAndCurrentPlayer() {
			int dealerNumb = 0;
			int currentPlayerNumb = 0;
			
			// Math.random is below 1, so the product is below players.size() and the cast yields a
			// valid index.
			dealerNumb = (int)(Math.random() * players.size());

			if (dealerNumb == players.size()-1) {
				currentPlayerNumb = 0;
			} else {
				currentPlayerNumb = dealerNumb + 1;
			}
			
			setDealer(dealerNumb);
			setCurrentPlayer(currentPlayerNumb);
			sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_DEALER, String.valueOf(dealerNumb));
			sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_CURRENTPLAYER, String.valueOf(currentPlayerNumb));
		}		

		/**
		 * Marks exactly one player as dealer and records its index.
		 */
		private void setDealer(int dealerNumb) {
			for (int i=0; i<players.size(); i++) {
				if (i == dealerNumb) {
					players.get(i).setDealer(true);				
				} else {
					players.get(i).setDealer(false);				
				}
			}
			// dealer is stored after the flags so other code sees the same index the players show.
			dealer = dealerNumb;
		}
		
		/**
		 * Marks exactly one player as current and records its index.
		 */
		private void setCurrentPlayer(int currentPlayerNumb) {
			for (int i=0; i<players.size(); i++) {
				if (i == currentPlayerNumb) {
					players.get(i).setCurrent(true);				
				} else {
					players.get(i).setCurrent(false);				
				}
			}
			currentPlayer = currentPlayerNumb;
		}
		
		/**
		 * The server's entry point for the first block: random dealer, then startBlock(true),
		 * which also sends names and the START_GAME order.
		 */
		private void startGame() {
			setRandomDealerAndCurrentPlayer();
			startBlock(true);
		}
		
		
		/**
		 * Moves the dealer one seat on, wrapping, and makes the seat after it current; with two
		 * players, dealer 0 becomes 1 and player 0 plays first. Both values are sent to the
		 * client.
		 */
		private void nextDealer() {
			int dealerNumb = 0;
			int currentPlayerNumb = 0;
			
			if (dealer == players.size()-1) {
				dealerNumb = 0;
			} else {
				dealerNumb = dealer + 1;
			}
			if (dealerNumb == players.size()-1) {
				currentPlayerNumb = 0;
			} else {
				currentPlayerNumb = dealerNumb + 1;
			}
			
			setDealer(dealerNumb);
			setCurrentPlayer(currentPlayerNumb);
			sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_DEALER, String.valueOf(dealerNumb));
			sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_CURRENTPLAYER, String.valueOf(currentPlayerNumb));
		}
		

		/**
		 * Starts a hand. Hands and partial points are cleared and handWinner reset first, because
		 * dealCards starts from currentPlayer only when handWinner is -1. The server shuffles and
		 * sends the order before dealing, so both devices deal the same cards; the client receives
		 * the DECK message before the start order that makes it run this method.
		 */
		private void startBlock(boolean isFirst) {
			deleteCardsFromPlayers();
			deleteParcialPointsPlayers();
			// -1 means no trick has been won yet in this block.
			handWinner = -1;
			setPositionPlayers();
			panelTurno.showPlayersTurnBT();
			paintYourTurn();
			if (serverMode) {
				// Only the server shuffles; the client's deck order comes from the DECK message.
				deck.shuffle();
				sendDeckByBT(deck.getCardsOrder());
			}
			// Hands are dealt before the trump card, so the trump is the card after the last dealt
			// one.
			dealCards(numberOfCards);
			dealCardsToTable();
			// Names are exchanged only once, on the first block.
			if (isFirst) sendNameBlueTooth();			
			if (serverMode) {
				if (isFirst) {
					sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_ORDER, GameBT.MESSAGE_ORDER_START_GAME);
				} else {
					sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_ORDER, GameBT.MESSAGE_ORDER_START_BLOCK);
				}
			}
			// The animation is purely visual, since the cards are already in the hands; on
			// completion it flies the trump to the table and then shows the turn.
			refresh.startAnimationDealCards(dealer, numberOfCards, true, false, false);
		}
		
		/**
		 * Selection marks cards for the move animation, so clearing it ensures no card is moved by
		 * mistake.
		 */
		private void setAllCardsSelected(boolean selected) {
			for (Card card : cards) card.setSelected(selected);		
		}


		/**
		 * Shows whose turn it is, lays out the local hand and clears selections before the next
		 * move.
		 */
		private void startMove() {
			paintYourTurn();
			showPlayerCards();		
			setAllCardsSelected(false);
		}
		
		/**
		 * The next deck card becomes the trump at table entry 0, and paloMuestra takes its suit.
		 */
		private void dealCardsToTable() {	
			table.addCard(deck.getCard(), true, false);
			// paloMuestra is read from the card list, not the table copy, using the card number in
			// table entry 0.
			paloMuestra = cards.get(table.getCardInfo().get(0).getNumber()).getPalo();			
			cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
			cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);
		}
		
		private void deleteCardsFromPlayers() {
			for (int i=0; i<players.size(); i++) {
				players.get(i).deleteCardInfo();
			}
			table.deleteCardInfo();
		}
		
		private void deleteParcialPointsPlayers() {
			for (int i=0; i<players.size(); i++) {
				players.get(i).resetParcialPoints();
			}		
		}
		
		/**
		 * Overwrites each player's points with the sum of card points in its CardInfo list, which
		 * by the end of a block holds the cards won in tricks.
		 */
		private void summarizePointsAllPlayers() {
			for (Player player : players) {
				player.setPoints(getTotalPointsPlayer(player));
			}			
		}
		
		/**
		 * Sums getPuntos over every CardInfo entry of the player, whether in use or not.
		 */
		private int getTotalPointsPlayer(Player player) {
			int result = 0;
			
			for (CardInfo cardInfo : player.getCardInfo()) {
				result = result + cards.get(cardInfo.getNumber()).getPuntos();
			}
			
			return result;
		}
		
		/**
		 * Checks a card against the table. While the deck has cards the table holds the trump plus
		 * at most one played card, so fewer than 2 entries means the player leads; after the deck
		 * is empty fewer than 1 means a lead. A lead is always accepted.
		 */
		private boolean checkIfMoveIsCorrect(Card cardToPlay) {
			boolean result = false, thisIsFirstCardOnTable = false;
			
			int size = table.getCardInfo().size();
			if (deck.isFinished()) {
				if (size >= 1) thisIsFirstCardOnTable = false; else thisIsFirstCardOnTable = true; 
			} else {
				if (size >= 2) thisIsFirstCardOnTable = false; else thisIsFirstCardOnTable = true;
			}
			
			if (thisIsFirstCardOnTable) result = true;
			else {
				int card1Palo, card2Palo;
				// The card to answer is the last one on the table, so the trump at entry 0 is not
				// compared while another card sits after it.
				card1Palo = cards.get(table.getCardInfo().get(size-1).getNumber()).getPalo();
				card2Palo = cardToPlay.getPalo();
				
				int card1Valor, card2Valor;
				card1Valor = cards.get(table.getCardInfo().get(size-1).getNumber()).getValor();
				card2Valor = cardToPlay.getValor();
				
				// Cards of equal valor are ranked by their points instead, and the comparison
				// below then uses those values.
				if (card1Valor == card2Valor) {
					card1Valor = cards.get(table.getCardInfo().get(size-1).getNumber()).getPuntos();
					card2Valor = cardToPlay.getPuntos();
				}
				//	If the deck is not end
				if (!deck.isFinished()) {
					// While the deck has cards the only restriction is: a trump led must be
					// answered with a trump if the player holds one.
					if (card1Palo == paloMuestra) {
						if (card2Palo != paloMuestra) {
							boolean playerHasACard = checkIfPlayerHasACard(0, paloMuestra, currentPlayer);
							if (playerHasACard) result = false; else result = true;							
						} else {
							result = true;						
						}
					} else {
						result = true;
					}
				} else {
					//	If the deck is end 
					if (card1Palo != card2Palo) {
						// After the deck is empty: follow suit if possible; otherwise play a trump
						// if possible. Example: espadas led, player plays oros while holding
						// espadas, so the move is refused.
						if (checkIfPlayerHasACard(0, card1Palo, currentPlayer)) {
							result = false;
						} else {
							if (card2Palo == paloMuestra) {
								result = true;
							} else {
								if (checkIfPlayerHasACard(0, paloMuestra, currentPlayer)) {
									result = false;
								} else {
									result = true;							
								}
							}
						}						
					} else {
						// When following suit the card must beat the led card if any card in hand
						// can; playing a lower espadas while holding a higher one is refused.
						if (card2Valor > card1Valor) {
							result = true;
						} else {
							if (checkIfPlayerHasACard(card1Valor, card1Palo, currentPlayer)) {
								result = false;
							} else {
								result = true;									
							}
						}
						
					}
				}
			}
			
			return result;
		}

		/**
		 * True when the player holds an in-use card of the suit with valor strictly above
		 * higherThan; callers pass 0 to ask whether the suit is held at all.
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
		 * Applies a card the peer played. The card is selected and still in the opponent's hand
		 * when startAnimationMove2 runs, since that method collects selected cards from the
		 * current player's hand, so removal comes after. The flight starts at (0, 0) because the
		 * opponent's hand is not laid out.
		 */
		private void opponentMove(int cardNumber) {
			Point startPointAnim = new Point(0, 0);
			cards.get(cardNumber).setSelected(true);
			table.addCard(cardNumber, true, false, opponentPlayerId);
			boolean continueWithMoveCardsToWinner = false;
			// A trick is complete with more than 2 table entries while the trump is still there,
			// or exactly 2 after the deck is empty.
			if (table.getCardInfo().size() > 2 || (table.getCardInfo().size() == 2 && deck.isFinished())) continueWithMoveCardsToWinner = true;
			
			refresh.startAnimationMove2(new Point(-1, -1), startPointAnim, continueWithMoveCardsToWinner, false);
			players.get(opponentPlayerId).removeCard(cardNumber);                            
			// If the trick is complete the animation's end calls finishMoveStep2; otherwise the
			// turn passes now.
			if (!continueWithMoveCardsToWinner) nextPlayer();
		}
		
		/**
		 * Mirrors a trump exchange made by the peer: the card it played goes to table entry 0 and
		 * the old trump into its hand, then the trump copy is rebuilt.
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
			cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);		

			panelInfo.showPlayerHasChangedMuestra(players.get(opponentPlayerId).getName(), false);		
		}
		

		/**
		 * A completed trick runs in three steps: show the move, then animate both cards to the
		 * winner, then save the trick and deal the next cards.
		 */
		private void finishMoveStep1() {
			showMove();
		}
		
		/**
		 * Selecting the last two table cards marks them for startAnimationMove1; when that
		 * animation ends, moveCards posts finishMoveStep3.
		 */
		private void finishMoveStep2() {
			handWinner = checkWhoWinTheHand();
			int size = table.getCardInfo().size();
			cards.get(table.getCardInfo().get(size-2).getNumber()).setSelected(true);
			cards.get(table.getCardInfo().get(size-1).getNumber()).setSelected(true);
			refresh.startAnimationMove1(handWinner, false, true);
		}
		
		/**
		 * While cards remain each player draws one, starting with the trick winner, and the deal
		 * animation's end calls nextPlayer; once the deck is empty the turn passes at once.
		 */
		private void finishMoveStep3() {
			saveMove();
			if (!deck.isFinished()) {
				dealCards(1);
				refresh.startAnimationDealCards(dealer, 1, false, true, true);
			} else {
				nextPlayer();
			}
		}
		

		/**
		 * Compares the led card (second to last on the table) with the answer (last). A trump
		 * beats a non-trump; two trumps or two cards of one suit compare valor, then points on a
		 * tie; differing non-trump suits go to the leader. Example: trump copas, oros led, copas
		 * played, so the second card's owner wins.
		 */
		private int checkWhoWinTheHand() {
			int size = table.getCardInfo().size();
			int card1Palo = cards.get(table.getCardInfo().get(size-2).getNumber()).getPalo();
			int card2Palo = cards.get(table.getCardInfo().get(size-1).getNumber()).getPalo();
			int card1Valor = cards.get(table.getCardInfo().get(size-2).getNumber()).getValor();
			int card2Valor = cards.get(table.getCardInfo().get(size-1).getNumber()).getValor();
			int card1Puntos = cards.get(table.getCardInfo().get(size-2).getNumber()).getPuntos();
			int card2Puntos = cards.get(table.getCardInfo().get(size-1).getNumber()).getPuntos();
			int card1Owner = table.getCardInfo().get(size-2).getOriginalOwner();
			int card2Owner = table.getCardInfo().get(size-1).getOriginalOwner();
			int winner = -1;
			
			if (card1Palo == paloMuestra) {
				if (card2Palo == paloMuestra) {
					if (card1Valor == card2Valor) {
						// On equal points too, the second card wins.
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
			} else {
				if (card2Palo == paloMuestra) {
					winner = card2Owner;														
				}
			}
			
			//	If no one has the luck, then the cards of the same paloare compared 
			if (winner == -1) {
				if (card2Palo == card1Palo) {
					if (card1Valor == card2Valor) {
						if (card1Puntos > card2Puntos) {
							winner = card1Owner;							
						} else {
							winner = card2Owner;														
						}
					} else if (card1Valor > card2Valor) {
						winner = card1Owner;												
					} else {
						winner = card2Owner;																			
					}
				} else {
					winner = card1Owner;															
				}
			}

			return winner;
		}
		
		
		/**
		 * Pauses the animation thread while the two trick cards move from the table into the
		 * winner's pile, so no frame runs against a half-changed table.
		 */
		private void saveMove() {
			refresh.pauseGame();
			int size = table.getCardInfo().size();
			players.get(handWinner).addCard(table.getCardInfo().get(size-2).getNumber(), false, true);
			players.get(handWinner).addCard(table.getCardInfo().get(size-1).getNumber(), false, true);
			// The last entry is removed first, so index size-2 still points at the led card even
			// if removeCard shortens the list.
			table.removeCard(table.getCardInfo().get(size-1).getNumber());
			table.removeCard(table.getCardInfo().get(size-2).getNumber());
			refresh.continueGame();
		}
		
		/**
		 * True if any player still holds an in-use card; nextPlayer uses this to detect the end of
		 * the block.
		 */
		private boolean isAnyCardInUse() {
			boolean result = false;
			
			for (int i=0; i<players.size(); i++) {
				for (CardInfo cardInfo : players.get(i).getCardInfo()) {
					if (cardInfo.isInUse()) {
						result = true;
						break;
					}
				}
				if (result) break;
			}
			
			return result;
		}
		
		/**
		 * Decides what follows a move: finish a completed trick, end the block when the deck and
		 * hands are empty, or pass the turn.
		 */
		private void nextPlayer()
		{
			// A new turn allows a new sing.
			playerHasJustSung = false;
			
			if (table.getCardInfo().size() > 2 || (table.getCardInfo().size() == 2 && deck.isFinished())) {
				finishMoveStep1();				
			} else if (deck.isFinished() && !isAnyCardInUse()) {
				// The winner of the last trick receives the 10-point monte before points are
				// summed and the summary opens.
				players.get(handWinner).setMonte(10);
				summarizePointsAllPlayers();
				showSummary();
			} else {
				// The turn passes to the next index, wrapping to 0.
				int newCurrentPlayer;
				newCurrentPlayer = currentPlayer + 1;
				if (newCurrentPlayer > (players.size() -1)) {
					newCurrentPlayer = 0;				
				}
				
				currentPlayer = newCurrentPlayer;
	
				// When a new trick starts (only the trump on the table while cards remain, or an
				// empty table afterwards), the winner of the last trick leads instead.
				if ((!deck.isFinished() && table.getCardInfo().size() == 1)
					|| (table.getCardInfo().size() == 0 && deck.isFinished())) {
					if (handWinner != -1) currentPlayer = handWinner;
				}
				
				if (players.get(currentPlayer).isHuman()) {
					// During a deal animation the turn is shown later, when the animation's end
					// calls showsPlayerTurn.
					if (!refresh.movingCardsDeal) showsPlayerTurn();					
				} else {
					startMove();
				}
			}
		}

		/**
		 * Hides the current player's unselected cards at the player's position and keeps the
		 * selected, just played card visible.
		 */
		private void hideCurrentPlayerCards() {
			float posX, posY;
			for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
				if (!cards.get(cardInfo.getNumber()).isSelected()) {
					cards.get(cardInfo.getNumber()).setVisible(false);
					cards.get(cardInfo.getNumber()).setX(players.get(currentPlayer).getX());
					cards.get(cardInfo.getNumber()).setY(players.get(currentPlayer).getY());
				} else {
					cards.get(cardInfo.getNumber()).setVisible(true);
					if (!players.get(currentPlayer).isHuman()) {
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

		/**
		 * Part of the first trick step; hides the hand before the winner is computed.
		 */
		private void showMove() {
			hideCurrentPlayerCards();
			finishMoveStep2();
		}
		
		/**
		 * The local player is placed at position 0 at the bottom and the opponent at position 1,
		 * so each device sees itself at the bottom; the dealer chip follows the dealer.
		 */
		private void setPositionPlayers() {
			players.get(yourPlayerId).setPosition(0);
			players.get(opponentPlayerId).setPosition(1);
			
			for (Player player : players) {
				player.setImageRotation();
				player.setPositionForPlayer((int)controlBoard.getBoardHeight());
			}
			
			Point point = players.get(dealer).getPositionDealerChip((int)controlBoard.getBoardHeight());
			dealerChip.setXY(point.x, point.y);
		}
		
		/**
		 * Counts players whose isHuman returns true.
		 */
		private int getNumberOfHumanPlayers() {
			int result = 0;
			for (Player player : players) {
				if (player.isHuman()) result++;
			}
			return result;
		}
		
		/**
		 * Adds 1 to each position, wrapping at numberOfPlayers; with two players 0 becomes 1 and 1
		 * becomes 0.
		 */
		private void rotatePositionPlayers() {
			// The player position is sumed a 1, if the max position is reached, then goes back to 0 (bottom position)
			for (Player player : players) {
				if (player.getPosition() == numberOfPlayers - 1) {
					player.setPosition(0);
				} else {
					player.setPosition(player.getPosition() + 1);
				}
			}
		}

		/**
		 * Makes every table card visible, then gives the visible cards consecutive table slots.
		 */
		private void setCardsOnTableVisible() {
			for (CardInfo cardInfo : table.getCardInfo()) {
				cards.get(cardInfo.getNumber()).setVisible(true);
			}
			setPositionCardsOnTable();
		}

		/**
		 * Slot numbers skip hidden cards, so visible cards end up side by side.
		 */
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
		 * Table cards are drawn before hands, and the touched card is drawn once more last so a
		 * dragged card stays on top; each part catches its own exception so one failure does not
		 * stop the frame.
		 */
		private void paintCards(Canvas canvas)
		{
			try {
				paintCardsTable(canvas);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				// Hands are not drawn while face-down cards are flying in a deal.
				if (!refresh.movingCardsDeal) {
					paintCardsPlayer(canvas);		
					paintCardInUse(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Synchronized on the view together with the other paint methods; assigns table slots and
		 * then draws the visible table cards.
		 */
		private synchronized void paintCardsTable(Canvas canvas)
		{			
			int i = 0;
			/** Here the muestra card is drawn if the deck is finisher */
			if (deck.isFinished()) {
				// Once the deck is empty the trump copy takes slot 0, so table cards start at slot
				// 1.
				paintCardMuestra(canvas);
				i = 1;
			}
			for (CardInfo cardInfo : table.getCardInfo()) {
				// Slots are not reassigned during a move animation, or the moving card would be
				// snapped back each frame.
				if (cards.get(cardInfo.getNumber()).isVisible() && !refresh.movingCards) {
					cards.get(cardInfo.getNumber()).setPosition(i);
				}
				i++;					
			}
			for (CardInfo cardInfo : table.getCardInfo()) {
				if (cards.get(cardInfo.getNumber()).isVisible()) {
					canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);
				}
			}
		}

		private void paintCardMuestra(Canvas canvas) {
			cardMuestra.setPosition(0);
			canvas.drawBitmap(cardMuestra.getBitmap(), cardMuestra.getX(), cardMuestra.getY(), null);			
		}
		
		/** Cards of the players drawn */
		private synchronized void paintCardsPlayer(Canvas canvas) {
			// Draws only cards that are visible, in use and have a real number, whichever player
			// holds them.
			for (Player player : players) {
				for (CardInfo cardInfo : player.getCardInfo()) {
					if (cards.get(cardInfo.getNumber()).isVisible() && cardInfo.getNumber() != -1 && cardInfo.isInUse()) {
						canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);
					}
				}
			}
		}

		/**
		 * Draws the touched card again on top of the hand.
		 */
		private synchronized void paintCardInUse(Canvas canvas) {
			if (cardInfoTouched != null) {
				for (Player player : players) {
					for (CardInfo cardInfo : player.getCardInfo()) {
						if (cards.get(cardInfo.getNumber()).isVisible() && cardInfo.getNumber() != -1 && cardInfo.isInUse()) {
							if (cardInfo.getNumber() == cardInfoTouched.getNumber()) {
								canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);															
							}
						}
					}
				}
			}
		}

		/**
		 * Hides every human player's cards, then lays out the local player's in-use cards along
		 * the bottom as a curve: slots 1 and 6 sit 0.55 card heights down, 2 and 5 0.27, 3 and 4
		 * at the top, and 7 and 8 form a second row.
		 */
		private void showPlayerCards() {
			int cardCount = 1, playerToShow = yourPlayerId;
			float posX, posY;

			/* This part is to hide all cards of the players */
			for (Player player : players) {
				if (player.isHuman()) {
					for (CardInfo cardInfo : player.getCardInfo()) {
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				} 
			}
			
			float margin = dip.getDipWidth(5);
			// The row is centered for six cards, then shifted right by half of the missing cards;
			// (6 - 4) / 2 in integer arithmetic gives a shift of one card width when 4 of 6 cards
			// remain.
			float initX = (dip.getScreenWidth() - cards.get(0).getControlWidth() * 6) / 2;
			float cardsOffset = (numberOfCards - players.get(playerToShow).getNumberOfCardsInUse())/2;
			initX = initX + ((cards.get(0).getControlWidth()) * cardsOffset);
			posX = initX;
			posY = bottomPositionDisplay;
			// The first card takes the slot after the missing ones: 4 of 6 in use starts at slot
			// 2, and a full hand starts at slot 1.
			cardCount = numberOfCards - players.get(playerToShow).getNumberOfCardsInUse();
			if (cardCount == 0) cardCount = 1;
			// With 8 cards the row starts 5 dip from the left edge at slot 1, and slots 7 and 8 go
			// to a second row at the third and fourth card widths.
			if (numberOfCards == 8) {
				cardCount = 1; 
				initX = dip.getDipWidth(5);
				posX = initX;
			}
			
			if (playerToShow != -1) {
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo()) {
					if (cardInfo.isInUse()){
						switch (cardCount) {
						case 1:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f);
							break;
						case 2:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f);
							break;
						case 3:
							posY = bottomPositionDisplay;
							break;
						case 4:
							posY = bottomPositionDisplay;
							break;
						case 5:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f);
							break;
						case 6:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f);
							break;
						case 7:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f);
							posX = initX + (cards.get(cardInfo.getNumber()).getControlWidth() * 2);
							break;
						case 8:
							posY = bottomPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f);
							posX = initX + (cards.get(cardInfo.getNumber()).getControlWidth() * 3);
							break;
						default:
							break;
						}
						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);
						
						// Each card is placed one card width right of the previous one.
						posX = posX + cards.get(cardInfo.getNumber()).getControlWidth();
						cardCount++;
					} else {
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}
			}
		}


		
		/**
		 * Same curved layout as showPlayerCards, for player index 1 at the top of the screen,
		 * starting 5 dip from the left.
		 */
		private void showIACards() {
			int cardCount = 1, playerToShow = 1;
			float posX, posY;
			
			posX = dip.getDipWidth(5);
			posY = topPositionDisplay;

			if (playerToShow != -1) {
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo()) {
					if (cardInfo.isInUse()){
						switch (cardCount) {
						case 1:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f);
							break;
						case 2:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f);
							break;
						case 3:
							posY = topPositionDisplay;
							break;
						case 4:
							posY = topPositionDisplay;
							break;
						case 5:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f);
							break;
						case 6:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f);
							break;
						case 7:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f);
							posX = dip.getDipWidth(5) + (cards.get(cardInfo.getNumber()).getControlWidth() * 2);
							break;
						case 8:
							posY = topPositionDisplay + (cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f);
							posX = dip.getDipWidth(5) + (cards.get(cardInfo.getNumber()).getControlWidth() * 3);
							break;
						default:
							break;
						}
						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);
						
						posX = posX + cards.get(cardInfo.getNumber()).getControlWidth();
						cardCount++;
					} else {
						cards.get(cardInfo.getNumber()).setVisible(false);						
					}
				}
			}
		}

		
		/**
		 * Gives n cards to each player, starting with the last trick winner or, before any trick,
		 * the current player, and going round until back at the first. With two players,
		 * handWinner 1 and n = 1, player 1 draws first and player 0 second. Both devices run this
		 * on the same deck order, so the hands match.
		 */
		private void dealCards(int n) {
			int numPlayer, firstPlayerDealt;
			boolean finish = false;

			if (handWinner == -1) {
				numPlayer = currentPlayer;
			} else {
				numPlayer = handWinner;
			}
			
			firstPlayerDealt = numPlayer;
			
			while (!finish) {
				// Deals from the (n) deck cards to each (i) player in clockwise.
				for (int i=1; i<=n; i++) {			
					// If the deck is finish the card muestra is taken and it's dealt to the player
					if (deck.isFinished()) {
						// When the deck runs out the trump card from table entry 0 is dealt
						// instead, hidden and moved to (0, 0).
						CardInfo cardInfo = table.getCardInfo().get(0);
						cards.get(cardInfo.getNumber()).setXY(0, 0);
						cards.get(cardInfo.getNumber()).setVisible(false);
						players.get(numPlayer).addCard(cardInfo.getNumber(), true, false);
						table.removeCard(cardInfo.getNumber());
					} else {
						players.get(numPlayer).addCard(deck.getCard(), true, false);
					}
				}
				// Next player or first player if arrived to the end
				numPlayer++;
				// Wraps to index 0 after the last player; the loop stops on returning to the first
				// player.
				if (numPlayer >= players.size()) numPlayer = 0;
				
				if (numPlayer == firstPlayerDealt) {
					finish = true;
				}				
			}
		}




		/**
		 * Draws back to front: board, tapete, players, dealer chip, deck, panels, cards, sing
		 * button and flying face-down cards; nothing is drawn once the game is finished or while
		 * Refresco is paused.
		 */
		@Override
		/* Drawing the canvas */
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			if (!gameFinished && !refresh.paused) {
				internalCounter++;
				canvas.save();	
				canvas.drawBitmap(controlBoard.getBitmap(), controlBoard.getX(), controlBoard.getY(), null);		
				canvas.drawBitmap(tapete.getBitmap(), tapete.getX(), tapete.getY(), null);		
	
				for (Player player : players) {
					if (player.isVisible()) {
						canvas.drawBitmap(player.getBitmap(), player.getX(), player.getY(), null);
					}	
				}
				
				canvas.drawBitmap(dealerChip.getBitmap(), dealerChip.getX(), dealerChip.getY(), null);
				// The deck is hidden during deal animations and after its last card is drawn.
				if (deck.isVisible() && !refresh.movingCardsDeal && !deck.isFinished()) {
					canvas.drawBitmap(deck.getBitmap(), deck.getX(), deck.getY(), null);
				}
				
				if (panelTurno.isVisible()) {
					canvas.drawBitmap(panelTurno.getBitmap(), panelTurno.getX(), panelTurno.getY(), null);
				}

				// Cards are hidden while the info panel covers the table.
				if (panelInfo.isVisible()) {
					canvas.drawBitmap(panelInfo.getBitmap(), panelInfo.getX(), panelInfo.getY(), null);
				} else {
					/* The cards are drawned */
					paintCards(canvas);			
				}

				if (buttonSing.getVisibility() == View.VISIBLE) {
					canvas.drawBitmap(buttonSing.getBitmap(), buttonSing.getX(), buttonSing.getY(), null);
				}		

				// Face-down sprites are drawn last, so dealt cards fly above everything.
				for (int i=0; i <= MAX_NUMBER_OF_REVERSE_CARDS; i++) {
					if (cardsReverse.get(i).isVisible()) {
						canvas.drawBitmap(cardsReverse.get(i).getBitmap(), cardsReverse.get(i).getX(), cardsReverse.get(i).getY(), null);
					}
				}
				
				canvas.restore();
				if (internalCounter > 1000) {
					internalCounter = 0;
				}
			}
		}

		
		/**
		 * Returns true for every event so the view keeps receiving the MOVE and UP events of a
		 * drag. Card dragging is ignored while the info panel shows; a tap on the panel closes it
		 * and runs the step it was waiting for.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int eventaction = event.getAction();
			float X = event.getX();
			float Y = event.getY();
			
			if (!gameFinished) {
				if (!panelInfo.isVisible()) {
					cardTouch(eventaction, X, Y);
				}
				
				// Event that catches the movement of the screen and takes the appropriate action
				switch (eventaction)
				{
				case MotionEvent.ACTION_DOWN: // touch
					if (panelInfo.isVisible()) {
						if (panelInfo.isTouched(X, Y)) {
							// A panel waiting for the move resumes the trick at finishMoveStep2; a
							// finish-block panel opens the summary.
							if (panelInfo.isWaitForShowMove()) {
								panelInfo.setVisible(false);
								panelInfo.setWaitForShowMove(false);
								finishMoveStep2();
							} else if (panelInfo.isFinishBlockAfterTap()) {
								panelInfo.setVisible(false);
								showSummary();								
							} else if (panelInfo.isSingIAAfterTap()) {
								// These two branches only close the panel; currentPlayer ends as
								// it was.
								panelInfo.setVisible(false);									
								int playerThatHasToMove;
								playerThatHasToMove = currentPlayer;
								currentPlayer = playerThatHasToMove;															
							} else if (panelInfo.isMoveIAAfterTap()) {
								panelInfo.setVisible(false);
								int playerThatHasToMove;
								playerThatHasToMove = currentPlayer;
								currentPlayer = playerThatHasToMove;															
							} else {
								// Any other panel starts the next move when closed.
								panelInfo.setVisible(false);									
								startMove();								
							}
						}
					} else {
						// With no panel showing, a tap may hit the sing button.
						buttonSingTouch(X, Y, false);
					}
					break;
					
				case MotionEvent.ACTION_MOVE: // touch & dragging
					break;
	
				case MotionEvent.ACTION_UP: // finish tap on screen
					break;
				}
			}
			return true;
		}

		/**
		 * Drag-and-drop for the local hand: DOWN picks a card, MOVE drags it and highlights the
		 * target, UP plays it, exchanges it with the trump or reorders the hand.
		 */
		private void cardTouch(int eventaction, float X, float Y) {
			// Only the local player's cards react to touches.
			if (players.get(yourPlayerId).isHuman()) {
				switch (eventaction)
				{
					case MotionEvent.ACTION_DOWN: // touch down
						// The first card under the finger in hand order is picked.
						for (CardInfo cardInfo : players.get(yourPlayerId).getCardInfo())
						{
							// Checking which card has been touched
							if (cards.get(cardInfo.getNumber()).isTouched(X, Y))
							{
								if (vibration) vibratorService.vibrate(50);
								cardInfoTouched = cardInfo;
								break;
							}
						}
						break;
						
					case MotionEvent.ACTION_MOVE: // touch & dragging
						/* After the card is check what action was take by the player */
						if (cardInfoTouched != null)
						{
							Card cardTouched = cards.get(cardInfoTouched.getNumber());
							// The card is placed with its bottom-right corner at the finger, so it
							// stays visible above and left of it.
							cardTouched.setXY(X-cardTouched.getControlWidth(), Y-cardTouched.getControlHeight());
							// Action: Change Muestra card
							if (!checkChangeMuestra(cardTouched)) { 
								// The tapete counts as the target when a point half a card height
								// above the finger is over it; it is highlighted once and restored
								// when left.
								if (tapete.isTouched(X, Y - (cardTouched.getControlHeight() / 2))) {
									if (!tapete.isSelected()) {
										tapete.paintBitmap(0, 0, R.drawable.tapeteselected, WIDTH_TAPETE);
										tapete.setSelected(true);
									}
								} else {
									if (tapete.isSelected()) {
										tapete.setDrawableToOriginal();
										tapete.setSelected(false);
									}								
								}
							}							
						}
						break;
	
					case MotionEvent.ACTION_UP: // finish tap on screen
						/* After the card is check what action was take by the player */
						if (cardInfoTouched != null)
						{
							Card cardTouched = cards.get(cardInfoTouched.getNumber());
							cardTouched.setXY(X-cardTouched.getControlWidth(), Y-cardTouched.getControlHeight());
							// Action: Change Muestra card
							if (!checkChangeMuestra(cardTouched)) { 
								// Action: finish move
								if (tapete.isTouched(X, Y - (cardTouched.getControlHeight() / 2))) {
									// A drop on the tapete plays the card only on the local
									// player's turn and if checkIfMoveIsCorrect accepts it;
									// otherwise the hand is laid out again.
									if (currentPlayer == yourPlayerId) {
										if (checkIfMoveIsCorrect(cards.get(cardInfoTouched.getNumber()))) {
											// The card is getting out of the player hand (it's set to "notInUse") and go to the table (it's set to "InUse")
											table.addCard(cardInfoTouched.getNumber(), true, false, currentPlayer);
											// The card is added to the table with the local player
											// as owner before leaving the hand, so
											// checkWhoWinTheHand can find its owner.
											players.get(yourPlayerId).removeCard(cardInfoTouched.getNumber());
											int pos = table.getCardInfo().size() - 1;
											// After the deck is empty the trump copy holds slot 0,
											// so the played card moves one slot right.
											if (deck.isFinished()) pos++;
											cards.get(cardInfoTouched.getNumber()).setPosition(pos);
											// The move is sent before nextPlayer, so the peer gets
											// the card before any follow-up messages from this
											// device.
											sendMoveByBT(cardInfoTouched.getNumber());
											nextPlayer();
										} else {
											showPlayerCards();
										}
										tapete.setDrawableToOriginal();
									} else {
										showPlayerCards();
										tapete.setDrawableToOriginal();
									}
								} else {
									// When the cards are moving and it has to interchange the position (if they are in the same spot and the card has to be toched AFTER the card)
									for (CardInfo cardInfo : players.get(yourPlayerId).getCardInfo()) {
										// A drop over another card of the hand swaps the two
										// CardInfo numbers, reordering the hand; showPlayerCards
										// then lays it out again.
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
								// The muestra may only be exchanged by the player who won the last
								// trick, on their turn.
								if (currentPlayer != handWinner || currentPlayer != yourPlayerId) {
									// Shown when it is not the local player's turn or the local
									// player did not win the last trick.
									String text = getResources().getString(R.string.youcannotychangemuestra);
									text += " " + getResources().getString(R.string.afterwinningahand);
									Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP, 0, 50);
									toast.show();
									showPlayerCards();
								} else {
									// The exchange swaps numbers between table entry 0 and the
									// touched entry, clears the old trump's highlight and sends
									// the card given up, which the peer puts in its trump slot.
									int cardPlayerNum = cardInfoTouched.getNumber();
									int cardMuestraNum = table.getCardInfo().get(0).getNumber();
									table.getCardInfo().get(0).setNumber(cardInfoTouched.getNumber());
									cardInfoTouched.setNumber(cardMuestraNum);
									cards.get(cardInfoTouched.getNumber()).setSelected(false);
									cards.get(cardInfoTouched.getNumber()).setDrawableToOriginal();
									sendChangeMuestraByBT(cardPlayerNum);
									showPlayerCards();
								}
								// The trump copy is rebuilt from table entry 0 on both branches so
								// it shows the current trump.
								cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));
								cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);		
							}
							
							// The drag ends on every UP, whatever happened.
							cardInfoTouched = null; // The card is liberated
						}
						break;
				}
			}
			
		}

		/**
		 * True while the dragged card overlaps the trump and may replace it; only possible while
		 * the deck has cards. The trump is highlighted and the tapete highlight removed, so only
		 * one target shows; moving away clears the trump's highlight.
		 */
		private boolean checkChangeMuestra(Card cardTouched) {
			boolean changeMuestra = false;
			if (!deck.isFinished()) {
				if (table.getCardInfo().size() > 0) {
					Card cardMuestr = cards.get(table.getCardInfo().get(0).getNumber());
					if (cardMuestr.isTouched(cardTouched.getRectangle())) {
						if (cardsAreInterchangeable(cardMuestr, cardTouched)) {
							if (!cardMuestr.isSelected()) {
								cardMuestr.paintBitmap(0, 0, R.drawable.tapeteselected, WIDTH_CARD);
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
		
		/** Checks if the cards of the table and the player are interchangeable and if it's player's turn */
		private boolean checkIfPlayerCanChangeMuestra(boolean doIt, boolean singIAAfterThis) {
			// For the current player, only after winning the last trick and while the deck has
			// cards, finds the first in-use card that may replace the trump; with doIt it makes
			// the exchange and may show the panel.
			boolean result = false;
			
			if (!deck.isFinished()) {
				if (currentPlayer == handWinner) {
					for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
						if (cardInfo.isInUse()) {
							if (cardsAreInterchangeable(cards.get(table.getCardInfo().get(0).getNumber()), cards.get(cardInfo.getNumber()))) {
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
									cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);		
									if (singIAAfterThis) {
										panelInfo.showPlayerHasChangedMuestra(players.get(currentPlayer).getName(), singIAAfterThis);
									}
								}
								break;								
							}
						}
					}
				}			
			}
			return result;
		}

		/**
		 * Only a card of the trump's suit can replace it: valor 7 replaces a trump above 7, and
		 * valor 2 replaces a trump of 7 or below. Example: trump valor 10 with a 7 is allowed,
		 * trump valor 5 with a 2 is allowed, trump valor 5 with a 7 is not.
		 */
		private boolean cardsAreInterchangeable(Card cardMuestr, Card cardTouched) {
			boolean interchangeable = true;
			if (cardMuestr.getPalo() == cardTouched.getPalo()) {
				if (cardTouched.getValor() == 7) {
					if (cardMuestr.getValor() <= 7) {
						interchangeable = false;
					}	
				} else if (cardTouched.getValor() == 2) {
					if (cardMuestr.getValor() > 7) {
						interchangeable = false;						
					}							
				} else {
					interchangeable = false;
				}
			} else {
				interchangeable = false;
			}
			return interchangeable;
		}

		private void buttonSingTouch(float X, float Y, boolean forceTouched) {
			// Taps are ignored while cards are flying, so no sing opens mid-animation.
			if (!refresh.movingCards && !refresh.movingCardsDeal) {
				if (buttonSing.isTouched(X, Y) || forceTouched) {
					if (sound) mpTouch.start();
					
					// Singing needs cards left in the deck, the local player's turn, a won last
					// trick and no sing yet this turn; other failing conditions do nothing without
					// a message.
					if (!deck.isFinished()) {
						// Singing is only possible on your turn right after winning a trick and
						// while the deck still has cards.
						if (currentPlayer == handWinner && currentPlayer == yourPlayerId) {
							if (playerHasJustSung) {
								String text = getResources().getString(R.string.youcannotsingtwiceinarow);
								Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 50);
								toast.show();
							} else {
								// Opens the Sing screen only if something can be sung; otherwise
								// nothing happens.
								checkIfPlayerCanSing(true, false);									
							}
						}
					} else {
						String text = getResources().getString(R.string.youcannotsingiftherearenocardsinthedeck);
						Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 50);
						toast.show();
					}
				}
			}
		}

		/**
		 * Applies a sing received from the peer to the opponent's player: a tute adds 4 to the
		 * match total, a suit sing records the value for that suit and adds it to hand points. A
		 * suit digit outside 1 to 4 records no sing but still adds positive points.
		 */
		private void singOpponent(int paloToSing, int pointsToSing, boolean tute) {
			if (tute) {
				int newTotalPoints;
				newTotalPoints = gameField.players.get(opponentPlayerId).getTotalPoints();
				newTotalPoints = newTotalPoints + 4;
				gameField.players.get(opponentPlayerId).setTotalPoints(newTotalPoints);
				gameField.panelInfo.showPlayerSingTute(gameField.players.get(opponentPlayerId).getName());																							
			} else {
				switch (paloToSing) {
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
		
		/**
		 * Works out what the current player can sing and either opens the Sing screen or, with
		 * singForIA, sings on its own. A suit pair is an in-use card of valor 9 with 3 points plus
		 * one of valor 10 with 4 points in that suit, not sung before; it is worth 40 in the trump
		 * suit and 20 otherwise.
		 */
		private boolean checkIfPlayerCanSing(boolean initSingScreen, boolean singForIA) {
			boolean canSing = false;
			int valueSingOros = 0, valueSingCopas = 0, valueSingBastos = 0, valueSingEspadas = 0, singTuteReyes = 0, singTuteCaballos = 0;
			
			if (players.get(currentPlayer).getSingOros() == 0 && hasACard(9, 1, 3) && hasACard(10, 1, 4)) {
				valueSingOros = 20;
				if (paloMuestra == 1) valueSingOros = 40;
			}
			if (players.get(currentPlayer).getSingEspadas() == 0 && hasACard(9, 2, 3) && hasACard(10, 2, 4)) {
				valueSingEspadas = 20;
				if (paloMuestra == 2) valueSingEspadas = 40;
			}
			if (players.get(currentPlayer).getSingCopas() == 0 && hasACard(9, 3, 3) && hasACard(10, 3, 4)) {
				valueSingCopas = 20;
				if (paloMuestra == 3) valueSingCopas = 40;
			}
			if (players.get(currentPlayer).getSingBastos() == 0 && hasACard(9, 4, 3) && hasACard(10, 4, 4)) {
				valueSingBastos = 20;
				if (paloMuestra == 4) valueSingBastos = 40;
			}

			// Tute is offered only before any suit sing and once per player: four valor-9 cards or
			// four valor-10 cards of the required points, worth 100 on the Sing screen.
			if (players.get(currentPlayer).getSingBastos() == 0 &&
					players.get(currentPlayer).getSingCopas() == 0 &&
					players.get(currentPlayer).getSingOros() == 0 &&
					players.get(currentPlayer).getSingEspadas() == 0 &&
					!players.get(currentPlayer).isSingTute()) {
				if (hasACard(9, 1, 3) && hasACard(9, 2, 3) && hasACard(9, 3, 3) &&	hasACard(9, 4, 3)) {
					singTuteCaballos = 100;
				}
				if (hasACard(10, 1, 4) && hasACard(10, 2, 4) &&	hasACard(10, 3, 4) && hasACard(10, 4, 4)) {
					singTuteReyes = 100;
				}
			}
			
			
			if ((valueSingOros + valueSingEspadas + valueSingCopas + valueSingBastos + singTuteCaballos + singTuteReyes) >  0) {
				canSing = true;
				if (initSingScreen) showSingScreen(valueSingOros, valueSingEspadas, valueSingCopas, valueSingBastos, singTuteCaballos, singTuteReyes);
				// The automatic sing prefers a tute, then a 40 sing in the order bastos, copas,
				// oros, espadas, then a 20 sing in the same order.
				if (singForIA) {
					int newTotalPoints, paloToSing = 0, pointsToSing = 0;
					if (singTuteCaballos > 0 || singTuteReyes > 0) {
						newTotalPoints = gameField.players.get(gameField.currentPlayer).getTotalPoints();	
						newTotalPoints = newTotalPoints + 4;
						gameField.players.get(gameField.currentPlayer).setTotalPoints(newTotalPoints);
						gameField.panelInfo.showPlayerSingTute(gameField.players.get(gameField.currentPlayer).getName());										
					} else {
						if (valueSingBastos == 40) {
							pointsToSing = 40;
							paloToSing = 4;
							gameField.players.get(gameField.currentPlayer).setSingBastos(pointsToSing);
						} else if (valueSingCopas == 40) {
							pointsToSing = 40;
							paloToSing = 3;
							gameField.players.get(gameField.currentPlayer).setSingCopas(pointsToSing);
						} else if (valueSingOros == 40) {
							pointsToSing = 40;
							paloToSing = 1;
							gameField.players.get(gameField.currentPlayer).setSingOros(pointsToSing);
						} else if (valueSingEspadas == 40) {
							pointsToSing = 40;
							paloToSing = 2;
							gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsToSing);
						} else if (valueSingBastos > 0) {
							pointsToSing = 20;
							paloToSing = 4;
							gameField.players.get(gameField.currentPlayer).setSingBastos(pointsToSing);
						} else if (valueSingCopas > 0) {
							pointsToSing = 20;
							paloToSing = 3;
							gameField.players.get(gameField.currentPlayer).setSingCopas(pointsToSing);
						} else if (valueSingOros > 0) {
							pointsToSing = 20;
							paloToSing = 1;
							gameField.players.get(gameField.currentPlayer).setSingOros(pointsToSing);
						} else if (valueSingEspadas > 0) {
							pointsToSing = 20;
							paloToSing = 2;
							gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsToSing);
						}

						if (pointsToSing > 0) {
							gameField.players.get(gameField.currentPlayer).incrPoints(pointsToSing);
							gameField.panelInfo.showPlayersSing(gameField.players.get(gameField.currentPlayer).getName(), paloToSing, pointsToSing, true);
						}
					}
				}
			}
			return canSing;
		}

		
		/**
		 * True when the current player holds an in-use card matching valor, suit and points
		 * together.
		 */
		private boolean hasACard(int valor, int palo, int puntos) {
			boolean result = false;
			for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
				if (cardInfo.isInUse()) {
					if (cards.get(cardInfo.getNumber()).getValor() == valor) {
						if (cards.get(cardInfo.getNumber()).getPalo() == palo) {
							if (cards.get(cardInfo.getNumber()).getPuntos() == puntos) {
								result = true;
								break;
							}
						}						
					}
				}
			}
			return result;
		}

		private void fitControlBoard() {
			// The board sits at the bottom with a 10 dip margin; bottomPositionDisplay is taken
			// from this y.
			controlBoard.setY(dip.getScreenHeight() - controlBoard.getBoardHeight() - dip.getDipHeight(10));
			controlBoard.setX(0);
		}

		/**
		 * Called where the turn should start; starting a move is all it does.
		 */
		private void showsPlayerTurn() {
			startMove();
		}

		// For the updating of the objects of the main screen
		private class Refresco implements Runnable {
			/**
			 * Animation state shared between this thread and the UI thread; the flags read by
			 * onDraw and the touch code are volatile. One deal or move animation runs at a time,
			 * its end posts the next game step to the UI thread, and a new animation must not
			 * start before the previous one ends.
			 */
			private Context context;
			/**
			 * Set by pauseGame, cleared by continueGame; onDraw also draws nothing while it is
			 * set.
			 */
			private volatile boolean paused;
			private int currentStep;
			private int totalSteps;
			private float stepX;
			private float stepY;
			private int currentCard;
			/**
			 * In a deal, 1 flies cards to pointEnd1 and 2 to pointEnd2; the deal ends when this
			 * reaches 3.
			 */
			private int currentAnimation;
			private Point startPoint;
			private Point endPoint;
			private int totalCardsToDeal;
			private int idCardReverse;
			private int numSteps1;
			private int numSteps2;
			private Point pointIni;
			private Point pointEnd1;
			private Point pointEnd2;
			/**
			 * True while real cards in cardsToMove are travelling; hands and slot updates are held
			 * back meanwhile.
			 */
			private volatile boolean movingCards;
			private boolean continueWithAnimationCardsToTable;
			private boolean continueWithNextPlayer;
			/**
			 * Pause between frames: 150 ms when idle, 40 ms fast, 60 ms (deal) or 80 ms (move)
			 * slow.
			 */
			private int sleepTime = 100;
			/**
			 * True while face-down sprites fly during a deal.
			 */
			private volatile boolean movingCardsDeal;
			private boolean continueWithFinishMoveStep2;
			private boolean continueWithFinishMoveStep3;
			/**
			 * The cards of the running move animation, moved two at a time.
			 */
			private ArrayList<CardInfo> cardsToMove = null;
			private int currentCardInMovement;
			private GameField gameField;
			
			/**
			 * Constructor
			 */
			public Refresco(GameField gameField, Context context)
			{
				this.gameField = gameField;
				this.context = context;
			}
			
			/**
			 * The loop ends once the game is finished. It does not sleep while paused, so a paused
			 * game keeps a core busy.
			 */
			public void run()
			{
				// Loops until the game is finished; each pass advances the running animations,
				// then postInvalidate queues a redraw on the UI thread.
				while (!gameFinished)
				{
					if (!paused) {
						if (movingCardsDeal) moveCardsDeal();
						if (movingCards) moveCards();
						// With nothing moving the frame rate drops to the 150 ms idle pace.
						if (!movingCardsDeal && !movingCards) sleepTime = 150;
						gameField.postInvalidate();

						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			/**
			 * Sleeps the calling thread for the given milliseconds.
			 */
			public void esperar(int milisecs) {
				try {
					Thread.sleep(milisecs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
			
			public void pauseGame() {
				// The redraw is requested before the flag is set.
				gameField.postInvalidate();
				paused = true;
			}
			
			public void continueGame() {
				paused = false;
			}
			
			/**
			 * Flies face-down sprites from the deal start to the first receiver and then to the
			 * second, totalCardsToDeal to each. With 2 cards each: player 1 gets sprites 0 and 1,
			 * player 2 sprites 2 and 3, then the deal ends. Trailing flags pick what follows: the
			 * trump flight, nextPlayer, or showing the table and turn.
			 */
			private void startAnimationDealCards(int dealer, int totalCardsToDeal, boolean continueWithAnimationCardsToTable, boolean dealFromDeck, boolean continueWithNextPlayer) {				
				// Dealing from the deck writes into the existing pointIni, so a deal from the
				// dealer's position must have created it first; the start is the left edge halfway
				// down the area above the board.
				if (dealFromDeck) {
					int pX = 0;
					int pY = (int)((dip.getScreenHeight() - controlBoard.getBoardHeight()) / 2);
					pointIni.x = pX;
					pointIni.y = pY;					
				} else {
					pointIni = players.get(dealer).getPositionDealCards((int)gameField.controlBoard.getBoardHeight());
				}
				numSteps1 = -1;
				numSteps2 = -1;
				int nextPlayer1, nextPlayer2;
				// The first receiver is the last trick winner, or the current player before any
				// trick.
				if (handWinner >= 0) {
					nextPlayer1 = handWinner;
				} else {
					nextPlayer1 = gameField.currentPlayer;
				}
				// With two players the second receiver is simply the other index.
				if (nextPlayer1 == 0) nextPlayer2 = 1; else nextPlayer2 = 0;
				
				if (nextPlayer1 != -1) {
					pointEnd1 = players.get(nextPlayer1).getPositionReceiveCards((int)gameField.controlBoard.getBoardHeight());
					numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);				
				} else pointEnd1 = new Point(-1, -1);

				if (nextPlayer2 != -1) {
					pointEnd2 = players.get(nextPlayer2).getPositionReceiveCards((int)gameField.controlBoard.getBoardHeight());
					numSteps2 = calcNumSteps(pointIni.x, pointIni.y, pointEnd2.x, pointEnd2.y);					
				} else pointEnd2 = new Point(-1, -1);
				
				// currentStep starts at 1 here and at 0 in the other animations, so this first
				// flight takes one step fewer.
				currentStep = 1;
				totalSteps = numSteps1;
				// A flight shorter than one step still takes one step.
				if (totalSteps < 1) totalSteps = 1;

				float diffX, diffY;
				diffX = pointEnd1.x - pointIni.x;
				diffY = pointEnd1.y - pointIni.y;
				stepX = diffX / totalSteps;
				stepY = diffY / totalSteps;

				currentAnimation = 1;
				currentCard = 1;
				this.totalCardsToDeal = totalCardsToDeal;
				// Sprite 0 starts the deal; moveCardsDeal uses the next sprite index for each
				// further card.
				idCardReverse = 0;
				gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
				gameField.cardsReverse.get(idCardReverse).setVisible(true);
				if (GameBT.this.speedFast) {
					sleepTime = 40;
				} else {
					sleepTime = 60;				
				}
				// Set last, after the path is computed, because the Refresco thread starts
				// stepping as soon as it sees the flag.
				movingCardsDeal = true;
				this.continueWithAnimationCardsToTable = continueWithAnimationCardsToTable;
				this.continueWithNextPlayer = continueWithNextPlayer;
			}

			/**
			 * Flies one face-down sprite from the dealer to 80 dip from the left, halfway down the
			 * area above the board. continueWithNextPlayer keeps its earlier value, so after
			 * startBlock's deal the end shows the table and the turn.
			 */
			private void startAnimationCardsToTable(int dealer) {
				pointIni = players.get(dealer).getPositionDealCards((int)gameField.controlBoard.getBoardHeight());
				numSteps1 = -1;
				numSteps2 = -1;
				int posY = (int)((dip.getScreenHeight() - controlBoard.getBoardHeight()) / 2);
				
				pointEnd1 = new Point(dip.getDipWidth(80), posY);
				numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
				
				// Starting at 0 gives this flight totalSteps + 1 steps.
				currentStep = 0;
				totalSteps = numSteps1;
				if (totalSteps < 1) totalSteps = 1;

				float diffX, diffY;
				diffX = pointEnd1.x - pointIni.x;
				diffY = pointEnd1.y - pointIni.y;
				stepX = diffX / totalSteps;
				stepY = diffY / totalSteps;

				currentAnimation = 1;
				currentCard = 1;
				totalCardsToDeal = 1;
				idCardReverse = 0;
				gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
				gameField.cardsReverse.get(idCardReverse).setVisible(true);
				movingCardsDeal = true;
				continueWithAnimationCardsToTable = false;
				setSleepTime();
			}


			
			/**
			 * Moves the selected table cards to the given player's position; finishMoveStep2
			 * passes the trick winner, so the end of the flight posts finishMoveStep3. With no
			 * selected card nothing starts and no step follows.
			 */
			private void startAnimationMove1(int player, boolean continueWithFinishMoveStep2, boolean continueWithFinishMoveStep3) {
				cardsToMove = new ArrayList<CardInfo>();
				cardsToMove.clear();
				// Table cards are collected in table order, so the led card and the answer move as
				// one pair.
				for (CardInfo cardInfo : table.getCardInfo()) {
					if (cards.get(cardInfo.getNumber()).isSelected()) {
						cardsToMove.add(cardInfo);
					}
				}
				
				if (cardsToMove.size() > 0) {
					currentCardInMovement = 0;
					
					int iniX = (int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
					int iniY = (int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
					
					pointIni = new Point(iniX, iniY);
					pointEnd1 = new Point((int)players.get(player).getX(), (int)players.get(player).getY());
					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;
					
					// An end point of -1 means no destination, and the animation is not started.
					if (pointEnd1.x != -1 && pointEnd1.y != -1) {
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX, diffY;
						diffX = pointEnd1.x - pointIni.x;
						diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;				
						setSleepTime();
						movingCards = true;
					}
				}
			}

			/**
			 * Move animations use 40 ms fast or 80 ms slow frames.
			 */
			private void setSleepTime() {
				if (GameBT.this.speedFast) {
					sleepTime = 40;
				} else {
					sleepTime = 80;				
				}
			}
			
			/**
			 * Moves the current player's selected cards to the table. The default end is one card
			 * width right of the screen center, halfway down the area above the board; a forced
			 * end or start applies when either coordinate is not -1, and a forced start also moves
			 * the card there first.
			 */
			private void startAnimationMove2(Point forcePointEnd, Point forcePointStart, boolean continueWithFinishMoveStep2, boolean continueWithFinishMoveStep3) {
				cardsToMove = new ArrayList<CardInfo>();
				cardsToMove.clear();
				// The played card must still be in the current player's hand and selected when
				// this runs.
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo()) {
					if (cards.get(cardInfo.getNumber()).isSelected()) {
						cardsToMove.add(cardInfo);
						cards.get(cardInfo.getNumber()).setVisible(true);
					}
				}
				
				if (cardsToMove.size() > 0) {
					currentCardInMovement = 0;
					
					int iniX = (int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
					int iniY =	(int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
					pointIni = new Point(iniX, iniY);				
					pointEnd1 = new Point(-1,-1);
					int endX;
					int endY;
					endX = (dip.getScreenWidth() / 2) + (int)cards.get(0).getControlWidth(); 
					endY = (int)((dip.getScreenHeight() - controlBoard.getBoardHeight()) / 2);
					pointEnd1.set(endX, endY);
					if (forcePointEnd.x != -1 || forcePointEnd.y != -1) {
						pointEnd1.set(forcePointEnd.x, forcePointEnd.y);
					}
					if (forcePointStart.x != -1 || forcePointStart.y != -1) {
						pointIni.set(forcePointStart.x, forcePointStart.y);
						cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setX(pointIni.x);
						cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setY(pointIni.y);
					}
					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;
					
					if (pointEnd1.x != -1 && pointEnd1.y != -1) {
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX, diffY;
						diffX = pointEnd1.x - pointIni.x;
						diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;				
						setSleepTime();
						movingCards = true;
					}
				}
			}

			
			/**
			 * Moves cards two at a time by the same step, so both keep their offset; after
			 * totalSteps the next pair starts from its own position. When no pair is left the
			 * flags of the finished animation are copied and the next trick step is posted to the
			 * UI thread.
			 */
			private void moveCards()
			{
				float nextPosX;
				float nextPosY;
				
				// With currentStep from 0 to totalSteps inclusive, a card is moved totalSteps + 1
				// times.
				if (currentStep <= totalSteps) {
					nextPosX = cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX() + stepX;
					nextPosY = cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY() + stepY;
					cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setXY(nextPosX, nextPosY);
					// The second card of the pair follows only if it exists.
					if ((currentCardInMovement + 1) < cardsToMove.size()) {
						nextPosX = cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getX() + stepX;
						nextPosY = cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getY() + stepY;
						cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).setXY(nextPosX, nextPosY);
					}
				} else {
					// Skips to the next pair; two table cards means one pair and then the end.
					currentCardInMovement = currentCardInMovement + 2;
					if (currentCardInMovement < cardsToMove.size()) {
						int iniX = (int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX();
						int iniY =	(int)cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY();
						pointIni = new Point (iniX, iniY);
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX, diffY;
						diffX = pointEnd1.x - pointIni.x;
						diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;				
						movingCards = true;
					} else {
						movingCards = false;
						// The next step is game logic, so it runs on the UI thread with the
						// drawing and the touches, with the flags of the animation that has just ended.
						final boolean continueWithFinishMoveStep2 = this.continueWithFinishMoveStep2;
						final boolean continueWithFinishMoveStep3 = this.continueWithFinishMoveStep3;
						// The flags are copied into finals first, so a later animation changing
						// the fields cannot alter which step runs.
						gameField.post(new Runnable() {
							public void run() {
								if (continueWithFinishMoveStep2) finishMoveStep2();
								else if (continueWithFinishMoveStep3) finishMoveStep3();
							}
						});
					}
				}
				
				// Counts every frame, including the frame that ends the animation.
				currentStep++;
			}
						
			/**
			 * Advances the current face-down sprite; once it arrives the deal sound plays, the
			 * counters choose the next card, switch to the second receiver, or end the deal, and
			 * the end hides every sprite and posts the next step to the UI thread.
			 */
			private void moveCardsDeal()
			{
				if (currentStep <= totalSteps) {
					gameField.cardsReverse.get(idCardReverse).setX(gameField.cardsReverse.get(idCardReverse).getX() + stepX);
					gameField.cardsReverse.get(idCardReverse).setY(gameField.cardsReverse.get(idCardReverse).getY() + stepY);
				} else {
					if (sound) mpDealCard.start();
					// Next card to deal
					if (currentCard < totalCardsToDeal) {
						// More cards remain for this receiver.
						currentCard++;
					} else {
						// Past the last card, the next receiver starts with card 1.
						currentAnimation++;
						currentCard = 1;
					}
					// Each new card uses a fresh sprite from pointIni, so earlier sprites stay
					// visible at the receiver until the deal ends.
					if (numSteps1 != -1 && currentAnimation == 1) {
						idCardReverse++;
						gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
						gameField.cardsReverse.get(idCardReverse).setVisible(true);
						currentStep = 0;
						totalSteps = numSteps1;
						if (totalSteps < 1) totalSteps = 1;

						float diffX, diffY;
						diffX = pointEnd1.x - pointIni.x;
						diffY = pointEnd1.y - pointIni.y;
						stepX = diffX / totalSteps;
						stepY = diffY / totalSteps;
					} else {
						if (numSteps2 != -1 && currentAnimation == 2) {
							idCardReverse++;
							gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
							gameField.cardsReverse.get(idCardReverse).setVisible(true);
							currentStep = 0;
							totalSteps = numSteps2;
							if (totalSteps < 1) totalSteps = 1;
							float diffX, diffY;
							diffX = pointEnd2.x - pointIni.x;
							diffY = pointEnd2.y - pointIni.y;
							stepX = diffX / totalSteps;
							stepY = diffY / totalSteps;						
						} else {
							// The deal is over; every sprite is hidden and the next step is chosen
							// from the flags copied below.
							movingCardsDeal = false;
							for (ControlObject cardReverse : gameField.cardsReverse) {
								cardReverse.setVisible(false);
							}
							final boolean continueWithAnimationCardsToTable = this.continueWithAnimationCardsToTable;
							final boolean continueWithNextPlayer = this.continueWithNextPlayer;
							// Runs on the UI thread because it changes game state that touches and
							// drawing also read.
							gameField.post(new Runnable() {
								public void run() {
									if (continueWithAnimationCardsToTable) {
										startAnimationCardsToTable(dealer);								
									} else {
										if (continueWithNextPlayer) {
											nextPlayer();
										} else {
											setCardsOnTableVisible();
											showsPlayerTurn();							
										}
									}
								}
							});
						}
					}
				}
				// Counts every frame, including those that switch cards.
				currentStep++;
			}
			
			
			
			
			
			/**
			 * One step per 20 dip of travel; axis-aligned paths use the difference on the changing
			 * axis, others the straight-line distance. If getDipHeight(20) gave 40 pixels, a
			 * 400-pixel horizontal path would take 10 steps and a 300 by 400 diagonal (500) would
			 * take 12; anything under 20 dip gives 0.
			 */
			private int calcNumSteps(float iniX, float iniY, float endX, float endY)
			{
				float distance = 0;
				// If both coordinates match, distance stays 0 and the diagonal branch returns 0 as
				// well.
				if (iniY == endY) {
					distance = Math.abs(endX - iniX);
				}
				if (iniX == endX) {
					distance = Math.abs(endY - iniY);
				}
				int steps;
	
				if (distance != 0) {
					steps = ((int)distance / dip.getDipHeight(20));
				} else {
					float sumX, sumY;
					sumX = Math.abs(endX - iniX);
					sumY = Math.abs(endY - iniY);
					// The square root is cast to int before the integer division, so the result is
					// truncated.
					steps = (int)(float)Math.sqrt(sumX*sumX + sumY*sumY) / dip.getDipHeight(20);
	// CHANGE THIS RESULT, MORE STEPS = LONGER ANIMATION			
				}
				
				return steps;
			}
		}
	}
	
    /** Starts game from user signal */
    private void beginGame() {
        // The server's start: the client is told to hide its controls and gets the card count and
        // points to win before startGame, because its own startBlock deals with that card count.
        // Each send pauses 500 ms, so with the messages of startGame and startBlock the UI waits
        // about four seconds.
        hideStartButton();
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_ORDER, GameBT.MESSAGE_ORDER_HIDECONTROLS);
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_NUMBEROFCARDS, String.valueOf(gameField.numberOfCards));
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_POINTSTOWIN, String.valueOf(pointsToWin));
        gameField.startGame();		
    }
    
    /**
     * The turn panel shows only while the local player is current.
     */
    private void paintYourTurn() {
    	if (gameField.currentPlayer == yourPlayerId) {
            gameField.panelTurno.setVisible(true);
    	} else {
            gameField.panelTurno.setVisible(false);    		
    	}
    	
    }
    
    /** Show the button to start de game (the button is hidden during the game) */
	private void showStartButton() {
        // Visible only after the client's SHOWSTARTBUTTON order reaches the server.
        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setVisibility(View.VISIBLE);		
	}
    
    /** Hide the button to find devices */
	private void hideFindButton() {
        // Hidden for good once a peer is connected or the game begins.
        Button btnStart = (Button) findViewById(R.id.btnFind);
        btnStart.setVisibility(View.GONE);		
	}
	
    /** Hide the button to start de game */
	private void hideStartButton() {
        // Hidden when the game begins so it cannot start a second game.
        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setVisibility(View.GONE);
	}
	
	/**
	 * Both Bluetooth help labels are hidden together.
	 */
	private void hideLabels() {
		TextView txtLabel1 = (TextView) findViewById(R.id.txtInfoBT);
		TextView txtLabel2 = (TextView) findViewById(R.id.txtInfoBT2);
		txtLabel1.setVisibility(View.GONE);
		txtLabel2.setVisibility(View.GONE);
	}
	
	/** BLUETOOTH METHODS */	
	private void bluetoothInit() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter nothing Bluetooth-related can work, so the activity is finished.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
	}
	
	private void bluetoothEnable() {
        // Bluetooth off asks the user to turn it on, and setup continues in onActivityResult;
        // Bluetooth on sets up the service only if none exists.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the session
        } else {
            if (mCommService == null){
                bluetoothSetupCommunications();
            }
        }
	}
	
    /**
     * Sends the card indexes in deck order, each followed by a comma, e.g. "5,12,0,"; the
     * receiver's split drops the trailing empty entry.
     */
    private void sendDeckByBT(ArrayList<Integer> allCardsOrder) {
    	String strCardsOrder = "";
    	for (Integer in : allCardsOrder) {
    		strCardsOrder += in.toString() + ",";
    	}
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_DECK, strCardsOrder);
    }

    private void sendMoveByBT(int cardNumber) {
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_MOVE, String.valueOf(cardNumber));
    }

    /**
     * The body is the card the sender gives up into the trump slot.
     */
    private void sendChangeMuestraByBT(int cardNumber) {
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_CHANGEMUESTRA, String.valueOf(cardNumber));
    }

    private void sendSingBT(int palo, int valor) {
        // Suit digit then points, e.g. espadas for 20 gives "220"; the reader takes the first
        // character as the suit and the rest as points.
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_SING, String.valueOf(palo)+String.valueOf(valor));
    }

    /**
     * The body is not read by the receiver; "tute" only keeps it non-empty so the message is sent.
     */
    private void sendSingTuteBT() {
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_SINGTUTE, "tute");
    }

    private void sendNameBlueTooth() {
    	String playerName = "";
    	// Each side sends its own name: the client its index-0 name, the server its index-1 name;
    	// the receiver stores it under the sender's id prefix.
    	if (!serverMode) {
    		playerName = player1Name;
    	} else {
    		playerName = player2Name;
    	}
        sendMessageBluetooth(yourPlayerId, GameBT.MESSAGE_TYPE_NAME, playerName);    	
    }

	/**
	 * Creates the message log and output buffer together with the service, so the handler, which
	 * only hears from this service, finds them in place.
	 */
	private void bluetoothSetupCommunications() {
		// Initialize the list of exchanged messages
        mCommArrayList = new ArrayList<String>();

        // Initialize the BluetoothCommService to perform bluetooth connections
        mCommService = new BluetoothCommService(this, mHandler);
        
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
	}
	
	/**
	 * The server makes itself discoverable so the client can find it; the client picks a device
	 * from the list.
	 */
	private void btnFind_click() {
		if (serverMode) {
			ensureDiscoverable();
		} else {
	        Intent serverIntent = new Intent(this, DeviceListActivity.class);
	        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
 
    private void ensureDiscoverable() {
        // The request is skipped when the device is already connectable and discoverable.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, GameBT.TIME_BLUETOOTH_ENABLED);
            startActivity(discoverableIntent);
        }
    }

	/**
     * Sends a message. The string contains: 
     * 	PlayerID (1 char): 0, 1
     * 	TypeOfMessage (2 chars): DECK, DEALER, CurrentPlayer, CardPlayed
     * 	Information: Depending on the TypeOfMessage they can send more characters
     * @param idPlayer The id of the player that sends the message.
     * @param messageTypeConstant One of the MESSAGE_TYPE_* constants.
     * @param message A stirng of text to send.
     */
    private void sendMessageBluetooth(int idPlayer, int messageTypeConstant, String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mCommService.getState() != 3) {
            // Nothing is sent unless the service is connected; state 3 is the connected state
            // checked above.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothCommService to write
            byte[] send = (String.valueOf(idPlayer) + String.valueOf(messageTypeConstant) + message).getBytes();
            // The bytes are id, two-digit type and body with no separator, e.g. the server sending
            // card 7 as a move writes "1177". An empty body sends nothing and skips the pause.
            mCommService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
            try {
				// Every write pauses the calling thread, usually the UI thread, for 500 ms.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }

    /** Reads a message. The string contains: 
     * 	PlayerID (1 char): 0, 1
     * 	TypeOfMessage (2 chars): DECK, DEALER, CurrentPlayer, CardPlayed
     * 	Information: Depending on the TypeOfMessage they can send more characters
     * @param messageText
     */
    private void readMessageBluetooth(String messageText) {
    	// Fewer than 3 characters cannot hold the id and the two-digit type, so such messages are
    	// dropped.
    	if (messageText == null || messageText.length() < 3) return;
    	// A body that does not parse as a number drops the message and prints the exception.
    	try {
    		readMessageBluetoothParts(messageText);
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * True for 0 <= index < size; used to reject card, player and dealer numbers from the peer.
     */
    private boolean isIndexInRange(int index, int size) {
    	return index >= 0 && index < size;
    }

    /**
     * Splits a message into player id (character 0), type (characters 1 and 2) and body; "1177"
     * gives id 1, type 17, body "7". Only NAME uses the id; the other types apply to the opponent
     * or to shared state.
     */
    private void readMessageBluetoothParts(String messageText) {
		int playerId = Integer.parseInt(messageText.substring(0, 1));
    	int messageType = Integer.parseInt(messageText.substring(1, 3));
    	String messageBody = messageText.substring(3);
    	
    	switch (messageType) {
    	case GameBT.MESSAGE_TYPE_DECK:
    		ArrayList<Integer> cardsOrder = new ArrayList<Integer>();   		
    		// Any card index outside the card list drops the whole deck message, leaving the old
    		// order in place.
    		String[] strCardsOrder = messageBody.split(",");
    		for (int i=0; i<strCardsOrder.length; i++) {
    			int cardIndex = Integer.parseInt(strCardsOrder[i].toString());
    			if (!isIndexInRange(cardIndex, gameField.cards.size())) return;
    			cardsOrder.add(new Integer(cardIndex));
    		}
    		// The client's deck takes the server's order and is reset, so its next deal gives the
    		// same cards as the server's.
    		gameField.deck.setCardsOrder(cardsOrder);
    		gameField.deck.reinit();
    		break;
    	case GameBT.MESSAGE_TYPE_DEALER: {
    		int dealerNumb = Integer.parseInt(messageBody);
    		// Out-of-range dealer or player numbers are ignored.
    		if (isIndexInRange(dealerNumb, gameField.players.size())) {
    			gameField.setDealer(dealerNumb);
    		}
    		break;
    	}
    	case GameBT.MESSAGE_TYPE_CURRENTPLAYER: {
    		int currentPlayerNumb = Integer.parseInt(messageBody);
    		if (isIndexInRange(currentPlayerNumb, gameField.players.size())) {
    			gameField.setCurrentPlayer(currentPlayerNumb);
    		}
    		break;
    	}
    	case GameBT.MESSAGE_TYPE_NAME: 
    		// The name is stored under the sender's id and the players are placed again.
    		if (isIndexInRange(playerId, gameField.players.size())) {
    			gameField.players.get(playerId).setName(messageBody);
    			gameField.setPositionPlayers();
    		}
    		break;
    	case GameBT.MESSAGE_TYPE_ORDER: 
    		// START_GAME runs the client's first block, which also sends its name back;
    		// START_BLOCK starts a later block.
    		if (messageBody.equalsIgnoreCase(GameBT.MESSAGE_ORDER_START_GAME)) {
    			gameField.startBlock(true); 
    		} else if (messageBody.equalsIgnoreCase(GameBT.MESSAGE_ORDER_START_BLOCK)) { 
    			gameField.startBlock(false);
			} else if (messageBody.equalsIgnoreCase(GameBT.MESSAGE_ORDER_SHOWSTARTBUTTON)) { 
				// Only the server shows the start button, since only it shuffles and starts the
				// game.
				if (serverMode) {
					hideFindButton();
					showStartButton();
				}
			} else if (messageBody.equalsIgnoreCase(GameBT.MESSAGE_ORDER_HIDECONTROLS)) { 
				// Received by the client when the server starts; both buttons and labels go away.
				hideFindButton();
				hideStartButton();
				hideLabels();
			}
    		break;
    	case GameBT.MESSAGE_TYPE_MOVE: {
    		int cardNumber = Integer.parseInt(messageBody);
    		// The peer's move is applied only for a valid card index.
    		if (isIndexInRange(cardNumber, gameField.cards.size())) {
    			gameField.opponentMove(cardNumber);
    		}
    		break;
    	}
    	case GameBT.MESSAGE_TYPE_CHANGEMUESTRA: {
    		int cardNumber = Integer.parseInt(messageBody);
    		// The exchange needs the trump entry at table index 0.
    		if (isIndexInRange(cardNumber, gameField.cards.size()) && gameField.table.getCardInfo().size() > 0) {
    			gameField.opponentChangeMuestra(cardNumber);
    		}
    		break;
    	}
		case GameBT.MESSAGE_TYPE_POINTSTOWIN: {
			// Taken as sent; only the Summary screen uses it.
			this.pointsToWin = Integer.parseInt(messageBody);
			break;
		}
		case GameBT.MESSAGE_TYPE_NUMBEROFCARDS: {
			int receivedNumberOfCards = Integer.parseInt(messageBody);
			// Accepted only if positive and if every hand fits in the card list; with 40 cards and
			// 2 players, up to 19 cards per hand pass.
			if (receivedNumberOfCards > 0 && receivedNumberOfCards * gameField.players.size() < gameField.cards.size()) {
				gameField.numberOfCards = receivedNumberOfCards;
			}
			break;
		}
		case GameBT.MESSAGE_TYPE_SING: {
			// A sing body needs the suit digit and at least one digit of points.
			if (messageBody.length() < 2) break;
			String strPalo = messageBody.substring(0, 1);
			String strPoints = messageBody.substring(1);
			// The first character is the suit and the rest the points, so "140" is suit 1 for 40.
			gameField.singOpponent(Integer.parseInt(strPalo), Integer.parseInt(strPoints), false);
			break;
		}
		// The body is not read; any SINGTUTE message counts as a tute for the opponent.
		case GameBT.MESSAGE_TYPE_SINGTUTE: {
			gameField.singOpponent(-1, -1, true);
			break;
		}
    	default: break;
    	}
    }

	
    /**
     * Pauses the animation thread, frees the bitmaps of the drawn objects, stops and releases the
     * sound players, stops the Bluetooth service and finishes the activity; any exception is
     * printed and the remaining steps are skipped.
     */
    protected void releaseResources() {
    	try {
    		// Pausing first keeps the Refresco thread from stepping while bitmaps are released;
    		// finishGame has already set gameFinished, which ends its loop.
    		gameField.refresh.pauseGame();
    		
			gameField.controlBoard.releaseBitmap();
			gameField.dealerChip.releaseBitmap();
			gameField.deck.releaseBitmap();
			
			gameField.panelInfo.releaseBitmap();
			gameField.table.releaseBitmap();
			for (int i=0; i<gameField.cards.size(); i++) {
				gameField.cards.get(i).releaseBitmap();
			}
			
			for (int i=0; i<gameField.cardsReverse.size(); i++) {
				gameField.cardsReverse.get(i).releaseBitmap();
			}

			for (int i=0; i<gameField.players.size(); i++) {
				gameField.players.get(i).releaseBitmap();
			}
	
			// A player still playing is stopped before release, and the field is set to null so a
			// later call skips it.
			if (gameField.mpDealCard != null) {
				if (gameField.mpDealCard.isPlaying()) gameField.mpDealCard.stop();
				gameField.mpDealCard.release();
				gameField.mpDealCard = null;
			}
			if (gameField.mpTouch != null) {
				if (gameField.mpTouch.isPlaying()) gameField.mpTouch.stop();
				gameField.mpTouch.release();
				gameField.mpTouch = null;
			}
			if (gameField.mpShuffleCards != null) {
				gameField.mpShuffleCards.release();
				gameField.mpShuffleCards = null;
			}
			// Stopping the service ends the Bluetooth link, so the peer loses the connection.
			if (mCommService != null) mCommService.stop();
			
			// Only asks the runtime for a collection; it does not wait for one.
			Runtime.getRuntime().gc();
			// finish() is called again here, so this method also ends the activity when called on
			// its own.
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    
    }	


}
