/*
 * Wraps the game with a HovrForm that is shown on first launch and again on destroy. The static
 * exiting flag stays set while the form is up, which keeps startApp from entering the game.
 * restartApp clears the flag, resets state and reruns startApp, which then enters the game.
 * exitWrapper ends the MIDlet. A MIDlet that is not a wrapper is destroyed at once.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends BallOnStick {
    private boolean launched;
    private static boolean exiting;

    public static void handleDestroy(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            exiting = true;
            HovrForm form = new HovrForm(midlet);
            form.setGameId(gameId);
            form.attachWrapper((WRAPPER)midlet);
            form.show();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void exitWrapper() {
        exiting = false;
        notifyDestroyed();
    }

    public void startApp() {
        if (!launched) {
            exiting = true;
            launched = true;
            HovrForm form = new HovrForm(this);
            form.setGameId(gameId);
            form.attachWrapper(this);
            form.start();
        } else if (!exiting) {
            try {
                super.startApp();
            } catch (Exception ex) {
                throw new Error(ex.toString());
            }
        }
    }

    public final void restartApp() {
        exiting = false;

        try {
            resetState();
        } catch (Exception ex) {
            throw new Error(ex.toString());
        }

        try {
            startApp();
        } catch (Exception ex) {
            throw new Error(ex.getMessage());
        }
    }

}
