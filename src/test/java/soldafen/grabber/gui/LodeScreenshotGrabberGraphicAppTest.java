/*
 * Drives the JavaFX grabber app end to end under a display, against a loopback stub server started
 * once for the class. Each test writes login and window settings into the preferences node the
 * config reads, builds the app's stage on the FX thread, and does every UI read or click through
 * runLater with a blocking future. Dialogs are found by polling the showing windows, and one test
 * calls Grabber directly.
 */
package soldafen.grabber.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soldafen.grabber.Grabber;
import soldafen.grabber.LectureServerStub;
import soldafen.grabber.LodeConfig;

/** Runs the app on real stages under a display, against the stand-in lecture server. */
class LodeScreenshotGrabberGraphicAppTest {

    /**
     * Written by store and read back through LodeConfig.readPrefs; these are the real user
     * preferences, so the values outlive the test run.
     */
    static final Preferences PREFS = Preferences.userRoot().node("soldafen.grabber.LodeConfig");
    static HttpServer server;
    static int port;
    static Path image;

    LodeScreenshotGrabberGraphicApp app = new LodeScreenshotGrabberGraphicApp();
    Stage stage;

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        image = dir.resolve("shot.png");
        // A blank 40x30 PNG, so the clipboard and view assertions can check its size.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        // machine 4862473 is the default id, 11 has only a past lecture, 22 a live one
        server = LectureServerStub.start(new String[] { "0", "me@test", "secret", "4321", image.toString(),
                "4862473:other:true", "11:past:false", "22:mine:true" });
        port = server.getAddress().getPort();
        // Keeps the FX runtime alive after each test closes its only stage; Platform.startup may
        // run only once per JVM, so it is called here and not per test.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void closeStage() throws Exception {
        fx(() -> { if (stage != null) stage.close(); return null; });
    }

    /**
     * Runs call on the FX thread and blocks the test thread for its result; an exception thrown by
     * call comes back wrapped in an ExecutionException, and a stuck FX thread fails the test after
     * 20 seconds with a TimeoutException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Exception ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Stores the settings for the stand-in on that port. */
    static void store(String password, String pin, String machine, int port) {
        PREFS.put("username", "me@test");
        PREFS.put("password", password);
        PREFS.put("pin", pin);
        PREFS.put("machineIdentifier", machine);
        PREFS.put("ip", "127.0.0.1");
        PREFS.put("port", String.valueOf(port));
        PREFS.putInt("x", 31);
        PREFS.putInt("y", 47);
        // Reloads the config singleton so it sees the values just written rather than those left
        // by an earlier test.
        LodeConfig.getInstance().readPrefs();
    }

    /** Stores the settings, then starts the app as JavaFX does. */
    void start(String password, String pin, String machine) throws Exception {
        store(password, pin, machine, port);
        stage = fx(() -> {
            Stage s = new Stage();
            app.start(s);
            return s;
        });
    }

    Button button() throws Exception {
        return fx(() -> (Button) stage.getScene().getRoot().getChildrenUnmodifiable().get(0));
    }

    /** Clicks the app's button and returns its text once the click is handled. */
    String click() throws Exception {
        Button btn = button();
        // The fire is posted, not awaited; since runLater keeps order, the getText posted next
        // runs only after fire has been dispatched.
        Platform.runLater(btn::fire);
        return fx(btn::getText);
    }

    /** Waits for the open dialog, presses its button of that text and returns the dialog's text. */
    static String answerDialog(String buttonText) throws Exception {
        // Polls up to 200 times at 50 ms, so a dialog gets about ten seconds to appear.
        for (int i = 0; i < 200; i++) {
            // Takes the first showing window whose scene holds a node with the dialog-pane style
            // class, which Alert and Dialog panes carry.
            DialogPane pane = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(p -> p != null).findFirst().orElse(null));
            if (pane != null) {
                for (ButtonType type : pane.getButtonTypes())
                    if (type.getText().equals(buttonText))
                        Platform.runLater(((Button) pane.lookupButton(type))::fire);
                return pane.getContentText();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    @Test
    void startShowsConnectAtStoredPosition() throws Exception {
        start("secret", "4321", "22");
        assertEquals("Lode Grabber", stage.getTitle());
        assertEquals("Connect", button().getText());
        assertEquals(31, stage.getX());
        assertEquals(47, stage.getY());
    }

    @Test
    void movingTheWindowStoresItsPosition() throws Exception {
        start("secret", "4321", "22");
        fx(() -> { stage.setX(120); stage.setY(85); return null; });
        assertEquals(120, PREFS.getInt("x", 0));
        assertEquals(85, PREFS.getInt("y", 0));
    }

    @Test
    void connectThenGrabCopiesTheScreenshot() throws Exception {
        start("secret", "4321", "22");
        // The first click logs in and finds the live lecture of machine 22, turning the button to
        // Grab image; the second click grabs and keeps that text.
        assertEquals("Grab image", click());
        assertEquals("Grab image", click());
        Image copied = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
        assertEquals(40, copied.getWidth(null));
        assertEquals(30, copied.getHeight(null));
        assertEquals(40, fx(() -> app.iw.getImage().getWidth()));
    }

    @Test
    void wrongPasswordCannotLogIn() throws Exception {
        start("wrong", "4321", "22");
        click();
        assertEquals("Unable to log in", answerDialog("OK"));
        assertEquals("Connect", button().getText());
    }

    @Test
    void noLiveLectureOfThisMachine() throws Exception {
        // Machine 11 only has a lecture marked not live, so the stub's live listing holds nothing
        // for it.
        start("secret", "4321", "11");
        click();
        assertEquals("Unable to find active lecture", answerDialog("OK"));
        assertEquals("Connect", button().getText());
    }

    @Test
    void wrongPinFailsTheGrabAndGoesBackToConnect() throws Exception {
        // In the stub, login and the lecture listing need no pin, so connecting succeeds; only the
        // screenshot call is refused with 403.
        start("secret", "0000", "22");
        assertEquals("Grab image", click());
        click();
        assertEquals("Unable to capture screenshot", answerDialog("OK"));
        assertEquals("Connect", button().getText());
    }

    @Test
    void serverGoneAfterLoginFailsTheLectureListAndTheGrab() throws Exception {
        HttpServer gone = LectureServerStub.start(new String[] { "0", "me@test", "secret", "4321", image.toString(),
                "22:mine:true" });
        store("secret", "4321", "22", gone.getAddress().getPort());
        // Uses Grabber without the GUI, to check that calls made after the server stops return
        // false instead of throwing.
        Grabber grabber = new Grabber();
        assertTrue(grabber.login());
        assertTrue(grabber.identifyActiveLecture());
        gone.stop(0);
        assertFalse(grabber.copyScreenshot());
        assertFalse(grabber.identifyActiveLecture());
    }

    @Test
    void openConfigurationListsTheSettings() throws Exception {
        start("wrong", "4321", "22");
        click();
        // The login failure dialog offers Open configuration, which opens a second dialog listing
        // the settings.
        answerDialog("Open configuration");
        String text = answerDialog("OK");
        for (String line : new String[] { "username    : me@test", "pin         : 4321", "server      : 127.0.0.1",
                "server port : " + port, "machine id  : 22" })
            assertTrue(text.contains(line), text);
    }
}
