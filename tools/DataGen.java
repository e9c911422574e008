/*
 * Each generator writes big-endian records through the shared begin/end stream and save, which
 * creates parent folders under OUT. main runs six generators in turn. sprites interns every
 * rectangle, hit box and text into shared piece and text tables, lists them with each record's
 * length in ks.bin and appends the records to ks_all.bin. maps writes the tile style table, a tile
 * image dictionary with its PNGs and four map files. scripts serialises stages whose argument
 * types come from the trigger, condition and command tables; UI images, short WAV tunes and a
 * more-games list follow.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// Writes the game's placeholder data into src/main/resources. Run from the repository root:
//   java tools/DataGen.java
public class DataGen {
    /**
     * Prefix for every saved path; save appends the relative resource path to it.
     */
    static final String OUT = "src/main/resources/";

    /**
     * Each generator opens its own buffer with begin and saves before moving on, so none depends
     * on another's output.
     */
    public static void main(String[] args) throws Exception {
        sprites();
        maps();
        scripts();
        uiImages();
        sounds();
        moreGame();
    }

    // ---------- output helpers ----------

    static ByteArrayOutputStream buf;
    /**
     * Shared writer over buf; begin replaces both, so a record must be taken with end before the
     * next begin or its bytes are lost, and anim or map cannot be called while another record is
     * being written.
     */
    static DataOutputStream out;

    static void begin() {
        buf = new ByteArrayOutputStream();
        out = new DataOutputStream(buf);
    }

    /**
     * Flushes out so every buffered byte has reached buf before the copy is taken.
     */
    static byte[] end() throws IOException {
        out.flush();
        return buf.toByteArray();
    }

    /**
     * Missing parent folders are created first; an existing file is overwritten.
     */
    static void save(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    /**
     * Concatenates in argument order, so triples stay triples: cat(r(...), b(...)) gives 6 ints,
     * which anim reads as two (piece, x, y) entries.
     */
    static int[] cat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    // ---------- animation set: res/ks/ks.bin + res/ks/ks_all.bin ----------

    static List<int[]> pieces = new ArrayList<>();
    /**
     * A text piece's type is 6667 plus the string's position here, so the order of first use fixes
     * each text's type.
     */
    static List<String> texts = new ArrayList<>();

    /**
     * Interns a piece by linear search: an identical (type, a, b, w, h) entry returns its index,
     * otherwise it is appended, so repeated shapes such as the shared 30x30 box are stored once
     * and referenced by index.
     */
    static int piece(int type, int a, int b, int w, int h) {
        for (int i = 0; i < pieces.size(); i++) {
            int[] p = pieces.get(i);
            if (p[0] == type && p[1] == a && p[2] == b && p[3] == w && p[4] == h) return i;
        }
        pieces.add(new int[] {type, a, b, w, h});
        return pieces.size() - 1;
    }

    // filled rectangle (6666), centre (x,y) relative to the sprite position
    static int[] r(int rgb, int w, int h, int x, int y) {
        // The 24-bit colour is split over two shorts, the top 8 bits and the low 16: 0x3060E0
        // gives 0x30 and 0x60E0.
        return new int[] {piece(6666, rgb >> 16, rgb & 0xFFFF, w, h), x, y};
    }

    // hit box of type t (6410 + t)
    static int[] b(int t, int w, int h, int x, int y) {
        // Hit boxes carry no colour, so a and b are 0 and only size and centre matter; b(2, ...)
        // makes piece type 6412.
        return new int[] {piece(6410 + t, 0, 0, w, h), x, y};
    }

    // text piece (6667 + index into the header texts)
    static int[] t(String s, int rgb, int x, int y) {
        // The string is added on first use only, so indexOf finds its single position; the same
        // text in another colour is a separate piece sharing that string.
        if (!texts.contains(s)) texts.add(s);
        return new int[] {piece(6667 + texts.indexOf(s), rgb >> 16, rgb & 0xFFFF, 0, 0), x, y};
    }

    // n sequences of one frame each: {part, duration}
    static int[][] seqs(int n, int part, int dur) {
        // Every sequence starts as the same one-frame entry; callers overwrite chosen slots
        // afterwards, so unlisted sequences keep this frame.
        int[][] s = new int[n][];
        for (int i = 0; i < n; i++) s[i] = new int[] {part, dur};
        return s;
    }

    // one animation record: parts[i] = {piece, x, y, ...}; seqs[s] = {part, duration, ...} per frame
    static byte[] anim(int[][] parts, int[][] seqs) throws IOException {
        // begin discards any record in progress, so the returned array holds exactly this record.
        begin();
        // Layout: part count, a flag byte, then per part its piece count and 7-byte (piece, x, y,
        // 0) entries; then sequence count and per sequence its frame count, 4-byte frames and an
        // image count; a zero short ends it.
        out.writeShort(parts.length);
        out.writeByte(0); // positions as shorts
        for (int[] p : parts) {
            // Each part must be whole (piece, x, y) triples, which any cat of r, b and t results
            // is.
            out.writeShort(p.length / 3);
            for (int i = 0; i < p.length; i += 3) {
                out.writeShort(p[i]);
                out.writeShort(p[i + 1]);
                out.writeShort(p[i + 2]);
                out.writeByte(0);
            }
        }
        out.writeShort(seqs.length);
        for (int[] s : seqs) {
            // s holds (part, duration) pairs, so s.length / 2 is the frame count; boss[5] = {1, 6,
            // 2, 1, 0, 6} is three frames.
            out.writeShort(s.length / 2);
            for (int i = 0; i < s.length; i += 2) {
                out.writeShort(s[i]);
                out.writeByte(0);
                // writeByte keeps only the low 8 bits of the duration; the longest used here is
                // 30.
                out.writeByte(s[i + 1]);
            }
            out.writeShort(0); // no images to preload
        }
        out.writeShort(0);
        return end();
    }

    // n sequences of one part: a rectangle with a body box (type 0) of the same size
    static byte[] plain(int n, int rgb, int w, int h, int x, int y) throws IOException {
        // The body box matches the drawn rectangle exactly, and every sequence shows part 0 for
        // one tick.
        return anim(new int[][] {cat(r(rgb, w, h, x, y), b(0, w, h, x, y))}, seqs(n, 0, 1));
    }

    /**
     * All records are built before the header is written, because pieces and texts keep growing as
     * records are made and the header must list the final tables.
     */
    static void sprites() throws IOException {
        // One slot per animation id, 0..70; the final fill loop guarantees none is null when
        // lengths are written.
        byte[][] rec = new byte[71][];
        final int WHITE = 0xFFFFFF, YELLOW = 0xF0E040;

        // 0 hero: feet anchor, 20x40 body, even sequences face left, odd face right
        int[] heroL = cat(r(0x3060E0, 20, 40, 0, -20), r(WHITE, 4, 4, -5, -32), b(0, 20, 40, 0, -20));
        int[] heroR = cat(r(0x3060E0, 20, 40, 0, -20), r(WHITE, 4, 4, 5, -32), b(0, 20, 40, 0, -20));
        int[] heroAtkL = cat(heroL, r(YELLOW, 12, 6, -14, -22), b(2, 12, 12, -14, -22));
        int[] heroAtkR = cat(heroR, r(YELLOW, 12, 6, 14, -22), b(2, 12, 12, 14, -22));
        int[][] heroSeqs = new int[60][];
        for (int s = 0; s < 60; s++) {
            boolean attack = s == 18 || s == 19 || (s >= 22 && s <= 27);
            // Durations default to 1 tick; sequence 5 lasts 2, 28 lasts 4 and 33 lasts 3.
            int dur = s >= 4 && s <= 9 ? 2 : s == 28 || s == 29 ? 4 : s == 30 || s == 31 ? 2
                    : s == 32 || s == 33 ? 3 : s == 38 || s == 39 ? 2 : 1;
            // Part is s % 2 for the facing side plus 2 for attack sequences: s = 23 is an attack
            // facing right, so part 3, heroAtkR.
            heroSeqs[s] = new int[] {s % 2 + (attack ? 2 : 0), dur};
        }
        rec[0] = anim(new int[][] {heroL, heroR, heroAtkL, heroAtkR}, heroSeqs);

        // 1..7 thrown weapons: damage box 2
        for (int i = 1; i <= 7; i++)
            rec[i] = anim(new int[][] {cat(r(YELLOW, 10, 10, 0, 0), b(2, 16, 16, 0, 0))}, seqs(4, 0, 1));

        // 8 enemy projectiles
        rec[8] = anim(new int[][] {cat(r(0xFF8040, 12, 6, 0, 0), b(2, 12, 6, 0, 0))}, seqs(6, 0, 1));

        // 9..18 enemies: 2/3 walk, 4/5 attack (box 2 on the second frame), 6/7 hurt, 8/9 death
        for (int i = 9; i <= 18; i++) {
            int[] eL = cat(r(0x30A040, 20, 36, 0, -18), r(WHITE, 4, 4, -5, -30), b(0, 20, 36, 0, -18));
            int[] eR = cat(r(0x30A040, 20, 36, 0, -18), r(WHITE, 4, 4, 5, -30), b(0, 20, 36, 0, -18));
            int[] aL = cat(eL, r(0xC0FF40, 14, 6, -17, -20), b(2, 24, 20, -20, -20));
            int[] aR = cat(eR, r(0xC0FF40, 14, 6, 17, -20), b(2, 24, 20, 20, -20));
            int[] hL = cat(r(0xC0C040, 20, 36, 0, -18), b(0, 20, 36, 0, -18));
            int[] dead = cat(r(0x205020, 20, 12, 0, -6), b(0, 20, 12, 0, -6));
            // 14 sequences per enemy; hurt and death ignore the side and use parts 4 and 5 for
            // both directions.
            int[][] s = new int[14][];
            for (int k = 0; k < 14; k++) {
                int side = k % 2;
                // Sequences 4, 5 and 10..13 have two frames, the walk part for 4 ticks then its
                // attack part for 3, so k = 11 is part 1 then part 3; 6/7 show part 4 for 3 ticks,
                // 8/9 part 5 for 8, the rest the walk part for 1.
                if (k == 4 || k == 5 || k >= 10) s[k] = new int[] {side, 4, 2 + side, 3};
                else if (k == 6 || k == 7) s[k] = new int[] {4, 3};
                else if (k == 8 || k == 9) s[k] = new int[] {5, 8};
                else s[k] = new int[] {side, 1};
            }
            rec[i] = anim(new int[][] {eL, eR, aL, aR, hL, dead}, s);
        }

        // 19, 20 background sprites (only drawn when sceneConfig[i][0] > -1, never here)
        rec[19] = anim(new int[][] {r(0x000000, 2, 2, 0, 0)}, seqs(1, 0, 1));
        // Both slots hold the same array, so identical bytes are written for each.
        rec[20] = rec[19];

        // 21 dialog banner: 9 challenge won, 10 time up / died
        int[] banner = r(0x302010, 240, 30, 0, 0);
        int[][] dlg = seqs(11, 0, 1);
        // Sequences 0..8 keep the bare banner; only 9 and 10 add text.
        dlg[9] = new int[] {1, 1};
        dlg[10] = new int[] {2, 1};
        rec[21] = anim(new int[][] {banner, cat(banner, t("STAGE CLEAR", WHITE, 0, 0)),
                cat(banner, t("TIME UP", WHITE, 0, 0))}, dlg);

        rec[22] = plain(1, 0x808080, 20, 20, 0, 0);

        // 23 pickups, sequence = item index (itemActionIds 14,15,16,17,20,21,22,19,23,25,24,18)
        int[] itemColors = {0xE04040, 0xFF0000, 0x4060E0, 0x0000FF, 0xC0C0C0, 0x40E0E0, 0xE040E0,
                0xFFD700, 0xFFA000, 0x80FF80, 0xA0A0FF, 0xE0C040};
        int[][] itemParts = new int[12][];
        int[][] itemSeqs = new int[12][];
        for (int i = 0; i < 12; i++) {
            // Part i and sequence i share the index, so sequence n draws pickup colour n, centred
            // 9 above the anchor.
            itemParts[i] = r(itemColors[i], 14, 14, 0, -9);
            itemSeqs[i] = new int[] {i, 1};
        }
        rec[23] = anim(itemParts, itemSeqs);

        // 24 shop sprite (MainCanvas.shopSprite, drawn at 0,0): seq 0 blank, seq 14 hint panel with box 4
        int[][] shop = seqs(15, 0, 1);
        // Only sequence 14 selects part 1; the others show part 0, a full-screen type 4 box
        // centred at (160,120) with nothing drawn.
        shop[14] = new int[] {1, 1};
        rec[24] = anim(new int[][] {b(4, 320, 240, 160, 120),
                cat(r(0x303060, 220, 20, 160, 190), b(4, 220, 20, 160, 190))}, shop);

        // props: centre anchor, box 0 covers the cell
        int[] box30 = b(0, 30, 30, 0, 0);
        for (int i : new int[] {25, 26, 27, 28, 29, 30, 31, 41}) {
            int[] closed = cat(r(0xA06020, 24, 20, 0, 5), box30);
            int[] open = cat(r(0x603010, 24, 8, 0, 11), r(0xA06020, 24, 4, 0, -2), box30);
            // Sequence 1 is the open chest that Prop.onHit switches to from 0; sequences 2 and 3
            // show it closed.
            rec[i] = anim(new int[][] {closed, open}, new int[][] {{0, 1}, {1, 1}, {0, 1}, {0, 1}});
        }
        rec[35] = anim(new int[][] {cat(r(0x00C0C0, 20, 28, 0, 1), r(WHITE, 10, 16, 0, 1), box30)}, seqs(4, 0, 1));
        // Besides its body box, the save point has a 10x10 type 4 box at its centre.
        rec[36] = anim(new int[][] {cat(r(0xE0C000, 14, 28, 0, 1), box30, b(4, 10, 10, 0, 0))}, seqs(4, 0, 1));
        // 37, 38 and 40 share one purple look with the cell-sized body box.
        for (int i : new int[] {37, 38, 40})
            rec[i] = anim(new int[][] {cat(r(0xC080FF, 20, 20, 0, 5), box30)}, seqs(4, 0, 1));

        rec[32] = plain(7, 0x808080, 20, 20, 0, 0);
        rec[33] = plain(6, 0x808080, 20, 20, 0, 0);
        rec[34] = plain(1, 0x808080, 30, 10, 0, 0);

        // 39 status marks drawn over the hero
        rec[39] = anim(new int[][] {r(WHITE, 8, 8, 0, -50)}, seqs(17, 0, 4));

        // A 20x40 body centred 20 above the anchor, so it stands on its feet like the hero, in two
        // sequences.
        rec[42] = plain(2, 0xE0A080, 20, 40, 0, -20);

        // 43..59 mechanisms (Actor2)
        for (int i = 43; i <= 59; i++) rec[i] = plain(20, 0x808080, 20, 20, 0, 0);
        // Replaces the loop's default record 44: sequence 1 holds part 1 for 6 ticks, sequence 2
        // shows part 2, drawn 4 high but keeping the 30x10 box.
        int[][] plat = seqs(20, 0, 1);
        plat[1] = new int[] {1, 6};
        plat[2] = new int[] {2, 1};
        rec[44] = anim(new int[][] {cat(r(0x909090, 30, 10, 0, 0), b(0, 30, 10, 0, 0)),
                cat(r(0x706050, 30, 10, 0, 0), b(0, 30, 10, 0, 0)),
                cat(r(0x404040, 30, 4, 0, 0), b(0, 30, 10, 0, 0))}, plat);
        // Replaces record 45 with a body box and a type 2 damage box, both centred 10 below the
        // anchor.
        rec[45] = anim(new int[][] {cat(r(0xD02020, 24, 10, 0, 10), b(0, 24, 10, 0, 10), b(2, 20, 10, 0, 10))},
                seqs(20, 0, 1));

        // 60 effects
        int[][] fx = new int[38][];
        // Part indices are positions in this list, so the numbered comments follow the add order;
        // 17 parts in all.
        List<int[]> fxParts = new ArrayList<>();
        fxParts.add(r(WHITE, 10, 10, 0, 0));                                        // 0 spark
        fxParts.add(r(0xFFFF80, 16, 16, 0, -9));                                    // 1 pickup
        fxParts.add(r(0xA0A0A0, 24, 24, 0, -18));                                   // 2 death puff
        fxParts.add(r(0x80FFFF, 24, 44, 0, -22));                                   // 3 teleport
        fxParts.add(r(0xFFE060, 30, 30, 0, 0));                                     // 4 save
        fxParts.add(t("LEVEL UP", YELLOW, 0, -50));                                 // 5 level up
        fxParts.add(r(0xFF8080, 20, 20, 0, -50));                                   // 6 bottle
        fxParts.add(cat(r(0x400000, 240, 40, 0, 0), t("GAME OVER", WHITE, 0, 0)));   // 7 game over
        fxParts.add(cat(r(0x000040, 200, 30, 0, 0), t("READY", WHITE, 0, 0)));       // 8 stage intro
        // Each step adds 0x300000 to 0x40C0FF, raising red from 0x40 to 0x70, 0xA0 and 0xD0.
        for (int k = 0; k < 4; k++) fxParts.add(r(0x40C0FF + k * 0x300000, 16, 16, 0, 0)); // 9..12 icons
        for (int k = 0; k < 4; k++)
            fxParts.add(cat(r(0x40C0FF + k * 0x300000, 16, 16, 0, 0), b(4, 16, 16, 0, 0))); // 13..16
        // All 38 sequences start as part 0 for 3 ticks before the overrides below.
        for (int s = 0; s < 38; s++) fx[s] = new int[] {0, 3};
        fx[5] = new int[] {1, 4};
        fx[6] = new int[] {2, 6};
        fx[7] = new int[] {3, 8};
        fx[8] = new int[] {4, 15};
        fx[10] = new int[] {5, 15};
        fx[12] = new int[] {6, 8};
        fx[13] = new int[] {7, 30};
        fx[37] = new int[] {8, 20};
        for (int k = 0; k < 4; k++) {
            // Each k fills 14 + k and four slots from 18 + 4k with icon k: for k = 2, sequences
            // 16, 26 and 28 show part 11, 27 has six one-tick frames of part 15, and 29 four of
            // part 11.
            fx[14 + k] = new int[] {9 + k, 1};
            fx[18 + 4 * k] = new int[] {9 + k, 1};
            // the item-get animation restores only the frame each tick, so its frames last one tick
            fx[19 + 4 * k] = new int[] {13 + k, 1, 13 + k, 1, 13 + k, 1, 13 + k, 1, 13 + k, 1, 13 + k, 1};
            fx[20 + 4 * k] = new int[] {9 + k, 1};
            fx[21 + 4 * k] = new int[] {9 + k, 1, 9 + k, 1, 9 + k, 1, 9 + k, 1};
        }
        rec[60] = anim(fxParts.toArray(new int[0][]), fx);

        rec[61] = plain(4, 0x8080FF, 20, 20, 0, -20);

        // 62 boss: 0 idle, 1 intro, 2 wait, 3/4 stomp, 5 fire wave (box 2), 6 rock (box 2), 8 dying, 9 dead
        int[] bossBody = cat(r(0xA030C0, 50, 60, 0, -15), b(0, 50, 60, 0, -15));
        int[] bossLit = cat(r(0xD070F0, 50, 60, 0, -15), b(0, 50, 60, 0, -15));
        // Parts: 0 body, 1 lit body, 2 and 3 lit body with a type 2 box to the left, low or high,
        // 4 dark body, 5 low remains.
        int[][] bossParts = {bossBody, bossLit,
                cat(bossLit, b(2, 10, 10, -35, 10)), cat(bossLit, b(2, 10, 10, -30, -45)),
                cat(r(0x502060, 50, 60, 0, -15), b(0, 50, 60, 0, -15)),
                cat(r(0x301030, 50, 20, 0, 5), b(0, 50, 20, 0, 5))};
        int[][] boss = seqs(20, 0, 1);
        boss[1] = new int[] {1, 12};
        boss[3] = new int[] {1, 8};
        boss[4] = new int[] {0, 6};
        // Sequences 5 and 6 run lit for 6 ticks, the damage frame for 1, then the plain body for
        // 6, so the type 2 box is present for one tick.
        boss[5] = new int[] {1, 6, 2, 1, 0, 6};
        boss[6] = new int[] {1, 6, 3, 1, 0, 6};
        boss[8] = new int[] {4, 12};
        boss[9] = new int[] {5, 1};
        rec[62] = anim(bossParts, boss);
        // 63..67 each get a single still body in every sequence.
        for (int i = 63; i <= 67; i++) rec[i] = anim(new int[][] {bossBody}, seqs(20, 0, 1));

        // 68 boss effects: 7 fire pillar (6 frames, frame 4 spawns the next), 9/11 rock, 12 impact
        int[][] bfx = seqs(35, 0, 2);
        // Six frames of part 1, one tick each.
        bfx[7] = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        bfx[9] = new int[] {2, 1};
        bfx[11] = new int[] {2, 1};
        // Four frames of part 3 at 2 ticks each, 8 ticks in all; part 3 carries no box.
        bfx[12] = new int[] {3, 2, 3, 2, 3, 2, 3, 2};
        bfx[6] = new int[] {0, 2, 0, 2};
        rec[68] = anim(new int[][] {cat(r(0xFF8000, 16, 16, 0, 0), b(2, 14, 14, 0, 0)),
                cat(r(0xFF6000, 20, 30, 0, -15), b(2, 16, 26, 0, -15)),
                cat(r(0x806040, 14, 14, 0, 0), b(2, 12, 12, 0, 0)),
                r(0x806040, 24, 8, 0, -4)}, bfx);

        // 69 text panel, placed at (160,120): seq 0 HUD band y 210..240 with its boxes,
        // 1..5 text panels, 6 save confirmation
        int[] hud = cat(r(0x202030, 320, 30, 0, 105),
                r(0x404040, 80, 6, -88, 96), r(0x404040, 80, 6, -88, 105), r(0x404040, 80, 4, -88, 113),
                b(4, 80, 6, -88, 96), b(4, 80, 6, -88, 105), b(4, 80, 4, -88, 113),  // HP, energy, EXP
                b(4, 36, 10, -24, 98), b(4, 36, 10, -24, 112),                        // money, level
                b(5, 24, 24, -146, 105), b(5, 24, 24, 146, 105),                      // soft-key buttons
                b(7, 20, 20, 12, 105), b(7, 20, 20, 36, 105), b(7, 20, 20, 60, 105), b(7, 20, 20, 84, 105));
        // Every panel part is centred 105 below the anchor; e.g. the HP box centred at (-88, 96)
        // lies at x 32..112, y 213..219 with the sprite at (160,120).
        int[][] panel = seqs(7, 1, 1);
        panel[0] = new int[] {0, 1};
        panel[6] = new int[] {2, 1};
        rec[69] = anim(new int[][] {hud, r(0x202040, 320, 30, 0, 105), r(0x402020, 320, 30, 0, 105)}, panel);

        rec[70] = plain(1, 0x808080, 20, 20, 0, 0);

        // Ensures no slot is null before the header loop reads every record's length.
        for (int i = 0; i < rec.length; i++) if (rec[i] == null) rec[i] = plain(1, 0x808080, 20, 20, 0, 0);

        begin();
        out.writeBoolean(true);  // hasKeys
        out.writeBoolean(false); // hasLabels
        out.writeBoolean(false); // hasAlpha
        out.writeBoolean(false); // splitFiles
        out.writeShort(0);       // no images
        // writeUTF stores each string as a 2-byte length followed by its modified UTF-8 bytes.
        out.writeShort(texts.size());
        for (String s : texts) out.writeUTF(s);
        out.writeShort(pieces.size());
        // Five shorts per piece, in interning order, which is the index anim wrote for each piece.
        for (int[] p : pieces) for (int v : p) out.writeShort(v);
        out.writeShort(rec.length);
        // Only lengths go into the header; the records follow in the same order in ks_all.bin, so
        // record n starts at the sum of the lengths before it, e.g. record 2 at len0 + len1.
        for (byte[] a : rec) out.writeInt(a.length);
        save("res/ks/ks.bin", end());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] a : rec) all.write(a);
        save("res/ks/ks_all.bin", all.toByteArray());
    }

    // ---------- maps: res/ks/map_<index>.bin, mapStyle_0.bin, mapImgsDic.bin, res/imgs/ ----------

    // layer3 style per collision value: 1 rock, 2 ground, 12/13 exit, 100 shop tile
    static final int[][] STYLE = {{1, 0x4A3020}, {2, 0x6B4A2A}, {12, 0x203070}, {13, 0x203070}, {100, 0xC07020}};

    // l1[col][row] collision values; ents rows = {col, row, type, b, c, d}
    static void map(int index, int[][] l1, int[][] ents) throws IOException {
        // Columns are the outer index, so l1.length is the width, and every column must have as
        // many rows as column 0.
        int cols = l1.length, rows = l1[0].length;
        begin();
        out.writeInt(0);
        out.writeShort(0);  // style 0
        out.writeShort(30);
        out.writeShort(30);
        out.writeShort(cols);
        out.writeShort(rows);
        out.writeByte(1 | 4 | 32);
        // Collision layer, one byte per cell, column by column; writeByte keeps the low 8 bits, so
        // 100 fits.
        for (int[] col : l1) for (int v : col) out.writeByte(v);
        for (int[] col : l1)
            for (int v : col) {
                int style = 0;
                // Style is the 1-based position of the value in STYLE and 0 when absent: 13 gives
                // 4, air gives 0; a repeated value would take its later entry because the loop
                // keeps the last match.
                for (int k = 0; k < STYLE.length; k++) if (STYLE[k][0] == v) style = k + 1;
                out.writeByte(style);
            }
        out.writeShort(ents.length);
        for (int[] e : ents) {
            // Each entity takes 11 bytes: column and row as bytes, type and three values as
            // shorts, then a zero byte.
            out.writeByte(e[0]);
            out.writeByte(e[1]);
            for (int k = 2; k < 6; k++) out.writeShort(e[k]);
            out.writeByte(0);
        }
        save("res/ks/map_" + index + ".bin", end());
    }

    // 7 rows: rows 0..4 air, row 5 ground (feet row), row 6 rock
    static int[][] ground(int cols) {
        // Unset cells stay 0, which has no STYLE entry and so gets style 0.
        int[][] l1 = new int[cols][7];
        for (int c = 0; c < cols; c++) {
            l1[c][5] = 2;
            l1[c][6] = 1;
        }
        return l1;
    }

    static void wall(int[][] l1, int col) {
        // Rows 0..5 become rock, overwriting the ground value in row 5; row 6 is already rock.
        for (int row = 0; row < 6; row++) l1[col][row] = 1;
    }

    static void maps() throws IOException {
        // One piece per STYLE entry in the same (type, colour high, colour low, w, h) form as
        // animation pieces plus a zero byte; entry k here is style k + 1 in map.
        begin();
        out.writeShort(STYLE.length);
        for (int[] s : STYLE) {
            out.writeShort(6666);
            out.writeShort(s[1] >> 16);
            out.writeShort(s[1] & 0xFFFF);
            out.writeShort(30);
            out.writeShort(30);
            out.writeByte(0);
        }
        save("res/ks/mapStyle_0.bin", end());

        begin();
        // The file lists twelve names only; the 30x30 images go to res/imgs.
        out.writeShort(12);
        for (int i = 0; i < 12; i++) {
            out.writeUTF("t" + i + ".png");
            BufferedImage img = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // Red rises by 10 per tile, from 0x40 for t0 to 0x40 + 110 = 0xAE for t11.
            g.setColor(new Color(0x40 + i * 10, 0x30, 0x20));
            g.fillRect(0, 0, 30, 30);
            g.dispose();
            png("res/imgs/t" + i + ".png", img);
        }
        save("res/ks/mapImgsDic.bin", end());

        // index 0, id 0: prologue, left wall, the new-game scan finds (1,5)
        int[][] m = ground(20);
        wall(m, 0);
        map(0, m, new int[0][]);

        // index 1, id 1: first scene
        m = ground(30);
        wall(m, 0);
        for (int c = 13; c < 16; c++) {  // a step, its top is the shop tile
            m[c][4] = 100;
            m[c][5] = 1;
        }
        // Columns 28 and 29, rows 0..4, take exit value 13 and so style 4.
        for (int c = 28; c < 30; c++) for (int row = 0; row < 5; row++) m[c][row] = 13;  // right exit
        map(1, m, new int[][] {
                {3, 4, 36, 0, 0, 0},   // save point
                {5, 5, 23, 0, 0, 0},   // item 0: small HP bottle (feet row: pickup clears its spawn record)
                {7, 4, 25, 0, 0, 0},   // chest
                {11, 3, 44, 0, 0, 0},  // crumbling platform
                {11, 4, 45, 0, 0, 0},  // spikes
                {17, 5, 15, 0, 0, 0},  // enemy (foeman 0)
                {21, 4, 35, 0, 0, 0}}); // teleporter

        // index 2, id 2: boss scene
        m = ground(20);
        // Exit value 12 on the two leftmost columns maps to style 3.
        for (int c = 0; c < 2; c++) for (int row = 0; row < 5; row++) m[c][row] = 12;  // left exit
        wall(m, 19);
        // The item index sits in the fifth value of an entity row, where scene 1's bottle has 0.
        map(2, m, new int[][] {{3, 5, 23, 0, 8, 0}, {15, 4, 62, 0, 0, 0}}); // item 8: a key

        // index 3, id 230: challenge arena
        m = ground(14);
        wall(m, 0);
        // Walls at both ends leave 12 open columns.
        wall(m, 13);
        map(3, m, new int[][] {{10, 4, 62, 0, 0, 0}});
    }

    // ---------- scripts: res/script/script.bin, te_all.bin ----------

    static final byte[][] TRIGGER_ARGS = {{0, 0}, {0}, {}, {0, 0}, {0}, {}, {0, 0}, {0, 0}, {0, 0, 0, 0}, {0}};
    /**
     * One type byte per argument, 1 for a UTF string and any other value for an int, as writeCond
     * reads them; a row's length is the key's arity.
     */
    static final byte[][] CONDITION_ARGS = {{0, 0}, {0, 0}, {0, 0}, {0}, {0, 0}, {0}, {0}, {0}, {0}};
    static final byte[][] COMMAND_ARGS = new byte[65][];
    static {
        // Commands start with no arguments; the pairs below set int-only arities, and keys 3, 4,
        // 58 and 60 get explicit rows with string positions, e.g. c(3, 0, text) matches {0, 1}.
        for (int i = 0; i < 65; i++) COMMAND_ARGS[i] = new byte[0];
        int[][] n = {{2, 1}, {5, 2}, {6, 2}, {7, 1}, {11, 2}, {12, 1}, {14, 3}, {17, 1}, {18, 2}, {22, 1}, {23, 1},
                {27, 2}, {28, 4}, {29, 5}, {30, 5}, {31, 2}, {32, 1}, {35, 1}, {36, 4}, {37, 5}, {44, 1}, {45, 1},
                {46, 1}, {48, 1}, {52, 1}, {54, 2}, {62, 1}};
        // New arrays are all zeros, so each argument of these keys is an int; key 29 takes five.
        for (int[] e : n) COMMAND_ARGS[e[0]] = new byte[e[1]];
        COMMAND_ARGS[3] = new byte[] {0, 1};
        COMMAND_ARGS[4] = new byte[] {1};
        COMMAND_ARGS[58] = new byte[] {1};
        COMMAND_ARGS[60] = new byte[] {0, 1, 0, 0};
    }

    static Object[] c(int key, Object... args) {
        // Key first, then the arguments as Objects; writeCond casts them to Integer or String by
        // the table, so a wrong type ends generation with ClassCastException.
        Object[] r = new Object[args.length + 1];
        r[0] = key;
        System.arraycopy(args, 0, r, 1, args.length);
        return r;
    }

    static void writeCond(DataOutputStream o, byte[][] table, Object[] cond) throws IOException {
        int key = (Integer) cond[0];
        byte[] types = table[key];
        // A count mismatch stops generation with the key in the message instead of writing a
        // misaligned record.
        if (types.length != cond.length - 1) throw new IllegalStateException("arity of " + key);
        o.writeShort(key);
        for (int i = 0; i < types.length; i++) {
            // Strings go out with writeUTF, ints as four bytes each.
            if (types[i] == 1) o.writeUTF((String) cond[i + 1]);
            else o.writeInt((Integer) cond[i + 1]);
        }
    }

    static void byteTable(byte[][] table) throws IOException {
        // Each row is written as its length then its raw type bytes, the same tables writeCond
        // checked against.
        out.writeShort(table.length);
        for (byte[] row : table) {
            out.writeShort(row.length);
            out.write(row);
        }
    }

    // a stage: its trigger, its conditions, and its rules; a rule = {conditions, commands}
    static Object[] stage(Object[] trigger, Object[][] conds, Object[][]... rules) {
        // Index 0 holds the trigger, 1 the stage conditions, 2 the rules; scripts reads them back
        // by these positions.
        return new Object[] {trigger, conds, rules};
    }

    static Object[][] rule(Object[][] conds, Object[]... commands) {
        // Conditions at 0 and commands at 1; the commands varargs arrive as one array.
        return new Object[][] {conds, commands};
    }

    /**
     * Shared empty list, written as a count of 0.
     */
    static final Object[][] NONE = new Object[0][];

    static void scripts() throws IOException {
        // The single string argument of command 58 in stage 3.
        String help = "游戏帮助\n\n4/6或方向键：行走\n2：跳跃，1/3：向左/向右跳\n8：下蹲，7/9：滑行\n"
                + "5或确定键：投掷武器\n*：旋转武器\n0：传送/存档\n#：区域地图\n"
                + "左软键：暂停\n右软键：商店";
        // The position here is the stage index shared by its header entry and its block in
        // te_all.bin.
        Object[][] stages = {
            // 0: prologue (scene id 0), once: letterbox, walk right, wait for the map's end, enter scene index 1
            stage(c(4, 0), new Object[][] {c(0, 0, 0)},
                rule(NONE, c(18, 0, 1), c(0), c(27, 0, 3), c(10), c(21), c(1), c(20))),
            // 1: entering scene id 1: open the save point; the first time, a text panel, the weapon spin and the slide
            stage(c(4, 1), NONE,
                rule(NONE, c(39)),
                rule(new Object[][] {c(0, 1, 0)},
                    c(3, 0, "暴风雨停了。\n按4、6键行走，按2键跳跃，按5键投掷武器。\n"
                        + "击打宝箱，捡起血瓶，在记录点或传送点按0键。"),
                    c(18, 1, 1), c(7, 0), c(7, 3))),
            // 2: entering scene id 2 while the boss lives: the boss starts fighting
            stage(c(4, 2), new Object[][] {c(4, 0, 0)},
                rule(NONE, c(27, 3, 1))),
            // 3: boss 62 beaten (story mode): text, item-get animation, first ability, help scroll
            stage(c(1, 0), new Object[][] {c(5, 0)},
                rule(NONE, c(3, 0, "守护者倒下了。你学会了新技能：高跳。"), c(31, 0, 26), c(7, 1), c(58, help))),
            // 4: first use of a teleporter
            stage(c(5), NONE,
                rule(NONE, c(3, 0, "这是传送点。再按0键传送到相连的地方。"))),
            // 5: the shop tile (100) on the step in scene id 1
            stage(c(6, 1, 100), NONE,
                rule(NONE, c(62, 0))),
        };

        // Each stage's rules become one block in te_all.bin; block sizes are kept so the header
        // can list them in the same order.
        ByteArrayOutputStream te = new ByteArrayOutputStream();
        int[] lengths = new int[stages.length];
        for (int i = 0; i < stages.length; i++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(block);
            // The cast relies on stage storing its rules varargs at index 2 as an Object[][][].
            Object[][][] rules = (Object[][][]) stages[i][2];
            o.writeShort(rules.length);
            for (Object[][] rl : rules) {
                Object[][] conds = (Object[][]) rl[0];
                o.writeShort(conds.length);
                for (Object[] cd : conds) writeCond(o, CONDITION_ARGS, cd);
                // rl[1] is the commands array from rule; each element is one c(...) array.
                o.writeShort(rl[1].length);
                for (Object cmd : rl[1]) writeCond(o, COMMAND_ARGS, (Object[]) cmd);
            }
            o.flush();
            // After flush, size() is the block's exact byte count; stage 5 gives 12 bytes: rule,
            // condition and command counts of 2 bytes each, key 62 as a short and its int.
            lengths[i] = block.size();
            te.write(block.toByteArray());
        }
        save("res/script/te_all.bin", te.toByteArray());

        begin();
        out.writeShort(2);  // script variables: 0 prologue done, 1 first-scene text shown
        // One int per variable, matching the count of 2 written above.
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);  // strings
        byteTable(TRIGGER_ARGS);
        byteTable(CONDITION_ARGS);
        byteTable(COMMAND_ARGS);
        out.writeShort(0);  // group table
        out.writeBoolean(false);
        out.writeShort(stages.length);
        for (Object[] s : stages) {
            // Each stage header: a true flag, a trigger count of 1, the trigger, then its
            // stage-level conditions; rules exist only in te_all.bin.
            out.writeBoolean(true);
            out.writeShort(1);
            writeCond(out, TRIGGER_ARGS, (Object[]) s[0]);
            Object[][] conds = (Object[][]) s[1];
            out.writeShort(conds.length);
            for (Object[] cd : conds) writeCond(out, CONDITION_ARGS, cd);
        }
        // Lengths follow all stage headers in stage order, so block i starts at the sum of lengths
        // 0..i-1; stage 5's 12-byte block ends the file.
        for (int len : lengths) out.writeInt(len);
        save("res/script/script.bin", end());
    }

    // ---------- UI images: res/ui/<n>.png ----------

    static void png(String path, BufferedImage img) throws IOException {
        // Encodes with ImageIO into memory, then saves like any other file, so parent folders are
        // created as well.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        save(path, o.toByteArray());
    }

    static BufferedImage flat(int w, int h, int rgb) {
        // ARGB keeps an alpha channel; new Color(rgb) is opaque, so the whole image is filled
        // solid.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    // glyphs "0".."9", then 10 '-', 11 '+', 12 ':' side by side; one row of glyphs per colour
    static BufferedImage digits(int gw, int gh, int... rgb) {
        String chars = "0123456789-+:";
        // One cell per glyph and one row per colour: digits(15, 20, two colours) makes a 195x40
        // image.
        BufferedImage img = new BufferedImage(gw * chars.length(), gh * rgb.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, gh + 2));
        for (int row = 0; row < rgb.length; row++) {
            g.setColor(new Color(rgb[row]));
            for (int i = 0; i < chars.length(); i++) {
                String s = chars.substring(i, i + 1);
                int w = g.getFontMetrics().stringWidth(s);
                // Each glyph is centred horizontally in its cell with the baseline one pixel above
                // the cell bottom, so row 1 of 20-high glyphs draws at y 39.
                g.drawString(s, i * gw + (gw - w) / 2, row * gh + gh - 1);
            }
        }
        g.dispose();
        return img;
    }

    static void uiImages() throws IOException {
        BufferedImage img = flat(30, 30, 0x181028);          // 2 map background
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x282040));
        // drawRect covers pixels 0..29, so the border sits on the outermost pixels of the 30x30
        // tile.
        g.drawRect(0, 0, 29, 29);
        g.dispose();
        png("res/ui/2.png", img);
        png("res/ui/3.png", flat(80, 6, 0xE03030));          // HP bar
        png("res/ui/4.png", flat(80, 6, 0x3060E0));          // energy bar
        png("res/ui/5.png", flat(80, 4, 0x40C040));          // EXP bar
        img = flat(185, 19, 0x202020);                       // 6 boss bar frame
        g = img.createGraphics();
        g.setColor(new Color(0xC0C0C0));
        // Outlines pixels 0..184 by 0..18, the full 185x19 image.
        g.drawRect(0, 0, 184, 18);
        g.dispose();
        png("res/ui/6.png", img);
        png("res/ui/7.png", flat(179, 10, 0xD02020));        // 7 boss HP
        png("res/ui/8.png", flat(20, 20, 0xA0A0FF));         // 8 particles, 5x5 cells
        png("res/ui/12.png", digits(6, 9, 0xFFFFFF));
        png("res/ui/13.png", digits(8, 10, 0xFFFF80));
        png("res/ui/14.png", digits(15, 20, 0xFF6040, 0xFFC040));  // damage; 2nd row while rising
        img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB); // 16 soft-key buttons, 2nd row: map open
        g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        String[] labels = {"M", "$", "M", "$"};
        for (int k = 0; k < 4; k++) {
            // 2x2 grid of 24-pixel buttons, e.g. k = 3 at (24, 24); the bottom row takes the
            // second colour.
            int x = k % 2 * 24, y = k / 2 * 24;
            g.setColor(new Color(k < 2 ? 0x506080 : 0x805060));
            g.fillRect(x, y, 24, 24);
            g.setColor(Color.WHITE);
            g.drawString(labels[k], x + 8, y + 17);
        }
        g.dispose();
        png("res/ui/16.png", img);
        img = new BufferedImage(88, 22, BufferedImage.TYPE_INT_ARGB); // 19 warp cursor, 4 frames
        g = img.createGraphics();
        for (int k = 0; k < 4; k++) {
            g.setColor(new Color(0xFF4040 + k * 0x3000));
            // Frame k sits at k * 23 and is inset by k, shrinking by 2k: k = 2 draws a 17-pixel
            // square at (46, 2).
            g.drawRect(k * 22 + k, k, 21 - 2 * k, 21 - 2 * k);
        }
        g.dispose();
        png("res/ui/19.png", img);
        img = flat(12, 12, 0x000000);                        // 20 destroyed mark
        g = img.createGraphics();
        g.setColor(Color.RED);
        g.drawLine(1, 1, 10, 10);
        g.drawLine(10, 1, 1, 10);
        g.dispose();
        png("res/ui/20.png", img);
        img = new BufferedImage(39, 50, BufferedImage.TYPE_INT_ARGB); // 21 "+time" labels
        g = img.createGraphics();
        g.setColor(new Color(0x80FF80));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        String[] times = {"+5s", "+20s", "+30s", "+60s", "+time"};
        // One 10-pixel line per label, baselines at 9, 19, up to 49 in the 50-high image.
        for (int k = 0; k < 5; k++) g.drawString(times[k], 1, k * 10 + 9);
        g.dispose();
        png("res/ui/21.png", img);
    }

    // ---------- sounds: res/sound/<track>.wav for sceneConfig[i][3] = 1, 2, 3 ----------

    static void sounds() throws IOException {
        // Three frequencies in Hz per track, chosen by track - 1.
        int[][] notes = {{220, 262, 330}, {330, 440, 554}, {196, 233, 196}};
        for (int track = 1; track <= 3; track++) {
            int rate = 8000;
            // 8000 samples per second for 2 seconds at 2 bytes each, 32000 bytes.
            byte[] pcm = new byte[rate * 2 * 2];  // 2 s, 16-bit mono; notes, then silence
            for (int n = 0; n < 3; n++)
                for (int i = 0; i < rate / 8; i++) {
                    // Linear fade from 1 to 0 over each note's rate / 8 = 1000 samples.
                    double env = 1.0 - (double) i / (rate / 8);
                    int v = (int) (3000 * env * Math.sin(2 * Math.PI * notes[track - 1][n] * i / rate));
                    // Notes start every rate / 6 = 1333 samples, so each 1000-sample note ends
                    // before the next; n = 2 starts at byte 2 * 2666 = 5332.
                    int p = (n * rate / 6 + i) * 2;
                    // Low byte first, matching the little-endian AudioFormat below.
                    pcm[p] = (byte) v;
                    pcm[p + 1] = (byte) (v >> 8);
                }
            AudioFormat f = new AudioFormat(rate, 16, 1, true, false);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The length is in frames, 2 bytes per mono 16-bit frame, so 16000 frames.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2),
                    AudioFileFormat.Type.WAVE, o);
            save("res/sound/" + track + ".wav", o.toByteArray());
        }
    }

    // ---------- more games: moregame/moregame.dat ----------

    static void moreGame() throws IOException {
        begin();
        // Entry count, then three UTF strings for each entry.
        out.writeByte(2);
        out.writeUTF("示例游戏一");
        out.writeUTF("1001");
        out.writeUTF("更多游戏页面的占位条目。按确定键打开下载链接。");
        out.writeUTF("示例游戏二");
        out.writeUTF("1002");
        out.writeUTF("第二个占位条目。按左右键翻页。");
        out.writeBoolean(false);
        save("moregame/moregame.dat", end());
    }
}
