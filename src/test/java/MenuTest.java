/*
 * Checks the menu flow on the running canvas: intro and title, wrapping and skipping menu entries,
 * help and about, exit, the sound setting's keep and cancel, and battle music. The music test
 * swaps the canvas's Player for a reflection proxy that records every call. Menu moves follow the
 * label order in Resources: new campaign, back to battle, settings, help, about, exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {
    @Test
    public void startShowsIntroThenTitleThenMenuOnAnyKey() {
        // The intro, screen 2, lasts 41 frames; the title, screen 12, then waits for a key. The
        // menu, screen 3, comes on the 15th frame after the key, counting the frame that tap
        // paints.
        assertEquals(2, this.canvas.getScreen());
        this.frames(41);
        assertEquals(12, this.canvas.getScreen());
        this.frames(30);
        assertEquals(12, this.canvas.getScreen());
        this.tap('0');
        this.frames(14);
        assertEquals(12, this.canvas.getScreen());
        this.frames(1);
        assertEquals(3, this.canvas.getScreen());
    }

    @Test
    public void menuWrapsAndSkipsBackToBattleWithoutAGame() {
        this.toMenu();
        // down from the first entry skips "back to battle" and lands on the settings
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        // Screen 7 is the settings, and the left soft key returns to the menu.
        assertEquals(7, this.canvas.getScreen());
        this.tap(SOFT_LEFT);
        assertEquals(3, this.canvas.getScreen());
        // up to the first entry, up again wraps to exit, down wraps back to the first
        this.tap(this.key(Canvas.UP));
        this.tap(this.key(Canvas.UP));
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        assertEquals(1, this.canvas.getScreen());
    }

    @Test
    public void helpAndAboutReturnToTheMenuOnTheRightSoftKey() {
        this.toMenu();
        // Two DOWNs skip back to battle and reach help, screen 6, which ignores DOWN. The menu
        // keeps its selection, so one more DOWN reaches about, screen 8.
        this.tap(this.key(Canvas.DOWN), 2);
        this.fire();
        assertEquals(6, this.canvas.getScreen());
        this.tap(this.key(Canvas.DOWN));
        assertEquals(6, this.canvas.getScreen());
        this.tap(SOFT_RIGHT);
        assertEquals(3, this.canvas.getScreen());
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        assertEquals(8, this.canvas.getScreen());
        this.tap(SOFT_RIGHT);
        assertEquals(3, this.canvas.getScreen());
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        this.toMenu();
        // UP from the first entry wraps to exit, and the sleep gives the host time to destroy the
        // MIDlet.
        this.tap(this.key(Canvas.UP));
        this.fire();
        Thread.sleep(200);
        assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsKeepOnOkAndRestoreOnCancel() {
        this.toMenu();
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        // RIGHT turns sound off and the left soft key keeps it. LEFT turns it back on, but the
        // right soft key cancels and restores off.
        this.tap(this.key(Canvas.RIGHT));
        assertFalse(Resources.soundOn);
        this.tap(SOFT_LEFT);
        assertEquals(3, this.canvas.getScreen());
        assertFalse(Resources.soundOn);
        this.fire();
        this.tap(this.key(Canvas.LEFT));
        assertTrue(Resources.soundOn);
        this.tap(SOFT_RIGHT);
        assertEquals(3, this.canvas.getScreen());
        assertFalse(Resources.soundOn);
    }

    @Test
    public void musicPlaysInBattleOnlyWithSoundOnAndRewindsOnLeaving() {
        // Each call is logged as its method name with the first argument appended, for example
        // setMediaTime0.
        final List calls = new ArrayList();
        this.canvas.musicPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
            private int state = Player.PREFETCHED;

            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                calls.add(args == null ? name : name + args[0]);
                // getState reports what start and stop last set, and getState and setMediaTime
                // return boxed values because a proxy returning null for a primitive result would
                // throw.
                if (name.equals("start")) {
                    this.state = Player.STARTED;
                } else if (name.equals("stop")) {
                    this.state = Player.PREFETCHED;
                } else if (name.equals("getState")) {
                    return new Integer(this.state);
                } else if (name.equals("setMediaTime")) {
                    return new Long(0);
                }
                return null;
            }
        });
        this.toMenu();
        // sound off, then a battle: no music
        this.switchSound(Canvas.RIGHT);
        this.newCampaign();
        assertFalse(calls.contains("start"));
        // sound on, back to battle: the music starts once
        this.tap(SOFT_LEFT);
        this.switchSound(Canvas.LEFT);
        this.fire();
        this.frames(5);
        assertEquals(1, Collections.frequency(calls, "start"));
        // pause stops it and rewinds it
        this.tap(SOFT_RIGHT);
        assertEquals(11, this.canvas.getScreen());
        // The last recorded call is setMediaTime with 0, so the rewind follows the stop.
        assertEquals("setMediaTime0", calls.get(calls.size() - 1));
        assertTrue(calls.contains("stop"));
    }

    // from the menu entry above the settings: open them, press the arrow, keep it, go back up
    private void switchSound(int arrow) {
        // Relies on the selection sitting just above the settings, and ends with UP so it can be
        // called again from the same place.
        this.tap(this.key(Canvas.DOWN));
        this.fire();
        this.tap(this.key(arrow));
        this.tap(SOFT_LEFT);
        this.tap(this.key(Canvas.UP));
    }
}
