/*
 * Signs in against the test server and posts one board message as the user. It then checks the
 * mission list, the achieved check and reward claims. The board message is what puts the second
 * total mission at progress 1 and achieved, while the first one stays open.
 */
package app.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mission.Mission;
import jp.garlero.SignedInTest;

public class MissionLoadersTest extends SignedInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        signIn("はちろう", 1, "1989-09-09", "idfa-missions");
        // This one board message by the user meets the board mission's goal before any loader
        // runs.
        server.state.boardMessages.add(new JSONObject().put("id", server.state.nextId()).put("user_id", me.id)
                .put("message", "こんにちは").put("created", "2026-12-01 10:00:00"));
    }

    @Test
    public void theListCarriesEachMissionsGoalRewardAndProgress() {
        GetMissionListLoader.MissionList list = new GetMissionListLoader(context).loadInBackground();

        assertTrue(list.success);
        // The first total mission pays 10 with a goal of 1 and is not achieved; the second is the
        // board mission.
        Mission message = list.totalMissions.get(0), board = list.totalMissions.get(1);
        assertEquals(10, message.point);
        assertEquals(1, message.goal);
        assertFalse(message.achieved);
        assertEquals(1, board.progress);
        assertTrue(board.achieved);
        assertFalse(board.received);
        // An achieved but unclaimed mission makes CheckAchievedMissionLoader report achieved.
        assertTrue(new CheckAchievedMissionLoader(context).loadInBackground().achieved);
    }

    @Test
    public void anOpenMissionIsRefusedAndASecondClaimAnswersAlreadyReceived() {
        // Mission 1 is refused as not achieved; mission 2 is claimed once, and the same claim is
        // then repeated.
        ReceiveRewardLoader.RewardResult open = new ReceiveRewardLoader(context, 1L, 3).loadInBackground();
        ReceiveRewardLoader.RewardResult first = new ReceiveRewardLoader(context, 2L, 3).loadInBackground();
        ReceiveRewardLoader.RewardResult second = new ReceiveRewardLoader(context, 2L, 3).loadInBackground();

        assertFalse(open.result);
        assertTrue(first.result);
        // The stars returned after the claim equal the user's total held by the server state.
        assertEquals(me.points, first.pointNum);
        assertFalse(second.result);
        // Repeating the claim on mission 2 is refused with code 409.
        assertEquals(409, second.resultCode);
        // Once the reward is claimed, no achieved and unclaimed mission remains.
        assertFalse(new CheckAchievedMissionLoader(context).loadInBackground().achieved);
    }
}
