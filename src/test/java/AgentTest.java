/*
 * Starts level 30 after key code 121 and checks that the first agent moves, that a kind 20 walker
 * moves on to the first branch of its waypoint's route, and that a kind 35 launcher's wait falls
 * in range.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgentTest {

    /**
     * Searches slots 1 to Level.spriteCount and returns the first kind 20 sprite's index, failing
     * the test if there is none.
     */
    private static int walker() {
        for (int index = 1; index <= Level.spriteCount; index++) {
            if (Sprite.sprites[index].kind == 20) {
                return index;
            }
        }
        throw new AssertionError("no walker");
    }

    @Test
    public void agentsFollowTheRoutesAndWalkersTheWaypoints() {
        Phone.toTitleMenu();
        Phone.press(121);
        Phone.startLevel(30);
        Phone.closeIntro();
        AiAgent agent = Level.agents[0];
        Sprite walker = Sprite.sprites[walker()];
        int agentX = agent.getX();
        int agentY = agent.getY();
        int waypoint = walker.getState();
        Phone.waitFor(() -> agent.getX() != agentX || agent.getY() != agentY);
        Phone.waitFor(() -> walker.getState() != waypoint);
        // The new state must be the first entry of Level.routeBranches for the waypoint held
        // before the move.
        assertEquals(Level.routeBranches[waypoint][0], walker.getState());
        // A kind 35 agent that has launched its shot waits 110 to 150 frames before the next.
        AiAgent launcher = Level.agents[1];
        assertEquals(35, launcher.kind);
        Phone.waitFor(() -> launcher.rank > 0);
        Phone.sleep(100);
        int wait = ((Integer) Phone.get(AiAgent.class, launcher, "stateDelay")).intValue();
        assertTrue("" + wait, wait >= 110 && wait <= 150);
    }
}
