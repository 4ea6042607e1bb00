package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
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
 * The Class Game.
 */
public class Game extends Activity
{

	/** The adview. */
	private AdView adview;
	
	/** The display. */
	private Display display;
	
	/** The dip. */
	private Dip dip;
	
	/** The vibration. */
	private boolean vibration;
	
	/** The Constant RESULT_CONTINUE_GAME. */
	private static final int RESULT_CONTINUE_GAME = 1;
	
	/** The Constant RESULT_FINISH_GAME. */
	private static final int RESULT_FINISH_GAME = 2;

	/** The game field. */
	protected GameField gameField;
	
	/** The vibrator service. */
	private Vibrator vibratorService;
	
	/** The sound. */
	private boolean sound;
	
	/** The hard difficulty. */
	private boolean hardDifficulty;
	
	/** The Constant SHOW_SUMMARY. */
	private static final int SHOW_SUMMARY = 1;
	
	/** The Constant RESULT_SING_OROS. */
	private static final int RESULT_SING_OROS = 1;
	
	/** The Constant RESULT_SING_ESPADAS. */
	private static final int RESULT_SING_ESPADAS = 2;
	
	/** The Constant RESULT_SING_COPAS. */
	private static final int RESULT_SING_COPAS = 3;
	
	/** The Constant RESULT_SING_BASTOS. */
	private static final int RESULT_SING_BASTOS = 4;
	
	/** The Constant RESULT_SING_TUTE_CABALLOS. */
	private static final int RESULT_SING_TUTE_CABALLOS = 5;
	
	/** The Constant RESULT_SING_TUTE_REYES. */
	private static final int RESULT_SING_TUTE_REYES = 6;
	
	/** The Constant SING_CODE. */
	private static final int SING_CODE = 2;	
	
	/** The points to win. */
	private int pointsToWin;
	
	/** The deck design. */
	private int deckDesign;
	
	/** The card design. */
	private int cardDesign;
	
	/** The speed fast. */
	private boolean speedFast = true;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle mBundle = this.getIntent().getExtras();	
		
		vibration = mBundle.getBoolean("vibration");
		sound = mBundle.getBoolean("sound");
		// Difficulty is always hard here, whatever the launching intent contains. The AI therefore
		// remembers every high card it sees.
		hardDifficulty = true;
		int numberOfPlayers = mBundle.getInt("numberOfPlayers");
		pointsToWin = mBundle.getInt("pointsToWin");
		int numberOfCards = mBundle.getInt("numberOfCards");
		boolean player2Human = mBundle.getBoolean("player2Human");
		String player1Name = mBundle.getString("player1Name");
		String player2Name = mBundle.getString("player2Name");
		cardDesign = mBundle.getInt("cardDesign", 1);		
		deckDesign = mBundle.getInt("deckDesign", 1);		
		// Any animationSpeed other than 1 selects the slower animation timings.
		speedFast = mBundle.getInt("animationSpeed", 1) == 1 ? true : false; 		
		
		display = getWindowManager().getDefaultDisplay();		
		dip = new Dip(display.getHeight(), display.getWidth());
		
