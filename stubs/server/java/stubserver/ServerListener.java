// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. A JUnit RunListener (surefire's "listener" property) that starts the server before
// the tests run and stops it after; each test starts from the seed data.
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }

    @Override
    public void testStarted(Description description) throws Exception {
        StubServer.reset();
    }

    @Override
    public void testRunFinished(Result result) {
        StubServer.stop();
    }
}
