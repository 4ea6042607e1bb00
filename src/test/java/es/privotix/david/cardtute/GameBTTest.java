/*
 * Drives GameBT under Robolectric, reaching it through the Welcome, SelectPlayersBT1 and
 * SelectPlayersBT2 screens as a user would. The other device's side is supplied either over a
 * shadow Bluetooth socket or by posting MESSAGE_READ frames straight into the game's Handler.
 * Private state of the game and its playing field is read and set by name through GameTest's
 * reflection helpers. Game threads run in the background, so checks on them poll with waitFor,
 * which advances time through GameTest.run between tries. Frames on the socket use the same
 * length-prefixed form as BluetoothCommService, through send and receive.
 */
package es.privotix.david.cardtute;

import static es.privotix.david.cardtute.GameTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The game between two devices over Robolectric's Bluetooth; the test plays the other device. */
@RunWith(RobolectricTestRunner.class)
public class GameBTTest {

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Every media source gets media info, so the game's sound players can be prepared under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so GameBT has to ask for it to be enabled, which startGameBT
        // checks and answers.
        shadowOf(adapter).setEnabled(false);
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Tries the condition up to 300 times, calling GameTest.run(100) after each false answer,
        // and fails naming what it waited for.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) return;
            GameTest.run(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Starts GameBT from Welcome as server or client, with Bluetooth enabled on request. */
    private ActivityController<GameBT> startGameBT(boolean server, String name) throws Exception {
        return startGameBT(server, name, Activity.RESULT_OK);
    }

    private ActivityController<GameBT> startGameBT(boolean server, String name, int enableAnswer) throws Exception {
        Welcome welcome = StartTest.welcome();
        // Takes any activity Welcome started on creation off the queue, so the next one read is
        // the one the button opens.
        shadowOf(welcome).getNextStartedActivity();
        welcome.findViewById(R.id.btnPlayBT).performClick();
        SelectPlayersBT1 first = StartTest.follow(welcome, SelectPlayersBT1.class);
        // The continue button stays hidden until server or client is chosen.
        assertEquals(View.GONE, first.findViewById(R.id.btnContinue).getVisibility());
        ((RadioGroup) first.findViewById(R.id.rdgServer)).check(server ? R.id.rbServer : R.id.rbClient);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnContinue).getVisibility());
        first.findViewById(R.id.btnContinue).performClick();
        SelectPlayersBT2 second = StartTest.follow(first, SelectPlayersBT2.class);
        // Only the server sees the number-of-cards row.
        assertEquals(server ? View.VISIBLE : View.GONE, second.findViewById(R.id.rowNumberOfCards).getVisibility());
        ((EditText) second.findViewById(R.id.editPName)).setText(name);
        second.findViewById(R.id.btnStartGame).performClick();
        Intent intent = shadowOf(second).getNextStartedActivity();
        assertEquals(GameBT.class.getName(), intent.getComponent().getClassName());

