/*
 * Loads and draws frame-based sprite animations from a packed resource. loadFrames builds image
 * holders from a comma-separated file list, merging a following mask image into the previous
 * image's alpha. It then decodes the resource into one short array holding three counts,
 * seven-short frame records, two-short extra records, five-short sprite definitions and four-short
 * references. render, the rectangle getters and searchSpriteEntry all index that array with the
 * same offsets, so the layout written by loadFrames must stay in step with them. renderFrame uses
 * render to bake one frame into an RGB image with a transparent background.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames extends ObjectBuffer {

    private boolean loaded = false;
    private int currentFrame = -1;

    /**
     * The layout array goes in element 0 and the image holders in element 2; element 1 is set to
     * null and the flags argument is not stored.
     */
    private SpriteFrames(short[] data, int[] flags, ImageHolder[] images) {
        super(3);
        elements[0] = data;
        elements[1] = null;
        elements[2] = images;
    }

    /**
     * Indices 0 to 2 hold the sprite, frame and extra counts; frame records start at index 3.
     */
    public final short[] getData() {
        return (short[]) elements[0];
    }

    /**
     * Index where the two-short extra records begin, just past all frame records; with 4 frames
     * that is 3 + 28 = 31.
     */
    public static int frameSize(short[] data) {
        return 3 + (data[1] * 7);
    }

    /**
     * Index of the first sprite definition, past frames and extras; 4 frames and 2 extras give 3 +
     * 28 + 4 = 35.
     */
    private static int dataOffset(short[] data) {
        return 3 + (data[1] * 7) + (data[2] << 1);
    }

    /**
     * Returns a bit set: 1 when at least one sprite was drawn, 2 when a referenced image was
     * missing or frameId was negative; bits from parent frames are ORed in.
     */
    public final int render(Graphics g, int frameId, int imageMapId, int originX, int originY) {
        short[] data = getData();
        int status = 0;

        if (frameId < 0) {
            System.out.println("WARNING: attempted to render invalid Spac frameId: " + frameId);
            return 2;
        }

        if (imageMapId == -1) {
            imageMapId = frameId;
        }

        // Frame record layout: origin x, origin y, width, height, parent frame id, start index of
        // references, reference count.
        int frameBaseIdx = 3 + frameId * 7;
        short parentFrameId = data[frameBaseIdx + 4];

        // The parent frame is drawn first at the same origin, so this frame's sprites land on top
        // of it; -1 means no parent.
        if (parentFrameId != -1) {
            status |= render(g, parentFrameId, imageMapId, originX, originY);
        }

        short spriteRefStart = data[frameBaseIdx + 5];
        short spriteRefCount = data[frameBaseIdx + 6];

        ImageHolder[] imgs = (ImageHolder[]) elements[2];
        int dataOffset = dataOffset(data);

        for (int i = 0; i < spriteRefCount; i++) {
            // Each reference spans four shorts: sprite index, x offset, y offset, transform; with
            // a start of 100 the third reference (i = 2) begins at 108.
            int refBaseIdx = spriteRefStart + (i << 2);
            short transform = data[refBaseIdx + 3];
            int refIdx = data[refBaseIdx];

            // Sprite definitions take five shorts each: image slot, source x, source y, width,
            // height.
            int spriteBaseIdx = dataOffset + refIdx * 5;
            short imageMapIdx = data[spriteBaseIdx];
            short uvX = data[spriteBaseIdx + 1];
            short uvY = data[spriteBaseIdx + 2];
            short w = data[spriteBaseIdx + 3];
            short h = data[spriteBaseIdx + 4];

            // Slots of 240 and above are skipped entirely; the loader treats them as packed
            // entries.
            if (imageMapIdx < 240) {
                ImageHolder img = imgs[imageMapIdx];
                // Reference offsets are relative to the origin passed in, which renderFrame sets
                // to the negated frame origin.
                int relX = data[refBaseIdx + 1] + originX;
                int relY = data[refBaseIdx + 2] + originY;

                // A missing holder or image only sets status bit 2, and drawing continues with the
                // remaining references.
                if (img != null && img.image != null) {
                    status |= 1;
                    g.drawRegion(img.image, uvX, uvY, w, h, transform, relX, relY, Graphics.TOP | Graphics.LEFT);
                } else {
                    System.out.println("WARNING: attempted to render a frame referencing a null sprite: " + frameId);
                    status |= 2;
                }
            }
        }
        return status;
    }

    public static SpriteFrames load(String resourceName, String imageFiles, short[] reuseBuffer) {
        // Delegates with no frame cap and no flag output; loadFrames then allocates a fresh layout
        // array.
        return loadFrames(resourceName, imageFiles, null, -1, null);
    }

    public static SpriteFrames loadFrames(String resourceName, String imageFiles, short[] reuseBuffer,
                                          int maxFrames, int[] outFlags) {
        SpriteFrames result = null;

        try {
            int imageCount = 0;
            // The image count is the number of commas plus one, so "a.png,a_mask.png,b.png" gives
            // 3; a null or empty list gives 0 and no holder array unless maxFrames is positive.
            if (imageFiles != null && imageFiles.length() != 0) {
                imageCount = 1;
                int lastComma = -1;
                for (; (lastComma = imageFiles.indexOf(44, lastComma + 1)) != -1; imageCount++) {}
            }

            ImageHolder[] imgs;
            if (maxFrames > 0) {
                imgs = maxFrames > 0 ? new ImageHolder[maxFrames] : null;
            } else {
                imgs = imageCount != 0 ? new ImageHolder[imageCount] : null;
            }

            int parseIdx = 0;
            String lastName = null;

            for (int i = 0; i < imageCount; i++) {
                boolean isMask = false;

                int commaIdx;
                if ((commaIdx = imageFiles.indexOf(44, parseIdx)) == -1) {
                    commaIdx = imageFiles.length();
                }

                String currentName = imageFiles.substring(parseIdx, commaIdx);

                // A "mask" entry supplies the alpha channel for the image before it
                int maskIdx;
                // A name containing "mask" after the first entry replaces the previous slot with
                // the previous image combined with this mask's alpha, and its own slot stays null.
                if ((maskIdx = currentName.indexOf("mask")) != -1 && i > 0) {
                    Image maskedImg = applyMask(lastName, currentName);
                    imgs[i - 1] = new ImageHolder(maskedImg);
                    isMask = true;
                }

                parseIdx = commaIdx + 1;

                try {
                    // Garbage is collected before each image load; a failed load is printed and
                    // leaves the slot null without stopping the loop.
                    System.gc();
                    ImageHolder imgHolder = null;
                    if (!isMask) {
                        imgHolder = currentName.length() <= 0 ? null : new ImageHolder(currentName);
                    }
                    imgs[i] = imgHolder;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                lastName = currentName;
            }

            // The resource starts with a size, then a header whose two-bit fields pick the
            // encoding passed to readTypedShort for each later field.
            DataInputStream dis = ResourceLoader.openStream(resourceName);

            try {
                short dataSize = TypedShortReader.readTypedShort(dis, 1);
                if (reuseBuffer == null) {
                    // A new layout array gets 200 spare shorts beyond the stored size plus the
                    // three counts.
                    reuseBuffer = new short[dataSize + 3 + 200];
                }

                short header = TypedShortReader.readTypedShort(dis, 1);
                int[] imgFlags;
                if (maxFrames > 0) {
                    imgFlags = maxFrames != 0 ? new int[maxFrames] : null;
                } else {
                    imgFlags = imageCount != 0 ? new int[imageCount] : null;
                }

                // Header fields by bit position: 0-1 sprite indices, 2-3 source coordinates, 4-5
                // sprite sizes, 6-7 frame indices, 8-9 frame origins, 10-11 frame sizes, 12-13
                // reference counts, 14-15 reference offsets.
                int spriteIdxBits = header & 3;
                short sSpriteCount = TypedShortReader.readTypedShort(dis, spriteIdxBits);
                reuseBuffer[0] = (short) sSpriteCount;

                int frameIdxBits = header >>> 6 & 3;
                short sFrameCount = TypedShortReader.readTypedShort(dis, frameIdxBits);
                reuseBuffer[1] = (short) sFrameCount;

                int extraCount = dis.readUnsignedShort();
                reuseBuffer[2] = (short) extraCount;

                int uvBits = header >>> 2 & 3;
                int sizeBits = header >>> 4 & 3;

                int spriteBase;
                // Sprite definitions are written first, after space reserved for the frame and
                // extra records, which are filled later through pos; b keeps growing past the
                // definitions into the reference area.
                int b = spriteBase = 3 + sFrameCount * 7 + extraCount * 2;

                for (int i = 0; i < sSpriteCount; i++) {
                    short imgRef = TypedShortReader.readTypedShort(dis, 0);
                    reuseBuffer[b++] = (short) imgRef;

                    // Image slots of 240 and above carry one int instead of two coordinates; its
                    // low and high 16 bits fill the two coordinate shorts.
                    if (imgRef < 240) {
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, uvBits);
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, uvBits);
                    } else {
                        int packed = dis.readInt();
                        reuseBuffer[b++] = (short) packed;
                        reuseBuffer[b++] = (short) (packed >> 16);
                    }

                    reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, sizeBits);
                    reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, sizeBits);
                }

                int refCountBits = header >>> 12 & 3;
                int originBits = header >>> 8 & 3;
                int frameSizeBits = header >>> 10 & 3;
                int refPosBits = header >>> 14 & 3;
                int pos = 3;

                short j;
                for (int f = 0; f < sFrameCount; ++f) {
                    j = TypedShortReader.readTypedShort(dis, refCountBits);
                    reuseBuffer[pos++] = TypedShortReader.readTypedShort(dis, originBits);
                    reuseBuffer[pos++] = TypedShortReader.readTypedShort(dis, originBits);
                    reuseBuffer[pos++] = TypedShortReader.readTypedShort(dis, frameSizeBits);
                    reuseBuffer[pos++] = TypedShortReader.readTypedShort(dis, frameSizeBits);
                    reuseBuffer[pos++] = (short) TypedShortReader.readTypedShort(dis, frameIdxBits);
                    // This frame's references start where b stands now and are appended right
                    // after, so reference lists follow file order; the count, read first from the
                    // stream, is stored last in the record.
                    reuseBuffer[pos++] = (short) b;
                    reuseBuffer[pos++] = j;

                    for (short k = 0; k < j; ++k) {
                        short spriteRef = TypedShortReader.readTypedShort(dis, spriteIdxBits);
                        reuseBuffer[b++] = spriteRef;
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, refPosBits);
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, refPosBits);
                        short flagBit = TypedShortReader.readTypedShort(dis, 0);

                        // Looks up the image slot of the referenced sprite, already written above,
                        // to accumulate the raw flag bits per image when that slot fits in
                        // imgFlags.
                        short spriteIndex = reuseBuffer[spriteBase + spriteRef * 5];
                        if (imgFlags != null && spriteIndex < imgFlags.length) {
                            imgFlags[spriteIndex] |= flagBit;
                        }

                        // Translate the flag bit into a drawRegion transform
                        switch (flagBit) {
                            case 2:
                                flagBit = 5;
                                break;
                            case 4:
                                flagBit = 3;
                                break;
                            case 8:
                                flagBit = 6;
                                break;
                            case 16:
                                flagBit = 2;
                                break;
                            case 32:
                                flagBit = 7;
                                break;
                            case 64:
                                flagBit = 1;
                                break;
                            case 128:
                                flagBit = 4;
                                break;
                            // Only single flag bits map to a transform; zero or combined bits fall
                            // back to 0, the untransformed case.
                            default:
                                flagBit = 0;
                        }

                        reuseBuffer[b++] = (short) flagBit;
                    }
                }

                // Extra records fill the two-short slots after the frame records, as pos continues
                // from there, and list four-short entries appended at b: a frame index and three
                // further values.
                for (int f = 0; f < extraCount; ++f) {
                    j = TypedShortReader.readTypedShort(dis, 1);
                    reuseBuffer[pos++] = (short) b;
                    reuseBuffer[pos++] = j;

                    for (short k = 0; k < j; ++k) {
                        reuseBuffer[b++] = (short) TypedShortReader.readTypedShort(dis, frameIdxBits);
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, 1);
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, 2);
                        reuseBuffer[b++] = TypedShortReader.readTypedShort(dis, 2);
                    }
                }

                // Reached only when every read succeeded; any exception leaves result null after
                // the finally block closes the stream.
                result = new SpriteFrames(reuseBuffer, (int[]) null, imgs);
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the first four shorts of the frame record: origin x, origin y, width, height.
     */
    public final int[] getFrameRect(int frameId) {
        int[] result = new int[4];
        short[] data = getData();
        int baseIdx = 3 + frameId * 7;
        result[0] = data[baseIdx];
        result[1] = data[baseIdx + 1];
        result[2] = data[baseIdx + 2];
        result[3] = data[baseIdx + 3];
        return result;
    }

    public final int getOriginX(int frameId) {
        return getData()[3 + frameId * 7];
    }

    public final int getOriginY(int frameId) {
        return getData()[3 + frameId * 7 + 1];
    }

    public final int getWidth(int frameId) {
        return getData()[3 + frameId * 7 + 2];
    }

    public final int getHeight(int frameId) {
        return getData()[3 + frameId * 7 + 3];
    }

    /**
     * Takes RGB from the base image and alpha from the low (blue) byte of each mask pixel, so mask
     * pixel 0xFF808080 yields alpha 0x80. The mask is read at the base image's size, and any
     * failure returns null.
     */
    private static final Image applyMask(String baseName, String maskName) {
        Image result = null;

        try {
            Image baseImg;
            int w = (baseImg = ResourceLoader.loadImage(baseName)).getWidth();
            int h = baseImg.getHeight();
            int[] basePixels = new int[w * h];
            baseImg.getRGB(basePixels, 0, w, 0, 0, w, h);

            Image maskImg = ResourceLoader.loadImage(maskName);
            int[] maskPixels = new int[w * h];
            maskImg.getRGB(maskPixels, 0, w, 0, 0, w, h);

            int alphaByte = 0;

            for (int j = 0; j < basePixels.length; ++j) {
                basePixels[j] &= 0xFFFFFF;
                alphaByte = maskPixels[j] & 0xFF;
                basePixels[j] |= alphaByte << 24;
            }

            result = Image.createRGBImage(basePixels, w, h, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public final int[] findSpriteEntry(int[] outData, int frameId, int spriteTypeId) {
        // Returns outData filled from the first matching reference, or null when none matches.
        return this.searchSpriteEntry(outData, frameId, spriteTypeId, 0) < 0 ? null : outData;
    }

    /**
     * Searches this frame's references from startIndex for one whose sprite index equals
     * spriteTypeId. With outData it writes the reference's x and y and the sprite's width and
     * height, then returns the reference's position, or -1 if none matches. With null outData it
     * returns how many references from startIndex match.
     */
    public final int searchSpriteEntry(int[] outData, int frameId, int spriteTypeId, int startIndex) {
        short[] data = getData();
        int frameBaseIdx = 3 + frameId * 7;
        short spriteRefStart = data[frameBaseIdx + 5];
        short spriteRefCount = data[frameBaseIdx + 6];
        int matchCount = 0;

        for (int i = startIndex; i < spriteRefCount; i++) {
            int refBaseIdx = spriteRefStart + (i << 2);
            short refSpriteType = data[refBaseIdx];

            if (refSpriteType == spriteTypeId) {
                if (outData != null) {
                    outData[0] = data[refBaseIdx + 1];
                    outData[1] = data[refBaseIdx + 2];

                    int spriteDefOffset = dataOffset(data) + refSpriteType * 5;
                    outData[2] = data[spriteDefOffset + 3];
                    outData[3] = data[spriteDefOffset + 4];
                    return i;
                }
                matchCount++;
            }
        }
        return outData != null ? -1 : matchCount;
    }

    public static final Image renderFrame(SpriteFrames frames, int frameId) {
        int width = frames.getWidth(frameId);
        int height = frames.getHeight(frameId);
        int[] pixels = new int[width * height];

        // A mutable image is filled with the key colour and read back, so keyColor is the value
        // the device actually stores, which may differ from the constant after colour reduction.
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();

        final int KEY_COLOR = 0x00FF00FF;
        g.setColor(KEY_COLOR);
        g.fillRect(0, 0, width, height);

        img.getRGB(pixels, 0, width, 0, 0, width, height);
        int keyColor = pixels[0];

        final int TILE_KEY_COLOR = 0x00FF0000;
        // Negating the frame origin places the frame's origin fields at the image's top-left
        // corner.
        frames.render(g, frameId, -1, -frames.getOriginX(frameId), -frames.getOriginY(frameId));

        img.getRGB(pixels, 0, width, 0, 0, width, height);
        // Pixels still equal to the key colour become 0x00FF0000, whose alpha byte is 0, so
        // createRGBImage with alpha processing makes them transparent; drawn pixels that happen to
        // match the key colour are cleared too.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == keyColor) {
                pixels[i] = TILE_KEY_COLOR;
            }
        }

        return Image.createRGBImage(pixels, width, height, true);
    }
}
