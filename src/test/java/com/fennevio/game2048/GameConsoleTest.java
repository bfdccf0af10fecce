/*
 * Plays one scripted session through GameConsole.run() with an in-memory transcript, then checks
 * that the transcript shows each stage the script passes through and that the shot wrote a
 * picture. The script accepts the consent screen, opens the privacy link, tries a swipe while a
 * dialog covers the board, locks the orientation in the settings, signs in by answering the
 * awaited Google screen, makes a backup and starts deleting it, takes the shot, and backs out
 * until the game closes.
 */
package com.fennevio.game2048;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class GameConsoleTest extends GameTestBase {
    @Test
    public void startCommandPlaysFromTypedCommandsAndWritesAPicture() throws Exception {
        // Deleted first, so the size check below can only pass on a file written by this run.
        File png = new File("target/console-test.png");
        png.delete();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new GameConsole().run(new BufferedReader(new StringReader("button yes\nbutton privacy\nleft\nbutton ok\nleft\n"
                + "menu settings\nbutton orientation\nbutton portrait\nback\nmenu cloud backup\nbutton sign in with\n"
                + "account ann@mail.example\ntype first game\nbutton backup\nbutton delete #1\nshot " + png + "\nbutton cancel\nback\nback\n")),
                new PrintStream(output, true));
        String text = output.toString();
        assertTrue(text, text.contains("screen: GDPRConsentActivity"));
        assertTrue(text, text.contains("dialog: [How to play"));
        assertTrue(text, text.contains("activity started: Intent { act=android.intent.action.VIEW dat=http://privacy.example"));
        assertTrue(text, text.contains("score: "));
        assertTrue(text, text.contains("? the dialog is in the way of the board"));
        assertTrue(text, text.contains("row [Orientation lock, Portrait]"));
        assertTrue(text, text.contains("orientation: portrait"));
        assertTrue(text, text.contains("waiting for the other app's answer"));
        assertTrue(text, text.contains("row [first game, "));
        assertTrue(text, text.contains("dialog: [Delete backup"));
        // The written PNG must be larger than 1000 bytes.
        assertTrue(png.length() > 1000);
        // Ending on this line shows that the last "back" emptied the stack and the loop stopped
        // without printing anything further.
        assertTrue(text, text.endsWith("closed: MainActivity\n"));
    }
}