		vibratorService = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		final ViewGroup gameLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.gamefield, null);	
		// GameField reads deckDesign, cardDesign and hardDifficulty from this activity, so those
		// fields must be set before this line.
		gameField = new GameField(this, dip, numberOfPlayers, player2Human, player1Name, player2Name, numberOfCards);
		
		gameLayout.addView(gameField, 0);		
		setContentView(gameLayout);
		
		adview = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");		
		adview.setGravity(Gravity.TOP);
		FrameLayout flayout = (FrameLayout)findViewById(R.id.mainLayOut);
		flayout.addView(adview);
		
		AdRequest adrequest = new AdRequest();
		adview.loadAd(adrequest);		
		
		// The layout shares buttons and texts with another screen; they are hidden here because
		// this screen does not use them.
		hideControlsBT();
		
	}
	
	
	/**
	 * Hide controls bt.
	 */
	@SuppressWarnings("deprecation")
	private void hideControlsBT()
	{
		Button btnStartToHide = (Button)findViewById(R.id.btnFind);
		btnStartToHide.setVisibility(Button.GONE);		

		Button btnStartToHide1 = (Button)findViewById(R.id.btnStart);
		btnStartToHide1.setVisibility(Button.GONE);


		TextView txtToHide = (TextView)findViewById(R.id.txtInfoBT);
		txtToHide.setVisibility(TextView.GONE);

		TextView txtToHide1 = (TextView)findViewById(R.id.txtInfoBT2);
		txtToHide1.setVisibility(TextView.GONE);


	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SHOW_SUMMARY)
		{
			if (resultCode == RESULT_FINISH_GAME)
			{
				finishGame();				
			}
			else
			{
				// Any result other than finish or continue (for example, backing out of the
				// summary) leaves the game waiting.
				if (resultCode == RESULT_CONTINUE_GAME)
				{
					gameField.nextDealer();
					gameField.startBlock();
					adview.loadAd(new AdRequest());			
				}
			}
		}
		else
		{
			if (requestCode == SING_CODE)
			{
				// The Sing screen returns the suit it sang as its result code. The song is worth
				// 40 in the trump suit (paloMuestra) and 20 otherwise, and it is stored both as
				// the suit's sung value and as points.
				int pointsSing = 0;
				if (resultCode == RESULT_SING_OROS)
				{
					if (gameField.paloMuestra == 1)
					{					
						pointsSing = 40;
					}
					else
					{
						pointsSing = 20;
					}
					gameField.players.get(gameField.currentPlayer).setSingOros(pointsSing);
					gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
				}
				else
				{
					if (resultCode == RESULT_SING_ESPADAS)
					{
						if (gameField.paloMuestra == 2)
						{					
							pointsSing = 40;
						}
						else
						{
							pointsSing = 20;
						}
						gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsSing);
						gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
					}
					else
					{
						if (resultCode == RESULT_SING_COPAS)
						{
							if (gameField.paloMuestra == 3)
							{					
								pointsSing = 40;
							}
							else
							{
								pointsSing = 20;
							}
							gameField.players.get(gameField.currentPlayer).setSingCopas(pointsSing);
							gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
						}
						else
						{
							if (resultCode == RESULT_SING_BASTOS)
							{
								if (gameField.paloMuestra == 4)
								{					
									pointsSing = 40;
								}
								else
								{
									pointsSing = 20;
								}
								gameField.players.get(gameField.currentPlayer).setSingBastos(pointsSing);
								gameField.players.get(gameField.currentPlayer).incrPoints(pointsSing);
							}
							else
							{
								// Either kind of tute adds 4 directly to total game points.
								// pointsSing stays 0 in this case, so the generic sing
								// announcement below is skipped.
								if (resultCode == RESULT_SING_TUTE_CABALLOS || resultCode == RESULT_SING_TUTE_REYES)
								{
									
									
									int newTotalPoints = gameField.players.get(gameField.currentPlayer).getTotalPoints();
									newTotalPoints += 4;
									gameField.players.get(gameField.currentPlayer).setTotalPoints(newTotalPoints);
									gameField.players.get(gameField.currentPlayer).setSingTute(true);
									
									gameField.panelInfo.showPlayerSingTute(gameField.players.get(gameField.currentPlayer).getName());

								}
							}
						}
					}
				}

				if (pointsSing > 0)
				{
					gameField.panelInfo.showPlayersSing(gameField.players.get(gameField.currentPlayer).getName(), resultCode, pointsSing, false);
					// The flag blocks a second song in the same turn until nextPlayer clears it.
					gameField.playerHasJustSung = true;
				}
					
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setMessage(getResources().getString(R.string.doyouwanttoquitthegame));		    		    
	    
	    alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Game.this.finishGame();				
			}
		} );

	    alert.setNegativeButton(getResources().getString(R.string.no), null);
	    alert.show();
		
	}


	/**
	 * Show sing screen.
	 *
	 * @param valueSingOros the value sing oros
	 * @param valueSingEspadas the value sing espadas
	 * @param valueSingCopas the value sing copas
	 * @param valueSingBastos the value sing bastos
	 * @param singTuteCaballos the sing tute caballos
	 * @param singTuteReyes the sing tute reyes
	 */
	private void showSingScreen(int valueSingOros, int valueSingEspadas, int valueSingCopas, int valueSingBastos, int singTuteCaballos, int singTuteReyes)
	{
		
		Intent i = new Intent(Game.this, es.privotix.david.cardtute.Sing.class);
		i.putExtra("valueSingOros", valueSingOros);
		i.putExtra("valueSingEspadas", valueSingEspadas);
		i.putExtra("valueSingCopas", valueSingCopas);
		i.putExtra("valueSingBastos", valueSingBastos);
		i.putExtra("singTuteCaballos", singTuteCaballos);
		i.putExtra("singTuteReyes", singTuteReyes);
		startActivityForResult(i, SING_CODE);
	}
	
	
	/**
	 * Show summary.
	 */
	private void showSummary()
	{		
		int p1SingOros = 0;
		int p2SingOros = 0;
		int p1SingCopas = 0;
		int p2SingCopas = 0;
		int p1SingEspadas = 0;
		int p2SingEspadas = 0;
		int p1SingBastos = 0;
		int p2SingBastos = 0;
		int p1Monte = 0;
		int p2Monte = 0;
		int p1Points = 0;
		int p2Points = 0;
		int p1Total = 0;
		int p2Total = 0;
		
		
		p1SingOros = gameField.players.get(0).getSingOros();
		p2SingOros = gameField.players.get(1).getSingOros();
		p1SingCopas = gameField.players.get(0).getSingCopas();
        p2SingCopas = gameField.players.get(1).getSingCopas();
		p1SingEspadas = gameField.players.get(0).getSingEspadas();
        p2SingEspadas = gameField.players.get(1).getSingEspadas();
		p1SingBastos = gameField.players.get(0).getSingBastos();
        p2SingBastos = gameField.players.get(1).getSingBastos();
	    p1Monte = gameField.players.get(0).getMonte();
	    p2Monte = gameField.players.get(1).getMonte();
		p1Points = gameField.players.get(0).getPoints();
	    p2Points = gameField.players.get(1).getPoints();
		p1Total = gameField.players.get(0).getTotalPoints();
		p2Total = gameField.players.get(1).getTotalPoints();
		
		
		Intent i = new Intent(Game.this, es.privotix.david.cardtute.Summary.class);
		i.putExtra("pointsToWin", pointsToWin);
        i.putExtra("p1SingOros", p1SingOros);
        i.putExtra("p2SingOros", p2SingOros);
        i.putExtra("p1SingCopas", p1SingCopas);
        i.putExtra("p2SingCopas", p2SingCopas);
        i.putExtra("p1SingEspadas", p1SingEspadas);
        i.putExtra("p2SingEspadas", p2SingEspadas);
        i.putExtra("p1SingBastos", p1SingBastos);
        i.putExtra("p2SingBastos", p2SingBastos);
        i.putExtra("p1Monte", p1Monte);
        i.putExtra("p2Monte", p2Monte);
        i.putExtra("p1Points", p1Points);
        i.putExtra("p2Points", p2Points);
        
        // A block total is the sum of card points, monte and the four suit songs. Tute songs are
        // not included, because they add directly to total points.
        int p1Sum = p1Points + p1Monte + p1SingOros + p1SingCopas + p1SingEspadas + p1SingBastos;
        int p2Sum = p2Points + p2Monte + p2SingOros + p2SingCopas + p2SingEspadas + p2SingBastos;
        
        // On a tie that is not zero, the player with more monte gets 1 game point, and player 1
        // gets it when monte is also tied. A 0-0 tie gives nothing.
        if (p1Sum == p2Sum)
        {		
        	if (p1Sum != 0) //Para darle 1 punto mas al jugador que tenga mas puntos de Monte
        	{
        		if (p1Monte> p2Monte)
        		{
        			gameField.players.get(0).setTotalPoints(p1Total + 1);
        		}
        		else
        		{
        			gameField.players.get(1).setTotalPoints(p2Total + 1);
        		}
        		
        	}
        }
        else
        {
        	if (p1Sum > p2Sum)
        	{
        		int pointsToAdd = 1;
        		// Winning the block earns 1 game point, or 2 when the total is above 100. Example:
        		// 101 against 29 adds 2.
        		if (p1Sum > 100)
        		{
        			pointsToAdd = 2;
       			
        		}
        		
        		gameField.players.get(0).setTotalPoints(p1Total + pointsToAdd);
        	}
        	else
        	{
        		int pointsToAdd = 1;
        		if (p2Sum > 100)
        		{
        			pointsToAdd = 2;
        		}
        		
        		gameField.players.get(1).setTotalPoints(p2Total + pointsToAdd);
        	}
        }

		// The totals are read again so that the summary shows the values after this block's award.
		p1Total = gameField.players.get(0).getTotalPoints();
		p2Total = gameField.players.get(1).getTotalPoints();
        
        
        i.putExtra("p1Sum", p1Sum);
        i.putExtra("p2Sum", p2Sum);
        i.putExtra("p1Total", p1Total);
        i.putExtra("p2Total", p2Total);
        i.putExtra("p1Name", gameField.players.get(0).getName());
        i.putExtra("p2Name", gameField.players.get(1).getName());
        
        startActivityForResult(i, SHOW_SUMMARY);
        
		
	}
	
	/**
	 * Finish game.
	 */
	public void finishGame()
	{
		// The flag is set before finishing, so onDraw and onTouchEvent stop working with the field
		// while its resources are being released.
		gameField.gameFinished = true;
		finish();
		releaseResources();
	}
	
	/**
	 * Release resources.
	 */
	@SuppressWarnings("deprecation")
	protected void releaseResources() 
	{	
		try
		{
			gameField.refresh.pauseGame();
			gameField.controlBoard.releaseBitmap();
			gameField.dealerChip.releaseBitmap();
			gameField.deck.releaseBitmap();
			gameField.panelInfo.releaseBitmap();
			gameField.table.releaseBitmap();
			for (int i = 0; i < gameField.cards.size(); i++)
			{
				gameField.cards.get(i).releaseBitmap();
			}
			for (int i = 0; i < gameField.cardsReverse.size(); i++)
			{
				gameField.cardsReverse.get(i).releaseBitmap();
			}		
			for (int i = 0; i < gameField.players.size(); i++)
			{
				gameField.players.get(i).releaseBitmap();
			}
			
			
			// Each player is stopped if playing, then released and set to null, so a second call
			// skips it.
			if (gameField.mpDealCard != null)
			{
				if (gameField.mpDealCard.isPlaying())
				{
					gameField.mpDealCard.stop();
				}
				gameField.mpDealCard.release();
				gameField.mpDealCard = null;
			}
			if (gameField.mpTouch != null)
			{
				if (gameField.mpTouch.isPlaying())
				{
					gameField.mpTouch.stop();
				}
				gameField.mpTouch.release();
				gameField.mpTouch = null;
			}	
			if (gameField.mpShuffleCards != null)
			{
				gameField.mpShuffleCards.release();
				gameField.mpShuffleCards = null;
			}
			
			Runtime.getRuntime().gc();
			
			finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}



	private class GameField extends View
	{
		
		
		/** The Constant WIDTH_DEALER_CHIP. */
		private static final float WIDTH_DEALER_CHIP = 0.10f;
		
		/** The Constant WIDTH_TAPETE. */
		private static final float WIDTH_TAPETE = 0.52f;
		
		/** The Constant HEIGHT_TAPETE. */
		private static final float HEIGHT_TAPETE = 0.27f;
		
		/** The Constant LEFT_PERCENT_TAPETE. */
		private static final float LEFT_PERCENT_TAPETE = 0.40f;
		
		/** The Constant TOP_PERCENT_TAPETE. */
		private static final float TOP_PERCENT_TAPETE = 0.30f;
		
		/** The Constant WIDTH_PLAYER. */
		private static final float WIDTH_PLAYER = 0.40f;
		
		/** The Constant WIDTH_DECK. */
		private static final float WIDTH_DECK = 0.16f;
		
		/** The Constant WIDTH_CARD. */
		private static final float WIDTH_CARD = 0.16f;	
		
		/** The Constant WIDTH_PANEL_INFO. */
		private static final float WIDTH_PANEL_INFO = 0.70f;
		
		/** The gamefield context. */
		private Context context;		
		
		/** The Constant POINTS_TO_WIN. */
		private static final int POINTS_TO_WIN = 15;
		
		/** The Constant NUMBER_OF_CARDS_TO_TABLE. */
		private static final int NUMBER_OF_CARDS_TO_TABLE = 1;
		
		/** The Constant MAX_NUMBER_OF_REVERSE_CARDS. */
		private static final int MAX_NUMBER_OF_REVERSE_CARDS = 40;
		
		/** The internal counter. */
		private int internalCounter = 0;
		
		/** The refresh. */
		private Refresco refresh;
		
		/** The number of players. */
		private int numberOfPlayers;
		
		/** The game finished. */
		private volatile boolean gameFinished;
		
		/** The top position display. */
		private int topPositionDisplay;
		
		/** The Constant WIDTH_BUTTON_SING. */
		private static final float WIDTH_BUTTON_SING = 0.14f;
		
		/** The bottom position display. */
		private int bottomPositionDisplay;
		
		/** The number of cards. */
		private int numberOfCards;		
		
		/** The control board. */
		private ControlBoard controlBoard = null;
		
		/** The deck. */
		private Deck deck = null;
		
		/** The panel info. */
		private PanelInfo panelInfo;
		
		/** The players. */
		private ArrayList<Player> players = null;
		
		/** The cards. */
		private ArrayList<Card> cards = null;
		
		/** The card info touched. */
		private CardInfo cardInfoTouched = null;
		
		/** The current player. */
		private int currentPlayer;
		
		/** The dealer. */
		private int dealer;
		
		/** The table. */
		private Player table = null;
		
		/** The hand winner. */
		private int handWinner = -1;
		
		/** The ia. */
		private IA ia = null;
		
		/** The dealer chip. */
		private ControlObject dealerChip = null;
		
		/** The palo muestra. */
		private int paloMuestra;
		
		/** The player has just sung. */
		private boolean playerHasJustSung = false;
		
		/** The button sing. */
		private Boton buttonSing = null;	
		
		/** The tapete. */
		private ControlObject tapete = null;	
		
		/** The card muestra. */
		private Card cardMuestra;	
		
		/** The mp deal card. */
		private MediaPlayer mpDealCard = null;
		
		/** The mp shuffle cards. */
		private MediaPlayer mpShuffleCards = null;
		
		/** The mp touch. */
		private MediaPlayer mpTouch = null;
			
		/** The cards reverse. */
		private ArrayList<ControlObject> cardsReverse;
		
		/**
		 * Instantiates a new game field.
		 *
		 * @param context the context
		 * @param dip the dip
		 * @param numberOfPlayers the number of players
		 * @param player2Human the player2 human
		 * @param player1Name the player1 name
		 * @param player2Name the player2 name
		 * @param numberOfCards the number of cards
		 */
		public GameField(Context context, Dip dip, int numberOfPlayers, boolean player2Human, String player1Name, String player2Name, int numberOfCards)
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
			
			buttonSing = new Boton(context, dip, R.drawable.buttonsing, WIDTH_BUTTON_SING, "", R.color.cwhite, R.drawable.buttonsing);
			
			
			tapete = new ControlObject(context, dip, R.drawable.tapete,  WIDTH_TAPETE,  HEIGHT_TAPETE, LEFT_PERCENT_TAPETE, TOP_PERCENT_TAPETE);
			
			//Setting deckDesign (card deck design)
			switch (deckDesign)
			{
    			case 1:
    			{
    				deck = new Deck(context, dip, R.drawable.deck1, WIDTH_DECK, cardDesign);		
    				break;
    			}
				case 2:
    			{
    				deck = new Deck(context, dip, R.drawable.deck2, WIDTH_DECK, cardDesign);		
    				break;
    			}
				case 3:
    			{
    				deck = new Deck(context, dip, R.drawable.deck3, WIDTH_DECK, cardDesign);		
    				break;
    			}			
    			default:
    			{
    				deck = new Deck(context, dip, R.drawable.deck1, WIDTH_DECK, cardDesign);
			
			}
			}
			
			cards = deck.getAllCards();
			
			ia = new IA(hardDifficulty);
			
			
			// *** Posicionar los controles en pantalla			
			players = new ArrayList<Player>();			
			players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, true, 0, numberOfPlayers, player1Name));
			if (numberOfPlayers > 1)
			{
				players.add(new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, player2Human, 1, numberOfPlayers, player2Name));
			}
			this.numberOfPlayers = numberOfPlayers;
			
			dealerChip = new ControlObject(context, dip, R.drawable.dealer,  WIDTH_DEALER_CHIP);

			table = new Player(context, dip, R.drawable.playerempty, WIDTH_PLAYER, false, 4, numberOfPlayers, "");				
			
			//Setting cardReverseDesign
			int cardReverseDesign;			
			switch (deckDesign)
			{
    			case 1:
    			{
    				cardReverseDesign = R.drawable.reverse1;
    				break;
    			}
				case 2:
    			{
    				cardReverseDesign = R.drawable.reverse2;
    				break;
    			}
				case 3:
    			{
    				cardReverseDesign = R.drawable.reverse3;
    				break;
    			}			
    			default:
    			{
    				cardReverseDesign = R.drawable.reverse1;
			
				}
			}		

			
			cardsReverse = new ArrayList<ControlObject>();
			// The loop runs while i is at most MAX_NUMBER_OF_REVERSE_CARDS, so the pool holds 41
			// back-face sprites. onDraw walks the same inclusive range.
			for (int i = 0; i <= MAX_NUMBER_OF_REVERSE_CARDS; i++)
			{
				cardsReverse.add(new ControlObject(context, dip, cardReverseDesign, WIDTH_CARD));
				cardsReverse.get(i).setVisible(false); 
			}
			
            topPositionDisplay = dip.getDipHeight(50);
            
            
            // The board must be placed first, because bottomPositionDisplay, the sing button and
            // the hand layout all read its Y position.
            fitControlBoard();
            
            bottomPositionDisplay = (int)controlBoard.getY();		
            
            
            panelInfo.centerInScreen(topPositionDisplay, dip.getScreenHeight());
            
            deck.setXY(dip.getScreenWidth() * 0.06f, dip.getScreenHeight() * 0.34f);
			
			buttonSing.setX(dip.getScreenWidth() - buttonSing.getControlWidth() - dip.getDipWidth(17));
			buttonSing.setY(bottomPositionDisplay);	
			
			// The refresh thread starts before startGame, because startBlock immediately calls
			// refresh.startAnimationDealCards.
			refresh = new Refresco(this, context);
			Thread t = new Thread(refresh);
			t.start();
			startGame();

			
			

		}

		
		/**
		 * End game.
		 */
		private void endGame()
		{
			this.gameFinished = true;
		}
		
		/**
		 * Sets the random dealer and current player.
		 */
		private void setRandomDealerAndCurrentPlayer()
		{

			// Picks a random seat in 0..size-1, and the player in the next seat starts.
			int dealerNumb = (int)(Math.random() * players.size());
			int currentPlayerNumb;
			if (dealerNumb == players.size() - 1)
			{
				currentPlayerNumb = 0;
			}
			else
			{
				currentPlayerNumb = dealerNumb + 1; 
			}
			setDealerAndCurrentPlayer(dealerNumb, currentPlayerNumb);				
		}
		
		/**
		 * Sets the dealer and current player.
		 *
		 * @param dealerNumb the dealer numb
		 * @param currentPlayerNumb the current player numb
		 */
		private void setDealerAndCurrentPlayer(int dealerNumb, int currentPlayerNumb)
		{

			for (int i = 0; i < players.size(); i++)
			{
				if (i == currentPlayerNumb)
				{
					players.get(i).setCurrent(true);
				}
				else
				{
					players.get(i).setCurrent(false);
				}
				if (i == dealerNumb)
				{
					players.get(i).setDealer(true);
				}
				else
				{
					players.get(i).setDealer(false);
				}
			}	
			dealer = dealerNumb;
			currentPlayer = currentPlayerNumb;
			
		}
		
		/**
		 * Start game.
		 */
		private void startGame()
		{
			setRandomDealerAndCurrentPlayer();	
			startBlock();			
		}
		
		/**
		 * Next dealer.
		 */
		private void nextDealer()
		{
			
			int dealerNumb;
			int currentPlayerNumb;
			
			// The dealer moves one seat forward and the player after the new dealer starts. Both
			// wrap back to 0 after the last seat.
			if (dealer == players.size() - 1)
			{
				dealerNumb = 0;				
			}
			else
			{
				dealerNumb = dealer + 1;
			}
			
			if (dealerNumb == players.size() - 1)
			{
				currentPlayerNumb = 0;				
			}
			else
			{
				currentPlayerNumb = dealerNumb + 1;
			}
			
			setDealerAndCurrentPlayer(dealerNumb, currentPlayerNumb);
			
		}
		
		
		/**
		 * Start block.
		 */
		private void startBlock()
		{	

			// This reset runs in order for every block: it clears the hands, the table and the
			// partial points, wipes the AI's memory, and removes the last hand winner. It then
			// shuffles, deals, and places the muestra before starting the deal animation.
			deleteCardsFromPlayers();			
			deleteParcialPointsPlayers();
			ia.releaseKnowledge();

			handWinner = -1;			

			setPositionPlayers();
			
			deck.shuffle();
			
			dealCards(numberOfCards);			
			dealCardsToTable();
			
			refresh.startAnimationDealCards(dealer, numberOfCards, true, false, false);		

		}	
		
		/**
		 * Sets the all cards selected.
		 *
		 * @param selected the new all cards selected
		 */
		private void setAllCardsSelected(boolean selected)
		{
			for (Card card : cards)
			{
				card.setSelected(selected);
			}
		}
		
		
		/**
		 * Start move.
		 */
		private void startMove()
		{

			showPlayerCards();
			
			setAllCardsSelected(false);
			
			if (players.get(currentPlayer).isHuman() == false) //Si es la IA
			{
				
				ia.move();
				
			}
		}
		
		/**
		 * Deal cards to table.
		 */
		private void dealCardsToTable()
		{

			// The first card drawn after dealing becomes the muestra at table index 0, and its
			// suit sets the trump for the whole block. cardMuestra is a separate copy with the
			// niebla overlay, drawn once the deck is empty.
			table.addCard(deck.getCard(), true, false);

			paloMuestra = cards.get(table.getCardInfo().get(0).getNumber()).getPalo();	

			cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));

			cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);	

		}

		
		/**
		 * Delete cards from players.
		 */
		private void deleteCardsFromPlayers()
		{	

			for (int i = 0; i < players.size(); i++) 
			{	
				players.get(i).deleteCardInfo();		
			}
			table.deleteCardInfo();
			
		}
		
		/**
		 * Delete parcial points players.
		 */
		private void deleteParcialPointsPlayers()
		{
			for (int i = 0; i < players.size(); i++) 
			{	
				players.get(i).resetParcialPoints();
			}
			
		}
		
		/**
		 * Summarize points all players.
		 */
		private void summarizePointsAllPlayers()
		{
			for (Player player : players)
			{
				player.setPoints(getTotalPointsPlayer(player));				
			}
			
		}
		
		/**
		 * Gets the total points player.
		 *
		 * @param player the player
		 * @return the total points player
		 */
		private int getTotalPointsPlayer(Player player)
		{
			
			int result = 0;
			
			for (CardInfo cardInfo : player.getCardInfo())
			{
				result += (cards.get(cardInfo.getNumber())).getPuntos();	
			}
			return result;
			
		}
		
		/**
		 * Check if move is correct.
		 *
		 * @param cardToPlay the card to play
		 * @return true, if successful
		 */
		private boolean checkIfMoveIsCorrect(Card cardToPlay)
		{
			int size;
			
			boolean thisIsFirstCardOnTable = false;
			
			size = table.getCardInfo().size();

			// While the deck lasts, the table always holds the muestra at index 0. A play is
			// therefore the opening play of a hand when fewer than 2 cards are on the table, or
			// fewer than 1 once the deck is empty.
			if (deck.isFinished())
			{
				if (size >= 1)
				{
					thisIsFirstCardOnTable = false;
				}
				else
				{
					thisIsFirstCardOnTable = true;
				}				
			}
			else
			{
				if (size >= 2)
				{
					thisIsFirstCardOnTable = false;
				}
				else
				{
					thisIsFirstCardOnTable = true;
				}				
			}											

			boolean result;
			
			if (thisIsFirstCardOnTable)
			{
				result = true;
			}
			else
			{			
				int card1Palo = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPalo();				
				int card2Palo = cardToPlay.getPalo();

				int card1Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getValor();
				int card2Valor = cardToPlay.getValor();
				
				// When two cards share a valor, puntos decides between them. This matters for
				// valor 10, where the three (10 puntos) beats the king (4 puntos).
				if (card1Valor == card2Valor)
				{
					card1Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPuntos();
					card2Valor = cardToPlay.getPuntos();
				}
					
				boolean playerHasACard;
				
				// While the deck lasts, only one rule is enforced: if trump was led and the player
				// holds any trump, they must play trump. Any other play is free.
				if (deck.isFinished() == false)
				{
					if (card1Palo == paloMuestra)
					{
						if (card2Palo != paloMuestra)
						{
							playerHasACard = checkIfPlayerHasACard(0, paloMuestra, currentPlayer);
							if (playerHasACard)
							{
								result = false;
							}
							else
							{
								result = true;
							}
						}
						else
						{
							result = true;
						}
					}
					else
					{
						result = true;
					}
				}
				else
				{
					// With the deck empty, a player must follow the led suit. If they cannot, they
					// must play trump if they hold it. When following suit, they must beat the led
					// card if they are able to.
					if (card1Palo != card2Palo)
					{
						playerHasACard = checkIfPlayerHasACard(0, card1Palo, currentPlayer);
						
						if (playerHasACard)
						{
							result = false;
						}
						else
						{
							if (card2Palo == paloMuestra)
							{
								result = true;
							}
							else
							{
								playerHasACard = checkIfPlayerHasACard(0, paloMuestra, currentPlayer);
								
								if (playerHasACard)
								{
									result = false;
								}
								else
								{
									result = true;
								}
							}
						}
					}
					else
					{
						if (card2Valor > card1Valor)
						{
							result = true;
						}
						else
						{
							// Cards are compared by valor alone, even when the led card's valor
							// was replaced by puntos above. A three or a king therefore asks
							// whether the player holds any card above valor 10 or 4 respectively.
							playerHasACard = checkIfPlayerHasACard(card1Valor, card1Palo, currentPlayer);
							
							if (playerHasACard)
							{
								result = false;
							}
							else
							{
								result = true;
							}
						}
					}	
				}
			}	
			
			return result;
		}
		

		/**
		 * Check if player has a card.
		 *
		 * @param higherThan the higher than
		 * @param palo the palo
		 * @param player the player
		 * @return true, if successful
		 */
		private boolean checkIfPlayerHasACard(int higherThan, int palo, int player)
		{
			boolean result = false;
			
			for (CardInfo cardInfo : players.get(player).getCardInfo())
			{
				if (cardInfo.isInUse())
				{
					if (cards.get(cardInfo.getNumber()).getPalo() == palo)
					{
						// The check is strictly greater than, so passing 0 means "any card of this
						// suit".
						if (cards.get(cardInfo.getNumber()).getValor() > higherThan)
						{
							result = true;
							break;
						}
					}
				}
			}					
			return result;
		}		
		
		
		/**
		 * Finish move step1.
		 */
		private void finishMoveStep1()
		{	
			showMove();			
		}
		
		/**
		 * Finish move step2.
		 */
		private void finishMoveStep2()
		{						
			
			handWinner = checkWhoWinTheHand();		
			
			int size = table.getCardInfo().size();	
			
			cards.get(table.getCardInfo().get(size - 2).getNumber()).setSelected(true);
			// Selecting the two cards just played marks them for startAnimationMove1, which
			// carries them to the hand winner and then continues with finishMoveStep3.
			cards.get(table.getCardInfo().get(size - 1).getNumber()).setSelected(true);
			
			refresh.startAnimationMove1(handWinner, false, true);
		}
		
		
		
		/**
		 * Finish move step3.
		 */
		private void finishMoveStep3()
		{
			saveMove();
			
			// After each hand, one more card is dealt to each player while the deck lasts. The
			// deal animation then calls nextPlayer itself.
			if (deck.isFinished() == false)
			{
				dealCards(NUMBER_OF_CARDS_TO_TABLE);				
				refresh.startAnimationDealCards(dealer, NUMBER_OF_CARDS_TO_TABLE, false, true, true);
			}
			else
			{
				nextPlayer();
			}		
		}		
		
		/**
		 * Check who win the hand.
		 *
		 * @return the player number (0, 1...) who win.
		 */
		private int checkWhoWinTheHand()
		{
			int size = table.getCardInfo().size();			
			
			// The winner is always decided from the two most recent table cards: index size-2 was
			// played first and size-1 second. When no trump decides it, a card of a different suit
			// loses to the led card.
			int card1Palo = cards.get(table.getCardInfo().get(size - 2).getNumber()).getPalo();
			int card2Palo = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPalo();
			int card1Valor = cards.get(table.getCardInfo().get(size - 2).getNumber()).getValor();
			int card2Valor = cards.get(table.getCardInfo().get(size - 1).getNumber()).getValor();
			int card1Puntos = cards.get(table.getCardInfo().get(size - 2).getNumber()).getPuntos();
			int card2Puntos = cards.get(table.getCardInfo().get(size - 1).getNumber()).getPuntos();
			int card1Owner = table.getCardInfo().get(size - 2).getOriginalOwner();
			int card2Owner = table.getCardInfo().get(size - 1).getOriginalOwner();
			
			// The AI learns every played card, including its own.
			ia.learn(card1Palo, card1Puntos, card1Valor);
			ia.learn(card2Palo, card2Puntos, card2Valor);

			int winner;
			
			if (card1Palo == paloMuestra)
			{
				if (card2Palo == paloMuestra)
				{
					if (card1Valor == card2Valor)
					{
						if (card1Puntos > card2Puntos)
						{
							winner = card1Owner;	
						}
						else
						{
							winner = card2Owner;	
						}
						
					}
					else
					{
						if (card1Valor > card2Valor)
						{
							winner = card1Owner;
						}
						else
						{
							winner = card2Owner;	
						}						
					}		
				}
				else
				{
					winner = card1Owner;
				}
			}
			else
			{
				if (card2Palo == paloMuestra)
				{
					winner = card2Owner;	
				}
				else
				{
					// A value of -1 is a temporary marker meaning neither card is trump. It is
					// always replaced below, so the method never returns -1.
					winner = -1;
				}
			}
			
			if (winner == -1)
			{
				if (card2Palo == card1Palo)
				{
					if (card1Valor == card2Valor)
					{
						if (card1Puntos > card2Puntos)
						{
							winner = card1Owner;	
						}
						else
						{
							winner = card2Owner;	
						}
						
					}
					else
					{
						if (card1Valor > card2Valor)
						{
							winner = card1Owner;
						}
						else
						{
							winner = card2Owner;	
						}						
					}
				}
				else
				{
					winner = card1Owner;	
				}
				
			}
			
			return winner;			
		}
		
		
		/**
		 * Save move. The last two cards used in table moved to pile of winner player
		 */
		private void saveMove()
		{
			refresh.pauseGame();
			
			int size = table.getCardInfo().size();
			// The cards are added to the winner's pile before they are removed from the table. The
			// later card is removed first so that index size-2 still refers to the same card.
			// Redraws are paused while the lists change.
			players.get(handWinner).addCard(table.getCardInfo().get(size - 2).getNumber(), false, true);
			players.get(handWinner).addCard(table.getCardInfo().get(size - 1).getNumber(), false, true);
			
			table.removeCard(table.getCardInfo().get(size - 1).getNumber());
			table.removeCard(table.getCardInfo().get(size - 2).getNumber());		
			
			refresh.continueGame();
		}
		
		/**
		 * Checks if any player still has a card in use, to know if the block is finished.
		 *
		 * @return true, if is any card in use
		 */
		private boolean isAnyCardInUse()
		{
			boolean result = false;
			
			for (int i = 0; i < players.size(); i++)
			{				
				for (CardInfo cardInfo : players.get(i).getCardInfo())
				{
					if (cardInfo.isInUse())
					{
						result = true;
						break;
					}
				}
				
				if (result)
				{
					break;
				}
			}
			
			return result;		
		}
		
		
		/**
		 * Next player.
		 */
		private void nextPlayer()
		{
		
			playerHasJustSung = false;
						
			// A full hand on the table means resolving it first through finishMoveStep1, rather
			// than changing turn.
			if ((table.getCardInfo().size() > 2) || (table.getCardInfo().size() == 2 && deck.isFinished()))
			{
				finishMoveStep1();
			}
			else
			{	
				// The block ends when the deck is empty and nobody holds an in-use card. The
				// winner of the final hand earns 10 monte points.
				if (deck.isFinished() && !isAnyCardInUse()) // When the block is finished
				{	
					players.get(handWinner).setMonte(10);									
					summarizePointsAllPlayers();

					showSummary();						
				}
				else
				{				
							
					int newCurrentPlayer = currentPlayer + 1;				

					if (newCurrentPlayer > players.size() - 1)
					{
						newCurrentPlayer = 0;
					}
					
					currentPlayer = newCurrentPlayer;
					
					// At the start of a new hand (only the muestra on the table, or an empty table
					// once the deck is done), the winner of the last hand leads. Otherwise the
					// turn simply passes to the next seat.
					if (!deck.isFinished() && table.getCardInfo().size() == 1 ||
						table.getCardInfo().size() == 0 && deck.isFinished())
					{
						if (handWinner != -1)
						{
							currentPlayer = handWinner;
						}
					}
					
					// *-* Refresco de pantalla para que se vean las cartas de la nueva mano (si la mano no la inicia 0) (si hay mas de un jugador y el ganador no es el jugador 0)
					if (getNumberOfHumanPlayers() > 1)
					{
						if (players.get(currentPlayer).isHuman())
						{
							setPositionPlayers();
						}
					}
					
					if (players.get(currentPlayer).isHuman())
					{
						// A human turn is announced only when no deal is animating. The deal
						// animation calls showsPlayerTurn itself when it finishes.
						if (refresh.movingCardsDeal == false)
						{
							showsPlayerTurn();
						}
					}
					else
					{
						startMove();					
					}

				}
			}			
		}
		
		
		/**
		 * Hide current player cards.
		 */
		private void hideCurrentPlayerCards()
		{
			float posX;
			float posY;
			for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
			{
				// When a hand is covered, unplayed cards are hidden on the player's spot. The card
				// that is being played stays visible, and for a non-human in seat 1 it is nudged
				// 20 dip to the left.
				if (cards.get(cardInfo.getNumber()).isSelected() == false)
				{
					cards.get(cardInfo.getNumber()).setVisible(false);
					cards.get(cardInfo.getNumber()).setX(players.get(currentPlayer).getX());
					cards.get(cardInfo.getNumber()).setY(players.get(currentPlayer).getY());
				}
				else
				{
					cards.get(cardInfo.getNumber()).setVisible(true);
					if (players.get(currentPlayer).isHuman() == false)
					{					
						if (players.get(currentPlayer).getPosition() == 1)
						{
							posX = players.get(currentPlayer).getX() - dip.getDipWidth(20);
							posY = players.get(currentPlayer).getY();
						}
						else
						{
							posX = players.get(currentPlayer).getX();
							posY = players.get(currentPlayer).getY();							
						}
						
						
						cards.get(cardInfo.getNumber()).setXY(posX, posY);
					}				
				}
			}			
		}
		
		
		/**
		 * Show move.
		 */
		private void showMove()
		{
			hideCurrentPlayerCards();			
			
			// When two humans share the device, a panel is shown before the hand is resolved so
			// the next person can look. Otherwise the game moves straight to step 2.
			if (players.get(currentPlayer).isHuman() && getNumberOfHumanPlayers() > 1)
			{
				panelInfo.showPlayersMove();				
			}			
			else
			{
				finishMoveStep2();
			}
		}
								
		/**
		 * Sets the position players.
		 */
		private void setPositionPlayers()
		{
			
			if (players.get(currentPlayer).isHuman())
			{
				setPositionCurrentPlayerTo0();
			}
			
			for (Player player : players)
			{
				player.setImageRotation();
				player.setPositionForPlayer((int)controlBoard.getBoardHeight());
			}
			Point point = players.get(dealer).getPositionDealerChip((int)controlBoard.getBoardHeight());
			dealerChip.setXY(point.x, point.y);			
			
		}
		
		/**
		 * Gets the number of human players.
		 *
		 * @return the number of human players
		 */
		private int getNumberOfHumanPlayers()
		{
			int result = 0;
			for (Player player : players)
			{
				if (player.isHuman())
				{
					result++;
				}
			}				
			return result;
		}
		
		/**
		 * Rotate position players.
		 */
		private void rotatePositionPlayers()
		{
						
			for (Player player : players)
			{
				// Seat numbers wrap from numberOfPlayers - 1 back to 0.
				if (player.getPosition() == numberOfPlayers - 1) //porque si hay 2 numPlayer seran 0 y 1, con 3 seran 0, 1 y 2.
					player.setPosition(0);
				else
					player.setPosition(player.getPosition() + 1);
			}
			
		}
		
		/**
		 * Sets the position of the current player to 0.
		 */
		private void setPositionCurrentPlayerTo0()
		{
			if (getNumberOfHumanPlayers() > 1)
			{		
				if (players.get(currentPlayer).getPosition() != 0)
				{
					// Seats rotate one step at a time until the current human sits in seat 0. This
					// only happens in games with more than one human.
					while (players.get(currentPlayer).getPosition() != 0)
					{
						rotatePositionPlayers();
					}
				}
			}
		}
		
		/**
		 * Sets the card table visible.
		 */
		private void setCardsOnTableVisible()
		{
			for (CardInfo cardInfo : table.getCardInfo())
			{
				cards.get(cardInfo.getNumber()).setVisible(true);
			}	
			setPositionCardsOnTable();
		}
		
		/**
		 * Sets the position cards on table.
		 */
		private void setPositionCardsOnTable()
		{			
			int idOnTable = 0;

			for (CardInfo cardInfo : table.getCardInfo())
			{
				if (cards.get(cardInfo.getNumber()).isVisible())
				{
					cards.get(cardInfo.getNumber()).setPosition(idOnTable);
					idOnTable++;
				}					
			}
		}
		
		
		
		/**
		 * Paint cards.
		 *
		 * @param canvas the canvas
		 */
		private void paintCards(Canvas canvas)
		{

			try
			{
				paintCardsTable(canvas);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		
			try
			{
				if (refresh.movingCardsDeal == false)
				{					
					paintCardsPlayer(canvas);	
					paintCardInUse(canvas);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Paint cards on Table.
		 *
		 * @param canvas the canvas
		 */
		private synchronized void paintCardsTable(Canvas canvas)
		{
			int i = 0;			
			
			// Once the deck is empty, the muestra overlay takes slot 0, so the table cards start
			// at slot 1.
			if (deck.isFinished())  //Paint the card muestra
			{
				paintCardMuestra(canvas);		
				i = 1;
			}
			
			for (CardInfo cardInfo : table.getCardInfo())
			{
				if (cards.get(cardInfo.getNumber()).isVisible())
				{	
					// Slots are reassigned only while no card is moving, so cards in flight keep
					// the positions the animation gives them.
					if (refresh.movingCards == false)
					{
						cards.get(cardInfo.getNumber()).setPosition(i);		
					}
				}
				i++;
			}
				
			for (CardInfo cardInfo : table.getCardInfo())
			{
				if (cards.get(cardInfo.getNumber()).isVisible())
				{				
					canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);									
				}
			}
		}
		
		/**
		 * Paint card muestra.
		 *
		 * @param canvas the canvas
		 */
		private void paintCardMuestra(Canvas canvas)
		{
			
			cardMuestra.setPosition(0);
			
			canvas.drawBitmap(cardMuestra.getBitmap(), cardMuestra.getX(), cardMuestra.getY(), null);
		}
		
		/**
		 * Paint cards player.
		 *
		 * @param canvas the canvas
		 */
		private synchronized void paintCardsPlayer(Canvas canvas)
		{	
			for (Player player : players)
			{
				for (CardInfo cardInfo : player.getCardInfo())
				{
					if (cards.get(cardInfo.getNumber()).isVisible())
					{	
						if (cardInfo.getNumber()!= -1)
						{
							if (cardInfo.isInUse())
							{
								canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);	
							}
						}
						
					}
				}			
			}		
		}
		
		/**
		 * Paint cards in use.
		 *
		 * @param canvas the canvas
		 */
		private synchronized void paintCardInUse(Canvas canvas)
		{				
			if (cardInfoTouched != null)
			{
				for (Player player : players)
				{
					for (CardInfo cardInfo : player.getCardInfo())
					{
						if (cards.get(cardInfo.getNumber()).isVisible())
						{	
							if (cardInfo.getNumber()!= -1)
							{
								if (cardInfo.isInUse())
								{
									if (cardInfo.getNumber() == cardInfoTouched.getNumber())
									{
										canvas.drawBitmap(cards.get(cardInfo.getNumber()).getBitmap(), cards.get(cardInfo.getNumber()).getX(), cards.get(cardInfo.getNumber()).getY(), null);
									}	
								}
							}
							
						}
					}			
				}				
			}
		}
		
		/**
		 * Show player cards.
		 */
		private void showPlayerCards()
		{		
			float initX;
			float initY;
			
			//*-* 3 metodos distintos para setPos, 1 para los cardsInfo del current player, otro por ejemplo en el reparto de cartas a cada player y otro para cardsInTable
			//podria uniformarse para usar cualquiera de los 3
			int cardPositionInHand;
			float margin = dip.getDipWidth(5);
			
			
			int playerToShow = -1;			
			
			
			// With more than one human, only the current player's hand is shown, and only while it
			// is a human's turn. With a single human, player 0 is always shown.
			if (getNumberOfHumanPlayers() > 1)
			{
				if (players.get(currentPlayer).isHuman())
				{
					playerToShow = currentPlayer;
				}
			}
			else
			{
				playerToShow = 0;
			}
			
			for (Player player : players)
			{
				if (player.isHuman())
				{
					for (CardInfo cardInfo : player.getCardInfo())
					{
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}					
			}			
			
			// The hand is centred as if it held 6 cards, then shifted right by half a card for
			// each missing card. The division is done in ints, so one missing card gives no shift.
			// Example: 6 cards with 4 in use shifts by 1 card width.
			initX = ((float)(dip.getScreenWidth() - cards.get(0).getControlWidth() * 6)) / 2;
			float missingHalf = (numberOfCards - players.get(currentPlayer).getNumberOfCardsInUse()) / 2;
			initX += cards.get(0).getControlWidth() * missingHalf;
			initY = bottomPositionDisplay;
			cardPositionInHand = numberOfCards - players.get(currentPlayer).getNumberOfCardsInUse();
			float posX = initX;
  
			float posY = initY;
			
			// cardPositionInHand picks the height on the arc, so shorter hands start further along
			// it. The value 1 is the lowest point at the ends.
			if (cardPositionInHand == 0)
			{
				cardPositionInHand = 1;
			}
			
			// Eight-card hands start at the left margin and use arc slots 7 and 8. Those two sit
			// lower and are placed back at columns 2 and 3, which forms a second row.
			if (numberOfCards  == 8)
			{
				cardPositionInHand = 1;
				initX = dip.getDipWidth(5);
				posX = initX;
			}
			
			if (playerToShow != -1)
			{
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo())
				{
					if (cardInfo.isInUse())
					{
						// Las cartas de la mano se colocan en arco
						switch (cardPositionInHand)
						{
						case 1: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
						            break;
						case 2: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
						            break;
						case 3: posY = initY;
						            break;
						case 4: posY = initY;
						            break;
						case 5: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
									break;
						case 6: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
						            break;
						case 7: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
									posX = initX + cards.get(cardInfo.getNumber()).getControlWidth() * 2;
									break;
						case 8: posY = initY + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
									posX = initX + cards.get(cardInfo.getNumber()).getControlWidth() * 3;
									break;
						}
						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);			
						posX += cards.get(cardInfo.getNumber()).getControlWidth();					
						cardPositionInHand++;	
					}
					else
					{
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}						
			}	
					
		}
		
		
		/**
		 * Show ia cards.
		 */
		private void showIACards()
		{		
			float initX;
			float initY;
			
			int cardPositionInHand;
			float margin = dip.getDipWidth(5);
			
			
			int playerToShow = -1;			
			
			playerToShow = 1;
			
			initX = margin;
			initY = topPositionDisplay;
			
			cardPositionInHand = 1;	

			float posX = initX;
	   
			float posY = initY;
			
			if (playerToShow != -1)
			{
				for (CardInfo cardInfo : players.get(playerToShow).getCardInfo())
				{
					if (cardInfo.isInUse())
					{	
						switch (cardPositionInHand)
						{
						case 1: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
						            break;
						case 2: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
						            break;
						case 3: posY = topPositionDisplay;
						            break;
						case 4: posY = topPositionDisplay;
						            break;
						case 5: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.27f;
									break;
						case 6: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.55f;
						            break;
						case 7: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
									posX = dip.getDipWidth(5) + cards.get(cardInfo.getNumber()).getControlWidth() * 2;
									break;
						case 8: posY = topPositionDisplay + cards.get(cardInfo.getNumber()).getControlHeight() * 0.90f;
									posX = dip.getDipWidth(5) + cards.get(cardInfo.getNumber()).getControlWidth() * 3;
									break;
						}
						cards.get(cardInfo.getNumber()).setVisible(true);
						cards.get(cardInfo.getNumber()).setXY(posX, posY);			
						posX += cards.get(cardInfo.getNumber()).getControlWidth();					
						cardPositionInHand++;								
					}
					else
					{
						cards.get(cardInfo.getNumber()).setVisible(false);
					}
				}						
			}	
					
		}		
		
		
		/**
		 * Deal cards.
		 *
		 * @param n the number of cards to deal
		 */
		private void dealCards(int n)
		{
			// Dealing starts with the last hand's winner, or with the current player at the start
			// of a block, and then goes round every seat once. Each seat receives n cards.
			int numPlayer = handWinner; // Start to deal to the hand winner
			if (numPlayer == -1)
			{
				numPlayer = currentPlayer;
			}
			
			int firstPlayerDealt = numPlayer;

			
			boolean finish = false;
			while(!finish)
            {
			
	            for (int i = 1; i <= n; i++)
	            {
	    			// Once the deck runs out, the remaining cards are taken from table index 0,
	    			// the muestra. In practice this hands the muestra to whichever player is dealt
	    			// last.
	    			if (deck.isFinished())
	    			{
	    				//En la mesa debe de haber una carta, se la debemos entregar al jugador
	    				CardInfo cardInfo = table.getCardInfo().get(0);
	    				cards.get(cardInfo.getNumber()).setXY(0, 0);
	    				cards.get(cardInfo.getNumber()).setVisible(false);
						players.get(numPlayer).addCard(cardInfo.getNumber(), true, false);
						table.removeCard(cardInfo.getNumber());
	    			}
	    			else
	    			{
	    				players.get(numPlayer).addCard(deck.getCard(), true, false);
	    			}
	            }
	            numPlayer++;	
	            
				if (numPlayer >= players.size())
				{
					numPlayer = 0;
				}	
				
				if (numPlayer == firstPlayerDealt)
				{
					finish = true;
				}
            }
		
		}
		
		
		
		/**
		 * Shows the player turn.
		 */
		private void showsPlayerTurn()
		{	
			if (getNumberOfHumanPlayers() > 1)
			{
				hideCurrentPlayerCards();
				String playerName = players.get(currentPlayer).getName();
				panelInfo.showPlayersTurn(playerName);				
			}
			else
			{
				startMove();
			}	
		}
		
		

		/**
		 * On draw.
		 *
		 * @param canvas the canvas
		 */
		@Override
		protected void onDraw(Canvas canvas) 
		{		
			super.onDraw(canvas);
			
			// los sprites no se pintan si el juego ha pasado a pausa
			if (gameFinished == false)
			{
				if (refresh.paused == false)
				{
						internalCounter++;		
						canvas.save();
						
						//1. Pintamos el tablero							
						canvas.drawBitmap(controlBoard.getBitmap(), controlBoard.getX(), controlBoard.getY(), null);
						
						//2. Pintamos el tapete centrado
						canvas.drawBitmap(tapete.getBitmap(), tapete.getX(), tapete.getY(), null);
						
						//3. Pintamos a jugadores que deben de estar visibles
						for (Player player : players)
						{
							if (player.isVisible())
							{
								canvas.drawBitmap(player.getBitmap(), player.getX(), player.getY(), null);		
							}
						}
						
						
						//4. Pintamos dealerChip, mazo de cartas, botones de accion...
						canvas.drawBitmap(dealerChip.getBitmap(), dealerChip.getX(), dealerChip.getY(), null);	
						// The deck image is hidden while a deal is animating and once the deck is
						// empty.
						if (deck.isVisible() && refresh.movingCardsDeal == false && !deck.isFinished())
						{
							canvas.drawBitmap(deck.getBitmap(), deck.getX(), deck.getY(), null);
						}
						
						// While the info panel is visible, it replaces the card layer entirely.
						if (panelInfo.isVisible())
						{
							canvas.drawBitmap(panelInfo.getBitmap(), panelInfo.getX(), panelInfo.getY(), null);
						}
						else
						{
						    // 5. Pintamos las cartas de los jugadores
							paintCards(canvas);
					
						}
				
						if (buttonSing.getVisibility() == Button.VISIBLE)
						{
							canvas.drawBitmap(buttonSing.getBitmap(), buttonSing.getX(), buttonSing.getY(), null);
						}	
						
						for (int i = 0; i <= MAX_NUMBER_OF_REVERSE_CARDS; i++)
						{
							if (cardsReverse.get(i).isVisible())
							{
								canvas.drawBitmap(cardsReverse.get(i).getBitmap(), cardsReverse.get(i).getX(), cardsReverse.get(i).getY(), null);
							}
						}
						
						canvas.restore();		
						
						//6. Muestra la memoria disponible cada 10 pintados
							if (internalCounter > 1000)
							{
								internalCounter = 0;						
							}
							if (internalCounter % 10 == 0)							
							{	
								// Memory of the device
								ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						        activityManager.getMemoryInfo(mi);
						         
						        float availableMegs = mi.availMem / 1048576L;
						 
						        System.out.println("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM" + availableMegs);
							}			
	
		
				}
			}
		}
		
		
		/**
		 * On touch event.
		 *
		 * @param event the event
		 * @return true, if successful
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{				

			
			final int eventaction = event.getAction(); 
			float X = event.getX();
			float Y = event.getY();
						
			if (!gameFinished)
			{				
				// Once a tap dismisses the panel, it resumes the flow the panel was holding back,
				// checked in this order: finishing the move, the block summary, the AI's sing
				// step, the AI's move, or the start of a human move.
				if (!panelInfo.isVisible())
				{
					cardTouch(eventaction, X, Y);
				}

				switch (eventaction)
				{ 
					case MotionEvent.ACTION_DOWN:
					{
						if (panelInfo.isVisible())
						{						
							if (panelInfo.isTouched(X, Y))
							{
								if (panelInfo.isWaitForShowMove())
								{
									panelInfo.setVisible(false);
									panelInfo.setWaitForShowMove(false);
									finishMoveStep2();
								}
								else
								{
									if (panelInfo.isFinishBlockAfterTap())
									{
										panelInfo.setVisible(false);
										showSummary();
									}	
									else
									{
										if (panelInfo.isSingIAAfterTap())
										{
											panelInfo.setVisible(false);
											int pos = currentPlayer;
											ia.moveStep2Sing();
											
										}
										else
										{	
											if (panelInfo.isMoveIAAfterTap())
											{
												panelInfo.setVisible(false);
												int pos = currentPlayer;
												ia.moveStep3();
												
											}
											else
											{
												panelInfo.setVisible(false);
												startMove();		
											}
										}
									}
								}
							}
								
						}
						else
						{
							buttonSingTouch(X, Y, false);
						}
						
						break;
					}
					case MotionEvent.ACTION_MOVE: 
					{
						
						break;
					}
					case MotionEvent.ACTION_UP: 
					{
						
						break;
					}
						
				}  			
			}
		    return true;		
		}
		
		
		/**
		 * Card touch.
		 *
		 * @param action the action
		 * @param x the x
		 * @param y the y
		 */
		private void cardTouch(int action, float x, float y)
		{		

			// Touches only move cards when the current player is human. Card touches are skipped
			// while the info panel is visible.
			if (players.get(currentPlayer).isHuman())
			{			
				switch (action)
				{ 
					case MotionEvent.ACTION_DOWN:		//Buscamos si en la pos del color tocado tenemos una carta
					{
						for (CardInfo cardInfo: players.get(currentPlayer).getCardInfo())
						{
							if (cards.get(cardInfo.getNumber()).isTouched(x, y))
							{	
								if (vibration)
								{
									vibratorService.vibrate(50);
								}
								cardInfoTouched = cardInfo;
								break;
							}															
						}													
						break;
					}
					case MotionEvent.ACTION_MOVE:  	//Nos movemos por la pantalla con la carta (es como si hicieramos un drag and drop)
					{
						if (cardInfoTouched != null)
						{
							Card cardTouched = cards.get(cardInfoTouched.getNumber());
							// The card is drawn offset up and to the left of the finger by one
							// full card size. Hit tests on the tapete use half a card height above
							// the finger.
							cardTouched.setXY(x - cardTouched.getControlWidth(), y - cardTouched.getControlHeight());
							if (!checkChangeMuestra(cardTouched))
							{
								if (tapete.isTouched(x, y - cardTouched.getControlHeight() / 2))
								{
									if (tapete.isSelected() == false)
									{
										tapete.paintBitmap(0, 0, R.drawable.tapeteselected, WIDTH_TAPETE);
										tapete.setSelected(true);
									}
								}
								else
								{				
									if (tapete.isSelected())
									{
										tapete.setDrawableToOriginal();
										tapete.setSelected(false);
									}
								}
									
							}								

							
						}
						break;
					}
					case MotionEvent.ACTION_UP:  //Soltamos la carta
					{
						if (cardInfoTouched != null)
						{
	
							Card cardTouched = cards.get(cardInfoTouched.getNumber());
							cardTouched.setXY(x - cardTouched.getControlWidth(), y - cardTouched.getControlHeight());								
							if (!checkChangeMuestra(cardTouched))
							{						
								if (tapete.isTouched(x, y - cardTouched.getControlHeight() / 2)) 
								{
									
									if (checkIfMoveIsCorrect( cards.get(cardInfoTouched.getNumber())))
									{
										table.addCard(cardInfoTouched.getNumber(), true, false, currentPlayer);
										players.get(currentPlayer).removeCard(cardInfoTouched.getNumber());								
										
										int pos;
										// With the deck empty, slot 0 is taken by the cardMuestra
										// overlay, so the new card's slot is shifted by one.
										pos = table.getCardInfo().size() - 1;											
										
										if (deck.isFinished()) //Para tener en cuenta la posicion 0 que es la carta muestra							
										{
											pos++;
										}		
										
										cards.get(cardInfoTouched.getNumber()).setPosition(pos);
										
										nextPlayer();  								
									}
									else
									{
										showPlayerCards();
									}
									
									tapete.setDrawableToOriginal();									
	
								}
								else	//Si se suelta sobre otra carta de la mano, se intercambian
								{
									for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
									{
										if (cardInfo.getNumber() != cardInfoTouched.getNumber())
										{
											float xCard = cards.get(cardInfoTouched.getNumber()).getCenterX();
											float yCard = cards.get(cardInfoTouched.getNumber()).getCenterY();
											// Dropping the card onto another card in the hand
											// swaps the two card numbers in their CardInfo
											// entries, which reorders the hand.
											if (cards.get(cardInfo.getNumber()).isTouched(xCard, yCard))
											{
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
							}
							else //if card selected is muestra, Como el jugador cambia la carta de muestra.
							{
								// Only the player who won the last hand may swap with the muestra.
								// Other players get a message and their hand is redrawn.
								if (currentPlayer == handWinner)
								{
									// Index 0 is always the current muestra, even after earlier
									// swaps, because a swap changes the numbers in place.
									CardInfo cardInfo = table.getCardInfo().get(0); //La carta de muestra puede variar desde el inicio del juego, por eso cojo la posicion 0 que es lo correcto				
									int numberCardMuestra = cardInfo.getNumber();
									cardInfo.setNumber(cardInfoTouched.getNumber());									
									cardInfoTouched.setNumber(numberCardMuestra);
									cards.get(cardInfoTouched.getNumber()).setSelected(false);
									cards.get(cardInfoTouched.getNumber()).setDrawableToOriginal();
								
									showPlayerCards();
								}
								else
								{
									String text = this.getResources().getString(R.string.youcannotychangemuestra);
									text += " " + this.getResources().getString(R.string.afterwinningahand);
									
									Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);							
									toast.setGravity(Gravity.TOP, 0 , 50);
									toast.show();	
									
									showPlayerCards();
								}									
								
								// The overlay copy is rebuilt in both branches so it always shows
								// whatever card is now at index 0.
								cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));	
								cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);									
							}
							cardInfoTouched = null;						
						}
						break;
					}			
					default:
					{
						//es que ha pasado algun otro evento
					}
				}  
			}
		}
		
		/**
		 * Check if change muestra. Sets or unsets selected the Card if touched is muestra.
		 *
		 * @param cardTouched the card touched
		 * @return true, if the card touched is muestra.
		 */
		private boolean checkChangeMuestra(Card cardTouched)
		{
			boolean changeMuestra = false;			
			
			// A swap is only possible while the deck lasts and a muestra exists. Dragging a card
			// away from the muestra clears its highlight.
			if (deck.isFinished()== false && table.getCardInfo().size() > 0)
			{			
				Card cardMuestr = cards.get(table.getCardInfo().get(0).getNumber());
				if (cardMuestr.isTouched(cardTouched.getRectangle()))
				{
					if (cardsAreInterchangeable(cardMuestr, cardTouched))
					{
						if (cardMuestr.isSelected() == false)
						{
							cardMuestr.paintBitmap(0, 0, R.drawable.tapeteselected, WIDTH_CARD);
							cardMuestr.setSelected(true);
						}
						
						changeMuestra = true;
						
						if (tapete.isSelected())
						{
							tapete.setDrawableToOriginal();
							tapete.setSelected(false);
						}
						
					}
				}
				else
				{
					if (cardMuestr.isSelected())
					{
						cardMuestr.setSelected(false);
						cardMuestr.setDrawableToOriginal();
					}
				}
			}				
			
			return changeMuestra;
		}
		
		/**
		 * Check if player can change muestra. Does the change if doIt == true
		 *
		 * @param doIt the do it
		 * @param singIAAfterThis shows the change on the info panel and sings afterwards
		 * @return true, if successful
		 */
		private boolean checkIfPlayerCanChangeMuestra(boolean doIt, boolean singIAAfterThis)
		{
			boolean result = false;			
			
			// For the AI, the same rule applies as for humans: the swap is allowed only while
			// cards remain in the deck and only for the last hand's winner. The first in-use card
			// that matches is used.
			if (deck.isFinished()== false && currentPlayer == handWinner)
			{			
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{
					if (cardInfo.isInUse())
					{
						if (cardsAreInterchangeable(cards.get(table.getCardInfo().get(0).getNumber()), cards.get(cardInfo.getNumber())))
						{
							result = true;
							if (doIt)
							{
								int cardMuestraNum = table.getCardInfo().get(0).getNumber();
								int cardPlayerNum = (cardInfo.getNumber());
								
								cards.get(cardMuestraNum).setXY(0, 0);
								cards.get(cardMuestraNum).setVisible(false);
								cards.get(cardPlayerNum).setVisible(true);
								
								// Both cards leave their owners before either is added back, so
								// each list briefly holds one card fewer.
								table.removeCard(cardMuestraNum);
								players.get(currentPlayer).removeCard(cardPlayerNum);
								
								table.addCard(cardPlayerNum, true, false);
								players.get(currentPlayer).addCard(cardMuestraNum, true, false);
								
								showPlayerCards();
								
								cardMuestra = new Card(cards.get(table.getCardInfo().get(0).getNumber()));	
								cardMuestra.paintBitmap(0, 0, R.drawable.niebla, WIDTH_CARD);		
								
								if (singIAAfterThis)
								{
									panelInfo.showPlayerHasChangedMuestra(players.get(currentPlayer).getName(), singIAAfterThis);
								}
							}
							break;
						}
					}
				}
			}				
			
			return result;
		}		
				
		
		/**
		 * Cards are interchangeable.
		 *
		 * @param cardMuestr the card muestr
		 * @param cardTouched the card touched
		 * @return true, if successful
		 */
		private boolean cardsAreInterchangeable(Card cardMuestr, Card cardTouched)
		{
			// A seven of the trump suit can take a high muestra (valor above 7). A two of the
			// trump suit can take a low muestra (valor 7 or less). Every other card is refused.
			boolean interchangeable = true;
			
			if (cardMuestr.getPalo() == cardTouched.getPalo()) 
			{							
				if (cardTouched.getValor() == 7)
				{
					if (cardMuestr.getValor() > 7)
					{
						interchangeable = true;
					}
					else
					{
						interchangeable = false;
					}									
				}
				else
				{
					if (cardTouched.getValor() == 2)
					{
						if (cardMuestr.getValor() > 7)
						{										
							interchangeable = false;
						}
						else
						{
							interchangeable = true;
						}									
					}	
					else
					{
						interchangeable = false;
					}
				}	

			}	
			else
			{
				interchangeable = false;
			}
			return interchangeable;
		}
		

		/**
		 * Button sing touch.
		 *
		 * @param X the x
		 * @param Y the y
		 * @param forceTouched the force touched
		 */
		private void buttonSingTouch(float X, float Y, boolean forceTouched)
		{ 
			
			// Singing is ignored while any card animation is running. It is allowed only for the
			// last hand's winner and only while cards remain in the deck.
			if (!(refresh.movingCards || refresh.movingCardsDeal))
			{
				if (buttonSing.isTouched(X, Y) || forceTouched) 
				{					
					if (sound)
					{
						mpTouch.start();	
					}
					
					if (!deck.isFinished())
					{
						if (currentPlayer == handWinner)
						{
							// playerHasJustSung is cleared on every turn change in nextPlayer, so
							// this only blocks a second song within the same turn.
							if (playerHasJustSung)
							{
								String text = this.getResources().getString(R.string.youcannotsingtwiceinarow);							
								Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);							
								toast.setGravity(Gravity.TOP, 0 , 50);
								toast.show();
							}
							else
							{
								checkIfPlayerCanSing(true, false);									
							}
						}																		
					}
					else
					{
						String text = this.getResources().getString(R.string.youcannotsingiftherearenocardsinthedeck);
						
						Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);							
						toast.setGravity(Gravity.TOP, 0 , 50);
						toast.show();		
						
					}			
					
					
				}				
			}
		}
				
		/**
		 * Check if player can sing.
		 *
		 * @param initSingScreen the init sing screen
		 * @param singForIA the sing for ia
		 * @return true, if successful
		 */
		private boolean checkIfPlayerCanSing(boolean initSingScreen, boolean singForIA)
		{
			boolean canSing;
			
			int valueSingOros = 0;
			int valueSingCopas = 0;
			int valueSingBastos = 0;
			int valueSingEspadas = 0;			
			int singTuteReyes = 0;
			int singTuteCaballos = 0;
			
			// A suit that has already been sung (a non-zero stored value) cannot be sung again. A
			// pair of caballo and king scores 40 in the trump suit and 20 otherwise.
			if (players.get(currentPlayer).getSingOros() == 0)
			{
				
				if (hasACard(9, 1, 3)) //Caballo de oros
				{
					if (hasACard(10, 1, 4)) //Rey de oros
					{
						valueSingOros = 20;
						if (paloMuestra == 1)
						{
							valueSingOros = 40;
						}
					}
				}				
			}
			
			if (players.get(currentPlayer).getSingEspadas() == 0)
			{
				
				if (hasACard(9, 2, 3)) //Caballo de espadas
				{
					if (hasACard(10, 2, 4)) //Rey de espadas
					{
						valueSingEspadas = 20;
						if (paloMuestra == 2)
						{
							valueSingEspadas = 40;
						}
					}
				}				
			}		
			
			if (players.get(currentPlayer).getSingCopas() == 0)
			{
				
				if (hasACard(9, 3, 3)) //Caballo de copas
				{
					if (hasACard(10, 3, 4)) //Rey de copas
					{
						valueSingCopas = 20;
						if (paloMuestra == 3)
						{
							valueSingCopas = 40;
						}						
					}
				}				
			}		
			
			if (players.get(currentPlayer).getSingBastos() == 0)
			{
				
				if (hasACard(9, 4, 3)) //Caballo de bastos
				{
					if (hasACard(10, 4, 4)) //Rey de bastos
					{
						valueSingBastos = 20;
						if (paloMuestra == 4)
						{
							valueSingBastos = 40;
						}						
					}
				}				
			}	
			
			// Tute is only checked when no suit and no tute has been sung yet in the hand. It needs
			// all four caballos or all four kings, and both the dialog and the AI score it as 4
			// game points, not card points.
			if ((players.get(currentPlayer).getSingBastos() == 0) &&
					(players.get(currentPlayer).getSingCopas() == 0) &&
					(players.get(currentPlayer).getSingOros() == 0) &&
					(players.get(currentPlayer).getSingEspadas() == 0) &&
					!players.get(currentPlayer).isSingTute())
			{
								
				if (hasACard(9, 1, 3)) //Caballo de oros
				{
					if (hasACard(9, 2, 3)) //Caballo de espadas
					{
						if (hasACard(9, 3, 3)) //Caballo de copas
						{
							if (hasACard(9, 4, 3)) //Caballo de bastos
							{
								singTuteCaballos = 100;								
							}
						}			
					}		
				}
				
				if (hasACard(10, 1, 4)) //Rey de oros
				{
					if (hasACard(10, 2, 4)) //Rey de espadas
					{
						if (hasACard(10, 3, 4)) //Rey de copas
						{
							if (hasACard(10, 4, 4)) //Rey de bastos
							{
								singTuteReyes = 100;								
							}
						}			
					}		
				}
			}
			
			if ((valueSingOros + valueSingEspadas + valueSingCopas  + valueSingBastos + singTuteCaballos + singTuteReyes) > 0)
			{
				if (initSingScreen)
				{
					showSingScreen(valueSingOros, valueSingEspadas, valueSingCopas,  valueSingBastos, singTuteCaballos, singTuteReyes);		
				}
				
				if (singForIA)
				{
					int pointsToSing = 0;
					int paloToSing = 0;
					
					// The AI sings tute if it can. Otherwise it sings the 40 before any 20,
					// checking suits in the order bastos, copas, oros, espadas.
					if (singTuteCaballos > 0 || singTuteReyes > 0)
					{
					
						int newTotalPoints = gameField.players.get(gameField.currentPlayer).getTotalPoints();
						newTotalPoints += 4;
						gameField.players.get(gameField.currentPlayer).setTotalPoints(newTotalPoints);		
						gameField.players.get(gameField.currentPlayer).setSingTute(true);
						
						gameField.panelInfo.showPlayerSingTute(gameField.players.get(gameField.currentPlayer).getName());
																				
					}
					else
					{				
						if (valueSingBastos == 40)
						{
							pointsToSing = 40;
							paloToSing = 4;
							gameField.players.get(gameField.currentPlayer).setSingBastos(pointsToSing);
						}
						else
						{
							if (valueSingCopas == 40)
							{
								pointsToSing = 40;
								paloToSing = 3;
								gameField.players.get(gameField.currentPlayer).setSingCopas(pointsToSing);
							}
							else
							{
								if (valueSingOros == 40)
								{
									pointsToSing = 40;
									paloToSing = 1;
									gameField.players.get(gameField.currentPlayer).setSingOros(pointsToSing);
								}
								else
								{
									if (valueSingEspadas == 40)
									{
										pointsToSing = 40;
										paloToSing = 2;
										gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsToSing);
									}
									else
									{
										if (valueSingBastos > 0)								
										{
											pointsToSing = 20;
											paloToSing = 4;
											gameField.players.get(gameField.currentPlayer).setSingBastos(pointsToSing);
										}
										else
										{
											if (valueSingCopas > 0)				
											{
												pointsToSing = 20;
												paloToSing = 3;
												gameField.players.get(gameField.currentPlayer).setSingCopas(pointsToSing);
											}
											else
											{
												if (valueSingOros > 0)									
												{
													pointsToSing = 20;
													paloToSing = 1;
													gameField.players.get(gameField.currentPlayer).setSingOros(pointsToSing);
												}
												else
												{
													if (valueSingEspadas > 0)									
													{
														pointsToSing = 20;
														paloToSing = 2;
														gameField.players.get(gameField.currentPlayer).setSingEspadas(pointsToSing);
													}
												}
											}												
										}
									}
								}
							}
						}
						
						if (pointsToSing > 0)
						{
							gameField.players.get(gameField.currentPlayer).incrPoints(pointsToSing);
							gameField.panelInfo.showPlayersSing(gameField.players.get(gameField.currentPlayer).getName(), paloToSing, pointsToSing, true);
						}
					}
				}
						
						
				
				canSing = true;
			}
			else
			{
				canSing = false;
			}

			return canSing;
		}	

		/**
		 * Check if player has a card.
		 *
		 * @param valor the valor
		 * @param palo the palo
		 * @param puntos the puntos
		 * @return true, if successful
		 */
		private boolean hasACard(int valor, int palo, int puntos)
		{
			boolean result = false;
			
			for (CardInfo cardInfo: players.get(currentPlayer).getCardInfo())
			{
				if (cardInfo.isInUse())
				{
					if ((cards.get(cardInfo.getNumber())).getValor() == valor)
					{
						if ((cards.get(cardInfo.getNumber())).getPalo() == palo)
						{
							// Puntos is matched as well as valor, because at valor 10 the king (4
							// puntos) and the three (10 puntos) would otherwise be mixed up.
							if ((cards.get(cardInfo.getNumber())).getPuntos() == puntos)
							{
								result = true;
								break;
							}				
						}
					}
				}
			}
			return result;
			
		}
		

		
		/**
		 * Fit control board.
		 */
		private void fitControlBoard()
		{	
			
			controlBoard.setY(dip.getScreenHeight() - controlBoard.getBoardHeight() - dip.getDipHeight(10));
			controlBoard.setX(0); 
			
		}
		
		
		
		
		
		/**
		 * The Class IA.
		 */
		public class IA
		{
			
			/** The enemy fails with oros. */
			private boolean enemyFailsWithOros;
			
			/** The enemy fails with copas. */
			private boolean enemyFailsWithCopas;
			
			/** The enemy fails with espadas. */
			private boolean enemyFailsWithEspadas;
			
			/** The enemy fails with bastos. */
			private boolean enemyFailsWithBastos;
			
			/** The hard difficulty. */
			private boolean hardDifficulty;
			
			/** The ia playing first. */
			private boolean iaPlayingFirst;
			
			/** The card player to play. */
			private CardInfo cardPlayerToPlay = new CardInfo(-1, false, false);
			
			/** The can sing. */
			private boolean canSing;	
				
			/** The cards used. */
			private ArrayList<CardUsed> cardsUsed = new ArrayList<CardUsed>();
			
			/**
			 * Instantiates a new ia.
			 *
			 * @param hardDifficulty the hard difficulty
			 */
			public IA(boolean hardDifficulty)
			{
				this.hardDifficulty = hardDifficulty;
				releaseKnowledge();
			}
			
			/**
			 * Called when the block has finished to forget all the cards used.
			 */
			public void releaseKnowledge()
			{
				// This runs at the start of every block. The enemyFails flags are cleared here and
				// read by findCardHigh.
				enemyFailsWithOros = false;
				enemyFailsWithCopas = false;
				enemyFailsWithEspadas = false;
				enemyFailsWithBastos = false;
				
				cardsUsed.clear();
			}
			
			/**
			 * Add card to knowledge.
			 *
			 * @param cardPalo the card palo
			 * @param cardPuntos the card puntos
			 * @param cardValor the card valor
			 */
			private void learn(int cardPalo, int cardPuntos, int cardValor)
			{
				// In hard mode every played card with more than 2 puntos is remembered. Otherwise
				// each such card is remembered about half the time, so the easy AI forgets some
				// cards.
				double learning = Math.random();
				
				if (hardDifficulty)
				{
					learning = 1;
				}
				if (learning > 0.5)
				{
					if (cardPuntos > 2) //No apunto todos las cartas
					{
						cardsUsed.add(new CardUsed(cardPuntos, cardPalo, cardValor));
					}
				}
			}
			
			/**
			 * Move. The start of the IA after a player move
			 */
			private void move()
			{						
				// The redraw is posted and the calling thread then sleeps for one second, so the
				// human can see the previous play before the AI answers.
				postInvalidate();
				refresh.esperar(1000);
				
				iaPlayingFirst = isIAPlayingFirst(); //Si la IA tiene que salir primero el change muestra no funciona
				
				// The AI may only sing when it leads a hand it earned by winning the previous one,
				// and only while the deck still has cards. This is the same rule buttonSingTouch
				// applies to humans.
				canSing = currentPlayer == handWinner && iaPlayingFirst && !deck.isFinished();
				
				if (iaPlayingFirst)
				{
					// When the AI leads, it first tries to swap a card with the muestra. If a swap
					// happens, the info panel is shown, and the sing step waits for a tap that
					// calls moveStep2Sing.
					if (checkIfPlayerCanChangeMuestra(true, true) == false)
					{
						moveStep2Sing();
					}
				}
				else
				{
					moveStep3();					
				}
								
			}
			
			/**
			 * Move step2 sing. If I accept the change muestra, check if I can sing
			 */
			private void moveStep2Sing()
			{
				if (canSing)
				{		
					if (!sing())
					{
						moveStep3();
					}
				}
				else
				{
					moveStep3();					
				}
			}
			
			/**
			 * Move step3. After Sing if the IA and then move the selected card.
			 */
			private void moveStep3()
			{
				boolean cardsLeftOnDeck;

				
				if (deck.isFinished())
				{
					cardsLeftOnDeck = false;					
				}
				else
				{
					cardsLeftOnDeck = true;
				}			
				
				CardUsed card;								
				
				if (iaPlayingFirst)
				{
					card = findCardFirst(cardsLeftOnDeck);
				}
				else
				{
					card = findCardSecond(cardsLeftOnDeck);
				}
				
				cardPlayerToPlay = getCardPlayerToPlay(card);					

				cards.get(cardPlayerToPlay.getNumber()).setSelected(true);
								
				table.addCard(cardPlayerToPlay.getNumber(), true, false, currentPlayer);
				
				boolean continueWithMoveCardsToWinner = false;
				
				// A hand is complete at two cards once the deck is empty. While the deck lasts,
				// the table also holds the muestra at index 0, so completion means more than two
				// cards.
				if ((table.getCardInfo().size() > 2) || (table.getCardInfo().size() == 2 && deck.isFinished()))
				{
					continueWithMoveCardsToWinner = true;
				}
				
				refresh.startAnimationMove2(new Point(-1, -1), continueWithMoveCardsToWinner, false);

				// The card is removed from the hand only after the animation has collected it,
				// because startAnimationMove2 finds the card to move by searching the current
				// player's hand for selected cards.
				players.get(currentPlayer).removeCard(cardPlayerToPlay.getNumber());
				
				// For a completing move, nextPlayer is reached through the animation chain
				// (finishMoveStep2 and then the winner move) rather than called here.
				if (!continueWithMoveCardsToWinner) //If it is a winner move, after visibility, continue with animation to move cards to winner and later nextPlayer
				{
					nextPlayer(); 
				}			
				
			}	
			
			
			/**
			 * Gets the equals card player to play.
			 *
			 * @param cardUsed the card used
			 * @return the card player to play
			 */
			private CardInfo getCardPlayerToPlay(CardUsed cardUsed)
			{
				// If several cards match, the last one wins. It returns null when no card matches,
				// and moveStep3 dereferences the result immediately.
				CardInfo result = null;
							
				for(CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{
					int palo = cards.get(cardInfo.getNumber()).getPalo();
					int valor = cards.get(cardInfo.getNumber()).getValor();
					int puntos = cards.get(cardInfo.getNumber()).getPuntos();
					
					if (puntos == cardUsed.getPuntos() && valor == cardUsed.getValor() && palo == cardUsed.getPalo())
					{
						result = cardInfo;
					}					
				}			
				return result;				
			}
			
			
			/**
			 * Is the IA playing first in the current move.
			 *
			 * @return true, if is IA playing first
			 */
			private boolean isIAPlayingFirst()
			{
				boolean playsFirst = false;
				
				if (deck.isFinished())
				{
					// While the deck lasts, index 0 of the table is the muestra, so up to one card
					// on the table still means the AI leads.
					if (table.getCardInfo().size() <= 0)
					{
						playsFirst = true;
					}				
				}
				else
				{
					if (table.getCardInfo().size() <= 1)
					{
						playsFirst = true;
					}				
				}	
				return playsFirst;
			}
			
			
			/**
			 * Finds the card to use if it is the first player.
			 *
			 * @param cardsLeftOnDeck true if there are cards left on deck
			 * @return the card used
			 */
			private CardUsed findCardFirst(boolean cardsLeftOnDeck)
			{ 
				// A palo of 0 in the result means no card was found. Every strategy below falls
				// through to the next one on that value, and giveMeAnyCard is always last.
				CardUsed card = new CardUsed(0, 0, 0);
				
				if (cardsLeftOnDeck)
				{				
					//PLAYING FIRST WITH CARDS LEFT ON DECK	
					
					// low of a suit other than the trump suit
					card = findCardLow(false, 12, 0, 0, 0);	
				
					if (card.getPalo() == 0)
					{						
						// trump suit low
						card = findCardLow(true, 12, 0, 0, 0);	
						
						if (card.getPalo() == 0)
						{						
							// high of a suit other than the trump suit
							card = findCardHigh(false, false, 12, 0, 0);	
							
							if (card.getPalo() == 0)
							{							
								// trump suit high
								card = findCardHigh(true, false, 12, 0, 0);
								
								if (card.getPalo() == 0)
								{							
									// Give me any card
									card = giveMeAnyCard();																	
								}
								
							}					
						}					
					}						
				}
				else
				{
					//PLAYING FIRST WITHOUT CARDS LEFT ON DECK				

					// high of other suit if the enemy does not fail in it
					card = findCardHigh(false, true, 12, 0, 0);	
						
					if (card.getPalo() == 0)
					{						
						// low of a suit other than the trump suit
						card = findCardLow(false, 12, 0, 0, 0);	
						
						if (card.getPalo() == 0)
						{						
							// trump suit low
							card = findCardLow(true, 12, 0, 0, 0);	
							
							if (card.getPalo() == 0)
							{						
								// trump suit high
								card = findCardHigh(true, false, 12, 0, 0);
								
								if (card.getPalo() == 0)
								{							
									// high of a suit other than the trump suit
									card = findCardHigh(false, false, 12, 0, 0);		
									
									if (card.getPalo() == 0)
									{							
										// Give me any card
										card = giveMeAnyCard();																	
									}
									
								}					
							}					
						}						
					}						
				}								
				
				return card;
			}
			
			/**
			 * Finds the card to use if it is the second player.
			 *
			 * @param cardsLeftOnDeck true if there are cards left on deck
			 * @return the card used
			 */
			private CardUsed findCardSecond(boolean cardsLeftOnDeck)
			{ 
				CardUsed card = new CardUsed(0, 0, 0);
				
				if (cardsLeftOnDeck)
				{	
					// While the deck lasts, the opponent's card sits at index 1, after the
					// muestra. Once the deck is empty it sits at index 0.
					int paloCard1 = cards.get(table.getCardInfo().get(1).getNumber()).getPalo();
					int valorCard1 = cards.get(table.getCardInfo().get(1).getNumber()).getValor();
					int puntosCard1 = cards.get(table.getCardInfo().get(1).getNumber()).getPuntos();
									
					if (paloCard1 == paloMuestra) //PLAYING ON TRUMP SUIT, SECOND, WITH CARDS LEFT ON DECK
					{												
						// In the card model, valor 10 with puntos 10 is the three, and valor 11
						// with puntos 11 is the ace. Only an ace can beat a three, so the check
						// asks for a card of this suit with valor above 10.
						if (puntosCard1 == 10) //Card1 is the three, give me the ace
						{
							if (checkIfPlayerHasACard(10, paloMuestra, currentPlayer)) //Has the IA an ace (11)?
							{
								card.setPalo(paloMuestra);
								card.setPuntos(11);
								card.setValor(11);
							}
						}
						else
						{
							//El valor minimo sera el de la carta del enemigo
							if (checkIfPlayerCanSing(false, false) && deck.getCardsLeft() <= 4)
							{
								card = findCardHigh(true, false, valorCard1, puntosCard1, 0);
							}
						}
				
						if (card.getPalo() == 0)
						{		
							// trump suit low
							card = findCardLow(true, 12, 0, 0, 0);	
							
							if (card.getPalo() == 0)
							{
								// trump suit high
								card = findCardHigh(true, false, 9, 0, 0);	
	
								if (card.getPalo() == 0)
								{											
									card = findCardLow(false, 12, 0, 0, 0);	
									
									if (card.getPalo() == 0)
									{						
										// high of a suit other than the trump suit
										card = findCardHigh(false, false, 12, 0, 0);		
										
										if (card.getPalo() == 0)
										{									
											// Give me any card
											card = giveMeAnyCard();	
										}
										
									}	
								}					
							}
						}
					}						

					else //PLAYING ON OTHER SUIT, SECOND, WITH CARDS LEFT ON DECK
					{											

						if (puntosCard1 == 10) //Card1 is the three, give me the ace
						{
							if (checkIfPlayerHasACard(10, paloCard1, currentPlayer)) //Has the IA an ace?
							{
								card.setPalo(paloCard1);
								card.setPuntos(11);
								card.setValor(11);
							}
							else
							{
								card = findCardLow(true, 12, 0, 0, 0);
							}
						}
						else
						{
							if (puntosCard1 == 11) //Card1 is the ace, give me a low trump card
							{
								card = findCardLow(true, 12, 0, 0, 0);
							}
							else
							{								
								if (checkIfPlayerCanSing(false, false) && deck.getCardsLeft() <= 8)
								{
									card = findCardHigh(false, false, valorCard1, puntosCard1, paloCard1);
								}
								else
								{
									//Card1 is the caballo, give me a higher card of the suit played
									if (puntosCard1 == 3)
									{
										card = findCardHigh(false, false, 9, 0, paloCard1); //Forces the suit to the one played
									}
									else
									{
										//Give me the ace of the suit played, or else the three
										card = giveMeThisCard(paloCard1, 11, 11); //Ace
										if (card.getPalo() == 0)
										{
											card = giveMeThisCard(paloCard1, 10, 10); //Three
										}
									}
									
									
								}									
							}
						}	
				
						if (card.getPalo() == 0) 
						{										
							// low of a suit other than the trump suit
							card = findCardLow(false, 12, 0, 0, 0);	
							
							if (card.getPalo() == 0)
							{						
								// trump suit - low
								card = findCardLow(true, 12, 0, 0, 0);	
								
								if (card.getPalo() == 0)
								{
									// high of a suit other than the trump suit
									card = findCardHigh(false, false, 12, 0, 0);	
									
									if (card.getPalo() == 0)
									{												
										// Give me any card
										card = giveMeAnyCard();
									}
								}					
							}							
						}
					}
				}
				else  //PLAYING SECOND, WITHOUT CARDS LEFT ON DECK

				{				
					int paloCard1 = cards.get(table.getCardInfo().get(0).getNumber()).getPalo();
					int valorCard1 = cards.get(table.getCardInfo().get(0).getNumber()).getValor();
					int puntosCard1 = cards.get(table.getCardInfo().get(0).getNumber()).getPuntos();
					
					
					boolean sameAsMuestra = (paloCard1 == paloMuestra);
					
					// With the deck empty, the follow rules demand a card of the led suit that
					// beats it. The search therefore starts with the lowest trump that still beats
					// the opponent's trump, and then tries the highest card of the led suit.
					if (sameAsMuestra)
					{
						//lower of the trump suit
						card = findCardLow(true, 12, 0, valorCard1, puntosCard1);	
					}						
					
					if (card.getPalo() == 0)
					{	
						// high of the suit, if I can, without checking if the enemy can fail
						card = findCardHigh(sameAsMuestra, false, valorCard1, puntosCard1, paloCard1);	
																			
						if (card.getPalo() == 0)		
						{

							// low of the suit played
							card = findCardLow(sameAsMuestra, 11, paloCard1, 0, 0);	
							
							if (card.getPalo() == 0)
							{							
								// high of the suit played
								card = findCardHigh(sameAsMuestra, false, 1, 0, paloCard1);	
								
								if (card.getPalo() == 0)
								{		
									// trump suit low
									card = findCardLow(true, 12, 0, 0, 0);	
									
									if (card.getPalo() == 0)
									{
										//Trump suit, higher card
										
										card = findCardHigh(true, false, 1, 0, 0);
										
										if (card.getPalo() == 0)
										{		
											// low of a suit other than trump suit
											card = findCardLow(false, 12, 0, 0, 0);
											
											if (card.getPalo() == 0)
											{		
												// Give me any one													
												card = giveMeAnyCard();
											}
										}
									}
							
								}					
							}					
						}				
					}
				} 
						
				return card;
			}
			
			/**
			 * Give me any card of the player, this is the last rule of the IA.
			 *
			 * @return the card used
			 */
			private CardUsed giveMeAnyCard()
			{		
				// The result is the last in-use card in hand order; palo stays 0 only when the
				// hand is empty.
				CardUsed selectedCard = new CardUsed(0, 0, 0);
				
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{		
					if (cardInfo.isInUse())
					{
						int palo = cards.get(cardInfo.getNumber()).getPalo();
						int valor = cards.get(cardInfo.getNumber()).getValor();
						int puntos = cards.get(cardInfo.getNumber()).getPuntos();	
						
						selectedCard.setPalo(palo);
						selectedCard.setPuntos(puntos);
						selectedCard.setValor(valor);	
					}
				}
				
				return selectedCard;				
			}
			
			/**
			 * Give me this card of the player.
			 *
			 * @param thisPalo the this palo
			 * @param thisValor the this valor
			 * @param thisPuntos the this puntos
			 * @return the card used
			 */
			private CardUsed giveMeThisCard(int thisPalo, int thisValor, int thisPuntos)
			{		
				CardUsed selectedCard = new CardUsed(0, 0, 0);
				
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{		
					if (cardInfo.isInUse())
					{
						int palo = cards.get(cardInfo.getNumber()).getPalo();
						int valor = cards.get(cardInfo.getNumber()).getValor();
						int puntos = cards.get(cardInfo.getNumber()).getPuntos();	

						if (palo == thisPalo && puntos == thisPuntos && valor == thisValor)
						{
							selectedCard.setPalo(palo);
							selectedCard.setPuntos(puntos);
							selectedCard.setValor(valor);						
						}
					}
				}
				
				return selectedCard;				
			}
			
			/**
			 * Find card low.
			 *
			 * @param muestra the muestra
			 * @param valorLowerThan the valor lower than
			 * @param forceToThisPalo the force to this palo
			 * @param valorHigherThan the valor higher than
			 * @param puntosHigherThan the puntos higher than
			 * @return the card used
			 */
			private CardUsed findCardLow(boolean muestra, int valorLowerThan, int forceToThisPalo, int valorHigherThan, int puntosHigherThan)
			{
				int valorMax;
				int puntosMax;
				int valorMin = 0;
				int puntosMin = 0;
				boolean canGetToTheKing;
				// The starting sentinel of 15 is above every valor, so the first candidate always
				// replaces it. If no card qualifies, palo stays 0, which callers read as "none
				// found".
				CardUsed selectedCard = new CardUsed(15, 0, 15);
				boolean isACandidate;
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{
					if (cardInfo.isInUse())
					{
						isACandidate = false;	
						canGetToTheKing = false;
						
						int palo = cards.get(cardInfo.getNumber()).getPalo();
						int valor = cards.get(cardInfo.getNumber()).getValor();
						int puntos = cards.get(cardInfo.getNumber()).getPuntos();	
		
						if (muestra && palo == paloMuestra)
						{
							isACandidate = true;
						}
						
						if (!muestra && palo != paloMuestra)
						{
							isACandidate = true;
						}
							
						if (forceToThisPalo > 0) //forceToThisPalo Could be = 0
						{
							if (palo != forceToThisPalo)
							{
								isACandidate = false;
							}
						}							
						
						if (isACandidate)
						{
							if (palo == 1) //Palo de oros
							{
								if (players.get(currentPlayer).getSingOros() > 0)
								{
									canGetToTheKing = true;
								}
							}
							
							if (palo == 2) //Palo de espadas
							{
								if (players.get(currentPlayer).getSingEspadas() > 0)
								{
									canGetToTheKing = true;
								}
							}
							
							if (palo == 3) //Palo de copas
							{
								if (players.get(currentPlayer).getSingCopas() > 0)
								{
									canGetToTheKing = true;
								}
							}
							
							if (palo == 4) //Palo de bastos
							{
								if (players.get(currentPlayer).getSingBastos() > 0)
								{
									canGetToTheKing = true;
								}
							}							
							
							// A king or caballo of this suit may be spent if that card has already
							// been seen played, if this player has already sung the suit, or near
							// the end of the deck. Otherwise the limit is the sota, so the AI
							// keeps cards it could still sing with.
							if (isAUsedCard(palo, 9, 3) || isAUsedCard(palo, 10, 4)) //Si otro jugador lo ha usado
							{
								canGetToTheKing = true;
							}
							
							if (deck.isFinished())
							{
								canGetToTheKing = true;
							}
							
							if (deck.getCardsLeft() <= 2)
							{
								canGetToTheKing = true;
							}
							
							if (canGetToTheKing)
							{
								valorMax = 10; // KING
								puntosMax = 4; // KING
							}
							else
							{
								valorMax = 8; // QUEEN
								puntosMax = 2; // QUEEN								
							}
								
							
							// A caller's upper limit only ever lowers the cap; it never raises it
							// past king or sota. Lower limits only ever raise the minimum.
							// valorMin and puntosMin carry over between loop iterations, but every
							// candidate receives the same caller values.
							if (valorLowerThan < valorMax)
							{
								valorMax = valorLowerThan;
							}
							
							if (valorHigherThan > valorMin)
							{
								valorMin = valorHigherThan;
							}
							
							if (puntosHigherThan > puntosMin)
							{
								puntosMin = puntosHigherThan;
							}
							
							// Both valor and puntos must fit within the range. Valor orders cards
							// by strength, and puntos tells apart cards that share a valor, such
							// as the three and the king at valor 10.
							if (valor <= valorMax && puntos <= puntosMax) //< queen and (or) <= king
							{
								if (valor >= valorMin && puntos >= puntosMin)
								{
									if (valor < selectedCard.getValor())
									{
										selectedCard.setValor(valor);
										selectedCard.setPalo(palo);
										selectedCard.setPuntos(puntos);
									}
								}								
							}							
						}
					}
				}				

				return 	selectedCard;			
			}
			
			/**
			 * Finds a high card
			 *
			 * @param muestra the muestra
			 * @param checkIfEnemyFails the check if enemy fails
			 * @param valorHigherThan the valor higher than
			 * @param puntosHigherThan the puntos higher than
			 * @param forceToThisPalo the force to this palo
			 * @return the card used
			 */
			private CardUsed findCardHigh(boolean muestra, boolean checkIfEnemyFails,
					int valorHigherThan, int puntosHigherThan, int forceToThisPalo)
				{
					
					int valorMin;
					int puntosMin;
					boolean canUseTheTrhee;
					
					CardUsed selectedCard = new CardUsed(0, 0, 0);
					boolean isACandidate; 
					
					for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
					{
						if (cardInfo.isInUse())
						{
							isACandidate = false;
							canUseTheTrhee = false;
							
							int palo = cards.get(cardInfo.getNumber()).getPalo();
							int valor = cards.get(cardInfo.getNumber()).getValor();
							int puntos = cards.get(cardInfo.getNumber()).getPuntos();	
							
							if (muestra && palo == paloMuestra)
							{
								isACandidate = true;
							}
							
							if (!muestra && palo != paloMuestra)
							{
								isACandidate = true;
								
								if (checkIfEnemyFails)
								{
									switch (palo)
									{
									case 1:
									{
										if (enemyFailsWithOros)
										{
											isACandidate = false;
										}
										break;
									}
									case 2:
									{
										if (enemyFailsWithEspadas)
										{
											isACandidate = false;
										}
										break;
									}
									case 3:
									{
										if (enemyFailsWithCopas)
										{
											isACandidate = false;
										}
										break;
									}
									case 4:
									{
										if (enemyFailsWithBastos)
										{
											isACandidate = false;
										}
										break;
									}
									default:
									{
										break;
									}
									}
								}

							}
								
							if (forceToThisPalo > 0) //forceToThisPalo could be = 0
							{
								if (palo != forceToThisPalo)
								{
									isACandidate = false;
								}
							}							
							
							if (puntos < puntosHigherThan)
							{
								isACandidate = false;

							}
							
							if (isACandidate)
							{
								
								
								// The three is only released once this suit's ace has been seen
								// played, since then nothing can capture it. Until then, a card
								// with valor 11 or more is required.
								if (isAUsedCard(palo, 11, 11)) //Si otro jugador lo ha usado
								{
									canUseTheTrhee = true;
								}							

								
								if (canUseTheTrhee)
								{
									valorMin = 10; // THREE
									puntosMin = 10; // THREE
								}
								else
								{
									valorMin = 11; // Any card higher than 10
									puntosMin = 11; // Any card higher than 10	
								}								
									
								
								// The caller's lower bound can relax the ace/three threshold but
								// never tighten it. Example: findCardHigh(true, false, 1, 0, 0)
								// accepts any trump and returns the highest one.
								if (valorHigherThan < valorMin)
								{
									valorMin = valorHigherThan;
								}								
								
								if (puntosHigherThan < puntosMin)
								{
									puntosMin = puntosHigherThan;
								}
								
								if (valor >= valorMin && puntos >= puntosMin)
								{
									// The highest valor wins. On equal valor the first card found
									// stays chosen, because puntos is not compared here.
									if (valor > selectedCard.getValor())
									{
										selectedCard.setValor(valor);
										selectedCard.setPalo(palo);
										selectedCard.setPuntos(puntos);
									}																
								}							
							}
						}
					}				

					return 	selectedCard;
				}
			
			
			
			
			/**
			 * Is a used card. That means that I have already seen the animation of the card been in the table
			 * 
			 * @param palo the palo
			 * @param valor the valor
			 * @param puntos the puntos
			 * @return true, if is a used card
			 */
			private boolean isAUsedCard(int palo, int valor, int puntos)
			{
				boolean result = false;
				
				for (CardUsed cardUsed : cardsUsed)
				{
					if (cardUsed.getPalo() == palo)
					{
						if (cardUsed.getValor() == valor)
						{
							if (cardUsed.getPuntos() == puntos)
							{
								result = true;
								break;
							}
						}
					}
				}
				return result;
			}
			
			/**
			 * Sing if it is possible.
			 * 
			 * @return true, if successful
			 */
			private boolean sing()
			{					
				return checkIfPlayerCanSing(false, true);	
				
			}			
			
			/**
			 * The Class CardUsed.
			 */
			private class CardUsed
			{				
				/** The palo. */
				int palo;

				/** The valor. */
				int valor;
				
				/** The puntos. */
				int puntos;
				
				/** The description. */
				String description;
				
				/**
				 * Instantiates a new card used.
				 *
				 * @param puntos the puntos
				 * @param palo the palo
				 * @param valor the valor
				 */
				public CardUsed(int puntos, int palo, int valor)
				{
					this.puntos = puntos;
					this.palo = palo;
					this.valor = valor;
					setDescription();
				}
				
				/**
				 * Sets the description.
				 */
				private void setDescription()
				{
					
					if (valor == 11)
					{
						description = "AS";
					}
					else if (valor == 10 && puntos == 10)
					{
						description = " TRES";
					}
					else if (valor == 10 && puntos == 3)
					{
						description = "REY";
					}
					else if (puntos == 3)
					{
						description = "CABALLO";
					}
					else if (puntos == 2)
					{
						description = "SOTA";						
					}
					else
					{
						description = "" + valor;
					}
					description += " de ";
					
					switch (palo)
					{
					case 1:
					{
						description += "oros";
						break;
					}
					case 2:
					{
						description += "espadas";
						break;
					}
					case 3:
					{
						description += "copas";
						break;
					}
					case 4:
					{
						description += "bastos";
						break;
					}
					default:
					{
						break;
					}
					}					
					
				}
				
				/**
				 * Gets the puntos.
				 *
				 * @return the puntos
				 */
				public int getPuntos()
				{
					return puntos;
				}
				
				/**
				 * Sets the puntos.
				 *
				 * @param puntos the new puntos
				 */
				public void setPuntos(int puntos)
				{
					this.puntos = puntos;
					setDescription();
				}
				
				/**
				 * Gets the palo.
				 *
				 * @return the palo
				 */
				public int getPalo()
				{
					return palo;
				}
				
				/**
				 * Sets the palo.
				 *
				 * @param palo the new palo
				 */
				public void setPalo(int palo)
				{
					this.palo = palo;
					setDescription();
				}
				
				/**
				 * Gets the valor.
				 *
				 * @return the valor
				 */
				public int getValor()
				{
					return valor;
				}
				
				/**
				 * Sets the valor.
				 *
				 * @param valor the new valor
				 */
				public void setValor(int valor)
				{
					this.valor = valor;
					setDescription();
				}				
			}			
		}
			


		/**
		 * The Class Refresco.
		 */
		private class Refresco implements Runnable
		{
			
			/** The sleep time. */
			private int sleepTime = 100;
			
			/** The moving cards. */
			private volatile boolean movingCards;
			
			/** The paused. */
			private volatile boolean paused;
			
			/** The start point. */
			private Point startPoint;
			
			/** The end point. */
			private Point endPoint;
			
			/** The continue with animation cards to table. */
			private boolean continueWithAnimationCardsToTable;
			
			/** The continue with finish move step2. */
			private boolean continueWithFinishMoveStep2;
			
			/** The continue with finish move step3. */
			private boolean continueWithFinishMoveStep3;
			
			/** The continue with next player. */
			private boolean continueWithNextPlayer;
			
			/** The point end2. */
			private Point pointEnd1, pointEnd2, pointIni;
			
			/** The id card reverse. */
			private int idCardReverse;
			
			/** The current animation. */
			private int currentAnimation;
			
			/** The total steps. */
			private int totalSteps;
			
			/** The current step. */
			private int currentStep;
			
			/** The current card. */
			private int currentCard;
			
			/** The total cards to deal. */
			private int totalCardsToDeal;
			
			/** The moving cards deal. */
			private volatile boolean movingCardsDeal;
			
			/** The num steps2. */
			private int numSteps1, numSteps2;	
			
			/** The step x. */
			private float stepX;
			
			/** The step y. */
			private float stepY;	
			
			/** The current card in movement. */
			private int currentCardInMovement;	
			
			/** The cards to move. */
			ArrayList<CardInfo> cardsToMove = null;
			
			/** The game field. */
			private GameField gameField;
			
			/** The context. */
			private Context context;
			
			/**
			 * Instantiates a new refresco.
			 *
			 * @param gameField the game field
			 * @param context the context
			 */
			public Refresco(GameField gameField, Context context)
			{
				this.gameField = gameField;
				this.context = context;
			}

			/**
			 * Invoca al metodo postInvalidate de GameField cada sleepTime ms.
			 * 
			 * @see java.lang.Runnable#run()
			 */
			
			@Override
			public void run()
			{
				// This loop is the only driver of the animations: each tick advances at most one
				// deal step and one move step, then asks the view to redraw. While paused it does
				// not sleep and keeps looping; it ends when the game is finished.
				while (gameField.gameFinished == false)
				{
					if (paused == false)
					{
						// invalidate solo actualiza el screen si ha ocurrido algun cambio
						// Si ejecutamos invalidate continuamente, simularemos un movimiento.
						
						if (movingCardsDeal)
						{
							moveCardsDeal();
						}
						
						if (movingCards)
						{
							moveCards();
						}
						
						// When nothing is moving, the tick slows to 150 ms. Starting an animation
						// sets a faster value again through setSleepTime or the deal setup.
						if (movingCardsDeal == false && movingCards == false)
						{
							sleepTime = 150;
						}
						
						gameField.postInvalidate();
						try
						{
							Thread.sleep(sleepTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

					}
						
				}
				

			}
			
			
			/**
			 * Esperar.
			 *
			 * @param milisecs the milisecs
			 */
			public void esperar(int milisecs)
			{
				try {
					Thread.sleep(milisecs); // Duerme el thread activo
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * Pause game.
			 */
			public void pauseGame()
			{				
				// The redraw is requested before the flag is set, so one last frame may still
				// draw; onDraw skips its sprites once paused is true.
				gameField.postInvalidate();
				paused = true;
			}
			
			/**
			 * Continue game.
			 */
			public void continueGame()
			{				
				paused = false;
			}	
			
		
			
			/**
			 * Start animation deal cards. It indicates the cards to deal and to which players.
			 *
			 * @param dealer the dealer
			 * @param totalCardsToDeal the total cards to deal
			 * @param continueWithNextPlayer the continue with next player
			 */
			private void startAnimationDealCards(int dealer, int totalCardsToDeal, boolean continueWithAnimationCardsToTable, boolean dealFromDeck, boolean continueWithNextPlayer)
			{					
					
					if (dealFromDeck)
					{
						int pX = 0;
						int pY = (int)((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);
						pointIni.x = pX;
						pointIni.y = pY;
						
					}
					else
					{
						pointIni = players.get(dealer).getPositionDealCards((int)(gameField.controlBoard.getBoardHeight()));
					}
					
					numSteps1 = -1;
					numSteps2 = -1;
					
					int nextPlayer1, nextPlayer2;
					
					
					// The first batch goes to the player who won the last hand, or to the current
					// player at the start of a block. This matches the order dealCards uses.
					// nextPlayer2 is simply the other of players 0 and 1, so the animation assumes
					// exactly two players.
					if (handWinner >= 0)
					{
						nextPlayer1 = handWinner;
					}
					else
					{
						nextPlayer1 = gameField.currentPlayer;
					}
					
					if (nextPlayer1 == 0)
					{
						nextPlayer2 = 1;
					}
					else
					{
						nextPlayer2 = 0;
					}
				
					if (nextPlayer1 != -1)
					{
						pointEnd1 = players.get(nextPlayer1).getPositionReceiveCards((int)(gameField.controlBoard.getBoardHeight()));
						numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
					}
					else
					{
						pointEnd1 = new Point(-1, -1);
					}
					
					if (nextPlayer2 != -1)
					{
						pointEnd2 = players.get(nextPlayer2).getPositionReceiveCards((int)(gameField.controlBoard.getBoardHeight()));
						numSteps2 = calcNumSteps(pointIni.x, pointIni.y, pointEnd2.x, pointEnd2.y);
					}
					else
					{
						pointEnd2 = new Point(-1, -1);
					}
					

					// The first card starts at step 1 rather than 0, so it takes one tick less
					// than the cards that follow.
					currentStep = 1;
					totalSteps = numSteps1;
					if (totalSteps < 1) {
						totalSteps = 1;
					}

					// Calculo de cuanto me debo mover en el eje X y en el eje Y
					float diffX = pointEnd1.x - pointIni.x;
					float diffY = pointEnd1.y - pointIni.y;
					stepX = (float) diffX / totalSteps;
					stepY = (float) diffY / totalSteps;

					currentAnimation = 1;
					currentCard = 1;
					this.totalCardsToDeal = totalCardsToDeal;
					idCardReverse = 0;					
					
					gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
					gameField.cardsReverse.get(idCardReverse).setVisible(true);
					if (speedFast)
					{
						sleepTime = 40;
					}
					else
					{
						sleepTime = 60;
					}
					
					
					movingCardsDeal = true;
					this.continueWithAnimationCardsToTable = continueWithAnimationCardsToTable;					
					this.continueWithNextPlayer = continueWithNextPlayer;

			}
			
			
			/**
			 * Start animation cards to table. Mueve una carta desde el jugador dealer hasta la mesa
			 *
			 * @param dealer the dealer
			 */
			private void startAnimationCardsToTable(int dealer)
			{					
				pointIni = players.get(dealer).getPositionDealCards((int)(gameField.controlBoard.getBoardHeight()));

				numSteps1 = -1;
				numSteps2 = -1;
				
				int posY = (int)((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);
				
				pointEnd1 = new Point(dip.getDipWidth(80), posY);
				numSteps1 = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);					

				currentStep = 0;
				totalSteps = numSteps1;
				if (totalSteps < 1) {
					totalSteps = 1;
				}

				// Calculo de cuanto me debo mover en el eje X y en el eje Y
				float diffX = pointEnd1.x - pointIni.x;
				float diffY = pointEnd1.y - pointIni.y;
				stepX = (float) diffX / totalSteps;
				stepY = (float) diffY / totalSteps;

				currentAnimation = 1;
				currentCard = 1;
				this.totalCardsToDeal = 1;
				idCardReverse = 0;					
				
				gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
				gameField.cardsReverse.get(idCardReverse).setVisible(true);
				movingCardsDeal = true;
				continueWithAnimationCardsToTable = false;
				
				setSleepTime();
			}
			
			
			/**
			 * Start animation move1. Move all the selected cards in the table to the winner player
			 *
			 * @param player the player
			 * @param continueWithFinishMoveStep2 the continue with finish move step2
			 * @param continueWithFinishMoveStep3 the continue with finish move step3
			 */
			private void startAnimationMove1(int player, boolean continueWithFinishMoveStep2, boolean continueWithFinishMoveStep3)
			{					
		
				// Only table cards marked as selected are carried to the winner. finishMoveStep2
				// selects the two most recent table cards just before this is called.
				cardsToMove = new ArrayList<CardInfo>();
				cardsToMove.clear();
							
				for (CardInfo cardInfo : table.getCardInfo())
				{
					if (cards.get(cardInfo.getNumber()).isSelected())
					{
						cardsToMove.add(cardInfo);
					}
				}
				
				if (cardsToMove.size() > 0)
				{				
					
					currentCardInMovement = 0;

					int iniX = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getX();
					int iniY = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getY();
					
					pointIni = new Point(iniX,iniY);
					pointEnd1 = new Point((int)(players.get(player).getX()), (int)(players.get(player).getY()));

					
					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;
		
					if (pointEnd1.x != -1 && pointEnd1.y != -1)
					{
		
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = (float)diffX/totalSteps;
						stepY = (float)diffY/totalSteps;
						setSleepTime();	
						movingCards = true;
					}
						
				}
				
			}
			
			private void setSleepTime()
			{
				if (speedFast)
				{
					sleepTime = 40;
				}
				else
				{
					sleepTime = 80;
				}				
			}

			/**
			 * Start animation move2. Move the selected cards of the current player to the table
			 *
			 * @param forcePointEnd the end point, or (-1, -1) for the center of the table
			 * @param continueWithFinishMoveStep2 the continue with finish move step2
			 * @param continueWithFinishMoveStep3 the continue with finish move step3
			 */
			private void startAnimationMove2(Point forcePointEnd, boolean continueWithFinishMoveStep2, boolean continueWithFinishMoveStep3)
			{					
				
				cardsToMove = new ArrayList<CardInfo>();
				cardsToMove.clear();
				
				for (CardInfo cardInfo : players.get(currentPlayer).getCardInfo())
				{
					if (cards.get(cardInfo.getNumber()).isSelected())
					{
						cardsToMove.add(cardInfo);
						
						cards.get(cardInfo.getNumber()).setVisible(true);
					}
				}
				
				if (cardsToMove.size() > 0)
				{				
					
					currentCardInMovement = 0;

					int iniX = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getX();
					int iniY = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getY();
					
					pointIni = new Point(iniX,iniY);
					pointEnd1 = new Point(-1, -1);
						
					//Default pointEnd1. Center of the TABLE.
					int endX = dip.getScreenWidth() / 2 + (int)(cards.get(0).getControlWidth());
					// The default target is the table centre: half the screen width plus one card
					// width, and vertically halfway down the area above the control board.
					int endY = (int)((dip.getScreenHeight() - gameField.controlBoard.getBoardHeight()) / 2);

					pointEnd1.set(endX, endY);
					
					// A point of (-1, -1) means no override is wanted; any other value replaces
					// the default target.
					if (forcePointEnd.x != -1 || forcePointEnd.y != -1)
					{
						pointEnd1.set(forcePointEnd.x, forcePointEnd.y);
					}
					
					this.continueWithFinishMoveStep2 = continueWithFinishMoveStep2;
					this.continueWithFinishMoveStep3 = continueWithFinishMoveStep3;
		
					if (pointEnd1.x != -1 && pointEnd1.y != -1)
					{
		
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = (float)diffX/totalSteps;
						stepY = (float)diffY/totalSteps;
						setSleepTime();	
						movingCards = true;
					}
						
				}
				
			}
			
			/**
			 * Move cards. Animation that moves the cards to move two by two
			 */
			private void moveCards()
			{
				// Cards move two at a time, the card at currentCardInMovement and the one after
				// it, using the same step. The pair therefore keeps its spacing and lands offset
				// by the same amount it started with.
				if (currentStep <= totalSteps) //Vamos moviendo la carta y onDraw la pinta donde toca
				{
	
					float nextPosX = cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getX() + stepX;
					float nextPosY = cards.get(cardsToMove.get(currentCardInMovement).getNumber()).getY() + stepY;
					cards.get(cardsToMove.get(currentCardInMovement).getNumber()).setXY(nextPosX, nextPosY);	
					
					if (currentCardInMovement + 1 < cardsToMove.size())
					{
						nextPosX = cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getX() + stepX;
						nextPosY = cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).getY() + stepY;
						cards.get(cardsToMove.get(currentCardInMovement + 1).getNumber()).setXY(nextPosX, nextPosY);		
					}
				}
				else
				{	
					//Calculo cual carta es la siguiente en moverse (+2 porque siempre se mueve de 2 en 2)
					currentCardInMovement = currentCardInMovement + 2;
		
					if (currentCardInMovement < cardsToMove.size()) //Si ya se ha llegado a la ultima, se para la animacion
					{
						int iniX = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getX();
						int iniY = (int)(cards.get(cardsToMove.get(currentCardInMovement).getNumber())).getY();
			
						pointIni = new Point(iniX,iniY);
							
						currentStep = 0;
						totalSteps = calcNumSteps(pointIni.x, pointIni.y, pointEnd1.x, pointEnd1.y);
		
						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = (float)diffX/totalSteps;
						stepY = (float)diffY/totalSteps;
						
						movingCards = true;
					}
					else
					{
						movingCards = false;	
						
						// Only one continuation runs once the last pair arrives: step 2 takes
						// priority over step 3. It is game logic, so it runs on the UI thread, with the
						// flags of the animation that has just ended.
						final boolean continueWithFinishMoveStep2 = this.continueWithFinishMoveStep2;
						final boolean continueWithFinishMoveStep3 = this.continueWithFinishMoveStep3;
						gameField.post(new Runnable()
						{
							public void run()
							{
						if (continueWithFinishMoveStep2)
						{
							finishMoveStep2();
						}
						else
						{
							if (continueWithFinishMoveStep3)
							{
								finishMoveStep3();
							}
						}
							}
						});
					}
				}
				
				// currentStep is increased on every tick, including the tick that sets up the next
				// pair. The new pair therefore starts counting at 1, not 0.
				currentStep++;
			}
			
			
			/**
			 * Move cards deal. It moves a reverse card, from idCardReverse
			 */
			private void moveCardsDeal()
			{
				// Steps run from the current value up to totalSteps inclusive, so a card takes
				// totalSteps + 1 ticks to reach its target. The else branch runs once per card, on
				// the tick after it arrives.
				if (currentStep <= totalSteps) //Vamos moviendo la carta y onDraw la pinta donde toca
				{
	
					gameField.cardsReverse.get(idCardReverse).setX(gameField.cardsReverse.get(idCardReverse).getX() + stepX);
					gameField.cardsReverse.get(idCardReverse).setY(gameField.cardsReverse.get(idCardReverse).getY() + stepY);
				}
				else
				{	
					if (sound)
					{
						gameField.mpDealCard.start();
					}
					
					// Cards go out in batches of totalCardsToDeal per receiver. currentAnimation 1
					// means the first receiver and 2 the second; any higher value ends the deal.
					if (currentCard < totalCardsToDeal) //Sigo repartiendo cartas
					{
						currentCard++;
					}
					else
					{
						currentAnimation++;
						currentCard = 1;							
					}

					// Each dealt card uses the next back-face sprite. The pool holds
					// MAX_NUMBER_OF_REVERSE_CARDS + 1 sprites, and that caps how many cards one
					// deal animation can show.
					if (numSteps1 != -1 && currentAnimation == 1)
					{
						idCardReverse++;
						//Hay que cambiar a la siguiente card, es decir en verdad cambio la pos X, la Y y las Steps
						gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
						gameField.cardsReverse.get(idCardReverse).setVisible(true);
						currentStep = 0;
						totalSteps = numSteps1;
						if (totalSteps < 1) {
							totalSteps = 1;
						}

						// Calculo de cuanto me debo mover en el eje X y en el eje Y
						float diffX = pointEnd1.x - pointIni.x;
						float diffY = pointEnd1.y - pointIni.y;
						stepX = (float) diffX / totalSteps;
						stepY = (float) diffY / totalSteps;										
					}
					else if (numSteps2 != -1 && currentAnimation == 2) // Change to Player 2
					{
						idCardReverse++;
						gameField.cardsReverse.get(idCardReverse).setXY(pointIni.x, pointIni.y);
						gameField.cardsReverse.get(idCardReverse).setVisible(true);
																
						currentStep = 0;
						totalSteps = numSteps2;
						if (totalSteps < 1) {
							totalSteps = 1;
						}

						// Calculo de cuanto me debo mover en el eje X y en el eje Y
						float diffX = pointEnd2.x - pointIni.x;
						float diffY = pointEnd2.y - pointIni.y;
						stepX = (float) diffX / totalSteps;
						stepY = (float) diffY / totalSteps;		
					}
					else
					{									
						// The deal is over, so every back-face sprite is hidden before the game
						// moves on to the table card, the next turn, or the first turn of the
						// block.
						movingCardsDeal = false;
						
						for (ControlObject crevs : gameField.cardsReverse)
						{
							crevs.setVisible(false);
						}					
						
						// This order matters: after the opening deal the table card is animated,
						// and only when that finishes does the game reach setCardsOnTableVisible
						// and showsPlayerTurn. That is game logic, so it runs on the UI thread, with the
						// flags of the deal that has just ended.
						final boolean continueWithAnimationCardsToTable = this.continueWithAnimationCardsToTable;
						final boolean continueWithNextPlayer = this.continueWithNextPlayer;
						gameField.post(new Runnable()
						{
							public void run()
							{
						if (continueWithAnimationCardsToTable)
						{
							startAnimationCardsToTable(dealer);
						}
						else
						{
							if (continueWithNextPlayer)
							{
								nextPlayer();
							}
							else
							{
								setCardsOnTableVisible();
								showsPlayerTurn();	
							}			
						}	
							}
						});
					}
				}
				
				currentStep++;
				
			}
			
			/**
			 * Calcula el numero de pasos. Se obtiene la hipotenusa del triangulo que se mide desde el punto de inicio al
			 * punto de destino. Se mueve el equivalente a 20dip por paso.
			 * @param iniX Coordenada X del punto de partida
			 * @param iniY Coordenada Y del punto de partida
			 * @param endX Coordenada X del punto de destino
			 * @param endY Coordenada Y del punto de destino
			 * @return El numero de pasos que se deben usar para mover de un punto a otro
			 */
			private int calcNumSteps (float iniX, float iniY, float endX, float endY) {
				float hipotenusa;
				float catetoX = 0;
				float catetoY = 0;
				if (iniY == endY) {
					catetoX = Math.abs(endX - iniX);				
				}
				if (iniX == endX) {
					catetoY = Math.abs(endY - iniY);
				}
				if (catetoX != 0 || catetoY != 0) {					
					hipotenusa = (float)(catetoX + catetoY);
				}
				else {
					catetoX = Math.abs(endX - iniX);
					catetoY = Math.abs(endY - iniY);
					hipotenusa = (float)Math.sqrt(catetoX *  catetoX+ catetoY * catetoY);
				}
				
				// Step count is the travel distance divided by 20 dip measured on the height
				// scale. When the points share a row or a column the plain axis difference is
				// used; otherwise it is the straight-line length. Example: a 300 px diagonal with
				// 20 dip equal to 40 px gives 7 steps. A distance shorter than one unit gives 0,
				// so callers that divide by the result clamp it to at least 1 first.
				return (int)hipotenusa / dip.getDipHeight(20);
			}			
		}
			
	}
}
