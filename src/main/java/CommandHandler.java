/*
 * Handles the name form's commands: on OK it writes the typed name into the table slot at the
 * canvas's selected rank, has the canvas save the scores and shows the canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandHandler implements CommandListener {
    /**
     * The canvas whose name form this handler serves.
     */
    public MainCanvas canvas;

    public CommandHandler(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Stores the name typed for the new high score and shows the canvas again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Any other command is ignored and the form stays on screen.
        if (command == canvas.okCommand) {
            // selectedRank indexes the name table directly, so the canvas must have chosen a rank
            // of 0 or more before the form appears.
            MainCanvas.scoreNames[canvas.selectedRank] = canvas.nameField.getString();
            canvas.saveScores();
            canvas.display.setCurrent(canvas);
        }
    }
}
