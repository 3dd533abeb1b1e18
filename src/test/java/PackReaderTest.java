import static org.junit.Assert.*;

import org.junit.Test;

/** The pack reader the loaders rest on: a missing pack or string id must not stop the game. */
public class PackReaderTest extends GameTestBase {
    @Test
    public void missingPackAndMissingStringIdsAreHarmless() throws Exception {
        toMainMenu();
        DataReader.openResource("/3");
        DataReader.loadStrings(0);
        assertEquals("Main menu", DataReader.getString(21));
        DataReader.openResource("/no-such-pack");
        assertEquals("a missing string id gives an empty string", "", DataReader.getString(-1));
        assertEquals("", DataReader.getString(5000));
        DataReader.closeResource();
        DataReader.closeResource();
        waitFrames(3);
        assertEquals("the menu goes on", 19, state());
    }
}
