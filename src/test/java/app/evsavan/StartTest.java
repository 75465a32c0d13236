package app.evsavan;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts the app on its start page. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void fresh() {
        Store.resetForTest();
    }

    @Test
    public void launcherShowsStartPage() throws Exception {
        MainActivity a = App.start();
        String screen = App.screen(a);
        System.out.println("---- start screen ----\n" + screen + "\n----------------------");
        assertTrue(screen.contains("evsavan"));
        assertTrue(screen.contains("Type an address or a search in the bar above."));
        assertTrue(screen.contains("Sync is not set up"));
        // One blank tab in the profile that the model made for this device.
        assertTrue(a.tabs.size() == 1 && a.tabs.get(0).blank() && a.d.current().phoneOrigin);
    }
}
