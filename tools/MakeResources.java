/*
 * MakeResources: writes every resource file the game opens into src/main/resources, in the byte formats its
 * parsers read (SpriteFrames.loadFrames, GraphicalFont.loadFont, TextResources, DataLoader, LevelLoader,
 * SoundPlayer). The art is placeholder: each PNG is one flat colour, sized to what its sprite frames need.
 *
 * Run by hand from the repository root (not part of the build), then commit the output:
 *     java tools/MakeResources.java
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources");

    public static void main(String[] args) throws Exception {
        // Headless, so fonts and images can be drawn without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        texts();   // before fonts: the fonts cover every character the texts use
        fonts();
        packs();
        // Runs after packs(), whose save() calls png() to record each sheet's size; png() writes
        // nothing itself.
        writePngs();
        dataBin();
        graphs();
        sounds();
        System.out.println("resources written to " + OUT);
    }

    // ---------------------------------------------------------------- bytes (big-endian, like DataInputStream)

    static final class Bin extends ByteArrayOutputStream {
        /**
         * Writes only the low 8 bits, so b(240) and b(-16) give the same byte.
         */
        Bin b(int v) { write(v); return this; }
        /**
         * Big-endian: s(0x1234) writes 0x12, then 0x34.
         */
        Bin s(int v) { write(v >> 8); write(v); return this; }
        /**
         * Two shorts, high one first: i(0x01020304) writes 01 02 03 04.
         */
        Bin i(int v) { s(v >> 16); s(v); return this; }
        Bin utf(String t) {   // readUTF format: u16 length, then modified UTF-8
            ByteArrayOutputStream u = new ByteArrayOutputStream();
            for (char c : t.toCharArray()) {
                // Zero is excluded so it takes the two-byte form 0xC0 0x80; modified UTF-8 never
                // holds a zero byte.
                if (c >= 1 && c < 0x80) u.write(c);
                else if (c < 0x800) { u.write(0xC0 | c >> 6); u.write(0x80 | c & 0x3F); }
                else { u.write(0xE0 | c >> 12); u.write(0x80 | c >> 6 & 0x3F); u.write(0x80 | c & 0x3F); }
            }
            // The length counts bytes, not chars: "Grün" is 5. A string over 65535 bytes would not
            // fit the length.
            s(u.size()); write(u.toByteArray(), 0, u.size());
            return this;
        }
        Bin le(int v, int n) { for (int k = 0; k < n; k++) write(v >> 8 * k); return this; }   // for WAV only
        Bin ascii(String t) { for (char c : t.toCharArray()) write(c); return this; }
    }

    static void save(String name, byte[] data) throws Exception {
        // Names are resource paths with a leading "/", which is dropped here.
        Files.write(OUT.resolve(name.substring(1)), data);
    }

    // ---------------------------------------------------------------- flat PNGs

    static final Map<String, int[]> PNGS = new TreeMap<>();   // name -> {w, h, argb}; sizes merge to the max

    /**
     * The first call fixes the colour. Later calls for the same name only grow the size, as for
     * /cave.png, which two packs share.
     */
    static void png(String name, int w, int h, int argb) {
        int[] p = PNGS.get(name);
        if (p == null) PNGS.put(name, new int[] {w, h, argb});
        else { p[0] = Math.max(p[0], w); p[1] = Math.max(p[1], h); }
    }

    static void writePngs() throws Exception {
        // These two images belong to no pack, so their sizes are set here.
        png("/iplay.png", 120, 60, 0xFF2F6DB5);
        png("/splash.png", 200, 120, 0xFF3A7BD5);
        for (Map.Entry<String, int[]> e : PNGS.entrySet()) {
            int[] p = e.getValue();
            BufferedImage img = new BufferedImage(p[0], p[1], BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[p[0]];
            Arrays.fill(row, p[2]);
            for (int y = 0; y < p[1]; y++) img.setRGB(0, y, p[0], 1, row, 0, p[0]);
            ImageIO.write(img, "png", new File(OUT.toFile(), e.getKey().substring(1)));
        }
    }

    /** A mask's blue channel becomes the alpha of the image before it (SpriteFrames.applyMask). */
    static int mask(int alpha) { return 0xFF000000 | alpha * 0x010101; }

    // ---------------------------------------------------------------- sprite packs (.uspac)

    /** One sprite pack. Every field is written as a signed short (header 0xFFFF = type 3 for all). */
    static final class Pack {
        final String name;
        final String[] images;
        final int[] colors;   // per image slot; for a mask: mask(alpha)
        final List<int[]> sprites = new ArrayList<>();   // {slot, u, v, w, h}
        final List<int[]> frames = new ArrayList<>();   // {ox, oy, w, h, then sprite, dx, dy per reference}
        final List<int[]> seqs = new ArrayList<>();   // {frame, ms, frame, ms, ...}

        Pack(String name, String images, int... colors) {
            this.name = name; this.images = images.split(","); this.colors = colors;
        }
        /**
         * Identical sprites are shared, so equal-sized rects of one slot point at one sprite.
         * Markers are never shared, so each anchor keeps its own index.
         */
        int sprite(int slot, int w, int h) {
            int[] s = {slot, 0, 0, w, h};
            for (int k = 0; k < sprites.size(); k++) if (Arrays.equals(sprites.get(k), s)) return k;
            sprites.add(s);
            return sprites.size() - 1;
        }
        /** Anchor sprite: slot 255 is never drawn (render skips slots above 240); code reads its place and size. */
        int marker(int w, int h) { sprites.add(new int[] {255, 0, 0, w, h}); return sprites.size() - 1; }
        Pack frame(int ox, int oy, int w, int h, int... refs) {
            // Frame layout: origin, size, then sprite, dx and dy for each reference.
            int[] f = Arrays.copyOf(new int[] {ox, oy, w, h}, 4 + refs.length);
            System.arraycopy(refs, 0, f, 4, refs.length);
            frames.add(f);
            return this;
        }
        /** A frame drawn as one flat rectangle of image slot `slot`, placed by its origin. */
        Pack rect(int slot, int ox, int oy, int w, int h) { return frame(ox, oy, w, h, sprite(slot, w, h), ox, oy); }
        /**
         * Takes four values per frame: ox, oy, w, h.
         */
        Pack rects(int slot, int... v) { for (int k = 0; k < v.length; k += 4) rect(slot, v[k], v[k + 1], v[k + 2], v[k + 3]); return this; }
        Pack empty(int ox, int oy, int w, int h) { return frame(ox, oy, w, h); }
        Pack seq(int... items) { seqs.add(items); return this; }
        /** n one-item sequences, sequence k showing frame k (modulo the frame count). */
        Pack seqs(int n, int ms) { for (int k = 0; k < n; k++) seq(k % frames.size(), ms); return this; }

        void save() throws Exception {
            int refs = 0, items = 0;
            // Three ints per reference and two per sequence item.
            for (int[] f : frames) refs += (f.length - 4) / 3;
            for (int[] q : seqs) items += q.length / 2;
            Bin o = new Bin();
            // total shorts of the parsed table: 7 per frame, 2 per sequence, 5 per sprite, 4 per reference/item
            o.s(7 * frames.size() + 2 * seqs.size() + 5 * sprites.size() + 4 * refs + 4 * items).s(0xFFFF);
            o.s(sprites.size()).s(frames.size()).s(seqs.size());
            for (int[] s : sprites) {
                o.b(s[0]);
                // Below slot 240, u and v are two shorts. From 240 up they share one int, u in the
                // low half and v in the high half.
                if (s[0] < 240) o.s(s[1]).s(s[2]); else o.i(s[1] & 0xFFFF | s[2] << 16);
                o.s(s[3]).s(s[4]);
            }
            for (int[] f : frames) {
                // Per frame: reference count, origin, size and parent.
                o.s((f.length - 4) / 3).s(f[0]).s(f[1]).s(f[2]).s(f[3]).s(-1);   // parent -1: none
                // Per reference: sprite, dx, dy and a zero byte.
                for (int k = 4; k < f.length; k += 3) o.s(f[k]).s(f[k + 1]).s(f[k + 2]).b(0);
            }
            for (int[] q : seqs) {
                o.s(q.length / 2);
                // Per item: frame, time in ms and two zero bytes.
                for (int k = 0; k < q.length; k += 2) o.s(q[k]).s(q[k + 1]).b(0).b(0);
            }
            MakeResources.save(name, o.toByteArray());
            // each image is as large as the sprites cut from it; a mask as large as the image before it
            int[][] need = new int[images.length][2];
            // Markers (slot 255) size nothing; only slots that name an image do.
            for (int[] s : sprites) if (s[0] < images.length) {
                need[s[0]][0] = Math.max(need[s[0]][0], s[1] + s[3]);
                need[s[0]][1] = Math.max(need[s[0]][1], s[2] + s[4]);
            }
            for (int k = 0; k < images.length; k++) {
                // A mask takes the size of the image before it, so the two line up pixel for
                // pixel.
                if (images[k].contains("mask") && k > 0) need[k] = need[k - 1];
                // Every image is at least 8x8, including those no sprite cuts from.
                png(images[k], Math.max(need[k][0], 8), Math.max(need[k][1], 8), colors[k]);
            }
        }
    }

    static void packs() throws Exception {
        // menu skin: 0/3 left caps, 5/4 bar middles, 2/1 right caps (unfocused ones empty), 6/7 scroll arrows,
        // 10 header, 11 text row height (code-58 rows are half of it), 12-14 scroll track
        Pack m = new Pack("/menu.uspac", "/menu.png", 0xFF2F6DB5);
        // Frame order is the index the menu code uses, so inserting a frame shifts every later
        // one.
        m.empty(-4, 0, 4, 14).rect(0, 0, 0, 4, 14).empty(0, 0, 4, 14).rects(0, -4, 0, 4, 14, 0, 0, 8, 14).empty(0, 0, 8, 14)
         .rects(0, -8, 0, 16, 6, -8, -6, 16, 6).empty(0, 0, 8, 8).empty(0, 0, 8, 8).rect(0, -110, 0, 220, 26)
         .empty(0, 0, 8, 26).rects(0, -1, 0, 2, 8, -1, 0, 2, 4, -1, -4, 2, 4).empty(0, 0, 8, 8).save();
        new Pack("/menubg.uspac", "/menubackground.png", 0xFF1B2A41).rect(0, 0, 0, 240, 320).save();
        // nine-slice frames 0 TL, 1 BL, 2 TR, 3 BR, 4 top, 5 bottom, 6 left, 7 right, 8 middle
        new Pack("/box.uspac", "/box.png,/boxmask.png", 0xFF22324A, mask(0xE6)).rects(0, 0, 0, 4, 4, 0, -4, 4, 4,
            -4, 0, 4, 4, -4, -4, 4, 4, 0, 0, 8, 4, 0, -4, 8, 4, 0, 0, 4, 8, -4, 0, 4, 8, 0, 0, 8, 8).save();
        Pack rb = new Pack("/ribbon.uspac", "/ribbon.png", 0xFF8E3B46);   // frames 0/1: the creature guide's picture
        rb.rects(0, -20, -20, 40, 40, -12, -12, 24, 24);
        // Frames 2-15 are the ribbon bars. RulesTest expects 16 frames, each filled whole.
        for (int k = 2; k < 16; k++) rb.rect(0, -60, -8, 120, 16);
        rb.seqs(4, 200).save();
        new Pack("/loading.uspac", "/loading.png", 0xFFFFC83C).rects(0, 0, 0, 8, 8, 0, 0, 4, 8, 0, 0, 4, 8).save();

        // the 31 piece, object and backdrop sheets (BaseScreen.loadAssets): 16 centred frames, 14 sequences
        // (one per piece sub-state); frames 0 and 10-15 also serve as message-box pictures
        for (String e : ("borbred E03030 20,borbgreen 30C040 20,borbdarkgreen 1E6B2A 20,borbblue 3060E0 20,borbwhite F0F0F0 20,"
                + "borbgray 909090 20,borbfire FF8C1A 20,borbpink FF70C0 20,borbbrainy B080FF 20,borbwild FFE040 20,"
                + "bosssandy D8B070 40,bossgeneral 607030 40,bosscyberlump 70A0A0 40,bossempress A02060 40,lump 6B4F2F 20,"
                + "rubberlubber 20B0A0 20,chest A0701E 20,cavein:cave 4A3A2A 24,caveout:cave 4A3A2A 24,whirlpool:mask 40A0E0 26,"
                + "jellyfish:mask E080F0 22,woodencrate 8B5A2B 20,mine 7A3A8A 18,satellite C0C0D0 22,wormhole:mask 8040C0 26").split(",")) {
            String[] f = e.split(" "), n = (f[0] + ":").split(":");   // name[:image, or :mask for a masked image]
            // "cavein:cave" gives /cavein.uspac on /cave.png, and "jellyfish:mask" gives
            // /jellyfish.png plus /jellyfishmask.png.
            String image = n.length == 1 ? "/" + n[0] + ".png" : n[1].equals("mask") ? "/" + n[0] + ".png,/" + n[0] + "mask.png" : "/" + n[1] + ".png";
            // The mask colour is passed for every sheet; sheets with a single image never read it.
            Pack p = new Pack("/" + n[0] + ".uspac", image, 0xFF000000 | Integer.parseInt(f[1], 16), mask(0xA0));
            // bubbles in sub-states 2, 5, 6 (asleep, caged, frozen) are drawn smaller, 7-15 (power-ups) at half size
            for (int k = 0, z = Integer.parseInt(f[2]); k < 16; k++) {
                // For bubbles of size 20, sub-states 0, 1, 3 and 4 are 20 pixels, 2, 5 and 6 are
                // 14, and 7-15 are 10. Other sheets keep the full size in every frame.
                int w = !n[0].startsWith("borb") || k < 2 || k == 3 || k == 4 ? z : k < 7 ? z - 6 : z / 2;
                p.rect(0, -w / 2, -w / 2, w, w);
            }
            // Sequence k shows frame k for k from 0 to 13.
            p.seqs(14, 150).save();
        }
        // death sheets: sequence 0 plays once, growing
        burst("/pop.uspac", "/pop.png", 0xFFFFFFFF, 20);
        burst("/explosionland.uspac", "/explosionland.png,/explosionmask.png", 0xFFFFA040, 32);
        burst("/explosion.uspac", "/explosion.png,/explosionmask.png", 0xFFFFD060, 40);
        String[] bgs = {"bgland", "bgwater", "bgspace"};
        int[] bgColours = {0xFF2E3B1F, 0xFF0B2545, 0xFF101018};
        // Each backdrop is one full 240x320 frame with a single sequence.
        for (int k = 0; k < 3; k++) new Pack("/" + bgs[k] + ".uspac", "/" + bgs[k] + ".png", bgColours[k]).rect(0, 0, 0, 240, 320).seq(0, 1000).save();

        Pack r = new Pack("/reticule.uspac", "/reticule.png,/reticuleshadows.png", 0xFFFFFFFF, 0xFF404040);
        for (int k = 0; k < 16; k++) r.rect(0, -3, -3, 6, 6);
        r.sprite(1, 8, 8);
        r.save();
        // 0: danger line (modes 0 and 2), 1-12: limit cells of the mode-1 diamond (small marks)
        Pack dz = new Pack("/dangerzone.uspac", "/dangerzone.png,/dangerzonehexagon.png", 0xFFC03030, 0xFF803030);
        dz.rect(0, 0, 0, 248, 2);
        for (int k = 1; k <= 12; k++) dz.rect(1, -3, -3, 6, 6);
        dz.save();
        // ceiling: 0 fill tile drawn upwards from the bar, 1 the bar (its height is the header height)
        new Pack("/divebar.uspac", "/divebar.png", 0xFF5A4A3A).rects(0, -120, -17, 240, 17, -120, 0, 240, 8).save();
        new Pack("/borders.uspac", "/borders.png,/bordersmask.png", 0xFF8A7A5A, mask(0xFF))
            .rects(0, 0, 0, 4, 16, 0, 0, 16, 4, 0, 0, 4, 4, 0, 0, 4, 4).save();
        hud();
        // piece effects: 0 puff, 1 cage mark, 2 shroud (also the colour change)
        new Pack("/shroud.uspac", "/shroud.png", 0xFF505050).rects(0, -10, -10, 20, 20, -3, -13, 6, 6, -6, -6, 12, 12, -5, -5, 10, 10)
            .seq(0, 80, 3, 80, 0, 80).seq(1, 200).seq(2, 150).seq(3, 100).save();
        generic("/arrows.uspac", "/arrows.png", 0xFFE0E0E0, 16, 16, 16, 4);
        ballRolling();
        new Pack("/cannonreflection.uspac", "/cannonreflection.png", 0xFFF0F0FF)   // frames 1.. are markers
            .empty(0, 0, 1, 1).rects(0, -3, -27, 6, 6, -2, -17, 4, 4).save();
        Pack ch = new Pack("/characters.uspac", "/characters01.png,/characters02.png", 0xFF7FB3D5, 0xFFD5A57F);
        for (int k = 0; k < 16; k++) {   // 0/1 and 9/10 also flank the win / lose box: smaller
            // Frames 0, 1, 9 and 10 are 24 pixels and the rest 40. oy = -z stands each figure on
            // its origin. Frames 0-7 are cut from the first image and 8-15 from the second.
            int z = k == 0 || k == 1 || k == 9 || k == 10 ? 24 : 40;
            ch.rect(k < 8 ? 0 : 1, -z / 2, -z, z, z);
        }
        ch.seqs(4, 200).save();
        new Pack("/credits.uspac", "/credits.png", 0xFF3C5A3C).rects(0, -40, 0, 80, 8, -50, 0, 100, 170, -40, 0, 80, 8, -40, 0, 80, 8)
            .seqs(4, 200).save();
        // speech bubble: 2-5 tails, 6-9 corners, 10/11 top/bottom edge, 12/13 left/right edge, 14 middle
        new Pack("/bubble.uspac", "/bubble.png", 0xFF30405A).empty(0, 0, 8, 8).empty(0, 0, 8, 8)
            .rects(0, 0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 6, 6, -6, 0, 6, 6, 0, -6, 6, 6, -6, -6, 6, 6,
                0, 0, 8, 6, 0, -6, 8, 6, 0, 0, 6, 8, -6, 0, 6, 8, 0, 0, 8, 8).empty(0, 0, 8, 8).seqs(4, 200).save();
        // banner / win-lose transition: sequence 0 grows once; 3 shrinks
        new Pack("/effect.uspac", "/effect.png", 0xFFF0E6B4).rects(0, -20, -6, 40, 12, -50, -12, 100, 24, -80, -18, 160, 36,
            -100, -24, 200, 48).seq(0, 60, 1, 60, 2, 60, 3, 60).seq(3, 100).seq(2, 100).seq(3, 60, 2, 60, 1, 60, 0, 60).save();
        Pack pa = new Pack("/particles.uspac", "/particles.png", 0xFFFFFFC0);
        // Sizes cycle 2, 3, 4, 5, 6 across the 53 frames.
        for (int k = 0; k < 53; k++) { int s = 2 + k % 5; pa.rect(0, -s / 2, -s / 2, s, s); }
        pa.save();
        // touch: 3-6 map markers, 9-11 drag hints, 12/13 and 14/15 page buttons, 16 play button
        new Pack("/touch.uspac", "/toucharrows.png,/touch.png", 0xFFE0E0E0, 0xFF5080C0)
            .rects(1, -20, -20, 40, 40, -20, -20, 40, 40, -20, -20, 40, 40).rects(0, -6, -14, 12, 12, -6, 2, 12, 12,
                -5, -12, 10, 10, -5, 2, 10, 10).rects(1, -20, -20, 40, 40, -20, -20, 40, 40)
            .rects(0, -12, -12, 24, 24, -12, -12, 24, 24, -12, -12, 24, 24)
            .rects(1, -16, -16, 32, 32, -18, -18, 36, 36, -16, -16, 32, 32, -18, -18, 36, 36, -16, -16, 32, 32).seqs(4, 200).save();
        map();
    }

    static void generic(String name, String image, int color, int w, int h, int frames, int seqs) throws Exception {
        Pack p = new Pack(name, image, color);
        // All frames are the same centred w x h rect.
        for (int k = 0; k < frames; k++) p.rect(0, -w / 2, -h / 2, w, h);
        p.seqs(seqs, 200).save();
    }

    static void burst(String name, String images, int color, int s) throws Exception {
        Pack p = new Pack(name, images, color, mask(0xC0));
        // Four steps growing to full size: for s = 40 they are 22, 28, 34 and 40.
        for (int k = 0; k < 4; k++) { int z = s * (4 + k) / 7; p.rect(0, -z / 2, -z / 2, z, z); }
        // Sequence 1 holds the last, largest frame.
        p.seq(0, 60, 1, 60, 2, 60, 3, 60).seq(3, 60).save();
    }

    /** HUD: 0-5 cannon base (sequence 0), 6/7 panel (mode 2 / others) with the anchors the board looks up
     *  (frame 7: sprites 2/3 slots, 4 panel height, 5 counter, 7 score, 8 "+n", 10 next piece; frame 6:
     *  sprite 9 rows counter), 8-10 counter icons. */
    static void hud() throws Exception {
        Pack p = new Pack("/hud.uspac", "/hud.png", 0xFF2A2F3A);
        // Creation order fixes the sprite indices the board looks up: panel 0, icon 1, markers
        // 2-5, base 6, markers 7-10. The variable names match these indices.
        int panel = p.sprite(0, 240, 36), icon = p.sprite(0, 16, 16);
        int s2 = p.marker(16, 16), s3 = p.marker(16, 16), s4 = p.marker(240, 32), s5 = p.marker(16, 16);
        int base = p.sprite(0, 32, 12);
        int s7 = p.marker(16, 16), s8 = p.marker(16, 16), s9 = p.marker(16, 16), s10 = p.marker(16, 16);
        // Frames 0-5 are the same cannon base, played as sequence 0.
        for (int k = 0; k < 6; k++) p.frame(-16, -6, 32, 12, base, -16, -6);
        p.frame(-120, 0, 240, 36, panel, -120, 0, s9, 50, 18);
        p.frame(-120, 0, 240, 36, panel, -120, 0, s2, -100, 16, s3, 100, 16, s4, -120, 0, s5, 88, 18,
                s7, -80, 18, s8, 50, 18, s10, -40, 18);
        // Frame 8 is empty; frames 9 and 10 are the counter icons.
        p.empty(80, 10, 16, 16).frame(80, 10, 16, 16, icon, 80, 10).frame(80, 10, 16, 16, icon, 80, 10);
        p.seq(0, 80, 1, 80, 2, 80, 3, 80, 4, 80, 5, 80).save();
    }

    /** Falling pieces: frame cell*3+k holds marker sprite cell+21 (the disc size) and a highlight. */
    static void ballRolling() throws Exception {
        Pack p = new Pack("/ballrolling.uspac", "/ballrolling.png,/ballrollingmask.png", 0xFFFFFFFF, mask(0xC0));
        // The shine is sprite 0. The padding markers fill up to index 20, so the disc markers take
        // 21-27.
        int shine = p.sprite(0, 6, 6);
        while (p.sprites.size() < 21) p.marker(1, 1);
        // Seven disc sizes: 20, 22, ... 32.
        for (int c = 0; c < 7; c++) p.marker(20 + 2 * c, 20 + 2 * c);
        for (int f = 0; f < 21; f++) {
            // Three frames per disc size: frames 0-2 are 20 pixels and 18-20 are 32, each using
            // marker 21 + f/3.
            int s = 20 + 2 * (f / 3);
            p.frame(-s / 2, -s / 2, s, s, shine, -s / 2 + 3, -s / 2 + 3, 21 + f / 3, -s / 2, -s / 2);
        }
        p.save();
    }

    /** Map: frame 1 is the 720x320 map (three pages) then one button reference (sprite 3) per level; frames
     *  2+4*mode+k are the buttons (locked, played, selected, selected locked). Button 7 lies past x 240, which
     *  ends the intro reveal. */
    static void map() throws Exception {
        Pack p = new Pack("/map.uspac", "/mapicons.png,/map01.png,/map02.png,/map03.png",
                0xFFE8E8E8, 0xFF35603A, 0xFF3A5A70, 0xFF6A5A3A);
        // Sprites 0-2 are the button sizes, 3 the button anchor, and 4-6 the three pages.
        p.sprite(0, 10, 10); p.sprite(0, 14, 14); p.sprite(0, 20, 20);
        int button = p.marker(16, 16);
        int[] page = {p.sprite(1, 240, 320), p.sprite(2, 240, 320), p.sprite(3, 240, 320)};
        // scroll groups {first, end, anchor, view left}: the view centres on the anchor (middle column)
        int[][] groups = {{0, 7, 0, 0}, {7, 10, 7, 140}, {10, 17, 12, 200}, {17, 29, 17, 260}, {29, 33, 32, 420},
            {33, 45, 44, 480}};
        int[] xy = new int[90];
        for (int[] g : groups) {
            for (int i = g[0], slot = 0; i < g[1]; i++) {
                // Slot 2 belongs to the anchor, so the other buttons skip it.
                if (slot == 2) slot++;
                int k = i == g[2] ? 2 : slot++;
                // Columns are 48 apart from view left + 24, so slot 2 lands at +120, the middle of
                // a 240-wide view. Group {7, 10, 7, 140} puts button 7 at x 260.
                xy[2 * i] = g[3] + 24 + (k % 5) * 48;
                // Rows are 50 apart and odd slots sit 25 lower, so slot 1 of a group is at y 105.
                xy[2 * i + 1] = 80 + (k / 5) * 50 + (k % 2) * 25;
            }
        }
        // The three pages sit side by side at x 0, 240 and 480, making the 720-wide map.
        List<Integer> refs = new ArrayList<>(Arrays.asList(page[0], 0, 0, page[1], 240, 0, page[2], 480, 0));
        for (int i = 0; i < 45; i++) { refs.add(button); refs.add(xy[2 * i]); refs.add(xy[2 * i + 1]); }
        // Frame 0 is empty, so the map is frame 1.
        p.empty(0, 0, 8, 8);
        p.frame(0, 0, 720, 320, refs.stream().mapToInt(Integer::intValue).toArray());
        // Four button frames per mode for five modes give frames 2-21, at 2 + 4 * mode + k.
        for (int mode = 0; mode < 5; mode++) p.rects(0, -5, -5, 10, 10, -7, -7, 14, 14, -10, -10, 20, 20, -7, -7, 14, 14);
        p.save();
    }

    // ---------------------------------------------------------------- fonts

    static final TreeSet<Character> EXTRA_CHARS = new TreeSet<>();

    static void fonts() throws Exception {
        font("/menufont", Font.BOLD, 11, 0xFFFFFFFF);
        font("/DIGITS", Font.BOLD, 12, 0xFFFFE680);
        font("/skfont", Font.BOLD, 11, 0xFFFFFFFF);
        font("/smallfont", Font.PLAIN, 10, 0xFFFFFFFF);
    }

    /** Glyphs: printable ASCII, every other character the texts use, and the locked-level square. Drawn in a
     *  plain system font, left to right in one row; the .font lists them and their widths. */
    static void font(String path, int style, int size, int argb) throws Exception {
        // Glyph order is the same in the image and in the width list.
        StringBuilder chars = new StringBuilder();
        for (char c = '!'; c <= '~'; c++) chars.append(c);
        // EXTRA_CHARS is filled by texts(), which main runs first.
        for (char c : EXTRA_CHARS) chars.append(c);
        chars.append('\u25a0');
        Font f = new Font(Font.SANS_SERIF, style, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int height = fm.getAscent() + fm.getDescent(), total = 0;
        int[] widths = new int[chars.length()];
        // Each glyph is at least 1 pixel wide, so every glyph has a column of its own.
        for (int k = 0; k < widths.length; k++) total += widths[k] = Math.max(1, fm.charWidth(chars.charAt(k)));
        BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing is off, so each glyph pixel is either the font colour or clear.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(new java.awt.Color(argb, true));
        for (int k = 0, x = 0; k < widths.length; x += widths[k++]) {
            // The square is not taken from the font: it is a filled box, inset 1 pixel on each
            // side and half the height.
            if (chars.charAt(k) == '\u25a0') g.fillRect(x + 1, height / 4, widths[k] - 2, height / 2);
            else g.drawString(String.valueOf(chars.charAt(k)), x, fm.getAscent());
        }
        ImageIO.write(img, "png", new File(OUT.toFile(), path.substring(1) + ".png"));
        // Header as RulesTest reads it: 0, height, ascent, space width (at least 3), gap 1, then
        // the character list.
        Bin o = new Bin().b(0).b(height).b(fm.getAscent()).b(Math.max(3, fm.charWidth(' '))).b(1).utf(chars.toString());
        for (int w : widths) o.b(w);
        save(path + ".font", o.toByteArray());
    }

    // ---------------------------------------------------------------- languages and texts

    /** Global string number -> {English, German}. A string id is (table << 16) | number. */
    static final Map<Integer, String[]> T = new TreeMap<>();

    /**
     * Only the number is kept: 131200 & 0xFFFF is 128, the first string of table 2.
     */
    static void t(int id, String en, String de) { T.put(id & 0xFFFF, new String[] {en, de}); }

    static final int TABLE1 = 88, TABLE2 = 128;   // forced by the ids the code asks for (87 in table 0, 88 in 1)

    static void texts() throws Exception {
        strings();
        // The highest number, which sets the size of table 2.
        int last = T.keySet().stream().max(Integer::compare).get();
        // Characters past '~' are added to every font.
        for (String[] s : T.values()) for (String x : s) for (char c : x.toCharArray()) if (c > '~') EXTRA_CHARS.add(c);
        // The count 4 covers each language's name and code.
        save("/langs.utf8", new Bin().s(4).utf("English").utf("en").utf("Deutsch").utf("de").toByteArray());
        for (int lang = 0; lang < 2; lang++) {
            // Three tables holding 88, 40 and last + 1 - 128 strings.
            Bin o = new Bin().b(3).s(TABLE1).s(TABLE2 - TABLE1).s(last + 1 - TABLE2);
            // Unused numbers get empty strings, so every string stays at its own index.
            for (int id = 0; id <= last; id++) o.utf(T.containsKey(id) ? T.get(id)[lang] : "");
            save(lang == 0 ? "/text_en.utf8" : "/text_de.utf8", o.toByteArray());
        }
    }

    static final String[][] NAMES = {{"Red", "Rot"}, {"Green", "Grün"}, {"Dark green", "Dunkelgrün"}, {"Blue", "Blau"},
        {"White", "Weiß"}, {"Gray", "Grau"}, {"Fire", "Feuer"}, {"Pink", "Rosa"}, {"Brainy", "Schlaukopf"},
        {"Wild", "Joker"}, {"Sandy", "Sandy"}, {"General", "General"}, {"Cyberlump", "Cyberklumpen"},
        {"Empress", "Kaiserin"}, {"Lump", "Klumpen"}};

    /** The strings: "id|English|German" per line; id "+" is the previous id plus one, "~" is a line break.
     *  Ids 88-127 are table 1 (menus), 128 up table 2 (in game); $n is the n-th argument the code passes. */
    static final String STRINGS = """
0|Loading...|Lädt...
+|Press $5 to continue|Weiter mit $5
+|Yes|Ja
+|No|Nein
+|Options|Optionen
+|Help|Hilfe
+|Paused|Pause
+|OK|OK
+|Back|Zurück
+|Done|Fertig
+|Select|Wählen
+|Pause|Pause
+|Main menu|Hauptmenü
+|New adventure|Neues Abenteuer
+|Continue adventure|Abenteuer fortsetzen
+|Select level|Level wählen
+|Quit|Verlassen
+|Quick play|Schnelles Spiel
+|Creature guide|Kreaturen
+|High scores|Bestenliste
+|Skip|Überspringen
+|Sound: on|Ton: an
+|Sound: off|Ton: aus
+|Tips: on|Tipps: an
+|Tips: off|Tipps: aus
+|About|Info
+|More games|Mehr Spiele
+|Exit|Beenden
+|Classic|Klassisch
+|Rotating|Drehend
+|Rising rows|Neue Reihen
+|Tap to start|Tippen zum Starten
+|Resume|Weiterspielen
+|Restart level|Level neu starten
+|Quit to menu|Zum Hauptmenü
+|Aim: $4 and $6 or drag~Fire: $5 or tap the cannon~Lob (with boost): $2 and $8|Zielen: $4 und $6 oder ziehen~Schießen: $5 oder Kanone antippen~Bogen (mit Boost): $2 und $8
+|Power-ups|Extras
+|Board modes|Spielarten
53|Level $0|Level $0
63|The wild bubble matches every colour.|Die Jokerblase passt zu jeder Farbe.
+|Sandy hides in the sand. Hit her again and again.|Sandy versteckt sich im Sand. Triff sie immer wieder.
+|The General turns the board. Hit him to win.|Der General dreht das Feld. Triff ihn, um zu gewinnen.
+|Cyberlump is made of metal. It takes many hits.|Cyberklumpen ist aus Metall. Er braucht viele Treffer.
+|The Empress rules the last level.|Die Kaiserin herrscht im letzten Level.
+|A lump never pops, but it falls when nothing holds it.|Ein Klumpen platzt nie, fällt aber ohne Halt.
+|Bubbles cover the land. Clear every level on the map to set it free. Pick a level and press play.|Blasen bedecken das Land. Löse jedes Level der Karte, um es zu befreien. Wähle ein Level und spiele.
79|Meet Wild: it matches any colour.|Das ist Joker: passt zu jeder Farbe.
+|Meet Sandy, the first boss.|Das ist Sandy, der erste Boss.
+|Meet the General.|Das ist der General.
+|Meet Cyberlump.|Das ist Cyberklumpen.
+|Meet the Empress.|Das ist die Kaiserin.
+|Meet Lump: it never pops.|Das ist Klumpen: er platzt nie.
+|Tip|Tipp
+|Aim up and down to lob over pieces while the boost lasts.|Ziele nach oben und unten, um über Teile zu werfen, solange der Boost hält.
+|Lob shot|Bogenschuss
+|Turn sound on?|Ton einschalten?
+|Keep sound on?|Ton anlassen?
+|Start adventure|Abenteuer starten
+|Your name|Dein Name
+|Special pieces|Besondere Teile
+|No rotating level is unlocked yet.|Noch kein Drehlevel freigeschaltet.
+|Continue|Weiter
+|No rising-rows level is unlocked yet.|Noch kein Level mit neuen Reihen frei.
+|Not discovered yet.|Noch nicht entdeckt.
+|Language|Sprache
+|$0~Version $1~$2|$0~Version $1~$2
+|Saving is not available. Your progress will not be kept.|Speichern ist nicht möglich. Der Fortschritt geht verloren.
+|OK|OK
+|Cancel|Abbrechen
+|Use only letters, digits and _.|Nur Buchstaben, Ziffern und _ verwenden.
+|Start again? Your saved progress will be lost.|Neu beginnen? Dein Spielstand geht verloren.
+|Quit the game?|Spiel beenden?
+|Open the game catalogue?|Spielekatalog öffnen?
+|Aim guide: shows the path.~Lob: shoot over pieces.~Bomb: blows up its neighbours.~Colour changer: paints its neighbours.~Piercing: flies through pieces.~Swapper: trades places.~Wild: any colour.|Zielhilfe: zeigt die Bahn.~Bogen: über Teile schießen.~Bombe: sprengt die Nachbarn.~Farbwechsler: färbt die Nachbarn.~Durchschuss: fliegt durch Teile.~Tauscher: tauscht den Platz.~Joker: jede Farbe.
+|Classic: the ceiling comes down.~Rotating: the cluster turns.~Rising rows: new rows come in.~Bosses: hit the boss to win.|Klassisch: die Decke sinkt.~Drehend: der Haufen dreht sich.~Neue Reihen: Reihen kommen dazu.~Bosse: triff den Boss.
+|Lumps and stones never pop.~Rubber lubbers bounce shots.~Crates, chests and satellites break.~Mines take their neighbours.~Caves, whirlpools and wormholes send shots to their twin.|Klumpen und Steine platzen nie.~Gummis lassen Schüsse abprallen.~Kisten, Truhen und Satelliten brechen.~Minen reißen Nachbarn mit.~Höhlen, Strudel und Wurmlöcher leiten Schüsse weiter.
+|Open|Öffnen
+|Sound|Ton
+|Pop the bubbles!|Lass die Blasen platzen!
+|Notice|Hinweis
120|$0. $1  $2|$0. $1  $2
124|Crosshair: on|Fadenkreuz: an
+|Crosshair: off|Fadenkreuz: aus
131200|Get ready!|Mach dich bereit!
131204|Shoot bubbles at the board. Three or more of one colour pop.|Schieß Blasen auf das Feld. Drei oder mehr gleiche platzen.
+|The next shot flies through pieces and knocks them off.|Der nächste Schuss fliegt durch Teile und wirft sie herunter.
+|For three shots the whole path is shown.|Drei Schüsse lang siehst du die ganze Bahn.
+|The pieces around it take its colour.|Die Teile um ihn nehmen seine Farbe an.
+|It trades places with the piece it hits.|Er tauscht den Platz mit dem getroffenen Teil.
+|A wild bubble matches any colour.|Eine Jokerblase passt zu jeder Farbe.
+|Aim up and down to lob over pieces.|Ziele hoch und runter, um über Teile zu werfen.
+|It blows up the pieces around the spot where it lands.|Sie sprengt die Teile rund um ihr Ziel.
+|The cluster turns after each shot. Keep it inside the diamond.|Der Haufen dreht sich nach jedem Schuss. Halte ihn in der Raute.
+|Every third shot a new row comes in from the top.|Jeden dritten Schuss kommt oben eine neue Reihe.
+|Drop a marked piece to collect its power-up.|Lass ein markiertes Teil fallen, um sein Extra zu bekommen.
+|Pop the same colour next to a sleeping piece to wake it.|Lass daneben die gleiche Farbe platzen, um es zu wecken.
+|Pop the same colour next to a frozen piece to thaw it.|Lass daneben die gleiche Farbe platzen, um es aufzutauen.
+|Lumps never pop. Cut them loose and they fall.|Klumpen platzen nie. Löse sie, dann fallen sie.
+|Any pop next to a cage breaks it open.|Jedes Platzen daneben öffnet den Käfig.
+|Hit a chest twice to break it.|Triff eine Truhe zweimal, um sie zu öffnen.
+|A shot into one cave comes out of the other.|Ein Schuss in eine Höhle kommt aus der anderen.
+|A mine takes everything near it when it goes off.|Eine Mine reißt alles in der Nähe mit.
+|Crates block shots. Three hits break one.|Kisten halten Schüsse auf. Drei Treffer zerbrechen sie.
+|An open whirlpool sends your shot to its twin.|Ein offener Strudel schickt den Schuss zu seinem Zwilling.
+|Satellites block shots until you hit them twice.|Satelliten halten Schüsse auf, bis du sie zweimal triffst.
+|A wormhole sends your shot to its twin. It closes after a few uses.|Ein Wurmloch schickt den Schuss zu seinem Zwilling. Es schließt sich bald.
+|The board is clear, but Sandy is still here. Keep hitting her!|Das Feld ist leer, aber Sandy ist noch da. Triff sie weiter!
+|Only hits on the boss count now.|Jetzt zählen nur Treffer auf den Boss.
+|Cyberlump is tough. Hit it as often as you can.|Cyberklumpen ist zäh. Triff ihn so oft du kannst.
+|The board is clear, but the Empress fights on. Hit her!|Das Feld ist leer, aber die Kaiserin kämpft weiter. Triff sie!
+|The General turns the board. Hit him whenever you can.|Der General dreht das Feld. Triff ihn, wann immer du kannst.
+|Clear the board to win the level.|Leere das Feld, um das Level zu gewinnen.
+|Welcome|Willkommen
+|Piercing shot|Durchschuss
+|Aim guide|Zielhilfe
+|Colour changer|Farbwechsler
+|Swapper|Tauscher
+|Wild bubble|Jokerblase
+|Lob shot|Bogenschuss
+|Bomb|Bombe
+|Rotating board|Drehendes Feld
+|Rising rows|Neue Reihen
+|Power-up pieces|Extra-Teile
+|Sleeping pieces|Schlafende Teile
+|Frozen pieces|Gefrorene Teile
+|Lumps|Klumpen
+|Caged pieces|Käfige
+|Chests|Truhen
+|Caves|Höhlen
+|Mines|Minen
+|Crates|Kisten
+|Whirlpools|Strudel
+|Satellites|Satelliten
+|Wormholes|Wurmlöcher
+|Sandy|Sandy
+|Hit the boss|Triff den Boss
+|Cyberlump|Cyberklumpen
+|Empress|Kaiserin
+|General|General
+|Have fun|Viel Spaß
+|Bubbles have covered the land. Only your cannon can clear them. Pop groups of three or more to win each level.|Blasen haben das Land bedeckt. Nur deine Kanone kann sie entfernen. Lass drei oder mehr gleiche platzen.
+|Aim with the arrow keys or drag on the board.|Zielen mit den Pfeiltasten oder auf dem Feld ziehen.
+|Fire with 5, or tap the cannon.|Schießen mit 5 oder die Kanone antippen.
+|Three or more bubbles of one colour pop.|Drei oder mehr Blasen einer Farbe platzen.
+|Bubbles left hanging fall for bonus points.|Lose Blasen fallen und bringen Extrapunkte.
+|Watch the number next to the cannon.|Achte auf die Zahl neben der Kanone.
+|At zero the ceiling comes down.|Bei null sinkt die Decke.
+|Pop bubbles before they reach the line.|Lass Blasen platzen, bevor sie die Linie erreichen.
+|Some bubbles carry power-ups.|Manche Blasen tragen Extras.
+|Make them fall to collect them.|Lass sie fallen, um sie einzusammeln.
+|The power-up works on your next shots.|Das Extra wirkt bei den nächsten Schüssen.
+|The yellow bubble is wild.|Die gelbe Blase ist ein Joker.
+|It matches every colour.|Sie passt zu jeder Farbe.
+|Here new rows come in from the top.|Hier kommen oben neue Reihen dazu.
+|Clear all rows to win.|Leere alle Reihen, um zu gewinnen.
+|This board turns around its centre.|Dieses Feld dreht sich um seine Mitte.
+|Keep the pieces inside the diamond.|Halte die Teile in der Raute.
+|Sleeping bubbles do not pop.|Schlafende Blasen platzen nicht.
+|Pop the same colour next to them.|Lass daneben die gleiche Farbe platzen.
+|The colour changer paints its neighbours.|Der Farbwechsler färbt seine Nachbarn.
+|Rubber lubbers bounce your shots.|Gummis lassen Schüsse abprallen.
+|Use them to reach hidden spots.|Nutze sie für versteckte Stellen.
+|The lob lets you shoot over pieces.|Mit dem Bogen schießt du über Teile.
+|Here comes Sandy, the first boss!|Hier kommt Sandy, der erste Boss!
+|Hit her with your shots.|Triff sie mit deinen Schüssen.
+|Clearing the board is not enough.|Ein leeres Feld reicht nicht.
+|Caves are linked in pairs.|Höhlen sind paarweise verbunden.
+|A shot into one comes out of the other.|Ein Schuss in eine kommt aus der anderen.
+|Crates block the way.|Kisten versperren den Weg.
+|Three hits break a crate.|Drei Treffer zerbrechen eine Kiste.
+|Frozen bubbles do not pop.|Gefrorene Blasen platzen nicht.
+|Pop the same colour next to them.|Lass daneben die gleiche Farbe platzen.
+|Then they pop like any other.|Dann platzen sie wie alle anderen.
+|Plan your shots!|Plane deine Schüsse!
+|Whirlpools open and close.|Strudel öffnen und schließen sich.
+|An open one sends your shot to its twin.|Ein offener schickt den Schuss zum Zwilling.
+|Wait until it opens.|Warte, bis er offen ist.
+|Then shoot into it.|Dann schieß hinein.
+|Your shot comes out on the other side.|Der Schuss kommt auf der anderen Seite heraus.
+|Mines go off when you hit them.|Minen gehen hoch, wenn du sie triffst.
+|Everything close to a mine goes with it.|Alles in der Nähe geht mit.
+|Caged bubbles break free when a neighbour pops.|Käfige öffnen sich, wenn ein Nachbar platzt.
+|The swapper trades places with the piece it hits.|Der Tauscher tauscht mit dem getroffenen Teil.
+|The General is here!|Der General ist da!
+|He turns the board.|Er dreht das Feld.
+|Hit him again and again.|Triff ihn immer wieder.
+|A jellyfish sits on a bubble.|Eine Qualle sitzt auf einer Blase.
+|It moves when its bubble is touched.|Sie wandert, wenn ihre Blase berührt wird.
+|Pop the bubbles around it.|Lass die Blasen um sie platzen.
+|Satellites block shots. Hit them twice.|Satelliten halten Schüsse auf. Triff sie zweimal.
+|Wormholes are linked in pairs.|Wurmlöcher sind paarweise verbunden.
+|A shot into one comes out of the other.|Ein Schuss in eines kommt aus dem anderen.
+|They close after a few uses.|Nach ein paar Schüssen schließen sie sich.
+|Use them while you can.|Nutze sie, solange es geht.
+|Chests block the way.|Truhen versperren den Weg.
+|Two hits break a chest.|Zwei Treffer öffnen eine Truhe.
+|The breaking shot is used up.|Der letzte Schuss geht dabei verloren.
+|Cyberlump is tough. Hit it many times!|Cyberklumpen ist zäh. Triff ihn oft!
+|Grey stones never pop.|Graue Steine platzen nie.
+|Cut them loose so they fall.|Löse sie, damit sie fallen.
+|Jellyfish and caves together!|Quallen und Höhlen zusammen!
+|Think before you shoot.|Denk nach, bevor du schießt.
+|Almost there!|Fast geschafft!
+|Only the Empress is left after this.|Danach bleibt nur noch die Kaiserin.
+|The Empress rules the last level.|Die Kaiserin herrscht im letzten Level.
+|Hit her until she gives up.|Triff sie, bis sie aufgibt.
+|Good luck!|Viel Glück!
+|You set the land free! The bubbles are gone and everyone is home again. Thank you for playing!|Du hast das Land befreit! Die Blasen sind fort und alle sind wieder zu Hause. Danke fürs Spielen!
+|Results|Ergebnis
+|Score: $0|Punkte: $0
+|Obstacles hit: $0|Hindernisse getroffen: $0
+|Pieces woken: $0|Geweckte Teile: $0
+|Obstacles broken: $0|Hindernisse zerstört: $0
131343|Level complete!|Level geschafft!
+|No more room! Try again.|Kein Platz mehr! Versuch es nochmal.
131354|Restart this level?|Dieses Level neu starten?
+|Quit to the main menu?|Zurück zum Hauptmenü?
+|The game was interrupted.|Das Spiel wurde unterbrochen.
+|The level is ready.|Das Level ist bereit.
""";

    static void strings() {
        // id starts at -1, so a leading "+" would be number 0; any gap needs an explicit id.
        int id = -1;
        for (String line : STRINGS.split("\n")) {
            // Texts must not contain '|', since it separates the fields.
            String[] f = line.split("\\|");
            // An explicit id may carry table bits: 131200 stands for number 128.
            id = f[0].equals("+") ? id + 1 : Integer.parseInt(f[0]);
            t(id, f[1].replace('~', '\n'), f[2].replace('~', '\n'));
        }
        // Numbers 38-52, 54-62, 70-78 and 131345-131353 (273-281) are left free in STRINGS. t()
        // would replace any earlier entry with the same number.
        for (int k = 0; k < 15; k++) {   // creature guide names; colours also get a description and an intro
            t(38 + k, NAMES[k][0], NAMES[k][1]);
            if (k < 9) {
                t(54 + k, NAMES[k][0] + " bubbles pop in groups of three or more.", "Blasen in " + NAMES[k][1] + " platzen ab drei gleichen.");
                t(70 + k, "Meet " + NAMES[k][0] + ": three of a kind pop.", "Das ist " + NAMES[k][1] + ": drei gleiche platzen.");
                t(131345 + k, "Thank you, " + NAMES[k][0] + "!", "Danke, " + NAMES[k][1] + "!");   // finale captions
            }
        }
    }

    // ---------------------------------------------------------------- data.bin: types, levels, pieces

    /** Type table rows: 0 unused, 1 category (0 colour, 1 fixed obstacle in the grid, 2 object off the grid,
     *  3 boss/target, 5 overlay on the entry before it), 2 sheet, 3 death sheet, 4 limit (hits, open turns,
     *  boss hits), 5 closed turns, 6 blocks shots, 7 pair end (1/2), 8 counter (1 hits, 2 timed, 3 free
     *  portal), 9 at the limit (1 destroyed, 2 closes), 10 reach (10 px each: the counter, its collision radius;
     *  a boss's reaches over her whole board), 11 the breaking shot is used up. */
    static final int[][] TYPES = {
        {0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {1, 0, 1, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {2, 0, 2, 25, 0, 0, 0, 0, 0, 0, 1, 0},
        {3, 0, 3, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {4, 0, 4, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {5, 0, 5, 25, 0, 0, 0, 0, 0, 0, 1, 0},
        {6, 0, 6, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {7, 0, 7, 25, 0, 0, 0, 0, 0, 0, 1, 0}, {8, 0, 8, 25, 0, 0, 0, 0, 0, 0, 1, 0},
        {9, 0, 9, 25, 0, 0, 0, 0, 0, 0, 1, 0},   // 9 wild
        {10, 1, 14, 26, 0, 0, 0, 0, 0, 0, 1, 0},   // 10 lump
        {11, 1, 14, 26, 0, 0, 0, 0, 0, 0, 1, 0},   // 11 stone (also what pieces turn into when a level is lost)
        {12, 1, 15, 26, 0, 0, 1, 0, 0, 0, 2, 0},   // 12 rubber lubber: bounces shots
        {13, 3, 10, 27, 5, 0, 0, 0, 0, 0, 50, 0},   // 13-16 bosses Sandy, General, Cyberlump, Empress
        {14, 3, 11, 27, 4, 0, 0, 0, 0, 0, 50, 0}, {15, 3, 12, 27, 5, 0, 0, 0, 0, 0, 50, 0},
        {16, 3, 13, 27, 8, 0, 0, 0, 0, 0, 50, 0},
        {17, 2, 21, 26, 3, 0, 1, 0, 1, 1, 2, 0},   // 17 wooden crate
        {18, 2, 17, 26, 0, 0, 0, 1, 3, 0, 0, 0},   // 18/19 caves (a pair)
        {19, 2, 18, 26, 0, 0, 0, 2, 3, 0, 0, 0},
        {20, 2, 19, 26, 3, 2, 0, 1, 2, 2, 0, 0},   // 20/21 whirlpools: open 3 turns, closed 2
        {21, 2, 19, 26, 3, 2, 0, 2, 2, 2, 0, 0},
        {22, 2, 16, 26, 2, 0, 1, 0, 1, 1, 2, 1},   // 22 chest
        {23, 2, 22, 27, 1, 0, 1, 0, 1, 1, 2, 1},   // 23 mine
        {24, 2, 23, 27, 2, 0, 1, 0, 1, 1, 2, 0},   // 24 satellite
        {25, 2, 24, 27, 3, 0, 0, 1, 1, 1, 0, 0},   // 25/26 wormholes: closed after 3 passes
        {26, 2, 24, 27, 3, 0, 0, 2, 1, 1, 0, 0},
        {27, 5, 20, 26, 0, 0, 0, 0, 0, 0, 1, 0}};   // 27 jellyfish (sits on the piece before it)

    /**
     * A piece's type is the letter's index: 'r' is 0, '*' 9, 'L' 10, 'S' 11, 'U' 12. A letter not
     * listed gives -1.
     */
    static final String PIECES = "rgdbwyfpn*LSU";   // grid letters for types 0-12 ('.' = empty)

    /** One level: table B row {0, 0, mode, shots per ceiling drop, total rows (mode 2), backdrop, frame} and its
     *  piece entries {type, sub-state, col, row}. Sub-states: 2 sleeping, 5 caged, 6 frozen, 7 aim guide, 8 lob,
     *  9 bomb, 10 colour changer, 11 piercing, 12 swapper. Rows below 0 come in later (mode 2). */
    static final class Level {
        final int[] row;
        final List<int[]> pieces = new ArrayList<>();
        /**
         * Table B row: 0, 0, mode, bonus, rows, backdrop, 0.
         */
        Level(int mode, int bonus, int rows, int bg) { row = new int[] {0, 0, mode, bonus, rows, bg, 0}; }
        Level grid(int top, String... lines) {
            for (int r = 0; r < lines.length; r++)
                for (int c = 0; c < lines[r].length(); c++)
                    if (lines[r].charAt(c) != '.') pieces.add(new int[] {PIECES.indexOf(lines[r].charAt(c)), 0, c, top + r});
            return this;
        }
        int[] at(int c, int r) {
            for (int[] p : pieces) if (p[2] == c && p[3] == r) return p;
            // A wrong coordinate stops the tool instead of writing a bad level.
            throw new IllegalStateException("no piece at " + c + "," + r);
        }
        Level kind(int c, int r, int kind) { at(c, r)[1] = kind; return this; }
        Level set(int c, int r, char piece) { at(c, r)[0] = PIECES.indexOf(piece); return this; }
        Level add(int type, int c, int r) {
            // A cell holds one grid piece; overlays go through on().
            for (int[] p : pieces) if (p[2] == c && p[3] == r) throw new IllegalStateException("cell taken " + c + "," + r);
            pieces.add(new int[] {type, 0, c, r});
            return this;
        }
        /** Overlay (category 5): placed right after the piece it sits on. */
        Level on(int type, int c, int r) { pieces.add(pieces.indexOf(at(c, r)) + 1, new int[] {type, 0, c, r}); return this; }
    }

    /** Pairs of colours in stripes; odd rows are one cell shorter (they sit half a cell to the right). */
    static String[] stripes(String colours, int rows, int shift) {
        String[] out = new String[rows];
        for (int r = 0; r < rows; r++) {
            StringBuilder b = new StringBuilder();
            // Example with "rgb" and shift 0: row 0 is "rrggbbrrggb", row 1 "ggbbrrggbb".
            for (int c = 0; c < (r % 2 == 0 ? 11 : 10); c++) b.append(colours.charAt(((c + shift) / 2 + r + shift) % colours.length()));
            out[r] = b.toString();
        }
        return out;
    }

    static Level classic(int bonus, int bg, String colours, int rows, int shift) {
        return new Level(0, bonus, 0, bg).grid(0, stripes(colours, rows, shift));
    }

    /** Rising rows: `total` rows in all, total-15 of them waiting above (rows -1, -2, ...), 10 cells each. */
    static Level rising(int mode, int total, int bg, String colours, int visible, int shift) {
        Level l = new Level(mode, 0, total, bg);
        // shift + 1 keeps the waiting rows from repeating the visible ones. A total of 18 gives 3
        // waiting rows, at -1 to -3.
        String[] wait = stripes(colours, total - 15, shift + 1);
        for (int k = 0; k < wait.length; k++) l.grid(-1 - k, wait[k].substring(0, 10));
        return l.grid(0, stripes(colours, visible, shift));
    }

    /** Rotating board: a cluster around cell (5,5), the centre the board turns about. */
    static Level rotating(int mode, int bg, String colours, int shift) {
        Level l = new Level(mode, 5, 0, bg);
        int[][] span = {{4, 6}, {4, 7}, {3, 7}, {4, 7}, {4, 6}};   // all within 2 steps of (5,5)
        for (int r = 0; r < 5; r++)
            for (int c = span[r][0]; c <= span[r][1]; c++)
                l.pieces.add(new int[] {PIECES.indexOf(colours.charAt((c + r * 2 + shift) % colours.length())), 0, c, r + 3});
        return l;
    }

    static List<Level> levels() {
        List<Level> L = new ArrayList<>();
        L.add(classic(9, 28, "rgb", 4, 0));   // 0 intro
        L.add(classic(8, 28, "rbg", 5, 1));   // 1 aiming
        L.add(classic(5, 28, "rygb", 5, 0));   // 2 ceiling
        L.add(classic(6, 28, "bryg", 6, 1).kind(5, 5, 7));   // 3 aim guide
        L.add(classic(6, 28, "wrgb", 6, 0).kind(2, 5, 9).kind(7, 5, 7));   // 4 power-ups
        L.add(classic(6, 28, "prgb", 5, 1).set(3, 1, '*').set(4, 3, '*'));   // 5 wild
        L.add(rising(2, 18, 29, "rgby", 4, 0));   // 6 rising rows
        L.add(classic(6, 28, "rgwb", 5, 1).set(4, 0, 'L').set(6, 1, 'L').set(2, 2, 'L').set(6, 4, 'L'));   // 7 lumps
        L.add(rotating(1, 30, "rgb", 0));   // 8 rotating
        L.add(classic(6, 28, "frgby", 6, 0).kind(3, 1, 2).kind(6, 2, 2).kind(2, 3, 2).kind(5, 5, 10)); // 9 sleeping
        L.add(classic(6, 28, "rgbp", 6, 1).set(2, 0, 'U').set(8, 0, 'U').set(0, 2, 'U').set(10, 2, 'U')
            .kind(4, 5, 8));   // 10 lubbers, lob
        L.add(rising(2, 18, 29, "rgbyp", 4, 2).set(2, 3, '*').kind(4, 3, 9));   // 11
        L.add(rising(4, 17, 28, "rgb", 4, 1).kind(2, 2, 8).kind(7, 3, 8).kind(3, -2, 8));   // 12 Sandy (added below), lob
        L.add(classic(6, 28, "wrgb", 4, 0).add(18, 2, 9).add(19, 8, 9));   // 13 caves
        L.add(classic(6, 28, "rbgy", 5, 1).add(17, 3, 9).add(17, 7, 9));   // 14 crates
        L.add(rotating(1, 30, "wrbgy", 1).kind(4, 6, 11));   // 15 piercing
        L.add(classic(6, 28, "pfrgb", 6, 0).kind(2, 2, 6).kind(7, 3, 6).kind(4, 4, 6));   // 16 frozen
        L.add(classic(6, 29, "bwrg", 5, 1).add(20, 1, 10).add(21, 9, 10));   // 17 whirlpools
        L.add(classic(6, 28, "yrgb", 5, 0).add(23, 5, 9).add(23, 2, 8));   // 18 mines
        L.add(classic(6, 28, "nrgb", 6, 1).kind(3, 2, 5).kind(7, 3, 5).kind(5, 5, 12));   // 19 cages, swapper
        L.add(rising(2, 18, 29, "rgbyw", 4, 1).add(17, 5, 11));   // 20
        L.add(rotating(1, 30, "rgbw", 2).set(4, 3, 'L').set(6, 6, 'S'));   // 21
        L.add(classic(5, 28, "rgbyfp", 6, 0).set(1, 1, 'U').set(5, 2, 'L').set(8, 3, 'U')); // 22
        L.add(rotating(3, 30, "rgb", 0));   // 23 General (added below)
        L.add(rising(2, 18, 29, "rgbyf", 4, 0).kind(3, 2, 2).kind(7, 3, 2));   // 24
        L.add(classic(6, 29, "rgbw", 5, 1).on(27, 4, 2).on(27, 7, 4));   // 25 jellyfish
        L.add(classic(5, 28, "rdbyp", 5, 0).add(17, 2, 9).add(17, 8, 9).add(23, 5, 10));   // 26
        L.add(rotating(1, 30, "rgbyp", 3).kind(3, 5, 12).kind(6, 6, 10));   // 27
        L.add(classic(6, 30, "rgbw", 5, 0).add(24, 3, 9).add(24, 7, 9));   // 28 satellites
        L.add(classic(6, 30, "rgby", 5, 1).add(25, 1, 10).add(26, 9, 10));   // 29 wormholes
        L.add(classic(6, 28, "rgbp", 5, 0).add(22, 3, 9).add(22, 7, 9));   // 30 chests
        L.add(rising(2, 18, 29, "rgbwp", 4, 1).kind(2, 2, 6).kind(6, 3, 5));   // 31
        L.add(classic(5, 29, "rgbyf", 5, 0).add(20, 1, 10).add(21, 9, 10).add(23, 5, 9));   // 32
        L.add(rotating(1, 30, "rgbyf", 1).set(4, 4, '*').kind(5, 5, 9));   // 33
        L.add(classic(5, 28, "rgbywp", 6, 1).kind(1, 5, 7).kind(3, 5, 8).kind(5, 5, 9).kind(7, 5, 10)
            .kind(9, 5, 11).kind(4, 4, 12));   // 34 every power-up
        L.add(rotating(3, 30, "rgby", 2));   // 35 Cyberlump (added below)
        L.add(rising(2, 18, 29, "rgdywf", 4, 2).set(3, 1, 'L').set(7, 3, 'L'));   // 36
        L.add(classic(5, 28, "rdbyw", 6, 0).set(2, 1, 'S').set(6, 2, 'S').set(4, 4, 'S')); // 37 stones
        L.add(rotating(1, 30, "rgbywp", 0).kind(4, 7, 2).set(6, 4, 'S'));   // 38
        L.add(classic(5, 29, "rgbwf", 5, 1).on(27, 3, 3).add(18, 2, 9).add(19, 8, 9));   // 39
        L.add(rising(2, 18, 29, "rgdbywfp", 4, 0).kind(2, 3, 5).kind(8, 3, 6));   // 40
        L.add(classic(5, 30, "rgbywf", 5, 2).add(24, 5, 9).add(25, 1, 10).add(26, 9, 10)); // 41
        L.add(rotating(1, 30, "rgdbywf", 1).kind(4, 4, 6).set(7, 5, 'U'));   // 42
        L.add(classic(4, 28, "rgbywfpn", 6, 0).set(0, 2, 'U').kind(3, 3, 2).kind(6, 4, 5).kind(8, 5, 9)
            .add(17, 2, 9).add(23, 8, 9));   // 43 everything
        L.add(rising(4, 17, 30, "rgbyw", 4, 1));   // 44 Empress (added below)
        // Sandy replaces the piece at (5,1).
        bossAt(L.get(12), 13, 5, 1);
        // Sandy's two parts on her left: once she is awake each puts lob power-ups into the cell below and to its
        // right (state 8), the two columns her own column drops leave alone. Their entries come after hers, as a
        // lob lands on the first boss piece in reach, and that must be Sandy.
        Level sandy = L.get(12);
        for (int c = 3; c <= 4; c++) {
            // The colour pieces at (3,1) and (4,1) are removed and added again as parts, so their
            // entries end up after Sandy's.
            sandy.pieces.remove(sandy.at(c, 1));
            sandy.add(13, c, 1).kind(c, 1, 8);
        }
        // the rotating boss levels: the boss fills the centre and the ring around it, which stay put while the
        // pieces around them turn (anything else in the ring would be turned onto a boss cell)
        int[][] ring = {{4, 5}, {5, 4}, {6, 4}, {6, 5}, {6, 6}, {5, 6}};
        // General: 3 targets (3 x 2 hits), 9 is spent; Cyberlump: 2 takes hits, 6-12 show them. No cell outside the
        // ring touches two pieces that take hits, so no shot counts twice (the hits must come down to 0 exactly).
        int[] general = {5, 9, 9, 9, 7, 3}, cyberlump = {2, 6, 2, 6, 2, 6};
        // The centre is placed first, as mode 1 needs (5,5) filled.
        bossAt(L.get(23), 14, 5, 5);
        bossAt(L.get(35), 15, 5, 5);   // the centre acts (state 0)
        for (int k = 0; k < 6; k++) {
            // bossAt needs a piece already in the cell; the rotating span covers all six ring
            // cells.
            bossAt(L.get(23), 14, ring[k][0], ring[k][1]);
            L.get(23).kind(ring[k][0], ring[k][1], general[k]);
            bossAt(L.get(35), 15, ring[k][0], ring[k][1]);
            L.get(35).kind(ring[k][0], ring[k][1], cyberlump[k]);
        }
        for (int l : new int[] {23, 35}) {
            // Rows 6 and 7 lose their ordinary pieces; boss pieces (type 13 and up) in the ring
            // stay.
            L.get(l).pieces.removeIf(p -> p[0] < 13 && p[3] > 5);   // open to the cannon from below
            // row[3] is the shots-per-drop column.
            L.get(l).row[3] = 16;   // shots before the limit closes in
        }
        bossAt(L.get(44), 16, 5, 1);
        return L;
    }

    /** A boss takes the place of the piece at (c, r) (mode 1 needs the centre cell (5,5) filled). */
    static void bossAt(Level l, int type, int c, int r) { l.at(c, r)[0] = type; }

    static void dataBin() throws Exception {
        List<Level> levels = levels();
        // The type table is 2 + 28 * 12 = 338 bytes and table B is 2 + 45 * 7 = 317.
        Bin a = table(TYPES), b = table(levels.stream().map(l -> l.row).toArray(int[][]::new));
        // header: unused, then the read counts (a short or a byte each) before table B and the level tables
        int idle = 3 + a.size(), frameData = idle + b.size();
        Bin o = new Bin().s(0).s(idle).s(frameData);
        o.write(a.toByteArray(), 0, a.size());
        o.write(b.toByteArray(), 0, b.size());
        // Piece tables follow in level order, with no index of their own.
        for (Level l : levels) { Bin p = table(l.pieces.toArray(new int[0][])); o.write(p.toByteArray(), 0, p.size()); }
        save("/data.bin", o.toByteArray());
    }

    /** s8 rows-127, s8 columns, then the cells as signed bytes. */
    static Bin table(int[][] rows) {
        // The row count is stored minus 127: 28 rows give -99 and 45 give -82. Every value must
        // fit a signed byte, and every row must be as long as the first.
        Bin o = new Bin().b(rows.length - 127).b(rows[0].length);
        for (int[] r : rows) for (int v : r) o.b(v);
        return o;
    }

    // ---------------------------------------------------------------- UI graphs (.twe)

    /** A node of a screen's short array (LevelLoader.loadLevels). type: 1 pad, 2 container, 3 text, 4 image. */
    static final class Node {
        int type, code, flags, tag, lc, lt, rc, rt, text, tflags = 3, mode, anchor = 3, size, at = -1, offset;
        Node[] kids = {};
        Node keys(int lc, int lt, int rc, int rt) { this.lc = lc; this.lt = lt; this.rc = rc; this.rt = rt; return this; }
        Node at(int offset) { at = offset; return this; }
        Node tag(int tag) { this.tag = tag; return this; }
        /**
         * Length in offset units. Worked: a menu root (32), image (27), content box (32) and title
         * (30) put the list at 121.
         */
        int length() { return type == 1 ? size : type == 2 ? 30 + kids.length : type == 3 ? 30 : 27; }
    }

    static Node node(int type, int code, int flags) { Node n = new Node(); n.type = type; n.code = code; n.flags = flags; return n; }
    static Node box(int code, int flags, int mode, Node... kids) { Node n = node(2, code, flags); n.mode = mode; n.kids = kids; return n; }
    static Node text(int code, int flags, int text, int tflags) { Node n = node(3, code, flags); n.text = text; n.tflags = tflags; return n; }
    /** Focusable item (visible, enabled, focusable); activating it loads `tag`, or runs its code for tag -1. */
    static Node item(int code, int text, int tag) { return text(code, 11, text, 3).tag(tag); }
    /** Item whose code is handled on the left soft key (handleMenuOp). */
    static Node action(int code, int text, int key) { return item(code, text, -1).keys(-1, key, 0, 0); }
    static Node label(int code, int text) { return text(code, 1, text, 3); }
    /** Message text: code 94 draws it in a box frame with rows of the font's height. */
    static Node note(int text) { return label(94, text); }
    static Node image(int code, int anchor) { Node n = node(4, code, 1); n.anchor = anchor; return n; }

    /** The standard screen: the rendered menu background under a title row and a list. The list's left soft
     *  key selects (-2), its right one loads `back`. Offsets: list at 121, its items from 151 + count. */
    static Node[] menu(int title, int back, Node... items) {
        // The left key selects (-2) with text 10. The right key loads back with text 27 when back
        // is 18, text 8 otherwise, and no text without a back screen.
        Node list = box(29, 0x43, 2, items).keys(-2, 10, back, back == 0 ? 0 : back == 18 ? 27 : 8);
        Node content = box(29, 0x23, 3, text(29, 1, title, 0x83), list);
        Node root = box(29, 3, 1, image(0, 20), content);
        // Nodes are listed in tree pre-order, which is what fixes offset 121 and the items at 151
        // + count.
        List<Node> all = new ArrayList<>(Arrays.asList(root, root.kids[0], content, content.kids[0], list));
        all.addAll(Arrays.asList(items));
        return all.toArray(new Node[0]);
    }

    static Node[] concat(Node[] a, Node[] b) {
        Node[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] screen(int id, Node... order) {
        List<Node> placed = new ArrayList<>();
        int offset = 0;
        for (Node n : order) {
            // A fixed offset further on is reached with a pad node; pads under 25 are refused.
            if (n.at > offset) {   // unreferenced pad node up to a fixed offset
                Node pad = node(1, 29, 0);
                pad.size = n.at - offset;
                if (pad.size < 25) throw new IllegalStateException("pad too small in screen " + id);
                placed.add(pad);
                offset = n.at;
            }
            // A fixed offset that is already passed cannot be met, so the tool stops.
            if (n.at >= 0 && n.at != offset) throw new IllegalStateException("node " + n.at + " misplaced in screen " + id);
            n.offset = offset;
            placed.add(n);
            offset += n.length();
        }
        // Header: screen id and total length.
        Bin o = new Bin().s(id).s(offset);
        for (Node n : placed) {
            o.s(n.type).s(n.code).b(n.flags).b(n.tag).b(n.lc);
            // The target int is written only for key codes other than 0 and -3; the same holds for
            // the right key.
            if (n.lc != 0 && n.lc != -3) o.i(n.lt);
            o.b(n.rc);
            if (n.rc != 0 && n.rc != -3) o.i(n.rt);
            if (n.type == 1) o.s(n.size);
            // Children are stored by offset, so each child must also be placed in the screen.
            if (n.type == 2) { o.b(n.mode).b(n.kids.length); for (Node k : n.kids) o.s(k.offset); }
            if (n.type == 3) o.i(n.text).s(n.tflags);
            if (n.type == 4) o.b(n.anchor).b(0);
        }
        for (Node n : placed) if (n.type == 2) for (Node k : n.kids) if (!placed.contains(k)) throw new IllegalStateException("orphan in " + id);
        return o.toByteArray();
    }

    static final int T1 = 1 << 16, T2 = 2 << 16;   // table bits of a string id

    static void graphs() throws Exception {
        Map<Integer, byte[]> main = new LinkedHashMap<>();
        // 1 sound prompt: focus goes to 184 (on) or 214 (off); code 8 sets the sound and closes the screen
        main.put(1, screen(1, menu(T1 | 110, 0, label(9, T1 | 88), item(8, 2, -1).at(184), item(8, 3, -1).at(214))));
        // 2 interruption: code 15 gets the id of the interrupted screen as its tag
        main.put(2, screen(2, menu(6, 0, item(15, 1, 0))));
        // 3 splash: the root (code 16, per-tick) blinks node 90 and selects it after 10 s; node 63 is the splash
        Node splash = image(18, 3).at(63), tap = text(29, 11, 31, 33).tag(4).at(90);
        Node bg = image(0, 20), line = text(29, 1, T1 | 111, 17);
        // A box of four children comes first. splash reaches 63 after a 29-unit pad (34 + 29), and
        // tap follows at 90.
        main.put(3, screen(3, box(16, 7, 1, bg, line, splash, tap), splash, tap, line, bg));
        main.put(4, screen(4, menu(12, 18, item(25, 13, -1), item(27, 13, -1), item(24, 14, -1), item(29, 15, 11),
                item(29, 17, 5), item(29, 18, 12), item(67, 19, 14), item(29, 4, 10), item(29, 5, 15), item(30, 26, 17),
                item(29, 27, 18))));
        main.put(5, screen(5, menu(17, 4, item(38, 28, -1), item(39, 29, -1), item(40, 30, -1), item(19, 1, -1))));
        main.put(6, screen(6, menu(17, 5, note(T1 | 93), item(29, 7, 5))));
        main.put(7, screen(7, menu(17, 5, note(T1 | 95), item(29, 7, 5))));
        main.put(8, screen(8, menu(36, 15, note(T1 | 106), item(29, 8, 15))));
        // 9 creature page: name (55), picture (57), "not discovered" (-4), description (58)
        main.put(9, screen(9, menu(18, 12, label(55, 38), image(57, 3), label(-4, T1 | 96), label(58, 54),
                item(29, 8, 12))));
        main.put(10, screen(10, menu(4, 4, item(64, 21, -1), item(65, 23, -1), item(66, T1 | 124, -1),
                item(63, T1 | 97, -1), item(29, 8, 4))));
        Node[] levels = new Node[45];
        // One item per level: 45, as levels() builds.
        for (int k = 0; k < 45; k++) levels[k] = item(1, 53, -1);
        main.put(11, screen(11, menu(15, 4, levels)));
        Node[] guide = new Node[15];
        // Names 38-52, as strings() fills them.
        for (int k = 0; k < 15; k++) guide[k] = item(2, 38 + k, -1);
        main.put(12, screen(12, menu(18, 4, guide)));
        main.put(13, screen(13, menu(37, 15, note(T1 | 107), item(29, 8, 15))));
        Node[] scores = new Node[11];
        for (int k = 0; k < 10; k++) scores[k] = label(3, T1 | 120);
        scores[10] = item(29, 8, 4);
        Node table = box(29, 3, 2, Arrays.copyOf(scores, 10));
        // The table's ten labels are listed after the back item, so their data follows it.
        main.put(14, screen(14, concat(menu(19, 4, table, scores[10]), Arrays.copyOf(scores, 10))));
        main.put(15, screen(15, menu(5, 4, label(98, 35), item(29, 36, 8), item(29, 37, 13), item(29, T1 | 92, 19),
                item(29, 25, 16), item(29, 8, 4))));
        main.put(16, screen(16, menu(25, 15, label(102, T1 | 98), item(29, 8, 15))));
        main.put(17, screen(17, menu(26, 4, note(T1 | 105), action(73, T1 | 109, T1 | 109), item(29, 8, 4))));
        main.put(18, screen(18, menu(27, 4, note(T1 | 104), action(106, 2, 2), item(29, 3, 4))));
        main.put(19, screen(19, menu(T1 | 92, 15, note(T1 | 108), item(29, 8, 15))));
        main.put(20, screen(20, menu(13, 4, note(T1 | 103), action(109, 2, 2), item(29, 3, 4))));
        // 21 name entry: 153 the name field (code 114), 183 start (shown once a name is set)
        main.put(21, screen(21, menu(13, 4, item(114, T1 | 91, -1).at(153), item(115, T1 | 90, -1).at(183))));
        main.put(22, screen(22, menu(T1 | 91, 0, note(T1 | 102), item(119, 7, -1))));
        main.put(23, screen(23, menu(T1 | 112, 0, note(T1 | 99), item(122, T1 | 94, -1))));
        // Main screens start at id 1 and pause screens at 24; screens are added in id order.
        graph("/MainMenuGraph.twe", 1, main);

        Map<Integer, byte[]> pause = new LinkedHashMap<>();
        pause.put(24, screen(24, menu(6, 0, item(128, 32, -1), item(29, 33, 26), item(29, 34, 27), item(29, 4, 25),
                item(29, 5, 28))));
        pause.put(25, screen(25, menu(4, 24, item(130, 21, -1), item(131, 23, -1), item(29, 8, 24))));
        pause.put(26, screen(26, menu(33, 24, note(131354), action(137, 2, 2), item(29, 3, 24))));
        pause.put(27, screen(27, menu(34, 24, note(131355), action(141, 2, 2), item(29, 3, 24))));
        pause.put(28, screen(28, menu(5, 24, label(158, 35), item(29, 8, 24))));
        pause.put(29, screen(29, menu(6, 0, note(131356), item(163, 1, -1))));
        pause.put(30, screen(30, menu(6, 0, note(131357), item(163, 1, -1))));
        graph("/PauseMenuGraph.twe", 24, pause);
    }

    static void graph(String name, int base, Map<Integer, byte[]> screens) throws Exception {
        // Base id and count, then the screens in map insertion order.
        Bin o = new Bin().b(base).b(screens.size());
        for (byte[] s : screens.values()) o.write(s, 0, s.length);
        save(name, o.toByteArray());
    }

    // ---------------------------------------------------------------- sounds

    static void sounds() throws Exception {
        // MIDI: one track, one silent (velocity 0) quarter note, then end of track
        Bin track = new Bin().b(0).b(0xFF).b(0x51).b(3).b(0x07).b(0xA1).b(0x20).b(0).b(0x90).b(60).b(0)
            .b(0x60).b(0x80).b(60).b(0).b(0).b(0xFF).b(0x2F).b(0);
        // Standard MIDI header: length 6, format 0, one track, 96 ticks per quarter note.
        Bin mid = new Bin().ascii("MThd").i(6).s(0).s(1).s(96).ascii("MTrk").i(track.size());
        mid.write(track.toByteArray(), 0, track.size());
        // All three music files are identical.
        for (String n : new String[] {"/main.mid", "/win.mid", "/lose.mid"}) save(n, mid.toByteArray());
        // WAV: 0.1 s of silence, 8 kHz, 8-bit unsigned mono PCM (little-endian header)
        int samples = 800;
        // The RIFF size is the 36 header bytes plus the data. The fmt chunk says PCM, mono, 8000
        // Hz, 8000 bytes/s, 1-byte frames and 8 bits.
        Bin wav = new Bin().ascii("RIFF").le(36 + samples, 4).ascii("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
            .le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).ascii("data").le(samples, 4);
        // 0x80 is the zero level for unsigned 8-bit samples.
        for (int k = 0; k < samples; k++) wav.b(0x80);
        for (String n : new String[] {"/match.wav", "/divebar.wav", "/blow.wav", "/crack.wav", "/whirlpool.wav",
                "/wormhole.wav", "/powerup.wav"}) save(n, wav.toByteArray());
    }
}
