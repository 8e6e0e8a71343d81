/*
 * Checks the main menu, which Host.mainMenu opens before each test: the cursor wrapping between
 * its first and last rows, the help page and its scrolling, the zero-padded high scores, the about
 * page and the menu's MIDI music. Page texts are compared through words, which joins menuLabels
 * and evens out white space, so a test does not depend on where lines wrap. Each page test returns
 * to menu 0 with BACK, so the next test starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The main menu and its read-only pages and the menu music. */
public class MenuTest {

    @Before
    public void mainMenu() throws Exception {
        // The first test starts the MIDlet; later tests reuse the running game, and only a page
        // left open is closed with BACK.
        Host.mainMenu();
    }

    /** The page's lines, joined, with the white space of the wrapping evened out. */
    static String words(String s) {
        return s.replaceAll("\\s+", " ").trim();
    }

    static void pageShows(int menu, String text) throws Exception {
        Host.awaitMenu(menu);
        assertEquals(words(text), words(String.join(" ", GameScreen.menuLabels)));
    }

    static void backLeaves() throws Exception {
        Host.press(Host.BACK);
        Host.awaitMenu(0);
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        // At most seven UP presses bring the cursor to row 0 from wherever an earlier test left
        // it.
        for (int i = 0; i < 7 && GameScreen.scrollPos != 0; i++) {
            int from = GameScreen.scrollPos;
            Host.press(Host.UP);
            Host.await("the cursor to move up", () -> GameScreen.scrollPos == from - 1);
        }
        assertEquals(0, GameScreen.scrollPos);
        // UP on row 0 wraps to row 6, the last; menuItems is read one index ahead of scrollPos, at
        // 7.
        Host.press(Host.UP);
        Host.await("the last row", () -> GameScreen.scrollPos == 6);
        assertEquals(PageCache.getString(24), GameScreen.menuItems[GameScreen.scrollPos + 1]);
        Host.press(Host.DOWN);
        Host.await("the first row", () -> GameScreen.scrollPos == 0);
    }

    @Test
    public void helpShowsTheKeysAndScrolls() throws Exception {
        Host.choose(1);
        pageShows(2, Sprites.creditsText);
        // Each of the strings 47 to 54 must appear in the help text, and no '%' may be left in it.
        for (int id = 47; id <= 54; id++) {
            assertTrue(PageCache.getString(id), Sprites.creditsText.contains(PageCache.getString(id)));
        }
        assertFalse(Sprites.creditsText.contains("%"));
        int top = GameScreen.scrollPos;
        Host.press(Host.DOWN);
        Host.await("the page to scroll", () -> GameScreen.scrollPos == top + 1);
        backLeaves();
    }

    @Test
    public void highScoresArePadded() throws Exception {
        // The ten places hold 12345 down to 12336; each label shows its two-digit rank and the
        // score padded to eight digits.
        for (int i = 0; i < 10; i++) {
            GameScreen.bestScores[i] = 12345 - i;
        }
        Host.choose(4);
        Host.awaitMenu(6);
        assertEquals(10, GameScreen.menuLabels.length);
        assertEquals("-01-   00012345", GameScreen.menuLabels[0]);
        assertEquals("-10-   00012336", GameScreen.menuLabels[9]);
        backLeaves();
    }

    @Test
    public void aboutShowsText35() throws Exception {
        Host.choose(5);
        pageShows(3, PageCache.getString(35));
        backLeaves();
    }

    @Test
    public void musicPlaysInTheMenu() throws Exception {
        assertFalse(Sprites.muted);
        assertTrue(Sprites.playing);
        assertEquals(0, Sprites.currentTrack);
        // currentPlayer is private to Sprites, so it is read by reflection.
        Field current = Sprites.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        Player player = (Player) current.get(null);
        assertEquals("audio/midi", player.getContentType());
        assertEquals(Player.STARTED, player.getState());
    }
}
