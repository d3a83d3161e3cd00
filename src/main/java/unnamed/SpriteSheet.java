/*
 * Loads sprite sheet data from a binary resource into flat arrays with fixed strides, and loads
 * the sheet image separately on demand. load reads the sections in one fixed order: animation
 * ranges, frames, sequences, image regions, arcs, lines, rectangles, rounded rectangles and hit
 * boxes, each preceded by its count. The file must therefore follow exactly that layout. The
 * arrays are attached to the new sheet only after the whole stream has been read. load never
 * touches the image; loadImage fetches it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    /**
     * Five ints per arc: four read from shorts and the fifth read as a full int.
     */
    public int[] arcs;
    /**
     * Four slots per sequence entry, with all sequences stored back to back; sequenceRanges gives
     * each one's first and last slot.
     */
    public short[] sequences;
    /**
     * Three ints per line: two read from shorts and one full int.
     */
    public int[] lines;
    /**
     * Five ints per rounded rectangle, laid out like arcs.
     */
    public int[] roundRects;
    /**
     * Three ints per rectangle, laid out like lines.
     */
    public int[] rects;
    /**
     * Two shorts per hit box.
     */
    public short[] hitBoxes;

    /**
     * Four shorts per region, with all groups stored back to back in file order.
     */
    public short[] imageRegions;
    /**
     * Four shorts per frame.
     */
    public short[] frames;
    /**
     * Two shorts per animation: the first and last frame index.
     */
    public short[] animationRanges;
    /**
     * Two shorts per sequence: the first and last slot index in sequences.
     */
    short[] sequenceRanges;
    protected String imagePath;
    /**
     * Stays null until loadImage succeeds.
     */
    protected Image sheetImage;

    /**
     * Only stores the path; load fills the arrays afterwards.
     */
    protected SpriteSheet(String imagePath)
    {
        this.imagePath = imagePath;
    }

    /**
     * Creates the image once, and later calls return straight away. A failure prints the path and
     * leaves sheetImage null, so a later call tries again.
     */
    public final void loadImage()
    {
        try
        {
            if (this.sheetImage == null)
            {
                this.sheetImage = Image.createImage(this.imagePath);
            }
        } catch (Exception ex)
        {
            System.out.println("no se puede cargar imagen: " + this.imagePath);
        }

    }

    /**
     * Leaves the path, image and every array null.
     */
    public SpriteSheet()
    {
    }

    /**
     * Parses dataPath into a new sheet that can later load imagePath. Any exception, checked or
     * not, is rethrown unchanged through rethrow, so the method declares none.
     */
    public static SpriteSheet load(String imagePath, String dataPath)
    {
        try
        {
            SpriteSheet sheet = new SpriteSheet(imagePath);
            DataInputStream stream = new DataInputStream(SpriteSheet.class.getResourceAsStream(dataPath));
            short[] animationData;
            short[] frameData;
            short[] sequenceData;
            short[] ranges;
            short[] regionData;
            int[] arcData;
            int[] lineData;
            int[] rectData;
            int[] roundRectData;
            short[] hitBoxData;

            try
            {
                // header fields are read and skipped
                stream.readShort();
                stream.readUTF();

                // The animation count is a signed byte, so at most 127 animations fit. Each one
                // holds the index of its first and last frame.
                byte animationCount = stream.readByte();
                // Two slots per animation, so 3 animations need 6 shorts.
                animationData = new short[animationCount << 1];

                for (int i = 0; i < animationCount; ++i)
                {
                    animationData[i * 2] = stream.readShort();
                    animationData[i * 2 + 1] = stream.readShort();
                }

                short frameCount = stream.readShort();
                // Each frame uses four slots, and the second slot is read from a single byte.
                frameData = new short[frameCount << 2];

                for (int i = 0; i < frameCount; ++i)
                {
                    frameData[i * 4] = stream.readShort();
                    frameData[i * 4 + 1] = (short) stream.readByte();
                    frameData[i * 4 + 2] = stream.readShort();
                    frameData[i * 4 + 3] = stream.readShort();
                }

                short sequenceDataLength = stream.readShort();
                // This length must cover four slots for every entry of every sequence, or the
                // writes below run past the array and throw.
                sequenceData = new short[sequenceDataLength];
                short sequenceCount = stream.readShort();
                short position = 0;
                ranges = new short[sequenceCount << 1];

                // each range holds the first and last index of a sequence in sequenceData
                for (int i = 0; i < sequenceCount; ++i)
                {
                    // A first sequence with 2 entries gets the range 0 to 7. An empty sequence
                    // gets an end one below its start.
                    ranges[i * 2] = position;
                    short entryCount = stream.readShort();

                    for (int j = 0; j < entryCount; ++j)
                    {
                        sequenceData[position++] = stream.readShort();
                        sequenceData[position++] = stream.readShort();
                        sequenceData[position++] = stream.readShort();
                        // The fourth slot is read from a single signed byte, so it holds −128 to
                        // 127.
                        sequenceData[position++] = (short) stream.readByte();
                    }

                    ranges[i * 2 + 1] = (short) (position - 1);
                }

                short regionCount = stream.readShort();
                // The region group count is a signed byte. Each image region is stored as four
                // shorts (x, y, width, height) in file order.
                byte regionGroupCount = stream.readByte();
                // The groups fill this array back to back, so their entry counts must add up to
                // regionCount.
                regionData = new short[regionCount << 2];
                short regionPosition = 0;
                short[] regionGroupStarts = new short[regionGroupCount];
                short start = 0;

                for (int i = 0; i < regionGroupCount; ++i)
                {
                    regionGroupStarts[i] = start;
                    short entryCount = stream.readShort();

                    for (int j = 0; j < entryCount; ++j)
                    {
                        regionData[regionPosition++] = stream.readShort();
                        regionData[regionPosition++] = stream.readShort();
                        regionData[regionPosition++] = stream.readShort();
                        regionData[regionPosition++] = stream.readShort();
                    }

                    start += entryCount;
                }

                short arcCount = stream.readShort();
                // Each arc holds four shorts followed by its colour, stored as five ints.
                arcData = new int[arcCount * 5];

                for (int i = 0; i < arcCount; ++i)
                {
                    arcData[i * 5] = stream.readShort();
                    arcData[i * 5 + 1] = stream.readShort();
                    arcData[i * 5 + 2] = stream.readShort();
                    arcData[i * 5 + 3] = stream.readShort();
                    // The fifth value is read as a full int rather than a short.
                    arcData[i * 5 + 4] = stream.readInt();
                }

                short lineCount = stream.readShort();
                // Two lines need 6 ints.
                lineData = new int[lineCount * 3];

                for (int i = 0; i < lineCount; ++i)
                {
                    lineData[i * 3] = stream.readShort();
                    lineData[i * 3 + 1] = stream.readShort();
                    lineData[i * 3 + 2] = stream.readInt();
                }

                short rectCount = stream.readShort();
                rectData = new int[rectCount * 3];

                for (int i = 0; i < rectCount; ++i)
                {
                    rectData[i * 3] = stream.readShort();
                    rectData[i * 3 + 1] = stream.readShort();
                    rectData[i * 3 + 2] = stream.readInt();
                }

                short roundRectCount = stream.readShort();
                roundRectData = new int[roundRectCount * 5];

                for (int i = 0; i < roundRectCount; ++i)
                {
                    roundRectData[i * 5] = stream.readShort();
                    roundRectData[i * 5 + 1] = stream.readShort();
                    roundRectData[i * 5 + 2] = stream.readShort();
                    roundRectData[i * 5 + 3] = stream.readShort();
                    roundRectData[i * 5 + 4] = stream.readInt();
                }

                short hitBoxCount = stream.readShort();
                hitBoxData = new short[hitBoxCount << 1];

                for (int i = 0; i < hitBoxCount; ++i)
                {
                    hitBoxData[i * 2] = stream.readShort();
                    hitBoxData[i * 2 + 1] = stream.readShort();
                }
            } finally
            {
                // The stream is closed whether the reads succeed or throw.
                stream.close();
            }

            // Reached only after every section was read, so a failed load never returns a partly
            // filled sheet.
            sheet.animationRanges = animationData;
            sheet.frames = frameData;
            sheet.sequenceRanges = ranges;
            sheet.sequences = sequenceData;
            sheet.imageRegions = regionData;
            sheet.arcs = arcData;
            sheet.lines = lineData;
            sheet.rects = rectData;
            sheet.roundRects = roundRectData;
            sheet.hitBoxes = hitBoxData;
            return sheet;
        } catch (Throwable thrown)
        {
            // rethrow never returns normally; the throw keyword marks this path as ending here.
            throw rethrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed. The
        // cast is erased at run time, so the original throwable propagates as it is.
        throw (T) thrown;
    }
}
