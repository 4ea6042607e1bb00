/*
 * Drives a real Game activity under Robolectric to a two-player, six-card position where player 0
 * is to move, then rewrites the board's private state by reflection to check move legality, trick
 * winners, sings and the end-of-hand award. startGame advances the game's own thread and the main
 * looper until nothing moves, no info panel shows and the turn is player 0's. Each rules test then
 * overwrites the trumps, deck state, table and hand through deal, and calls the board's private
 * methods through call. The summary cases reset both players' points and read the extras of the
 * Intent that showSummary starts.
 */
package es.privotix.david.cardtute;

import static es.privotix.david.cardtute.GameTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules that Game plays by: allowed moves, trick winner, sings and the hand's award. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    // Card numbers in the deck: suit (1 oros, 2 espadas, 3 copas, 4 bastos) times ten, then
    // ace, 2, 3, 4, 5, 6, 7, sota, caballo, rey.
    static final int OROS = 1, ESPADAS = 2, COPAS = 3, BASTOS = 4;
    /**
     * Maps a suit (1 to 4) and a rank index (0 to 9) to the card's position in the 40-card list:
     * card(COPAS, TWO) is (3 - 1) * 10 + 1 = 21, and card(BASTOS, REY) is 39, the last card.
     */
    static int card(int suit, int index) { return (suit - 1) * 10 + index; }
    /**
     * Rank indexes within a suit, in the order given above, so SOTA is 7 and REY is 9.
     */
    static final int ACE = 0, TWO = 1, THREE = 2, FOUR = 3, SEVEN = 6, SOTA = 7, CABALLO = 8, REY = 9;

    /**
     * The activity under test; summary and sing reach it directly, while everything else goes
     * through field.
     */
    private Game game;
    /**
     * The first child of mainLayOut, the board view whose private fields (players, cards, table,
     * deck, refresh, currentPlayer) the tests read and write.
     */
    private View field;

    @Before
    public void startGame() throws Exception {
        // Gives every media source a 100 ms duration with no preparation delay, because
        // ShadowMediaPlayer needs media info for each source the game plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Two players, six cards, four points to win and a CPU as player 2. The four is the total
        // the last test reaches to end the game.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class)
                .putExtra("player1Name", "Ana").putExtra("player2Name", "Bea")
                .putExtra("numberOfCards", 6).putExtra("numberOfPlayers", 2).putExtra("pointsToWin", 4)
                .putExtra("player2Human", false).putExtra("animationSpeed", 1);
        // setup() runs the activity through create, start and resume, so the board and its refresh
        // thread already exist when the loop below starts.
        game = Robolectric.buildActivity(Game.class, intent).setup().get();
        // The board is the layout's only child that these tests reach; every later get and set
        // targets it.
        field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        // The refresh object's movingCards and movingCardsDeal flags report whether cards are
        // still in flight.
        Object refresh = get(field, "refresh");
        // Waits up to 300 rounds of 100 ms, about 30 seconds, for the deal to land, the info panel
        // to close and the turn to reach player 0. If that never happens, every test in the class
        // fails here.
        for (int i = 0; i < 300; i++) {
            GameTest.run(100);
            if (!(boolean) get(refresh, "movingCards") && !(boolean) get(refresh, "movingCardsDeal")
                    && !((ControlObject) get(field, "panelInfo")).isVisible() && (int) get(field, "currentPlayer") == 0) {
                return;
            }
        }
        // Reached only when the 300 rounds pass without that position.
        throw new AssertionError("the game never reached the person's turn");
    }

    /**
     * Writes a field by name; GameTest.field also searches superclasses, so inherited fields can
     * be set.
     */
    private void set(Object target, String name, Object value) throws Exception {
        GameTest.field(target, name).set(target, value);
    }

    /**
     * Invokes the first method declared on the target's own class that has the given name and
     * argument count. Superclass methods are not searched, and two overloads with the same count
     * are not told apart. Any exception thrown by the method comes back wrapped in
     * InvocationTargetException.
     */
    private Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Also reached when the name exists but with a different number of parameters.
        throw new NoSuchMethodException(name);
    }

    @SuppressWarnings("unchecked")
    private Player player(int i) throws Exception {
        // Index 0 is the person and index 1 the other player, matching the owner numbers deal
        // gives table cards.
        return ((List<Player>) get(field, "players")).get(i);
    }

    @SuppressWarnings("unchecked")
    private Card cardAt(int number) throws Exception {
        // The list is indexed by card number, so cardAt(21) is the two of copas.
        return ((List<Card>) get(field, "cards")).get(number);
    }

    /** Trumps, whether the deck is empty, the table (muestra first while the deck lasts) and player 0's hand. */
    private void deal(int trumps, boolean deckEmpty, int[] table, int... hand) throws Exception {
        set(field, "paloMuestra", trumps);
        set(get(field, "deck"), "finished", deckEmpty);
        // The table is held as a Player, so its cards are CardInfo entries with an owner, like a
        // hand's.
        Player onTable = (Player) get(field, "table");
        onTable.getCardInfo().clear();
        // Owners alternate from 1: even positions pass 1 and odd ones 0. For {muestra, card(OROS,
        // ACE)}, the muestra gets 1 and the ace gets 0; for a two-card trick, the led card is
        // player 1's and the reply player 0's.
        for (int i = 0; i < table.length; i++) onTable.addCard(table[i], true, false, i % 2 == 0 ? 1 : 0);
        // Both the table and the hand are cleared first, so the setup leaves nothing from the
        // dealt game.
        player(0).getCardInfo().clear();
        // Setting currentPlayer to 0 afterwards makes the legality checks judge player 0's hand.
        for (int c : hand) player(0).addCard(c, true, false);
        set(field, "currentPlayer", 0);
    }

    private boolean allowed(int played) throws Exception {
        // The check takes the Card view for that number, not its int.
        return (boolean) call(field, "checkIfMoveIsCorrect", cardAt(played));
    }

    @Test
    public void whileTheDeckLastsOnlyATrumpLeadMustBeAnsweredWithTrump() throws Exception {
        // The muestra is the four of oros, card 3. While the deck lasts it sits first on the
        // table, so a table holding only it means player 0 leads.
        int muestra = card(OROS, FOUR);
        deal(OROS, false, new int[] {muestra}, card(COPAS, TWO), card(OROS, TWO));
        // A table holding only the muestra: player 0 leads, so the copas two (21) is legal.
        assertTrue("the lead is free", allowed(card(COPAS, TWO)));

        // An oros ace (card 0) led with the deck still in play: the copas two is refused and only
        // the oros two (card 1) passes.
        deal(OROS, false, new int[] {muestra, card(OROS, ACE)}, card(COPAS, TWO), card(OROS, TWO));
        assertFalse(allowed(card(COPAS, TWO)));
        assertTrue(allowed(card(OROS, TWO)));

        // The bastos two (31) led is not trump, so another suit may answer even though the hand
        // holds bastos.
        deal(OROS, false, new int[] {muestra, card(BASTOS, TWO)}, card(COPAS, TWO), card(BASTOS, ACE));
        assertTrue("another suit may be played on a plain lead", allowed(card(COPAS, TWO)));
    }

    @Test
    public void withTheDeckEmptyFollowSuitBeatItOrTrump() throws Exception {
        // Deck empty, copas rey (29) led, hand copas two (21), copas ace (20) and oros two (1):
        // the answer must follow suit and beat the card when it can.
        deal(OROS, true, new int[] {card(COPAS, REY)}, card(COPAS, TWO), card(COPAS, ACE), card(OROS, TWO));
        assertFalse("must beat the rey with the ace", allowed(card(COPAS, TWO)));
        assertFalse("must follow suit", allowed(card(OROS, TWO)));
        assertTrue(allowed(card(COPAS, ACE)));

        // Without the ace, the three (22) is the card that beats the rey, so it is accepted.
        deal(OROS, true, new int[] {card(COPAS, REY)}, card(COPAS, TWO), card(COPAS, THREE));
        assertTrue("the three beats the rey", allowed(card(COPAS, THREE)));

        // The ace led cannot be beaten, so the lower copas two is enough.
        deal(OROS, true, new int[] {card(COPAS, ACE)}, card(COPAS, TWO), card(OROS, TWO));
        assertTrue("nothing beats the ace: any card of the suit", allowed(card(COPAS, TWO)));

        // With no copas in hand, a trump is required while one is held.
        deal(OROS, true, new int[] {card(COPAS, ACE)}, card(BASTOS, TWO), card(OROS, TWO));
        assertFalse("without the suit, trump", allowed(card(BASTOS, TWO)));
        assertTrue(allowed(card(OROS, TWO)));

        // Neither copas nor oros in hand: the bastos two is accepted.
        deal(OROS, true, new int[] {card(COPAS, ACE)}, card(BASTOS, TWO), card(ESPADAS, TWO));
        assertTrue("neither suit nor trump: any card", allowed(card(BASTOS, TWO)));
    }

    /**
     * With the deck empty, the table holds just the two trick cards: the led card is owned by
     * player 1 and the answer by player 0, and the player hand is empty. The result is the
     * winner's index.
     */
    private int winner(int trumps, int led, int answered) throws Exception {
        deal(trumps, true, new int[] {led, answered});
        return (int) call(field, "checkWhoWinTheHand");
    }

    @Test
    public void trickGoesToTheHighestTrumpOrTheHighestOfTheSuitLed() throws Exception {
        // the led card is player 1's, the answer player 0's
        assertEquals(0, winner(OROS, card(COPAS, ACE), card(OROS, TWO)));
        // A trump lead beats a plain ace of another suit.
        assertEquals(1, winner(OROS, card(OROS, TWO), card(COPAS, ACE)));
        // A card of neither the led suit nor trumps never wins, even an ace.
        assertEquals(1, winner(OROS, card(COPAS, TWO), card(BASTOS, ACE)));
        // Within a suit the caballo beats the sota.
        assertEquals(0, winner(OROS, card(COPAS, SOTA), card(COPAS, CABALLO)));
        // The three outranks the rey.
        assertEquals(0, winner(OROS, card(COPAS, REY), card(COPAS, THREE)));
        // The three stays above the rey when both are trumps.
        assertEquals(1, winner(OROS, card(OROS, THREE), card(OROS, REY)));
    }

    /**
     * Stands in for Sing returning: the result code is the suit sung, and 6 is used for a tute.
     */
    private void sing(int trumps, int resultCode) throws Exception {
        set(field, "paloMuestra", trumps);
        set(field, "currentPlayer", 0);
        // Robolectric's receiveResult finds the request code from an earlier
        // startActivityForResult with a matching intent, which is why each call here follows one
        // with request code 2.
        shadowOf(game).receiveResult(new Intent(game, Sing.class), resultCode, null);
    }

    @Test
    public void aPairIsWorthFortyInTrumpsTwentyOtherwiseAndTuteFourGamePoints() throws Exception {
        // A Sing screen offered only copas at 40 and bastos at 20: the oros button stays hidden,
        // and a copas click returns COPAS (3) as the result code.
        Sing offer = Robolectric.buildActivity(Sing.class, new Intent(game, Sing.class)
                .putExtra("valueSingCopas", 40).putExtra("valueSingBastos", 20)).setup().get();
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.btnSingOros).getVisibility());
        assertEquals("40", ((Button) offer.findViewById(R.id.btnSingCopas)).getText().toString());
        offer.findViewById(R.id.btnSingCopas).performClick();
        assertEquals(COPAS, shadowOf(offer).getResultCode());

        // Drops the next intent recorded on the game.
        shadowOf(game).getNextStartedActivity();
        game.startActivityForResult(new Intent(game, Sing.class), 2);
        // Points start at zero so the copas sing in trumps reads 40 alone; the later bastos pair
        // adds 20 for 60.
        player(0).setPoints(0);
        sing(COPAS, COPAS);
        assertEquals(40, player(0).getSingCopas());
        assertEquals(40, player(0).getPoints());

        game.startActivityForResult(new Intent(game, Sing.class), 2);
        sing(COPAS, BASTOS);
        assertEquals(20, player(0).getSingBastos());
        assertEquals(60, player(0).getPoints());

        // A tute is sung once a hand: still holding the four reyes offers nothing more.
        player(0).resetParcialPoints();
        // Four reyes with the deck still in play make a tute possible, so the board reports that
        // player 0 can sing.
        deal(COPAS, false, new int[] {card(OROS, FOUR)}, card(OROS, REY), card(ESPADAS, REY), card(COPAS, REY), card(BASTOS, REY));
        assertTrue((boolean) call(field, "checkIfPlayerCanSing", false, false));
        game.startActivityForResult(new Intent(game, Sing.class), 2);
        // The tute adds four game points to a total of 1, giving the 5 checked below.
        player(0).setTotalPoints(1);
        sing(COPAS, 6);
        assertEquals(5, player(0).getTotalPoints());
        // Once the tute is sung, the same four reyes offer nothing more.
        assertFalse((boolean) call(field, "checkIfPlayerCanSing", false, false));
    }

    @Test
    public void theTrickIsTakenOnTheMainThreadOnceTheCardsArrive() throws Exception {
        // The cards fly on the refresh thread, so this test sleeps on its own thread and leaves
        // the main looper idle until the last step.
        Object refresh = get(field, "refresh");
        Player table = (Player) get(field, "table");
        // Player 0 drags a card; whoever led, the trick now has two cards.
        GameTest.playOneCard(field);
        // Whoever led, two cards are now on the table beside the muestra and fly on the refresh thread.
        for (int i = 0; i < 200 && ((boolean) get(refresh, "movingCards") || (boolean) get(refresh, "movingCardsDeal")); i++) Thread.sleep(50);
        // A further half second confirms the cards stay still and nothing else starts moving.
        Thread.sleep(500);
        assertFalse((boolean) get(refresh, "movingCards") || (boolean) get(refresh, "movingCardsDeal"));
        // The muestra plus both trick cards: the trick is not taken while the main looper is idle.
        assertEquals(3, table.getCardInfo().size());
        // Running the looper in 100 ms steps lets the trick go to its winner, leaving only the
        // muestra.
        for (int i = 0; i < 100 && table.getCardInfo().size() == 3; i++) GameTest.run(100);
        assertEquals(1, table.getCardInfo().size());
    }

    /**
     * Clears both players' partial and total points, sets each one's points and monte, then
     * returns the Intent that showSummary starts.
     */
    private Intent summary(int p1Points, int p1Monte, int p2Points, int p2Monte) throws Exception {
        for (int i = 0; i < 2; i++) {
            player(i).resetParcialPoints();
            player(i).setTotalPoints(0);
        }
        player(0).setPoints(p1Points);
        player(0).setMonte(p1Monte);
        player(1).setPoints(p2Points);
        player(1).setMonte(p2Monte);
        // Drains any earlier recorded intent, so the one returned below is the one showSummary
        // started.
        shadowOf(game).getNextStartedActivity();
        call(game, "showSummary");
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void theHandIsWorthOneOrTwoAndATieGoesByMonte() throws Exception {
        // 70 + 10 = 80 beats 50: player 1 gets one game point and player 2 none.
        Intent i = summary(70, 10, 50, 0);
        assertEquals(1, i.getIntExtra("p1Total", -1));
        assertEquals(0, i.getIntExtra("p2Total", -1));

        // Player 2 has 110 + 10 = 120, which makes p2Sum 120 and is worth two.
        i = summary(30, 0, 110, 10);
        assertEquals(2, i.getIntExtra("p2Total", -1));
        assertEquals(120, i.getIntExtra("p2Sum", -1));

        // 55 + 10 and 65 + 0 are both 65: the tie goes to player 1, the one holding the monte.
        i = summary(55, 10, 65, 0);
        assertEquals(1, i.getIntExtra("p1Total", -1));
        assertEquals(0, i.getIntExtra("p2Total", -1));
    }

    @Test
    public void summaryNamesTheWinnerOnceATotalReachesThePointsToWin() throws Exception {
        Intent i = summary(70, 10, 50, 0);
        // A total of 1 is short of the four to win, so the button reads continuegame and returns
        // result 1.
        Summary next = Robolectric.buildActivity(Summary.class, i).setup().get();
        assertEquals(game.getString(R.string.continuegame), ((Button) next.findViewById(R.id.btnContinue)).getText().toString());
        next.findViewById(R.id.btnContinue).performClick();
        assertEquals(1, shadowOf(next).getResultCode());

        // Raising p1Total to 4 reaches the points to win: Summary names player 1, and the button
        // returns 2.
        i.putExtra("p1Total", 4);
        Summary last = Robolectric.buildActivity(Summary.class, i).setup().get();
        assertTrue(((TextView) last.findViewById(R.id.txtWinners)).getText().toString().contains("Ana"));
        last.findViewById(R.id.btnContinue).performClick();
        assertEquals(2, shadowOf(last).getResultCode());
    }
}