        ActivityController<GameBT> controller = Robolectric.buildActivity(GameBT.class, intent).setup();
        // GameBT asks to enable Bluetooth on start because setUp left the adapter off.
        Intent enable = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is turned on only when the request is accepted; the result arrives between
        // pause and resume, as it would after the system dialog.
        shadowOf(adapter).setEnabled(enableAnswer == Activity.RESULT_OK);
        controller.pause();
        shadowOf(controller.get()).receiveResult(enable, enableAnswer, null);
        controller.resume();
        return controller;
    }

    static void send(DataOutputStream out, String message) throws IOException {
        // Same framing as BluetoothCommService: a four-byte length, then the bytes in the default
        // charset.
        byte[] bytes = message.getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static String receive(DataInputStream in) throws IOException {
        // Blocks until a whole frame written by the game is in the socket's sink.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void serverStartsTheGameAndMovesPassBothWays() throws Exception {
        GameBT game = startGameBT(true, "Sam").get();
        // On the server, Find asks for the device to be made discoverable.
        game.findViewById(R.id.btnFind).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(game).getNextStartedActivity().getAction());
        Object service = get(game, "mCommService");
        // The accept thread opens its server socket asynchronously, so the test waits for both the
        // thread and its socket.
        waitFor("listening", () -> get(service, "mAcceptThread") != null
                && get(get(service, "mAcceptThread"), "mServerSocket") != null);
        BluetoothServerSocket server = (BluetoothServerSocket) get(get(service, "mAcceptThread"), "mServerSocket");
        // The returned socket's input is fed through toGame, and what the game writes to it is
        // read back through fromGame.
        BluetoothSocket link = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        DataOutputStream toGame = new DataOutputStream(shadowOf(link).getInputStreamFeeder());
        DataInputStream fromGame = new DataInputStream(shadowOf(link).getOutputStreamSink());
        // 3 is STATE_CONNECTED.
        waitFor("connected", () -> ((BluetoothCommService) service).getState() == 3);
        GameTest.run(100);
        // Right after connecting, the server's first frame asks the other side to show its start
        // button.
        assertEquals("111showstartbutton", receive(fromGame));

        // The other device's answer makes the server show its own start button, which the next
        // line waits for.
        send(toGame, "011showstartbutton");
        waitFor("start button", () -> game.findViewById(R.id.btnStart).getVisibility() == View.VISIBLE);
        game.findViewById(R.id.btnStart).performClick();
        List<String> start = new ArrayList<>();
        String message;
        // Frames are collected up to the start-game frame; the first two are checked by position
        // and the rest only by content.
        do {
            message = receive(fromGame);
            start.add(message);
        } while (!message.equals("111startgame"));
        assertEquals("111hidecontrols", start.get(0));
        assertEquals("1136", start.get(1));
        assertTrue(start.contains("110Sam"));
        // Example: "1120,1,...,39," splits into 40 parts, as split drops the trailing empty one.
        String deck = start.stream().filter(m -> m.startsWith("112")).findFirst().get();
        assertEquals(40, deck.substring(3).split(",").length);
        // The client's name comes back, and after the deal it is player 0's name.
        send(toGame, "010Cleo");

        View field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        Object refresh = get(field, "refresh");
        List<Player> players = (List<Player>) get(field, "players");
        // The deal is over once neither card animation runs and the info panel is hidden.
        waitFor("the deal", () -> !(boolean) get(refresh, "movingCards") && !(boolean) get(refresh, "movingCardsDeal")
                && !((PanelInfo) get(field, "panelInfo")).isVisible());
        assertEquals("Cleo", players.get(0).getName());

        // Either player may lead, so the client's move is made before or after the server's,
        // depending on who is current after the deal.
        boolean clientLeads = (int) get(field, "currentPlayer") == 0;
        if (clientLeads) clientMove(toGame, field, players);
        waitFor("the server's turn", () -> (int) get(field, "currentPlayer") == 1
                && !(boolean) get(refresh, "movingCards") && !((PanelInfo) get(field, "panelInfo")).isVisible());
        int inHand = players.get(1).getNumberOfCardsInUse();
        // Playing a card removes it from player 1's hand and sends a frame starting with 117 to
        // the other device.
        GameTest.playOneCard(field, 1);
        assertEquals(inHand - 1, players.get(1).getNumberOfCardsInUse());
        assertTrue(receive(fromGame).startsWith("117"));
        if (!clientLeads) {
            waitFor("the client's turn", () -> (int) get(field, "currentPlayer") == 0 && !(boolean) get(refresh, "movingCards"));
            clientMove(toGame, field, players);
        }

        // Quitting closes the link and ends the game's refresh thread.
        long refreshing = GameTest.threads("$Refresco");
        // Back opens a confirmation dialog, and its positive button quits the game.
        game.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that quitting posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // 0 is STATE_NONE: quitting stopped the service.
        assertEquals(0, ((BluetoothCommService) service).getState());
        waitFor("the refresh thread to end", () -> GameTest.threads("$Refresco") == refreshing - 1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theTrickIsTakenOnTheMainThreadAfterTheCardArrives() throws Exception {
        GameBT game = startGameBT(false, "Cleo").get();
        View field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        Object refresh = get(field, "refresh");
        List<Player> players = (List<Player>) get(field, "players");
        Player table = (Player) get(field, "table");
        StringBuilder order = new StringBuilder();
        // Card indices 0 to 39 in order give a fixed deck.
        for (int i = 0; i < 40; i++) order.append(i).append(',');
        // The setup frames as the server would send them: 6 cards, the deck order, dealer 1 and
        // current player 0, and then the start of the game.
        read(game, "1136");
        read(game, "112" + order);
        read(game, "1151");
        read(game, "1160");
        read(game, "111startgame");
        // The deal is done once no animation runs and the table's first card is shown.
        waitFor("the deal", () -> !(boolean) get(refresh, "movingCards") && !(boolean) get(refresh, "movingCardsDeal")
                && ((List<Card>) get(field, "cards")).get(table.getCardInfo().get(0).getNumber()).isVisible());
        GameTest.playOneCard(field, 0);
        // After this device plays, the turn passes to player 1.
        assertEquals(1, get(field, "currentPlayer"));
        int answer = -1;
        // The other device answers with the first card it still holds.
        for (CardInfo info : players.get(1).getCardInfo()) {
            if (info.isInUse()) { answer = info.getNumber(); break; }
        }
        read(game, "117" + answer);
        // Right after the answer is read, the table holds three cards.
        assertEquals(3, table.getCardInfo().size());

        // The answer flies in on the refresh thread; taking the trick waits for the main thread.
        for (int i = 0; i < 200 && (boolean) get(refresh, "movingCards"); i++) Thread.sleep(50);
        // The extra half second shows the trick is still untaken while the main looper isn't run;
        // waitFor then runs it and the table drops to one card.
        Thread.sleep(500);
        assertEquals(false, get(refresh, "movingCards"));
        assertEquals(3, table.getCardInfo().size());
        waitFor("the trick taken", () -> table.getCardInfo().size() == 1);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void onlyThePlayerOnTurnWhoWonTheTrickMaySing() throws Exception {
        GameBT game = startGameBT(false, "Cleo").get();
        View field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        List<Player> players = (List<Player>) get(field, "players");
        // Each player gets a caballo and a rey of one suit: player 1 oros and player 0, this
        // device, copas.
        players.get(1).addCard(GameRulesTest.card(GameRulesTest.OROS, GameRulesTest.CABALLO), true, false);
        players.get(1).addCard(GameRulesTest.card(GameRulesTest.OROS, GameRulesTest.REY), true, false);
        players.get(0).addCard(GameRulesTest.card(GameRulesTest.COPAS, GameRulesTest.CABALLO), true, false);
        players.get(0).addCard(GameRulesTest.card(GameRulesTest.COPAS, GameRulesTest.REY), true, false);
        ControlObject sing = (ControlObject) get(field, "buttonSing");
        while (shadowOf(game).getNextStartedActivityForResult() != null) continue;

        // The other device won the trick and leads: this device's button does nothing.
        GameTest.field(field, "handWinner").set(field, 1);
        GameTest.field(field, "currentPlayer").set(field, 1);
        // Touches the centre of the sing button.
        GameTest.touch(field, MotionEvent.ACTION_DOWN, sing.getCenterX(), sing.getCenterY());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        GameTest.field(field, "handWinner").set(field, 0);
        GameTest.field(field, "currentPlayer").set(field, 0);
        // With this device on turn after winning the trick, the button opens the singing offer,
        // worth 20 for copas and 0 for oros, which it doesn't hold.
        GameTest.touch(field, MotionEvent.ACTION_DOWN, sing.getCenterX(), sing.getCenterY());
        Intent offer = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(20, offer.getIntExtra("valueSingCopas", 0));
        assertEquals(0, offer.getIntExtra("valueSingOros", 0));
    }

    /** Plays the client's first card as the other device would, and checks that it lands on the table. */
    private void clientMove(DataOutputStream toGame, View field, List<Player> players) throws Exception {
        int before = players.get(0).getNumberOfCardsInUse();
        int card = -1;
        for (CardInfo info : players.get(0).getCardInfo()) {
            if (info.isInUse()) { card = info.getNumber(); break; }
        }
        // The move frame is 017 followed by the card's number.
        send(toGame, "017" + card);
        // The move has landed once the client's hand is one card smaller.
        waitFor("the client's move", () -> players.get(0).getNumberOfCardsInUse() == before - 1);
    }

    @Test
    public void clientChoosesAPairedDeviceAndConnects() throws Exception {
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:66");
        // One bonded device, so the paired list has exactly one row to click.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        GameBT game = startGameBT(false, "Cleo").get();
        game.findViewById(R.id.btnFind).performClick();
        // On the client, Find opens DeviceListActivity for a result.
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView pairedList = (ListView) list.findViewById(R.id.paired_devices);
        // Makes the ListView build its rows, so an item click can be performed on the first one.
        shadowOf(pairedList).populateItems();
        assertTrue(shadowOf(pairedList).performItemClick(0));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:44:66", chosen.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // Returning the choice makes GameBT connect to that device, and the test waits for
        // STATE_CONNECTED.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, chosen);
        Object service = get(game, "mCommService");
        waitFor("connected", () -> ((BluetoothCommService) service).getState() == 3);
    }

    private void read(GameBT game, String message) throws Exception {
        // Bypasses the socket: the frame is posted as the connected thread would post it, and the
        // main looper is idled so it is handled before returning.
        Handler handler = (Handler) get(game, "mHandler");
        byte[] bytes = message.getBytes();
        handler.obtainMessage(GameBT.MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void eachMessageTypeIsReadAndBadOnesAreDropped() throws Exception {
        GameBT game = startGameBT(false, "Cleo").get();
        View field = ((ViewGroup) game.findViewById(R.id.mainLayOut)).getChildAt(0);
        List<Player> players = (List<Player>) get(field, "players");

        read(game, "110Sam");
        assertEquals("Sam", players.get(1).getName());
        // "1138" sets the number of cards to 8.
        read(game, "1138");
        assertEquals(8, get(field, "numberOfCards"));
        // A count that isn't a number, and a count of 99, are both ignored, leaving 8.
        read(game, "113x");
        read(game, "11399");
        assertEquals(8, get(field, "numberOfCards"));
        read(game, "1146");
        assertEquals(6, get(game, "pointsToWin"));
        read(game, "1150");
        assertEquals(0, get(field, "dealer"));
        read(game, "1151");
        assertEquals(1, get(field, "dealer"));
        // A dealer of 7 is ignored, and the dealer stays 1.
        read(game, "1157");
        assertEquals(1, get(field, "dealer"));
        read(game, "1160");
        assertEquals(0, get(field, "currentPlayer"));
        // A frame too short to carry a code, and one with a letter in its code, change nothing:
        // player 1 is still named Sam.
        read(game, "11");
        read(game, "1x0Bad");
        assertEquals("Sam", players.get(1).getName());

        StringBuilder order = new StringBuilder();
        for (int i = 39; i >= 0; i--) order.append(i).append(',');
        read(game, "112" + order);
        Deck deck = (Deck) get(field, "deck");
        assertEquals(Integer.valueOf(39), deck.getCardsOrder().get(0));
        // A deck holding an index of 40 or a non-number is rejected whole, and the previous order
        // stays.
        read(game, "112" + order.toString().replace("39,", "40,").replace("38,", "x,"));
        assertEquals(Integer.valueOf(39), deck.getCardsOrder().get(0));

        // A hide-controls frame hides the Find button.
        read(game, "011hidecontrols");
        assertEquals(View.GONE, game.findViewById(R.id.btnFind).getVisibility());
    }

    @Test
    public void refusingBluetoothLeavesWithAMessage() throws Exception {
        // Refusing the enable request ends the game with a toast saying it is leaving.
        GameBT game = startGameBT(false, "Cleo", Activity.RESULT_CANCELED).get();
        assertTrue(game.isFinishing());
        assertEquals(game.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedConnectionIsToldAndListensAgain() throws Exception {
        GameBT game = startGameBT(false, "Cleo").get();
        BluetoothCommService service = (BluetoothCommService) get(game, "mCommService");
        BluetoothDevice absent = adapter.getRemoteDevice("00:11:22:33:44:77");
        // A device that does not answer: Robolectric's socket to it is closed, so connect() fails.
        BluetoothSocket socket = absent.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        shadowOf(socket).setConnectException(new IOException("no answer"));
        socket.close();
        // The failure goes through connectionFailed, which shows a toast and calls start(); 1 is
        // STATE_LISTEN.
        service.connect(absent);
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        waitFor("listening again", () -> service.getState() == 1);
    }

}
