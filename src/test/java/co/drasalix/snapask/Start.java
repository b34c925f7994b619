package co.drasalix.snapask;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app as Android runs it, under Robolectric. The Application class is created, the manifest's
 * launcher activity starts, and the services and activities the app starts are run. After each step it prints
 * the screen's texts and draws it to target/screen.png (or $START_SCREEN). Then it takes commands from standard
 * input, one a line (see USAGE); an empty line only looks again. Meanwhile the app runs on, its clock going with
 * the real one. It does the part of the apps and devices outside the app: camera, gallery and crop ("photo",
 * "cancel"), the microphone and the speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Start.Microphone.class, Start.Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String USAGE = "commands: click TEXT-OR-ID | longclick TEXT-OR-ID | hold ID SECONDS | pull ID | scroll ID"
            + " | type ID TEXT | photo [FILE] | cancel | back | reopen | open ACTIVITY | quit";

    @Test
    public void start() throws Exception {
        TestApp app = TestApp.launch();
        show(app);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                lines.add("quit");
            }
        });
        reader.setDaemon(true);
        reader.start();
        String line;
        while (!(line = next(lines)).trim().equals("quit")) {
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
                } else if (w[0].equals("open") && w.length == 2) {
                    app.open(w[1]);
                } else if (!line.trim().isEmpty()) {
                    System.out.println(USAGE);
                }
            } catch (AssertionError | IOException | NumberFormatException e) {
                System.out.println(e.getMessage());
            }
            show(app);
        }
    }

    /** Waits for the next command line while the app runs on, its clock going with the real one. */
    private static String next(BlockingQueue<String> lines) throws InterruptedException {
        String line;
        while ((line = lines.poll(100, TimeUnit.MILLISECONDS)) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return line;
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

    /**
     * The speaker, for the player: it plays the recording at the player's address (a file, or an upload on the
     * server) for as long as the recording is, and says so. A recording it can't read gives the player's error.
     */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        private String source;

        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException {
            source = path;
            MediaInfo info;
            try (AudioInputStream in = AudioSystem.getAudioInputStream(path.startsWith("http") ? new URL(path) : new File(path).toURI().toURL())) {
                info = new MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
            } catch (IOException | UnsupportedAudioFileException e) {
                System.out.println("(the speaker can't play " + path + ": " + e + ")");
                info = new MediaInfo(0, -1); // never prepared: the player's error comes instead
            }
            addMediaInfo(DataSource.toDataSource(path), info);
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected void prepareAsync() {
            super.prepareAsync();
            if (getMediaInfo().getPreparationDelay() < 0) {
                postEvent((mp, player) -> player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            }
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            System.out.printf("(the speaker plays %s: %.1f s)%n", source, getMediaInfo().duration / 1000.0);
        }

        @Override
        public void invokeCompletionListener() {
            if (getState() != State.ERROR) {
                System.out.println("(the speaker has played " + source + " to its end)");
            }
            super.invokeCompletionListener();
        }

        @Override
        @Implementation
        protected void _release() {
            if (isReallyPlaying()) {
                System.out.println("(the speaker stops " + source + ")");
            }
            super._release();
        }
    }
}
