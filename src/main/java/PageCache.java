/*
 * Holds three separate jobs in one class: level objects read from a data stream and run against
 * the shared static game, a doubly linked list whose head node keeps the ends and a count, and a
 * static string table with text helpers. The stream constructor stores a section index of 0, 1 or
 * 2 in the high nibble of kind. execute and activate later dispatch on that nibble and call into
 * game, so game must be set before either runs. List nodes come from the no-argument constructor
 * and carry any object in owner. getString and the text helpers need loadStrings to have filled
 * strings first.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class PageCache {
    /**
     * Starts at -1; activate returns early whenever it is above zero and resets it to zero
     * otherwise.
     */
    public short state = -1;
    /**
     * The high nibble is the stream section index; the low bits hold a subtype read from the
     * stream.
     */
    public byte kind;
    public byte mode;
    public byte triggerId;
    public byte altTrigger;
    /**
     * Positions read from the stream are fixed point, shifted left by 10, so a stored value of 5
     * becomes 5120.
     */
    public int x;
    public int y;
    public int baseX;
    public int baseY;
    /**
     * Filled only for section 0 subtypes 1 and 2; subtype 1 makes a box centred on x, subtype 2 a
     * single column at the value read.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public byte[] frames;
    public byte[] actions;
    /**
     * For section 0 mode 1 each row is a group of enemy codes used by activate; for section 2 each
     * row holds an opcode followed by its operands, used by execute.
     */
    private byte[][] scripts;
    public byte param;
    public int count;
    public boolean solid = true;
    public boolean flipped;
    public Entity sprite;
    public static String[] strings;
    /**
     * Set by the no-argument constructor, so it points at whichever node that constructor built
     * last, including the throwaway one loadStrings builds.
     */
    public static PageCache lastNode;
    /**
     * Link fields for list members; in a head node the list methods use them to mark the first and
     * last members instead.
     */
    public PageCache next;
    public PageCache prev;
    /**
     * The payload a list node carries; findChild compares it by identity.
     */
    public Object owner;
    /**
     * Shared by all objects; execute and activate call through it without a null check.
     */
    public static GameScreen game;
    public static byte[] buffer = new byte[1];
    public static PageCache poolHead, poolTail;

    /**
     * Builds an object at a given position and state without reading a stream; kind, mode, param
     * and triggerId stay 0, so execute would treat it as section 0 mode 0.
     */
    public PageCache(int x, int y, int state) {
        this.x = x;
        this.y = y;
        this.state = (short) state;
    }

    /**
     * Reads one record whose layout depends on sectionIdx; any other index reads nothing and
     * leaves only kind set.
     */
    public PageCache(DataInputStream in, byte sectionIdx) throws Exception {
        int b1;
        kind = (byte) (sectionIdx << 4);
        if (sectionIdx == 0) {
            x = in.readInt() << 10;
            y = in.readInt() << 10;
            b1 = in.readByte();
            // b1 packs the subtype in its high nibble and the mode in its low nibble, so 0x21
            // gives subtype 2 and mode 1.
            kind = (byte) (kind | ((b1 >> 4) & 15));
            mode = (byte) (b1 & 15);
            triggerId = in.readByte();
            altTrigger = in.readByte();
            switch (kind & 15) {
                case 1:
                    // Width is shifted by only 9, which halves it in fixed point, so the box spans
                    // w on either side of x: a width of 20 gives minX = x - 10 px and maxX = x +
                    // 10 px, and the height runs from y to y + h.
                    int w = in.readInt() << 9;
                    int h = in.readInt() << 10;
                    minX = x - w;
                    maxX = x + w;
                    minY = y;
                    maxY = y + h;
                    break;
                case 2:
                    // Subtype 2 stores the single x value read in both bounds.
                    minX = in.readInt() << 10;
                    maxX = minX;
                    break;
            }
            switch (mode) {
                case 0:
                    param = in.readByte();
                    // -1 still reads state and frames, but execute attaches an object only for
                    // param 0 or above.
                    if (param > -2) {
                        this.state = in.readShort();
                        frames = readBytes(in);
                        baseX = x;
                        baseY = y;
                        // State 0 marks the object non-solid; activate later passes solid on to
                        // spawnItems.
                        if (this.state == 0) {
                            solid = false;
                            break;
                        }
                    }
                    break;
                case 1:
                    // A first byte of 1 makes an event trigger whose param byte execute splits
                    // into two nibbles. Any other value is followed by a count and that many
                    // length-prefixed enemy groups; a count of zero or less leaves scripts null.
                    if (in.readByte() == 1) {
                        flipped = true;
                        param = in.readByte();
                        break;
                    } else {
                        int rCount = in.readByte();
                        if (rCount > 0) {
                            scripts = new byte[rCount][];
                            for (int i = 0; i < rCount; i++) {
                                scripts[i] = readBytes(in);
                            }
                        }
                        break;
                    }
                case 2:
                    // The short is read and dropped so that the stream stays aligned.
                    in.readShort();
                    break;
                case 3:
                    count = in.readByte();
                    break;
            }
        } else if (sectionIdx == 1) {
            b1 = in.readByte();
            // Bits 0-3 give param, bits 4-6 count and bit 7 flipped. The second byte gives mode in
            // its low 6 bits and a 2-bit subtype in its top bits, and state starts equal to mode.
            param = (byte) (b1 & 15);
            count = (byte) ((b1 >> 4) & 7);
            flipped = (b1 & 128) != 0;
            int b2 = in.readByte();
            mode = (byte) (b2 & 63);
            kind = (byte) (kind | ((b2 >> 6) & 3));
            state = mode;
            frames = readBytes(in);
            actions = readBytes(in);
        } else if (sectionIdx == 2) {
            // A section 2 record is a state byte, two length-prefixed arrays and then opCount
            // script entries.
            state = in.readByte();
            frames = readBytes(in);
            actions = readBytes(in);
            int opCount = in.readByte();
            if (opCount > 0) {
                scripts = new byte[opCount][];
                for (int i2 = 0; i2 < opCount; i2++) {
                    // high nibble: opcode, low nibble: number of operand bytes
                    int scriptByte = in.readByte();
                    int opcode = (scriptByte >> 4) & 15;
                    int operandCount = scriptByte & 15;
                    // A byte of 0x42 gives opcode 4 with two operands, stored as the three-byte
                    // array {4, a, b}, which is what execute's case 4 reads.
                    scripts[i2] = new byte[operandCount + 1];
                    scripts[i2][0] = (byte) opcode;
                    if (operandCount > 0) {
                        for (int j = 0; j < operandCount; j++) {
                            scripts[i2][j + 1] = in.readByte();
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Reads a signed length byte and then that many bytes. A length of zero or below returns null
     * rather than an empty array, so callers test for null, and the longest array is 127 bytes.
     */
    public static byte[] readBytes(DataInputStream in) throws Exception {
        byte[] result = null;
        byte length = in.readByte();
        if (length > 0) {
            result = new byte[length];
            for (int i = 0; i < length; i++) {
                result[i] = in.readByte();
            }
            return result;
        }
        return result;
    }

    /**
     * Runs this object's effect; section 1 records fall to default and do nothing here. Section 2
     * records are one-shot: every array is nulled as it is consumed, so a second call finds
     * nothing left.
     */
    public void execute() {
        switch (kind >> 4) {
            case 0:
                // triggerId and altTrigger use negative values to mean none.
                if (triggerId >= 0) {
                    game.setPartState(triggerId);
                }
                switch (mode) {
                    case 0:
                        if (param > -1) {
                            game.attachActor(this, param, state);
                        }
                        if (state == 0) {
                            activate();
                            return;
                        }
                        return;
                    case 1:
                        if (flipped) {
                            // The high nibble and the low nibble of param become the two event
                            // bytes.
                            game.handleEvent((byte) ((param >> 4) & 15), (byte) (param & 15), this, true);
                            return;
                        } else if (scripts != null) {
                            activate();
                            return;
                        } else if (altTrigger >= 0) {
                            game.setPartState(altTrigger);
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        game.spawnEnemies(this, (byte) count, true);
                        return;
                    default:
                        return;
                }
            case 2:
                if (frames != null) {
                    // Each list is walked from its last entry to its first, so the queued triggers
                    // and part states are applied in reverse stream order.
                    for (int i = frames.length - 1; i >= 0; i--) {
                        game.queueTrigger(frames[i]);
                    }
                    frames = null;
                }
                if (actions != null) {
                    for (int i2 = actions.length - 1; i2 >= 0; i2--) {
                        game.setPartState(actions[i2]);
                    }
                    actions = null;
                }
                if (scripts != null) {
                    for (int i3 = scripts.length - 1; i3 >= 0; i3--) {
                        byte[] script = scripts[i3];
                        if (script != null) {
                            // Each opcode reads fixed operand positions, so its entry must carry
                            // at least that many operand bytes; opcode 0 picks a sub-action from
                            // its first operand.
                            switch (script[0]) {
                                case 0:
                                    switch (script[1]) {
                                        case 0:
                                            game.lockScroll = true;
                                            break;
                                        case 1:
                                            game.lockScroll = false;
                                            game.introPlayed = false;
                                            break;
                                        case 3:
                                            game.showIntro();
                                            break;
                                        case 4:
                                            game.completeLevel();
                                            break;
                                        case 5:
                                            // The first code 5 starts the boss fight and track 5;
                                            // any later code 5 calls pauseIfIdle instead.
                                            if (!game.bossFight) {
                                                game.bossFight = true;
                                                Sprites.playTrack(5);
                                                break;
                                            } else {
                                                game.pauseIfIdle();
                                                break;
                                            }
                                        case 6:
                                            game.frozen = true;
                                            game.dialogOpen = false;
                                            break;
                                    }
                                    break;
                                case 3:
                                    game.resetBounds();
                                    // The offset is the larger of operand 3 and the player's pushX
                                    // in whole pixels, cast to a byte: with operand 2 and a pushX
                                    // of 5120, the offset becomes 5.
                                    int offset = script[3];
                                    if (offset <= (game.player.pushX >> 10)) {
                                        offset = game.player.pushX >> 10;
                                    }
                                    game.setCameraTarget(null, game.player, script[2], script[1] == 1, (byte) offset);
                                    break;
                                case 4:
                                    // Operands 1 and 2 index game.triggers, and the x positions of
                                    // those two triggers become the new bounds.
                                    game.setBounds(game.triggers[script[1]].x, game.triggers[script[2]].x);
                                    break;
                                case 5:
                                    game.setCameraTarget(game.triggers[script[2]], null, script[3], script[1] == 1, script[4]);
                                    break;
                                case 6:
                                    game.player.carried = true;
                                    game.player.homeX = game.triggers[script[1]].x;
                                    game.player.carryIndex = script[2];
                                    break;
                                case 8:
                                    // A target with a sprite has that sprite stopped; otherwise
                                    // its state is forced to 0 so that activate does not return
                                    // early.
                                    PageCache node = game.triggers[script[1]];
                                    if (node.sprite != null) {
                                        node.sprite.stop();
                                        break;
                                    } else {
                                        node.state = 0;
                                        node.activate();
                                        break;
                                    }
                                case 10:
                                    game.introPlayed = true;
                                    game.dialogOpen = true;
                                    // getString maps a negative byte to 256 plus its value, so
                                    // operand 2 can reach strings up to index 255.
                                    game.dialogScript = getString(script[2]);
                                    game.nextDialog();
                                    game.dialogPart = script[1];
                                    GameCanvas.keyState = 0;
                                    break;
                            }
                        }
                        scripts[i3] = null;
                    }
                    scripts = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Completes this object and hands out its rewards; it does nothing while state is above zero,
     * and each run resets state to 0 first. For section 0, done decides whether altTrigger fires
     * and whether frames are spawned as items at the base position; section 1 always spawns them.
     */
    public void activate() {
        if (state > 0) {
            return;
        }
        boolean done = false;
        state = 0;
        switch (kind >> 4) {
            case 0:
                if (mode == 3) {
                    done = true;
                } else if (mode == 1) {
                    // run the first pending script; done once none is left
                    int j = 0;
                    // With two groups, the first call spawns group 0 and the second spawns group
                    // 1, both with done false. Only a third call finds no pending group, sets
                    // done, and, because there were two groups, sets flashCount to 15.
                    while (true) {
                        if (j >= scripts.length) {
                            break;
                        } else if (scripts[j] != null) {
                            int k = 0;
                            while (true) {
                                if (k >= scripts[j].length) {
                                    break;
                                }
                                // Each byte of the group goes to spawnEnemies with the flag false,
                                // unlike the mode 3 path in execute, which passes true.
                                game.spawnEnemies(this, scripts[j][k], false);
                                k++;
                            }
                            scripts[j] = null;
                            break;
                        } else {
                            j++;
                        }
                    }
                    done = j == scripts.length;
                    if (scripts.length > 1 && done) {
                        game.flashCount = 15;
                    }
                } else if (mode == 0) {
                    // With a sprite attached, the sprite is stopped and done stays false.
                    if (sprite != null) {
                        sprite.stop();
                    } else {
                        done = true;
                    }
                }
                if (done && altTrigger >= 0) {
                    game.setPartState(altTrigger);
                }
                if (done) {
                    game.spawnItems(frames, baseX, baseY, solid, null);
                    return;
                }
                return;
            case 1:
                // Section 1 actions are applied in stream order only once, but the items are
                // spawned on every call.
                if (actions != null) {
                    for (int m = 0; m < actions.length; m++) {
                        game.setPartState(actions[m]);
                    }
                    actions = null;
                }
                game.spawnItems(frames, baseX, baseY, solid, null);
                return;
            default:
                return;
        }
    }

    /**
     * Creates a list node or head and records it in lastNode; all link fields start null and count
     * starts at 0.
     */
    public PageCache() {
        lastNode = this;
    }

    // This node is the list head: next is the first entry, prev the last one.
    public PageCache[] children() {
        // Returns the owners in list order in an array of exactly count entries, or null when
        // count is 0; count must match the number of linked nodes.
        PageCache n;
        if (count == 0) {
            return null;
        }
        PageCache[] arr = new PageCache[count];
        int i = 0;
        for (n = next; n != null; n = n.next) {
            arr[i] = (PageCache) n.owner;
            i++;
        }
        return arr;
    }

    /**
     * Wraps o in a new node and inserts it before at, or appends it at the tail when at is null;
     * inserting before the first node moves this head's next to the new node.
     */
    public void addChild(Object o, PageCache at) {
        PageCache n = new PageCache();
        n.owner = o;
        if (at != null) {
            n.prev = at.prev;
            if (n.prev != null) {
                n.prev.next = n;
            } else {
                next = n;
            }
            n.next = at;
            at.prev = n;
        } else if (prev != null) {
            n.prev = prev;
            n.prev.next = n;
            prev = n;
        } else {
            prev = n;
            next = n;
        }
        count++;
    }

    /**
     * Walks from the first node and compares owners by identity, returning the matching node, or
     * null when none matches.
     */
    public PageCache findChild(Object o) {
        PageCache n = next;
        while (n != null) {
            if (n.owner != o) {
                n = n.next;
            } else {
                return n;
            }
        }
        return n;
    }

    /**
     * Unlinks n and moves this head's next or prev when n was the first or last node; n must
     * belong to this list, and its own links stay as they were. Null is ignored.
     */
    public void removeChild(PageCache n) {
        if (n == null) {
            return;
        }
        if (n.prev != null) {
            n.prev.next = n.next;
        } else {
            next = n.next;
        }
        if (n.next != null) {
            n.next.prev = n.prev;
        } else {
            prev = n.prev;
        }
        count--;
    }

    /**
     * Drops the ends and the count without touching the nodes, so children returns null
     * afterwards.
     */
    public void clear() {
        next = null;
        prev = null;
        count = 0;
    }

    /**
     * Expects an int count followed by that many DataInput UTF strings. strings is reset to null
     * first, so a failed read leaves it null or partly filled, and the exception goes to the
     * caller.
     */
    public static int loadStrings(String path) throws Exception {
        DataInputStream in = null;
        try {
            InputStream stream = new PageCache().getClass().getResourceAsStream(path);
            strings = null;
            in = new DataInputStream(stream);
            strings = new String[in.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            in.close();
            return strings.length;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Negative indexes wrap by 256 so signed bytes work: -1 reads entry 255. An index past the end
     * of the table returns placeholder text instead of throwing.
     */
    public static String getString(int index) {
        if (index < 0) {
            index = 256 + index;
        }
        if (index < strings.length) {
            return strings[index];
        }
        return "No text: " + index;
    }

    /**
     * Replaces only the first match: replace("%F and %F", "%F", "x") gives "x and %F"; without a
     * match, str comes back unchanged.
     */
    public static String replace(String str, String old, String repl) {
        String out = "";
        String prefix = null;
        int i2 = str.indexOf(old);
        if (i2 != -1) {
            prefix = str.substring(0, i2);
            out = prefix + repl + str.substring(i2 + old.length());
        }
        return i2 != -1 ? out : str;
    }

    /**
     * Splits text into lines no wider than maxWidth for font by greedily adding the pieces
     * nextBreak finds, and ends a line at each newline character. Each candidate is trimmed before
     * it is measured; when the next piece overflows, the line falls back to the text that last
     * fitted. Text must be non-empty, since nextBreak reads its first character.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        int len = text.length();
        Vector lines = new Vector();
        int line = 0;
        String lastFittingText = null;
        do {
            int breakAt = line;
            // The newline position is found once per line and cuts the current piece short when it
            // comes before the next break.
            int newLine = text.indexOf('\n', breakAt);
            do {
                int lastLineEnd = breakAt;
                String previousText = lastFittingText;
                breakAt = nextBreak(text, breakAt);
                if (newLine > -1 && newLine < breakAt) {
                    breakAt = newLine;
                }
                lastFittingText = text.substring(line, breakAt).trim();
                if (font.stringWidth(lastFittingText) > maxWidth) {
                    if (lastLineEnd == line) {
                        // a single word is too wide: cut it where it still fits
                        for (int offset = lastFittingText.length() - 1; offset > 0; offset--) {
                            String buffer = lastFittingText.substring(0, offset);
                            if (font.stringWidth(buffer) <= maxWidth) {
                                breakAt = lastLineEnd + offset;
                                lastFittingText = buffer;
                                break;
                            }
                        }
                        break;
                    }
                    // Otherwise the piece that overflowed is left for the next line.
                    breakAt = lastLineEnd;
                    lastFittingText = previousText;
                    break;
                }
                // Stepping past the newline keeps it out of the next line.
                if (breakAt == newLine) {
                    breakAt++;
                    break;
                }
            } while (breakAt < len);
            lines.addElement(lastFittingText);
            line = breakAt;
        } while (line < len);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the piece starting at offset: just after a leading CJK character,
     * otherwise just after the next space or at the end of the string, cut before any CJK
     * character found on the way. For "ab cd" from 0, the space is at 2 and the result is 3,
     * giving the piece "ab ".
     */
    private static int nextBreak(String str, int offset) {
        int ret;
        char c = str.charAt(offset);
        if (isCjk(c)) {
            return offset + 1;
        }
        ret = str.indexOf(' ', offset);
        // Only a space at index 0 can give 0; once offset has moved on, indexOf starts past it.
        while (ret == 0) {
            offset++;
            ret = str.indexOf(' ', offset);
        }
        if (ret == -1) {
            ret = str.length();
        } else {
            ret++;
        }
        int i = offset + 1;
        while (i < ret) {
            char c2 = str.charAt(i);
            if (isCjk(c2)) {
                return i;
            }
            i++;
        }
        return ret;
    }

    /**
     * Accepts code points from U+2E80 to U+ABFF, U+F900 to U+FAFF and U+FF00 to U+FFDF; nextBreak
     * treats each of them as a break point on its own.
     */
    private static boolean isCjk(int c) {
        return (c >= 11904 && c < 44032) || ((c >= 63744 && c < 64256) || (c >= 65280 && c < 65504));
    }
}
