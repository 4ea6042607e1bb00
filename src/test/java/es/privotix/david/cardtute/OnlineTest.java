/*
 * Runs the online screens against an in-process GameServer created with port 0 and reached at the
 * port it reports, with the client pointed there through the cardtute.server system property. One
 * long test carries two new accounts through login, table creation, request and acceptance, a move
 * each way, chat, the hand's result and leaving; the candidate's device is played directly through
 * UserFunctions read and write calls. The other tests build single screens from prepared intents
 * to check that pollers end, a refusal returns, an old version is asked to update, the JSON parser
 * yields null without JSON, and login state follows the local login table.
 */
package es.privotix.david.cardtute;

import static es.privotix.david.cardtute.GameTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import es.privotix.david.library.DatabaseHandler;
import es.privotix.david.library.JSONParser;
import es.privotix.david.library.UserFunctions;

import gameserver.GameServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Online play against the game server's stand-in, started on this machine by the test. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * One server for the whole class, so accounts and tables made by one test remain visible to
     * the later ones.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
        // Read by the client code to build its request URLs, so it must be set before any screen
        // talks to the server.
        System.setProperty("cardtute.server", "http://127.0.0.1:" + server.getPort() + "/droidlogin/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // anOldVersionIsAskedToUpdate raises the minimum to 99 on this shared server, so every
        // test starts from 1 again.
        server.minVersion = 1;
    }

    /**
     * Polls up to 300 times with 100 ms of game threads and looper between, about 30 seconds, and
     * names the silent activity on failure.
     */
    static Intent waitForStart(Activity from) throws Exception {
        for (int i = 0; i < 300; i++) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) return next;
            GameTest.run(100);
        }
        throw new AssertionError("nothing was started by " + from.getClass().getSimpleName());
    }

    static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails early if the intent targets another screen, rather than building the wrong class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in from Welcome with a new device account and returns the list of tables. */
    private OnlineListaMesas login(String account) throws Exception {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // A fresh device account per call, so the server sees a user it does not know yet.
        shadowOf(accounts).addAccount(new Account(account, "com.google"));
        Welcome welcome = StartTest.welcome();
        // Drains what Welcome started on its own, so follow picks up the intent from the Online
        // click.
        shadowOf(welcome).getNextStartedActivity();
        welcome.findViewById(R.id.btnOnLine).performClick();
        OnlineIntro intro = StartTest.follow(welcome, OnlineIntro.class);
        intro.findViewById(R.id.btnStartOnline).performClick();
        OnlineLogin1 first = StartTest.follow(intro, OnlineLogin1.class);
        ListView users = (ListView) first.findViewById(R.id.lstUsers);
        GameBTTest.waitFor("the accounts", () -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        // Remains -1 if no list entry equals the account.
        int position = -1;
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (users.getAdapter().getItem(i).equals(account)) position = i;
        }
        // Lays out the list's rows, so the item click has a view to go to.
        shadowOf(users).populateItems();
        users.performItemClick(null, position, 0);
        OnlineLogin2 second = StartTest.follow(first, OnlineLogin2.class);
        Button go = (Button) second.findViewById(R.id.btnContinueLogin);
        // The button switches to createuser once the server reports that the account is new.
        GameBTTest.waitFor("the login", () -> go.getText().toString().equals(second.getString(R.string.createuser)));
        go.performClick();
        // The button is disabled after the click, so a second tap cannot send another account.
        assertFalse("one account is asked for at a time", go.isEnabled());
        TextView played = (TextView) second.findViewById(R.id.lblGamesPlayed);
        GameBTTest.waitFor("the new user's stats", () -> played.getText().toString().equals("0"));
        // A nick left empty keeps the account's own.
        ((EditText) second.findViewById(R.id.editAlias)).setText("");
        go.performClick();
        OnlineListaMesas list = StartTest.follow(second, OnlineListaMesas.class);
        // With no nick, the alias is the part before the at sign: "owner" for the first account.
        assertEquals(account.split("@")[0], list.getIntent().getStringExtra("alias"));
        return list;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void ownerAndCandidateMeetAndAMoveReachesTheOtherSide() throws Exception {
        OnlineListaMesas ownerList = login("owner@gmail.com");
        GameTest.run(1500);
        ownerList.findViewById(R.id.btnNewTable).performClick();
        OnlineCrearMesa create = StartTest.follow(ownerList, OnlineCrearMesa.class);
        create.findViewById(R.id.btnCreateNewTable).performClick();
        // Creating the table starts nothing at once; the table screen arrives later through
        // waitForStart.
        assertNull("the screen is not held while the table is made", shadowOf(create).getNextStartedActivity());
        OnlineMesa mesa = open(waitForStart(create), OnlineMesa.class);

        OnlineListaMesas candidateList = login("candidate@gmail.com");
        ListView tables = (ListView) candidateList.findViewById(R.id.lstMesas);
        // Exactly one open table: the owner's, made above.
        GameBTTest.waitFor("the open table", () -> tables.getAdapter() != null && tables.getAdapter().getCount() == 1);
        shadowOf(tables).populateItems();
        tables.performItemClick(null, 0, 0);
        OnlineSolicitarMesa request = StartTest.follow(candidateList, OnlineSolicitarMesa.class);

        OnlineCandidateRequest ask = open(waitForStart(mesa), OnlineCandidateRequest.class);
        // The owner's table screen opens the request screen, which names the candidate.
        assertTrue(((TextView) ask.findViewById(R.id.lblCandidate)).getText().toString().startsWith("candidate"));
        TextView ownerName = (TextView) request.findViewById(R.id.lblOwnerName);
        GameBTTest.waitFor("the owner's stats", () -> ownerName.getText().toString().equals("owner"));
        ask.findViewById(R.id.btnTableYes).performClick();
        // Robolectric does not deliver one built activity's result to another, so the yes is
        // handed to the table screen here.
        shadowOf(mesa).receiveResult(new Intent(mesa, OnlineCandidateRequest.class), shadowOf(ask).getResultCode(), null);
        // Accepting starts nothing at once; the owner's game arrives through waitForStart.
        assertNull("the screen is not held while the game is made", shadowOf(mesa).getNextStartedActivity());
        GameOnline owner = open(waitForStart(mesa), GameOnline.class);
        Intent clientStart = waitForStart(request);
        assertEquals(GameOnline.class.getName(), clientStart.getComponent().getClassName());
        // The candidate's game opens with server false; the owner's side is the one built from
        // mesa.
        assertEquals(false, clientStart.getBooleanExtra("server", true));

        // The candidate's device, played through the server as GameOnline would.
        String numTable = String.valueOf(clientStart.getIntExtra("numTable", 0));
        String idPartida = String.valueOf(clientStart.getIntExtra("idPartida", 0));
        UserFunctions client = new UserFunctions();
        List<JSONObject> fromOwner = new ArrayList<>();
        // Reads are kept only when baraja is non-empty, so the wait ends at the first message
        // carrying the deal.
        GameBTTest.waitFor("the deal", () -> {
            JSONObject message = client.read(numTable, idPartida, "1", "").getJSONObject("message");
            if (message.getString("baraja").length() > 0) fromOwner.add(message);
            return !fromOwner.isEmpty();
        });
        assertTrue(fromOwner.get(0).getString("mensaje").startsWith("130"));
        // After its first three characters, baraja lists 40 comma-separated entries, the whole
        // deck.
        assertEquals(40, fromOwner.get(0).getString("baraja").substring(3).split(",").length);

        // On the owner's board, index 0 is the candidate and index 1 the owner.
        View field = ((ViewGroup) owner.findViewById(R.id.mainLayOut)).getChildAt(0);
        Object refresh = get(field, "refresh");
        List<Player> players = (List<Player>) get(field, "players");
        GameBTTest.waitFor("the owner's deal", () -> !(boolean) get(refresh, "movingCards")
                && !(boolean) get(refresh, "movingCardsDeal") && !((PanelInfo) get(field, "panelInfo")).isVisible());
        // If the candidate is to move first, it writes its last in-use card after the prefix: for
        // card 21, "017" + 21 is "01721".
        if ((int) get(field, "currentPlayer") == 0) {
            int before = players.get(0).getNumberOfCardsInUse();
            int card = -1;
            for (CardInfo info : players.get(0).getCardInfo()) if (info.isInUse()) card = info.getNumber();
            client.write(numTable, idPartida, "0", "017" + card, GameOnline.FIELD_TO_WRITE_MESAGGE);
            // The owner's board must drop one of the candidate's cards in use.
            GameBTTest.waitFor("the candidate's move on the owner's table", () -> players.get(0).getNumberOfCardsInUse() == before - 1);
        }
        GameBTTest.waitFor("the owner's turn", () -> (int) get(field, "currentPlayer") == 1
                && !(boolean) get(refresh, "movingCards") && !((PanelInfo) get(field, "panelInfo")).isVisible());
        // The owner drags its first acceptable card, as player 1.
        GameTest.playOneCard(field, 1);
        // The candidate's read must show the owner's move, with its message beginning "117".
        GameBTTest.waitFor("the owner's move at the candidate", () -> {
            String mensaje = client.read(numTable, idPartida, "1", "").getJSONObject("message").getString("mensaje");
            return mensaje.startsWith("117");
        });

        // The owner reads the other side only while it is not its own turn: after winning the trick it leads again.
        GameBTTest.waitFor("the candidate's turn", () -> {
            // Plays for the owner whenever it is to move and the board is still, until the turn
            // passes to the candidate.
            if ((int) get(field, "currentPlayer") == 1 && !(boolean) get(refresh, "movingCards")
                    && !(boolean) get(refresh, "movingCardsDeal") && !((PanelInfo) get(field, "panelInfo")).isVisible()) {
                GameTest.playOneCard(field, 1);
            }
            return (int) get(field, "currentPlayer") == 0;
        });

        // The chat row stays off the hand until the board's chat button opens it; Send hides it again.
        View editChat = owner.findViewById(R.id.editChat);
        // Send starts hidden, along with the chat field.
        View send = owner.findViewById(R.id.btnChat);
        assertEquals(View.INVISIBLE, send.getVisibility());
        PanelInfo panel = (PanelInfo) get(field, "panelInfo");
        GameBTTest.waitFor("the board", () -> !panel.isVisible());
        ControlObject chatButton = (ControlObject) get(field, "buttonChat");
        // A touch on the board's chat button shows the chat field.
        GameTest.touch(field, MotionEvent.ACTION_DOWN, chatButton.getCenterX(), chatButton.getCenterY());
        assertEquals(View.VISIBLE, editChat.getVisibility());
        ((EditText) editChat).setText("hola");
        send.performClick();
        // Send hides the field again.
        assertEquals(View.INVISIBLE, editChat.getVisibility());
        // The candidate reads the prefix followed by the text typed, "hola".
        GameBTTest.waitFor("the owner's chat at the candidate", () -> client.read(numTable, idPartida, "1", "")
                .getJSONObject("message").getString("chat").equals("121hola"));
        // The candidate writes its own chat with the prefix seen in its writes, followed by the
        // text.
        client.writeChat(numTable, idPartida, "0", "021buenas");
        // What comes in is applied on the main thread, with the drawing and the touches.
        Thread.sleep(4500);
        assertFalse(panel.isChatConversationShown());
        // The later wait lets the main thread apply the chat to the owner's panel.
        GameBTTest.waitFor("the candidate's chat on the owner's panel", () -> panel.isVisible() && panel.isChatConversationShown());

        // The end of the hand: the owner records the result and shows who won.
        Player ownerPlayer = players.get(1);
        // The owner is player index 1 on its own board; 80 points is the value given to it before
        // the summary.
        ownerPlayer.setPoints(80);
        // showSummary is private on GameOnline, so it is called by reflection.
        java.lang.reflect.Method showSummary = GameOnline.class.getDeclaredMethod("showSummary");
        showSummary.setAccessible(true);
        showSummary.invoke(owner);
        OnlineSummary summary = open(shadowOf(owner).getNextStartedActivity(), OnlineSummary.class);
        assertEquals(owner.getString(R.string.congratulationsyouwin),
                ((TextView) summary.findViewById(R.id.txtWinnersOnline)).getText().toString());
        // The server must record one win for the owner's account.
        GameBTTest.waitFor("the owner's result", () ->
                client.loginUser("owner@gmail.com").getJSONObject("user").getString("usuGanadas").equals("1"));
        // One more returns result 1 to the game.
        summary.findViewById(R.id.btnOneMore).performClick();
        assertEquals(1, shadowOf(summary).getResultCode());

        // Leaving tells the other player, and the game's thread ends.
        long refreshing = GameTest.threads("$Refresco");
        owner.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.isFinishing());
        // The candidate must read a message made of "1" followed by the opponent-gone type.
        GameBTTest.waitFor("the notice at the candidate", () -> client.read(numTable, idPartida, "1", "")
                .getJSONObject("message").getString("mensaje").startsWith("1" + GameOnline.MESSAGE_TYPE_OPPONENT_HAS_GONE));
        GameBTTest.waitFor("the game's thread to end", () -> GameTest.threads("$Refresco") == refreshing - 1);
    }

    /** Each waiting screen stops polling the server once it is gone. */
    @Test
    public void leftScreensStopPolling() throws Exception {
        UserFunctions functions = new UserFunctions();
        // Accounts and a six-card table are made straight through the server, with no screens
        // involved.
        String ownerId = functions.createUser("o3@gmail.com", "o3").getJSONObject("user").getString("usuId");
        String candidateId = functions.createUser("c3@gmail.com", "c3").getJSONObject("user").getString("usuId");
        String tableId = functions.createTable(ownerId, "6").getJSONObject("table").getString("mesId");
        // Baselines for the two poller threads, which may already be running from earlier tests.
        long lists = GameTest.threads("$ScanTables"), tables = GameTest.threads("$ScanPlayers");
        // The candidate's table list and the owner's table screen each start one poller.
        ActivityController<OnlineListaMesas> list = Robolectric.buildActivity(OnlineListaMesas.class, new Intent()
                .putExtra("userId", Integer.parseInt(candidateId)).putExtra("alias", "c3")).setup();
        ActivityController<OnlineMesa> mesa = Robolectric.buildActivity(OnlineMesa.class, new Intent()
                .putExtra("userId", Integer.parseInt(ownerId)).putExtra("alias", "o3")
                .putExtra("tableId", Integer.parseInt(tableId)).putExtra("numberOfCards", 6)).setup();
        GameBTTest.waitFor("the pollers", () -> GameTest.threads("$ScanTables") == lists + 1
                && GameTest.threads("$ScanPlayers") == tables + 1);
        // Runs each screen down through pause, stop and destroy.
        list.pause().stop().destroy();
        mesa.pause().stop().destroy();
        // Both counts must fall back to their baselines.
        GameBTTest.waitFor("the pollers to end", () -> GameTest.threads("$ScanTables") == lists
                && GameTest.threads("$ScanPlayers") == tables);

        // A candidate who left the request is not taken into the game when the owner says yes.
        ActivityController<OnlineSolicitarMesa> request = Robolectric.buildActivity(OnlineSolicitarMesa.class, new Intent()
                .putExtra("tableId", Integer.parseInt(tableId)).putExtra("candidateId", Integer.parseInt(candidateId))
                .putExtra("alias", "c3")).setup();
        // Waits until the server reports a candidate for the owner, meaning the request was made.
        GameBTTest.waitFor("the request", () -> functions.getCandidate(ownerId).getString("success").equals("1"));
        // The candidate backs out, and the screen is destroyed before the game is created.
        request.get().onBackPressed();
        request.pause().stop().destroy();
        // Creates the game on the server as if the owner had accepted.
        functions.createPartida("3", tableId, ownerId, candidateId, "6");
        // Six seconds for a screen that still polls to react.
        GameTest.run(6000);
        assertNull(shadowOf(request.get()).getNextStartedActivity());
    }

    @Test
    public void jsonParserGivesNullWithoutAJsonReply() throws Exception {
        // A request that gets no reply at all must also give null.
        assertNull(new JSONParser().getJSONFromUrl("http://127.0.0.1:1/", new ArrayList<>()));
        // A local page on a free port that answers 200 with HTML, not JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            assertNull(new JSONParser().getJSONFromUrl("http://127.0.0.1:" + page.getAddress().getPort() + "/", new ArrayList<>()));
        } finally {
            // Stops the page with no delay, even when the assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void anOldVersionIsAskedToUpdate() throws Exception {
        // Set above this build's version, so the login screen must ask for an update.
        server.minVersion = 99;
        OnlineLogin1 first = Robolectric.buildActivity(OnlineLogin1.class).setup().get();
        // Waits for any dialog, then checks its message.
        GameBTTest.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.youneedtoupdateyourversion), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aDeclinedRequestSendsTheCandidateBack() throws Exception {
        UserFunctions functions = new UserFunctions();
        String ownerId = functions.createUser("o2@gmail.com", "o2").getJSONObject("user").getString("usuId");
        String candidateId = functions.createUser("c2@gmail.com", "c2").getJSONObject("user").getString("usuId");
        // An eight-card table for fresh accounts made on the server.
        String tableId = functions.createTable(ownerId, "8").getJSONObject("table").getString("mesId");

        OnlineListaMesas list = Robolectric.buildActivity(OnlineListaMesas.class, new Intent()
                .putExtra("userId", Integer.parseInt(candidateId)).putExtra("alias", "c2")).setup().get();
        Intent ask = new Intent(list, OnlineSolicitarMesa.class).putExtra("tableId", Integer.parseInt(tableId))
                .putExtra("candidateId", Integer.parseInt(candidateId)).putExtra("alias", "c2");
        // Records the request from the list, so receiveResult below can match the intent.
        list.startActivityForResult(ask, 1);
        // The request screen is built separately from the same intent.
        OnlineSolicitarMesa request = Robolectric.buildActivity(OnlineSolicitarMesa.class, ask).setup().get();
        GameBTTest.waitFor("the request", () -> functions.getCandidate(ownerId).getString("success").equals("1"));
        // The server returns success for the candidate's request at this table.
        assertEquals("1", functions.getTableResponse(tableId, candidateId).getString("success"));
        // The owner's refusal is made directly on the server.
        functions.declineCandidate(tableId);
        GameBTTest.waitFor("the refusal", request::isFinishing);

        // The request screen's result is handed to the list by hand, as in the owner's accept
        // above.
        shadowOf(list).receiveResult(ask, shadowOf(request).getResultCode(), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list reports the refusal with the invitationdenied text.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(list.getString(R.string.invitationdenied)));
    }

    @Test
    public void aRowInTheLoginTableMeansLoggedInUntilLogout() {
        Context context = RuntimeEnvironment.getApplication();
        UserFunctions functions = new UserFunctions();
        // Starts logged out: the local login table has no row.
        assertFalse(functions.isUserLoggedIn(context));
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        // A row written straight into the local table is enough to count as logged in.
        db.execSQL("INSERT INTO login (login, alias) VALUES (?, ?)", new Object[] {"ana@gmail.com", "ana"});
        db.close();
        assertTrue(functions.isUserLoggedIn(context));
        // Logout returns true and clears that state.
        assertTrue(functions.logoutUser(context));
        assertFalse(functions.isUserLoggedIn(context));
    }
}
