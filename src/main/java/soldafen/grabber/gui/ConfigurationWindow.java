/*
 * Wraps a JavaFX dialog owned by the given stage, with a single OK button, whose text is set
 * through setText before show. show blocks until the dialog is dismissed.
 */
package soldafen.grabber.gui;

import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

/// Dialog with a single OK button, used to show the configuration
public class ConfigurationWindow {
      
     Dialog<ButtonType> dialog;

     public ConfigurationWindow(Stage owner) {
          
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);

        dialog = new Dialog<>();
        dialog.initOwner(owner);
          
    	dialog.getDialogPane().getButtonTypes().add(okButtonType);

        dialog.getDialogPane().lookupButton(okButtonType);
     }

     public void setText(String msg) {
         dialog.setContentText(msg);
     }
	
     /**
      * Waits for the dialog to close; any returned button ends with the dialog closed, and an
      * empty result only prints a note.
      */
     public void show() {
        Optional<ButtonType> result = dialog.showAndWait();
        
        if (result.isPresent()) {
            ButtonType bt = result.get();

           if (bt == ButtonType.OK) {
              dialog.close();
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
