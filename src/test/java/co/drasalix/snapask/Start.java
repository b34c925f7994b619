package co.drasalix.snapask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: the app as Android runs it, under Robolectric. The Application class is created, the manifest's
 * launcher activity starts, and the services and activities the app starts are run. After each step it prints
 * the screen's texts and writes target/screen.png. Then it takes commands from standard input, one a line:
 * "click TEXT-OR-ID", "type ID TEXT", "back", "quit".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TestApp app = TestApp.launch();
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split(" ", 3);
            try {
                if (w[0].equals("click")) {
                    app.click(line.trim().substring(6));
                } else if (w[0].equals("type") && w.length == 3) {
                    app.type(w[1], w[2]);
                } else if (w[0].equals("back")) {
                    app.back();
                } else {
                    System.out.println("commands: click TEXT-OR-ID | type ID TEXT | back | quit");
                }
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
            }
            show(app);
        }
    }

    /** Lets the app run first: an empty line then shows what came meanwhile, e.g. from the other side of a room. */
    private static void show(TestApp app) throws Exception {
        app.settle();
        System.out.println(app.texts());
        app.screenshot(new File(System.getenv().getOrDefault("START_SCREEN", "target/screen.png")));
    }
}
