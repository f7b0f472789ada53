/*
 * Wraps a JavaFX dialog owned by the given stage with two buttons, "Open configuration" and OK,
 * and a message set through setText. show blocks until one is chosen and acts on the button's
 * ButtonData: OK only closes the dialog, while OTHER closes it and then asks the app to show its
 * configuration dialog.
 */
package soldafen.grabber.gui;

import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

public final class NotificationWindow {
      
     Dialog<ButtonType> dialog;

     public NotificationWindow(Stage owner) {
          
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // ButtonData.OTHER is the value show checks to recognise this button.
        ButtonType configButtonType = new ButtonType("Open configuration", ButtonBar.ButtonData.OTHER);

        dialog = new Dialog<>();
        dialog.initOwner(owner);
          
	dialog.getDialogPane().getButtonTypes().add(configButtonType);          
    	dialog.getDialogPane().getButtonTypes().add(okButtonType);
        

        dialog.getDialogPane().lookupButton(okButtonType);
        
        dialog.getDialogPane().lookupButton(configButtonType);
        

     }

     public void setText(String msg) {
         dialog.setContentText(msg);
     }
	
     /**
      * Waits for a choice; an empty result only prints a note, and any other button data is
      * printed before closing.
      */
     public void show(LodeScreenshotGrabberGraphicApp app) {
        Optional<ButtonType> result = dialog.showAndWait();
        
        if (result.isPresent()) {
            ButtonType bt = result.get();

           if (bt.getButtonData().equals(ButtonBar.ButtonData.OK_DONE)) {
              dialog.close();
           } else if (bt.getButtonData().equals(ButtonBar.ButtonData.OTHER)) {
              System.out.println("Open configuration");
              dialog.close();
              // Runs after this dialog is closed, so the configuration dialog then blocks in turn
              // until it is dismissed.
              app.showConfiguration();
           } else {
              System.out.println(bt);
              System.out.println(bt.getButtonData());
              System.out.println(bt.getText());
              dialog.close();
           }
        } else {
           System.out.println("no button pressed");
        }       
     } 
}
