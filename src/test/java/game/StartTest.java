package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenu() {
        Emulator.start();
        assertEquals(GameMIDlet.texts[0], GameScreen.instance.controller.items.elementAt(0));
        Emulator.press(Canvas.RIGHT);
        assertEquals(1, GameScreen.instance.controller.selected);
    }
}
