/*
 * Runs the App test class through JUnit from a plain main, so that Robolectric's runner hosts the
 * app. App.run asks Host for the first screen, draws that activity's decor view into a bitmap and
 * saves it as a PNG. Failures print their traces and set a nonzero exit code.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: mvn -q test-compile exec:exec@run-app. It opens
 * SplashActivity as the launcher does, lets it run to the first screen, prints which screen that
 * is and writes a picture of it to target/first-screen.png.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's main thread and the support library's task pool keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {

        @Test
        public void run() throws Exception {
            Host host = new Host();
            try {
                Activity screen = host.start();
                // A missing screen becomes a test failure, which main prints with its trace before
                // exiting with 1.
                if (screen == null) {
                    throw new IllegalStateException("the app opened no screen after the splash");
                }
                View root = screen.getWindow().getDecorView();
                // createBitmap throws on a zero width or height, so the decor view must already
                // have been laid out.
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                // The relative path resolves against the working directory, and FileOutputStream
                // throws if target does not exist there.
                File png = new File("target/first-screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("First screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), picture: " + png.getAbsolutePath());
            } finally {
                // Runs even when the screen is missing or the write fails.
                host.close();
            }
        }
    }
}
