package co.drasalix.snapask;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The start: the app as Android runs it, under Robolectric. The Application class is created, the manifest's
 * launcher activity starts, and the services and activities the app starts are run. After each step it prints
 * the screen's texts and draws it to target/screen.png (or $START_SCREEN). Then it takes commands from standard
 * input, one a line (see USAGE); an empty line only looks again. It does the part of the apps and devices outside
 * the app: camera, gallery and crop ("photo", "cancel") and the microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Start.Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String USAGE = "commands: click TEXT-OR-ID | longclick TEXT-OR-ID | hold ID SECONDS | pull ID | scroll ID"
            + " | type ID TEXT | photo [FILE] | cancel | back | reopen | quit";

    @Test
    public void start() throws Exception {
        TestApp app = TestApp.launch();
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split(" ", 3);
            String rest = line.trim().substring(w[0].length()).trim();
            try {
                if (w[0].equals("click")) {
                    app.click(rest);
                } else if (w[0].equals("longclick")) {
                    app.hold(rest, 1000);
                } else if (w[0].equals("hold") && w.length == 3) {
                    app.hold(w[1], (long) (Double.parseDouble(w[2]) * 1000));
                } else if (w[0].equals("pull") && w.length == 2) {
                    app.pull(w[1]);
                } else if (w[0].equals("scroll") && w.length == 2) {
                    app.scroll(w[1]);
                } else if (w[0].equals("type") && w.length == 3) {
                    app.type(w[1], w[2]);
                } else if (w[0].equals("photo")) {
                    app.answer(Activity.RESULT_OK, rest.isEmpty() ? null : new File(rest));
                } else if (w[0].equals("cancel")) {
                    app.answer(Activity.RESULT_CANCELED, null);
                } else if (w[0].equals("back")) {
                    app.back();
                } else if (w[0].equals("reopen")) {
                    app.reopen();
                } else if (!line.trim().isEmpty()) {
                    System.out.println(USAGE);
                }
            } catch (AssertionError | IOException | NumberFormatException e) {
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

    /**
     * The microphone, for the recorder: while recording it hears a tone, which stop() writes to the
     * recorder's output file as a short recording of the time recorded.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Override
        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            int samples = (int) (SystemClock.uptimeMillis() - started) * 8;
            byte[] pcm = new byte[samples * 2];
            for (int i = 0; i < samples; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
            try {
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, samples),
                        AudioFileFormat.Type.WAVE, new File(getOutputPath()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
