/*
 * Passes as long as Host.start returns without throwing.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void startAppShowsTheGameCanvas() throws Exception {
        Host.start();
    }
}
