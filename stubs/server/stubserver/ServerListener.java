// Part of the replacement of the app's server: a Surefire run listener that starts the one shared
// StubServer before any test, so every test and the start command reach it and no fixed address.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.shared();
    }
}
