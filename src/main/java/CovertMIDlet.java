import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It owns the one canvas that runs the whole game.
 */
public class CovertMIDlet extends MIDlet {
    private BattleCanvas canvas = null;

    /**
     * The first start builds the canvas and its animation thread. A start after a pause only
     * shows the same canvas again.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new BattleCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startAnim();
            return;
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
