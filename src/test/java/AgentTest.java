import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AgentTest {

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
        AiAgent agent = Level.spriteArray[0];
        Sprite walker = Sprite.sprites[walker()];
        int agentX = agent.getX();
        int agentY = agent.getY();
        int waypoint = walker.getState();
        Phone.waitFor(() -> agent.getX() != agentX || agent.getY() != agentY);
        Phone.waitFor(() -> walker.getState() != waypoint);
        assertEquals(Level.routeBranches[waypoint][0], walker.getState());
    }
}
