/*
 * Helpers shared by the game tests, plus end-to-end checks of a one-device game against the CPU.
 * Private fields are read through field and get, which walk superclasses. Time passes through run,
 * which alternates real sleeps for the game's threads with idling Robolectric's paused main
 * looper, so work posted to the main thread gets done. Moves are synthetic touches: playOneCard
 * drags each card of a hand in turn onto the tapete until one leaves the hand. Thread counts by
 * nested class name let tests check that a screen's threads end when it closes.
 */
package es.privotix.david.cardtute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game on one device, from Welcome's Play button. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void media() {
        // Same media info for every source as the rules tests, so the game's sounds can be
        // created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The named field of the target's class or of one of its superclasses, made accessible. */
    static Field field(Object target, String name) throws NoSuchFieldException {
        // Starts at the target's runtime class and climbs, so a field declared on the most derived
        // class wins over one of the same name higher up.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain, up to Object, declares the name.
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    /**
     * Down time and event time are both now, and metaState is 0.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** How many threads are running the given nested class (such as "$Refresco"). */
    static long threads(String nestedClass) {
        // A thread counts once however many of its frames match, and the suffix matches that
        // nested name in any outer class. Since unrelated threads may match, callers compare
        // against a count taken earlier.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith(nestedClass))).count();
    }

    /** Lets the game's thread and the main looper run for a while. */
    static void run(int millis) throws Exception {
        // Steps of 50 ms, with any remainder dropped: run(120) makes two steps, and anything under
        // 50 does nothing.
        for (int i = 0; i < millis / 50; i++) {
            // The real sleep gives the game's own thread time to work.
            Thread.sleep(50);
            // idleFor advances the paused main looper by the same 50 ms and runs the messages that
            // fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens Welcome, taps Play and continues with the CPU as player 2. */
    static Game startAgainstTheCpu() throws Exception {
        // Welcome may record a started intent before Play is tapped; draining it makes the click's
        // intent the one follow picks up.
        Welcome welcome = StartTest.welcome();
        shadowOf(welcome).getNextStartedActivity();
        welcome.findViewById(R.id.btnPlay).performClick();
        SelectPlayers select = StartTest.follow(welcome, SelectPlayers.class);
        // The CPU is expected to be player 2's default choice.
        assertEquals(R.id.rbP2CPU, ((RadioGroup) select.findViewById(R.id.rdgPlayer2)).getCheckedRadioButtonId());
        ((EditText) select.findViewById(R.id.editP1)).setText("Ana");
        select.findViewById(R.id.btnContinue).performClick();
        // Continue must have stored the typed name before the game opens.
        assertEquals("Ana", select.getSharedPreferences("settings", 0).getString("player1Name", ""));
        return StartTest.follow(select, Game.class);
    }

    @Test
    public void playFromWelcomeUntilTheSummary() throws Exception {
        Game game = startAgainstTheCpu();
        View field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        Object refresh = get(field, "refresh");
        Intent summary = null;
        // Up to 400 rounds of 200 ms, about 80 seconds. Each round stops on a started activity,
        // skips while cards move, taps the info panel's centre to close it, and waits for player
        // 0's turn to play.
        for (int round = 0; round < 400 && summary == null; round++) {
            run(200);
            summary = shadowOf(game).getNextStartedActivity();
            if (summary != null) break;
            if ((boolean) get(refresh, "movingCards") || (boolean) get(refresh, "movingCardsDeal")) continue;
            ControlObject panel = (ControlObject) get(field, "panelInfo");
            if (panel.isVisible()) {
                touch(field, MotionEvent.ACTION_DOWN, panel.getCenterX(), panel.getCenterY());
                continue;
            }
            if ((int) get(field, "currentPlayer") != 0) continue;
            playOneCard(field);
        }
        assertTrue("no summary", summary != null);
        assertEquals(Summary.class.getName(), summary.getComponent().getClassName());

        // Count taken before quitting, so the wait below can expect exactly one fewer Refresco
        // thread.
        long refreshing = threads("$Refresco");
        // Back opens the confirm dialog; its positive button quits, and idling the looper lets
        // finish run.
        game.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        GameBTTest.waitFor("the refresh thread to end", () -> threads("$Refresco") == refreshing - 1);
    }

    /** The CPU's lead and the player's reply both land before the UI thread runs: the hand is saved once. */
    @Test
    @SuppressWarnings("unchecked")
    public void aHandIsSavedOnceWhenTheUiThreadIsLate() throws Exception {
        View field = ((ViewGroup) startAgainstTheCpu().findViewById(R.id.mainLayOut)).getChildAt(0);
        Object refresh = get(field, "refresh");
        Player table = (Player) get(field, "table");
        List<Player> players = (List<Player>) get(field, "players");
        for (int round = 0; round < 400; round++) {
            run(200);
            // Only the deal is skipped. A moving card with player 0 to move is the moment this
            // test wants.
            if ((boolean) get(refresh, "movingCardsDeal")) continue;
            ControlObject panel = (ControlObject) get(field, "panelInfo");
            if (panel.isVisible()) {
                touch(field, MotionEvent.ACTION_DOWN, panel.getCenterX(), panel.getCenterY());
                continue;
            }
            if ((int) get(field, "currentPlayer") != 0) continue;
            // With nothing in flight, player 0 simply plays to move the game on.
            if (!(boolean) get(refresh, "movingCards")) {
                playOneCard(field);
                continue;
            }
            // The muestra and the CPU's card, with a card to deal to each after the hand;
            // three cards on the table are a hand going to its winner.
            if (table.getCardInfo().size() != 2 || ((Deck) get(field, "deck")).getCardsLeft() < 2) continue;
            // Player 0's cards in use before replying.
            long hand = inUse(players.get(0));
            // Only sleeps, so the CPU's lead lands while the main looper has not run yet.
            waitForTheCardsToLand(refresh);
            // The reply lands while the main thread is still behind.
            playOneCard(field);
            waitForTheCardsToLand(refresh);
            GameBTTest.waitFor("the hand to be saved", () -> table.getCardInfo().size() == 1);
            // Both hands must hold as many cards in use as player 0 did before replying: one
            // played, then one dealt after the hand.
            assertEquals(hand, inUse(players.get(0)));
            assertEquals(hand, inUse(players.get(1)));
            return;
        }
        throw new AssertionError("the CPU never led a hand");
    }

    /** Waits, without running the main looper, until no card is moving. */
    private static void waitForTheCardsToLand(Object refresh) throws Exception {
        // Bounded at 200 × 50 ms, about 10 seconds; it returns silently if cards are still moving
        // then.
        for (int i = 0; i < 200 && (boolean) get(refresh, "movingCards"); i++) Thread.sleep(50);
    }

    private static long inUse(Player player) {
        // Entries stay in the hand's list after being played, so only those flagged in use are
        // held cards.
        return player.getCardInfo().stream().filter(CardInfo::isInUse).count();
    }

    /** An overlay painted on a card keeps its own proportions; a rotation sets the angle, it does not add to it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boardOverlaysKeepTheirShapeAndRotationIsAnAngle() {
        // Built at scale 0.16 on an 800 × 480 Dip from the oros1 drawable; this test runs native
        // graphics so its pixels can be read.
        ControlObject card = new ControlObject(RuntimeEnvironment.getApplication(), new Dip(800, 480), R.drawable.oros1, 0.16f);
        // A pixel two in from the left and two up from the bottom gives the card's own colour
        // there.
        int bottom = (int) card.getControlHeight() - 2;
        int cardColour = card.getBitmap().getPixel(2, bottom);
        // The overlay is painted from the card's top-left corner at the same scale.
        card.paintBitmap(0, 0, R.drawable.tapeteselected, 0.16f);
        // The top-left pixel must now show the overlay.
        assertNotEquals(cardColour, card.getBitmap().getPixel(2, 2));
        // The bottom pixel keeps the card's colour: the overlay is not stretched to the card's
        // height.
        assertEquals("the wide overlay is not stretched down the card", cardColour, card.getBitmap().getPixel(2, bottom));

        float width = card.getControlWidth(), height = card.getControlHeight();
        // Two calls of 90 degrees: if rotation set the angle, width and height swap once; if it
        // added, 180 would leave them as they were.
        card.setRotation(90);
        card.setRotation(90);
        assertEquals(height, card.getControlWidth(), 0);
        assertEquals(width, card.getControlHeight(), 0);
    }

    static void playOneCard(View field) throws Exception {
        playOneCard(field, 0);
    }

    /** Drags the first card of the given player's hand that the rules take onto the table. */
    @SuppressWarnings("unchecked")
    static void playOneCard(View field, int player) throws Exception {
        List<Card> cards = (List<Card>) get(field, "cards");
        List<Player> players = (List<Player>) get(field, "players");
        ControlObject tapete = (ControlObject) get(field, "tapete");
        // Iterates over a copy because an accepted play changes the hand's list, as the size check
        // after the touches shows.
        for (CardInfo info : new java.util.ArrayList<>(players.get(player).getCardInfo())) {
            if (!info.isInUse()) continue;
            Card card = cards.get(info.getNumber());
            // The drop point is half a card right of and below the tapete's centre.
            float x = tapete.getCenterX() + card.getControlWidth() / 2f;
            float y = tapete.getCenterY() + card.getControlHeight() / 2f;
            int before = players.get(player).getCardInfo().size();
            // Down on the card's centre, then move and up at the drop point, as a finger would
            // drag it.
            touch(field, MotionEvent.ACTION_DOWN, card.getCenterX(), card.getCenterY());
            touch(field, MotionEvent.ACTION_MOVE, x, y);
            touch(field, MotionEvent.ACTION_UP, x, y);
            // A shorter list means the rules took the card; otherwise the next card is tried. If
            // no card is taken, the method returns without playing.
            if (players.get(player).getCardInfo().size() < before) return;
        }
    }
}
