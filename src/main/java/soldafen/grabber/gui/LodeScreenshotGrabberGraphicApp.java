/*
 * Runs a small always-on-top JavaFX window with one button that changes role: as Connect it logs
 * in and finds the active lecture, then becomes Grab image, which hands focus back to the previous
 * application, fetches a screenshot and shows it as a thumbnail. A failed grab turns the button
 * back into Connect. Failures open a NotificationWindow whose extra button leads to
 * showConfiguration. The window position is restored from preferences at start and written back on
 * every move.
 */
package soldafen.grabber.gui;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Date;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import soldafen.grabber.Grabber;
import soldafen.grabber.LodeConfig;

public final class LodeScreenshotGrabberGraphicApp extends Application {
    
    Grabber grabber = null;
    LodeConfig config = null;
    NotificationWindow nw = null;
    ConfigurationWindow cw = null;
    ImageView iw = null;
    Stage primaryStage = null;
    /**
     * Replaced by VK_WINDOWS in start when the os.name property starts with "W".
     */
    int metaKey=KeyEvent.VK_META; //meta on mac
    
    @Override
    public void start(Stage primaryStage) {
        
        if (System.getProperty("os.name").startsWith("W")) metaKey=KeyEvent.VK_WINDOWS; //WINDOWS!
        
        config = LodeConfig.getInstance();

        // Grabber reads the same LodeConfig singleton, so both see one set of settings.
        grabber = new Grabber();
        iw = new ImageView();
        iw.setFitWidth(100);
        Button btn = new Button();
        setButtonAsConnect(btn);

        VBox root = new VBox();

        root.getChildren().addAll(btn, iw);

        Scene scene = new Scene(root, 70, 100);
        
        primaryStage.setTitle("Lode Grabber");
        primaryStage.setAlwaysOnTop(true);
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        // Restores the position that the listeners below saved under the keys x and y.
        primaryStage.setX(config.getX());
        primaryStage.setY(config.getY());
        primaryStage.show();
        
        nw = new NotificationWindow(primaryStage);
        cw = new ConfigurationWindow(primaryStage);
        
        // stores the window position in the preferences whenever it moves
        class DoubleChangeListener implements ChangeListener<Number> {
            String id = null;
            DoubleChangeListener(String s) {
                this.id = s;
            }
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldVal, Number newVal) {
                config.update(id, newVal.intValue());
            }
        }
        primaryStage.xProperty().addListener(new DoubleChangeListener("x"));
        primaryStage.yProperty().addListener(new DoubleChangeListener("y"));
        
    }
    
    private void clearThumbnail() {
        iw.setImage(null);
    }

    private  void addThumbnail(BufferedImage tn) {
        Image img = SwingFXUtils.toFXImage(tn, null);
        iw.setImage(img);
        iw.setPreserveRatio(true);
        iw.setFitWidth(100);
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Replaces the button's handler; lecture lookup runs only after login succeeds, because it
     * needs the token login stores.
     */
    private void setButtonAsConnect(Button btn) {
        btn.setText("Connect");
            

            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if (grabber.login()) {
                        if (grabber.identifyActiveLecture())
                            setButtonAsGrab(btn);
                        else
                            showMessage("Unable to find active lecture");
                                
                    }
                    else
                       showMessage("Unable to log in");
                }
                
            }); 
    }
    
    /**
     * Order per click: clear the old thumbnail, switch focus away, fetch the screenshot, then
     * print the elapsed milliseconds; an exception anywhere shows its message instead.
     */
    private void setButtonAsGrab(Button btn) {
        btn.setText("Grab image");        
            btn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        clearThumbnail();
                        switchFocus();
                        Date d1 = new Date();
                        if (grabber.copyScreenshot()) {
                            addThumbnail(grabber.getImage());
                        } else
                        {
                            showMessage("Unable to capture screenshot");
                            // Going back to Connect forces a fresh login and lecture lookup before
                            // the next grab.
                            setButtonAsConnect(btn);
                        }
                        
                        Date d2 = new Date();
                        System.out.println(d2.getTime() - d1.getTime());
                        
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                }
                
            }); 
    }

    /**
     * Blocks on the notification dialog; passing this lets its configuration button call
     * showConfiguration.
     */
    private void showMessage(String msg) {
        System.err.println(msg);
        nw.setText(msg);
        nw.show(this);
    }

    /**
     * Builds one line per setting, read through the grabber's reference to the shared config; the
     * password is not listed.
     */
    void showConfiguration() {
        String msg = 
                    "username    : " + grabber.config.getUsername()  + "\n" + 
                    "pin         : " + grabber.config.getPin()       + "\n" +
                    "server      : " + grabber.config.getIp() + "\n" +
                    "server port : " + grabber.config.getPort() + "\n" +
                    "machine id  : " + grabber.config.getMachineIdentifier() + "\n";
        cw.setText(msg);
        cw.show();
    }

    // presses meta+tab to hand the focus back to the previous application
    private void switchFocus() {
        try {
            Robot r = new Robot();
            r.keyPress(metaKey);
            r.keyPress(KeyEvent.VK_TAB);
            r.delay(10);
            r.keyRelease(metaKey);
            r.keyRelease(KeyEvent.VK_TAB);            
        } catch (AWTException ex) {

        }
    }


}
