/*
 * Checks the game-user-id module through the engine bridge, calling its functions by name. The
 * first test covers signing in with Play services and the second covers the failure without them,
 * where `Engine.start(false)` gives a device without Play services. Each test checks three things:
 * the events the module sends to the engine (`onUserIdReceived` or `onAuthFailed`), `isSignedIn`,
 * and `getUserId`. The service keeps its sign-in state in static fields, so `freshProcess` clears
 * them before every test.
 */
package gms.gameUserId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.ralvilor.rt.AppActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Engine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUserIdServiceTest {

    /**
     * Without this reset, a user id or exception stored by one test would still be in the statics
     * when the next test runs, and that test would see it as its own state.
     */
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[]{"_googleUserId", "_tryToAuth", "_lastException"}) {
            Field field = GameUserIdService.class.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null on a primitive field makes `Field.set` throw
            // `IllegalArgumentException`, so the boolean `_tryToAuth` gets false and the two
            // object fields get null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /**
     * Calls with empty JSON arguments and unwraps `"result"`. An error reply has no `"result"`, so
     * `getJSONObject` throws and the test fails at that point.
     */
    private static JSONObject call(String name) throws Exception {
        return Engine.call(name, "{}").getJSONObject("result");
    }

    @Test
    public void firstRunSignsInTheLocalPlayer() throws Exception {
        AppActivity activity = Engine.start(true).get();
        call("GameUserIdService_init");
        // Asks the Play Games client for the same current player, so the id sent to the engine can
        // be compared with the id the client itself reports. Events are read only after
        // `Engine.idle()` has run the pending work.
        Task<Player> player = PlayGames.getPlayersClient(activity).getCurrentPlayer();
        Engine.idle();

        List<JSONObject> received = Engine.events("GameUserIdService_onUserIdReceived");
        assertEquals(1, received.size());
        assertEquals(player.getResult().getPlayerId(), received.get(0).getString("value"));
        assertTrue(call("GameUserIdService_isSignedIn").getBoolean("value"));
        assertEquals(received.get(0).getString("value"), call("GameUserIdService_getUserId").getString("value"));
    }

    @Test
    public void withoutPlayServicesTheFailureIsSent() throws Exception {
        Engine.start(false);
        call("GameUserIdService_init");

        List<JSONObject> failed = Engine.events("GameUserIdService_onAuthFailed");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).getString("error_code").contains("ApiException"));
        assertTrue(Engine.events("GameUserIdService_onUserIdReceived").isEmpty());
        assertFalse(call("GameUserIdService_isSignedIn").getBoolean("value"));
        // When no user is signed in, the result leaves out the `"value"` key entirely rather than
        // holding an empty id.
        assertFalse(call("GameUserIdService_getUserId").has("value"));
    }
}
