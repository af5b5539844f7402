/*
 * Robolectric tests for turn-based play through MultiplayerManager with the Google Play backend.
 * Alice is the signed-in player, while Bob and Carol act on the same games service through their
 * own connected clients. Each test calls a manager method, idles the main looper, and reads the
 * fireNativeCallback calls NativeCalls recorded, filtered by the callback id CB and a callback
 * ordinal. Details are read from index 3 and data bytes from index 4. Screens the backend opens
 * are answered through the activity's started-for-result intents. Player ids carry a per-run
 * suffix and auto-match uses a per-test variant, because the service keeps its state between
 * tests.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.MultiplayerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Turn-based multiplayer as the native game drives it: MultiplayerManager with the Google Play backend. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerBackendGooglePlayTest {
    // MultiplayerManager's callback ordinals (the native ABI)
    static final int LOGIN_SUCCESS = 0, LOGIN_FAILURE = 1, LOGOUT_SUCCESS = 2, START_SUCCESS = 4, START_FAILURE = 5,
            RESUMABLE_SUCCESS = 6, RESUMABLE_FAILURE = 7, SEND_SUCCESS = 8, SEND_FAILURE = 9, RESUME_SUCCESS = 10,
            RESUME_FAILURE = 11, REMATCH_SUCCESS = 12, REMATCH_FAILURE = 13, FINISH_SUCCESS = 14, FINISH_FAILURE = 15,
            LEAVE_SUCCESS = 16, LEAVE_FAILURE = 17, CANCEL_SUCCESS = 18, CANCEL_FAILURE = 19, MATCH_RECEIVED = 20,
            MATCH_REMOVED = 21, INVITATION_RECEIVED = 22, INVITATION_REMOVED = 23, CREATE_MATCH = 24,
            CREATE_PARTICIPANT = 25, CREATE_AVATAR = 26;
    // MultiplayerTypes ordinals
    static final String MY_TURN = "4", THEIR_TURN = "5";
    /**
     * Callback id given to configure; calls() keeps only native callbacks whose first argument is
     * this value.
     */
    static final int CB = 77;
    /**
     * Backend instance name; last() checks that each callback it returns is for this name.
     */
    static final String GP = "gp";

    private Application app;
    private String alice, bob, carol;
    private GoogleApiClient bobClient, carolClient;
    private int variant; // auto-match pairs one variant: each test has its own, apart from matches other tests left waiting

    @Before
    public void setUp() {
        String run = String.valueOf(System.nanoTime()); // the games service lives on between tests
        alice = "alice" + run;
        bob = "bob" + run;
        carol = "carol" + run;
        // Derived from the clock so this test's auto-match cannot pair with a match another test
        // left waiting under a different variant. For a non-negative clock value, the +1 keeps it
        // off variant 0, which startWith uses.
        variant = (int) (System.nanoTime() % 100000) + 1;
        // The static account is what the backend signs in as; tearDown sets it back to null.
        GameHelper.account = new GameHelper.Account(alice, "Alice", null);
        // Opponents connect straight to the games service, not through the manager, so their moves
        // reach Alice as incoming updates.
        bobClient = client(bob, "Bob");
        carolClient = client(carol, "Carol");
        app = Robolectric.buildActivity(Application.class).setup().get();
        idle();
        MultiplayerManager.configure(CB);
        // create(true) asks for the games API, which signing in needs.
        create(true);
    }

    @After
    public void tearDown() {
        // Disposing and idling before clearing the static flag and recorded calls keeps one test's
        // backend from reporting into the next.
        MultiplayerManager.dispose(GP);
        idle();
        GameHelper.account = null;
        GooglePlayHelperRegistry.requestGamesApi = false;
        NativeCalls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void create(boolean requestGamesApi) {
        // The flag key is only put when asked for; without it the backend is created with no games
        // API request.
        HashMap<String, String> config = new HashMap<>();
        if (requestGamesApi) {
            config.put("googleplay.request.game.api", "true");
        }
        assertTrue(MultiplayerManager.create(GP, MultiplayerBackendGooglePlay.class.getName(), config));
        MultiplayerManager.init(GP);
        idle();
    }

    private static GoogleApiClient client(String id, String name) {
        GoogleApiClient client = new GameHelper.Client(new GameHelper.Account(id, name, null));
        client.connect();
        return client;
    }

    @SuppressWarnings("unchecked")
    private static <R extends Result> R now(PendingResult<R> pending) {
        // Reads the result synchronously through OptionalPendingResult, so an opponent's move has
        // taken effect before the next line.
        return ((OptionalPendingResult<R>) pending).get();
    }

    private static TurnBasedMultiplayer service() {
        return Games.TurnBasedMultiplayer;
    }

    private static List<NativeCalls.Call> calls(int method) {
        List<NativeCalls.Call> found = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.all()) {
            // Matches on the method name, the callback id at index 0 and the ordinal at index 1,
            // keeping the order in which calls were recorded.
            if (call.method.equals("fireNativeCallback") && call.args[0].equals(CB) && call.args[1].equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The details of the last callback of that kind, which must be for the backend. */
    private static String[] last(int method) {
        List<NativeCalls.Call> found = calls(method);
        assertFalse("no callback " + method + " in " + NativeCalls.all(), found.isEmpty());
        // Takes the newest matching call, so earlier callbacks of the same kind in a test don't
        // affect the result.
        NativeCalls.Call call = found.get(found.size() - 1);
        assertEquals(GP, call.args[2]);
        return (String[]) call.args[3];
    }

    private static byte[] lastData(int method) {
        List<NativeCalls.Call> found = calls(method);
        // Unlike last(), there is no emptiness or backend check: with no matching call, get(-1)
        // throws IndexOutOfBoundsException.
        return (byte[]) found.get(found.size() - 1).args[4];
    }

    private static void login() {
        MultiplayerManager.login(GP);
        idle();
        // Exactly one success is expected, so this helper fits only a test's first sign-in.
        assertEquals(1, calls(LOGIN_SUCCESS).size());
    }

    /** Answers the screen the backend started last, as the user would. */
    private Intent answerScreen(int resultCode, Intent data) {
        // Takes the next started screen, answers it with the given code and data, and idles so the
        // backend has handled the result.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(screen.intent, resultCode, data);
        idle();
        return screen.intent;
    }

    private String startWith(String... players) {
        // The given ids come back as the players chosen on the select screen; the new match id is
        // read from the START_SUCCESS details.
        MultiplayerManager.startTurnBasedGame(GP, false, 1, 3, 0L, 0);
        idle();
        answerScreen(Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYERS, new ArrayList<>(Arrays.asList(players))));
        return last(START_SUCCESS)[0];
    }

    private static void send(String matchId, byte... data) {
        // The empty next-participant string leaves the choice to the backend; in a two-player
        // match the turn goes to p_2, as sendsTurnAndReceivesTheOpponentsTurn checks.
        MultiplayerManager.sendTurnData(GP, matchId, "", data);
        idle();
    }

    private static TurnBasedMatch view(String matchId, String playerId) {
        // The match as the given player sees it, read straight from the service.
        return service().copyOf(matchId, playerId);
    }

    private static Intent autoMatchAnswer() {
        // An empty player list with one auto-match slot as both minimum and maximum, as the select
        // screen returns for an auto-matched game.
        return new Intent().putStringArrayListExtra(Games.EXTRA_PLAYERS, new ArrayList<String>())
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1).putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1);
    }

    // --- the jobs ---

    @Test
    public void signsInAndOut() {
        MultiplayerManager.login(GP);
        idle();
        // A participant outside any match: empty match id, player id, empty participant id,
        // display name and empty icon URL.
        assertArrayEquals(new String[] {"", alice, "", "Alice", ""}, last(CREATE_PARTICIPANT));
        assertArrayEquals(new String[] {alice}, last(LOGIN_SUCCESS));

        MultiplayerManager.logout(GP);
        idle();
        assertEquals(1, calls(LOGOUT_SUCCESS).size());
        // A start attempt after signing out fails at once with detail "0".
        MultiplayerManager.startTurnBasedGame(GP, false, 1, 1, 0L, 0);
        idle();
        assertArrayEquals(new String[] {"0"}, last(START_FAILURE));
    }

    @Test
    public void startsMatchWithChosenOpponentAndByAutoMatch() {
        login();
        String matchId = startWith(bob);
        // Alice creates the match as p_1, the chosen opponent becomes p_2, and the start leaves
        // the turn with her.
        assertArrayEquals(new String[] {matchId, "0", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        assertArrayEquals(new String[] {matchId, bob, "p_2", "Bob", ""}, last(CREATE_PARTICIPANT));

        // Carol waits for an auto-match opponent after her first turn; Alice's auto-match joins her match
        TurnBasedMatchConfig config = TurnBasedMatchConfig.builder().setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).setVariant(variant).build();
        // Carol's match waits with one auto-match slot under this test's variant.
        String waiting = now(service().createMatch(carolClient, config)).getMatch().getMatchId();
        // Carol's first turn is taken before Alice starts, so her match is there to be joined.
        now(service().takeTurn(carolClient, waiting, new byte[] {7}, null));
        // Using the same variant makes the service pair Alice with Carol's waiting match instead
        // of creating a new one.
        MultiplayerManager.startTurnBasedGame(GP, true, 1, 1, 0L, variant);
        idle();
        Intent screen = answerScreen(Activity.RESULT_OK, autoMatchAnswer());
        assertTrue(screen.getBooleanExtra(TurnBasedMultiplayer.EXTRA_ALLOW_AUTOMATCH, false));
        assertArrayEquals(new String[] {waiting}, last(START_SUCCESS));
        assertArrayEquals(new String[] {waiting, "1", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        // Carol's first-turn data reaches Alice along with the joined match.
        assertArrayEquals(new byte[] {7}, lastData(CREATE_MATCH));
    }

    @Test
    public void receivesAnInvitationAndPlaysItFromTheInbox() {
        login();
        GoogleApiClient inbox = client(alice, "Alice"); // the inbox screen's own connection
        TurnBasedMatchConfig config = TurnBasedMatchConfig.builder().addInvitedPlayers(new ArrayList<>(List.of(alice))).build();
        String matchId = now(service().createMatch(bobClient, config)).getMatch().getMatchId();
        // Naming p_2 as next sends the invitation to Alice; no idle runs, so the invitation
        // callback arrives during the takeTurn call itself.
        now(service().takeTurn(bobClient, matchId, new byte[] {1}, "p_2"));
        assertArrayEquals(new String[] {bob}, last(INVITATION_RECEIVED));
        // Bob is reported with an empty match id as p_1, the participant behind the invitation.
        assertArrayEquals(new String[] {"", bob, "p_1", "Bob", ""}, last(CREATE_PARTICIPANT));

        // Opens the inbox screen; the test accepts the invitation through the inbox client and
        // returns the accepted match as the screen's answer.
        MultiplayerManager.checkGames(GP);
        idle();
        TurnBasedMatch accepted = now(service().acceptInvitation(inbox, matchId)).getMatch();
        answerScreen(Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, accepted));
        assertArrayEquals(new String[] {matchId}, last(RESUME_SUCCESS));
        assertArrayEquals(new String[] {matchId, "1", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        assertArrayEquals(new byte[] {1}, lastData(CREATE_MATCH));
    }

    @Test
    public void sendsTurnAndReceivesTheOpponentsTurn() {
        login();
        String matchId = startWith(bob);
        send(matchId, (byte) 1, (byte) 2);
        assertArrayEquals(new String[] {matchId}, last(SEND_SUCCESS));
        assertArrayEquals(new String[] {matchId, "1", THEIR_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        // Bob's view holds Alice's bytes and names p_2, Bob, as next to play.
        assertArrayEquals(new byte[] {1, 2}, view(matchId, bob).getData());
        assertEquals("p_2", view(matchId, bob).getPendingParticipantId());

        // Bob hands the turn back to p_1; MATCH_RECEIVED follows without an idle.
        now(service().takeTurn(bobClient, matchId, new byte[] {3}, "p_1"));
        assertArrayEquals(new String[] {matchId}, last(MATCH_RECEIVED));
        assertArrayEquals(new String[] {matchId, "0", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        assertArrayEquals(new byte[] {3}, lastData(CREATE_MATCH));
    }

    @Test
    public void finishesWithResultsAndRematches() {
        login();
        String matchId = startWith(bob);
        send(matchId, (byte) 1);
        now(service().takeTurn(bobClient, matchId, new byte[] {2}, "p_1"));

        // Results are given per participant id, bare or with the match id in front; 3 for p_1
        // reads back as a win and 1 for p_2 as a loss.
        MultiplayerManager.finishTurnBasedGame(GP, matchId, new byte[] {9}, new String[] {"p_1", matchId + "p_2"}, new int[] {3, 1});
        idle();
        assertArrayEquals(new String[] {matchId}, last(FINISH_SUCCESS));
        TurnBasedMatch bobsView = view(matchId, bob);
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, bobsView.getStatus());
        assertArrayEquals(new byte[] {9}, bobsView.getData());
        assertEquals(ParticipantResult.MATCH_RESULT_WIN, bobsView.getParticipant("p_1").getResult().getResult());
        assertEquals(ParticipantResult.MATCH_RESULT_LOSS, bobsView.getParticipant("p_2").getResult().getResult());

        assertTrue(MultiplayerManager.canRematch(GP, matchId));
        // The rematch is a new match id with Alice to move, carrying the finished match's data.
        MultiplayerManager.requestRematch(GP, matchId);
        idle();
        String rematchId = last(REMATCH_SUCCESS)[0];
        assertArrayEquals(new String[] {rematchId, "0", MY_TURN, "1", "p_1", "p_2"}, last(CREATE_MATCH));
        assertArrayEquals(new byte[] {9}, lastData(CREATE_MATCH)); // the previous match's data
    }

    @Test
    public void leavesAndCancels() {
        login();
        String left = startWith(bob);
        send(left, (byte) 1);
        // Alice leaves after passing the turn; Bob's view shows her as left.
        MultiplayerManager.leaveTurnBasedGame(GP, left);
        idle();
        assertArrayEquals(new String[] {left}, last(LEAVE_SUCCESS));
        assertEquals(Participant.STATUS_LEFT, view(left, bob).getParticipant("p_1").getStatus());

        String canceled = startWith(bob);
        // A match in which Alice never sent a turn can be canceled.
        MultiplayerManager.cancelTurnBasedGame(GP, canceled);
        idle();
        assertArrayEquals(new String[] {canceled}, last(CANCEL_SUCCESS));
        assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, view(canceled, bob).getStatus());
    }

    @Test
    public void requestsResumableMatchesAndParticipantStatus() {
        login();
        String myTurn = startWith(bob);
        send(myTurn, (byte) 1);
        now(service().takeTurn(bobClient, myTurn, new byte[] {2}, "p_1"));
        TurnBasedMatchConfig invite = TurnBasedMatchConfig.builder().addInvitedPlayers(new ArrayList<>(List.of(alice))).build();
        String invited = now(service().createMatch(carolClient, invite)).getMatch().getMatchId();
        now(service().takeTurn(carolClient, invited, new byte[] {3}, "p_2"));
        // Clears earlier callbacks so the details below come only from the resumable request.
        NativeCalls.clear();

        MultiplayerManager.requestResumableMatches(GP);
        idle();
        assertArrayEquals(new String[] {"2"}, last(RESUMABLE_SUCCESS)); // one match in turn, one invitation
        assertArrayEquals(new String[] {myTurn, "0", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        // Bob has taken a turn in this match, so his participant reports joined.
        assertEquals(2, MultiplayerManager.getParticipantStatus(GP, myTurn, "p_2")); // joined
    }

    @Test
    public void pendingMatchIsTheTurnThatCameWhileSignedOut() {
        login();
        String matchId = startWith(bob);
        send(matchId, (byte) 1);
        MultiplayerManager.logout(GP);
        idle();
        // While signed out, Bob's turn arrives without a MATCH_RECEIVED, and no pending match is
        // set.
        now(service().takeTurn(bobClient, matchId, new byte[] {2}, "p_1"));
        assertTrue(calls(MATCH_RECEIVED).isEmpty());
        assertNull(MultiplayerManager.getPendingMatch(GP));

        // Signing in again turns the missed turn into the pending match and reports it with Bob's
        // data.
        MultiplayerManager.login(GP);
        idle();
        assertEquals(matchId, MultiplayerManager.getPendingMatch(GP));
        assertArrayEquals(new String[] {matchId, "0", MY_TURN, "0", "p_1", "p_2"}, last(CREATE_MATCH));
        assertArrayEquals(new byte[] {2}, lastData(CREATE_MATCH));
    }

    @Test
    public void requestAvatarSendsThePlayersImage() throws Exception {
        File icon = new File(app.getCacheDir(), "alice.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // A 6 by 4 PNG written to the cache directory serves as Alice's icon.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The backend is recreated so it signs in with the account that carries the icon URI.
        MultiplayerManager.dispose(GP);
        idle();
        GameHelper.account = new GameHelper.Account(alice, "Alice", Uri.fromFile(icon));
        create(true);
        login();
        // Index 4 of the participant details is the icon URL.
        String url = last(CREATE_PARTICIPANT)[4];
        assertEquals(Uri.fromFile(icon).toString(), url);

        MultiplayerManager.requestAvatar(GP, alice, url, false);
        // Polls up to 100 times at 20 ms, idling each round, until the avatar callback arrives.
        for (int i = 0; i < 100 && calls(CREATE_AVATAR).isEmpty(); i++) {
            idle();
            Thread.sleep(20); // the image is decoded off the main thread
        }
        assertArrayEquals(new String[] {alice}, last(CREATE_AVATAR));
        byte[] png = lastData(CREATE_AVATAR);
        // Decoding the sent bytes gives back the original 6 by 4 size.
        Bitmap avatar = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(6, avatar.getWidth());
        assertEquals(4, avatar.getHeight());
    }

    // --- the rules they rest on ---

    @Test
    public void signInNeedsAnAccountAndTheGamesApi() {
        // Without an account, sign-in fails.
        GameHelper.account = null;
        MultiplayerManager.login(GP);
        idle();
        assertEquals(1, calls(LOGIN_FAILURE).size());

        // without googleplay.request.game.api (and no games app id in the manifest) the games client isn't asked for
        MultiplayerManager.dispose(GP);
        idle();
        // Clears the flag the earlier create set, so the new backend gets no games API.
        GooglePlayHelperRegistry.requestGamesApi = false;
        GameHelper.account = new GameHelper.Account(alice, "Alice", null);
        create(false);
        MultiplayerManager.login(GP);
        idle();
        // This is the second failure, with no success at all.
        assertEquals(2, calls(LOGIN_FAILURE).size());
        assertTrue(calls(LOGIN_SUCCESS).isEmpty());
    }

    @Test
    public void requestsFailWhileSignedOut() {
        // Each request is made while signed out; the five that take a match id report that id in
        // their failure.
        MultiplayerManager.requestResumableMatches(GP);
        MultiplayerManager.sendTurnData(GP, "m", "", new byte[] {1});
        MultiplayerManager.finishTurnBasedGame(GP, "m", null, new String[0], new int[0]);
        MultiplayerManager.leaveTurnBasedGame(GP, "m");
        MultiplayerManager.cancelTurnBasedGame(GP, "m");
        MultiplayerManager.requestRematch(GP, "m");
        idle();
        // The resumable request fails once; its details are not checked.
        assertEquals(1, calls(RESUMABLE_FAILURE).size());
        for (int failure : new int[] {SEND_FAILURE, FINISH_FAILURE, LEAVE_FAILURE, CANCEL_FAILURE, REMATCH_FAILURE}) {
            assertArrayEquals(new String[] {"m"}, last(failure));
        }
        assertNull(MultiplayerManager.getPendingMatch(GP));
    }

    @Test
    public void turnGoesToTheParticipantTheGameNames() {
        login();
        // a participant named by the game gets the turn, with or without the match id in front
        String named = startWith(bob, carol);
        // The next participant is named with the match id in front, and Carol's view shows p_3 as
        // the one to play.
        MultiplayerManager.sendTurnData(GP, named, named + "p_3", new byte[] {5});
        idle();
        assertEquals("p_3", view(named, carol).getPendingParticipantId());
    }

    @Test
    public void participantStatesFollowTheMatch() {
        login();
        String matchId = startWith(bob, carol);
        // p_2 is not invited until Alice's first turn sends the invitations out.
        assertEquals(0, MultiplayerManager.getParticipantStatus(GP, matchId, "p_2")); // not invited yet
        send(matchId, (byte) 1);
        assertEquals(1, MultiplayerManager.getParticipantStatus(GP, matchId, "p_2")); // invited
        now(service().takeTurn(bobClient, matchId, new byte[] {2}, "p_3"));
        assertEquals(2, MultiplayerManager.getParticipantStatus(GP, matchId, "p_2")); // joined
        // Carol, as p_3, leaves during her turn and passes it to p_1.
        now(service().leaveMatchDuringTurn(carolClient, matchId, "p_1"));
        assertEquals(4, MultiplayerManager.getParticipantStatus(GP, matchId, "p_3")); // left
        MultiplayerManager.finishTurnBasedGame(GP, matchId, new byte[] {3}, new String[0], new int[0]);
        idle();
        assertEquals(5, MultiplayerManager.getParticipantStatus(GP, matchId, "p_1")); // finished
        // An id that is not in the match gets 7.
        assertEquals(7, MultiplayerManager.getParticipantStatus(GP, matchId, "p_9")); // unknown
    }

    @Test
    public void finishLeaveAndCancelTakeTheMatchState() {
        login();
        // a match this player never loaded fails at once
        MultiplayerManager.finishTurnBasedGame(GP, "unknown", null, new String[0], new int[0]);
        idle();
        assertArrayEquals(new String[] {"unknown"}, last(FINISH_FAILURE));
        // finishing before anyone else was invited cancels the match
        String alone = startWith(bob);
        // Finishing before anyone was invited cancels the match, so a later rematch and cancel of
        // it both fail.
        MultiplayerManager.finishTurnBasedGame(GP, alone, new byte[] {1}, new String[0], new int[0]);
        idle();
        assertArrayEquals(new String[] {alone}, last(FINISH_SUCCESS));
        assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, view(alone, bob).getStatus());
        MultiplayerManager.requestRematch(GP, alone);
        idle();
        assertArrayEquals(new String[] {alone}, last(REMATCH_FAILURE));
        MultiplayerManager.cancelTurnBasedGame(GP, alone);
        idle();
        assertArrayEquals(new String[] {alone}, last(CANCEL_FAILURE));

        // leaving in her turn hands the turn on
        String matchId = startWith(bob);
        send(matchId, (byte) 1);
        now(service().takeTurn(bobClient, matchId, new byte[] {2}, "p_1"));
        // Alice leaves in her own turn; Bob's view shows the turn is now his, and finishing after
        // leaving fails.
        MultiplayerManager.leaveTurnBasedGame(GP, matchId);
        idle();
        assertArrayEquals(new String[] {matchId}, last(LEAVE_SUCCESS));
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, view(matchId, bob).getTurnStatus());
        MultiplayerManager.finishTurnBasedGame(GP, matchId, new byte[] {3}, new String[0], new int[0]);
        idle();
        assertArrayEquals(new String[] {matchId}, last(FINISH_FAILURE));

        // an opponent's cancel removes the match, and the invitation of one not yet joined
        String removed = startWith(bob);
        send(removed, (byte) 1);
        now(service().takeTurn(bobClient, removed, new byte[] {2}, "p_1"));
        // Bob's cancel, made after he joined, reaches Alice as a removed match.
        now(service().cancelMatch(bobClient, removed));
        assertArrayEquals(new String[] {removed}, last(MATCH_REMOVED));
        TurnBasedMatchConfig invite = TurnBasedMatchConfig.builder().addInvitedPlayers(new ArrayList<>(List.of(alice))).build();
        String invitation = now(service().createMatch(carolClient, invite)).getMatch().getMatchId();
        now(service().takeTurn(carolClient, invitation, new byte[] {3}, "p_2"));
        // Carol cancels before Alice joined, which removes the invitation.
        now(service().cancelMatch(carolClient, invitation));
        assertArrayEquals(new String[] {invitation}, last(INVITATION_REMOVED));
    }

    @Test
    public void screenAnswersOtherThanAChoice() {
        login();
        MultiplayerManager.startTurnBasedGame(GP, true, 1, 1, 0L, variant);
        idle();
        // Canceling the select screen fails the start with detail "1".
        answerScreen(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"1"}, last(START_FAILURE));

        MultiplayerManager.checkGames(GP);
        idle();
        // Canceling the inbox fails the resume with "1"; an OK answer carrying no match fails it
        // with "0".
        answerScreen(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"1"}, last(RESUME_FAILURE));
        MultiplayerManager.checkGames(GP);
        idle();
        answerScreen(Activity.RESULT_OK, new Intent());
        assertArrayEquals(new String[] {"0"}, last(RESUME_FAILURE));

        // a games screen that answers "reconnect required": the player signed out there
        MultiplayerManager.checkGames(GP);
        idle();
        // A reconnect-required answer signs the player out: one LOGOUT_SUCCESS, and a later
        // checkGames opens no screen.
        answerScreen(GameHelper.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(1, calls(LOGOUT_SUCCESS).size());
        MultiplayerManager.checkGames(GP);
        idle();
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
