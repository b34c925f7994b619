/*
 * Checks that a fresh launch lands on ChinaLoginActivity with its log-in choice visible and its
 * register choice present.
 */
package co.drasalix.snapask;

import co.drasalix.snapask.activity.ChinaLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsToTheLoginRegisterChooser() {
        TestApp app = TestApp.launch();
        assertTrue(app.current() instanceof ChinaLoginActivity);
        assertEquals(android.view.View.VISIBLE, app.find("choose_login_button").getVisibility());
        // Called only for its check: find throws an AssertionError when nothing matches, so a
        // missing register button fails the test.
        app.find("choose_register_button");
    }
}
