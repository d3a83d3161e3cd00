package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds the parsed tables of one sprite data file and the sheet image they refer to. The image is
 * loaded separately by loadImage.
 */
public class SpriteSheet
{
    public int[] frameRects;
    public short[] sequences;
    public int[] frameOffsets;
    public int[] frameDurations;
    public int[] frameIndexes;
    public short[] hitBoxes;

    public short[] subSequences;
    public short[] boxes;
    public short[] pointAnchors;
    short[] sequenceRanges;
    protected String imagePath;
    protected Image sheetImage;

    protected SpriteSheet(String imagePath)
    {
        this.imagePath = imagePath;
    }

    /**
     * Loads the image only once. On failure a message is printed and sheetImage stays null.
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
            System.out.println(new StringBuffer().append("no se puede cargar imagen: ").append(this.imagePath).toString());
        }

    }

    public SpriteSheet()
    {
    }

    /**
     * Reads the data file in a fixed order. The read order below must match the file layout
     * exactly, or every later table will be misread. A missing resource or a short file makes this
     * method throw.
     */
    public static SpriteSheet load(String imagePath, String dataPath)
    {
        try
        {
            SpriteSheet sheet = new SpriteSheet(imagePath);
            DataInputStream stream = new DataInputStream(SpriteSheet.class.getResourceAsStream(dataPath));
            short[] anchors;
            short[] boxData;
            short[] sequenceData;
            short[] ranges;
            short[] subSequenceData;
            int[] rects;
            int[] offsets;
            int[] indexes;
            int[] durations;
            short[] hitBoxData;

            try
            {
                // header fields are read and skipped
                stream.readShort();
                stream.readUTF();

                // The anchor count is a signed byte, so at most 127 anchors fit. Each anchor holds
                // two shorts.
                byte anchorCount = stream.readByte();
                anchors = new short[anchorCount << 1];

                for (int i = 0; i < anchorCount; ++i)
                {
                    anchors[i * 2] = stream.readShort();
                    anchors[i * 2 + 1] = stream.readShort();
                }

                short boxCount = stream.readShort();
                // Each box uses four slots, and the second slot is read from a single byte.
                boxData = new short[boxCount << 2];

                for (int i = 0; i < boxCount; ++i)
                {
                    boxData[i * 4] = stream.readShort();
                    boxData[i * 4 + 1] = (short) stream.readByte();
                    boxData[i * 4 + 2] = stream.readShort();
                    boxData[i * 4 + 3] = stream.readShort();
                }

                short sequenceDataLength = stream.readShort();
                sequenceData = new short[sequenceDataLength];
                short sequenceCount = stream.readShort();
                short position = 0;
                ranges = new short[sequenceCount << 1];

                // each range holds the first and last index of a sequence in sequenceData
                for (int i = 0; i < sequenceCount; ++i)
                {
                    ranges[i * 2] = position;
                    short entryCount = stream.readShort();

                    for (int j = 0; j < entryCount; ++j)
                    {
                        sequenceData[position++] = stream.readShort();
                        sequenceData[position++] = stream.readShort();
                        sequenceData[position++] = stream.readShort();
                        sequenceData[position++] = (short) stream.readByte();
                    }

                    ranges[i * 2 + 1] = (short) (position - 1);
                }

                short subSequenceEntryCount = stream.readShort();
                // The sub-sequence count is a signed byte. Entries are stored as four shorts in
                // file order.
                byte subSequenceCount = stream.readByte();
                subSequenceData = new short[subSequenceEntryCount << 2];
                short subPosition = 0;
                short[] subSequenceStarts = new short[subSequenceCount];
                short start = 0;

                for (int i = 0; i < subSequenceCount; ++i)
                {
                    subSequenceStarts[i] = start;
                    short entryCount = stream.readShort();

                    for (int j = 0; j < entryCount; ++j)
                    {
                        subSequenceData[subPosition++] = stream.readShort();
                        subSequenceData[subPosition++] = stream.readShort();
                        subSequenceData[subPosition++] = stream.readShort();
                        subSequenceData[subPosition++] = stream.readShort();
                    }

                    start += entryCount;
                }

                short rectCount = stream.readShort();
                // Each rect holds four shorts followed by one int, stored as five ints.
                rects = new int[rectCount * 5];

                for (int i = 0; i < rectCount; ++i)
                {
                    rects[i * 5] = stream.readShort();
                    rects[i * 5 + 1] = stream.readShort();
                    rects[i * 5 + 2] = stream.readShort();
                    rects[i * 5 + 3] = stream.readShort();
                    rects[i * 5 + 4] = stream.readInt();
                }

                short offsetCount = stream.readShort();
                offsets = new int[offsetCount * 3];

                for (int i = 0; i < offsetCount; ++i)
                {
                    offsets[i * 3] = stream.readShort();
                    offsets[i * 3 + 1] = stream.readShort();
                    offsets[i * 3 + 2] = stream.readInt();
                }

                short indexCount = stream.readShort();
                indexes = new int[indexCount * 3];

                for (int i = 0; i < indexCount; ++i)
                {
                    indexes[i * 3] = stream.readShort();
                    indexes[i * 3 + 1] = stream.readShort();
                    indexes[i * 3 + 2] = stream.readInt();
                }

                short durationCount = stream.readShort();
                durations = new int[durationCount * 5];

                for (int i = 0; i < durationCount; ++i)
                {
                    durations[i * 5] = stream.readShort();
                    durations[i * 5 + 1] = stream.readShort();
                    durations[i * 5 + 2] = stream.readShort();
                    durations[i * 5 + 3] = stream.readShort();
                    durations[i * 5 + 4] = stream.readInt();
                }

                short hitBoxCount = stream.readShort();
                hitBoxData = new short[hitBoxCount << 1];

                for (int i = 0; i < hitBoxCount; ++i)
                {
                    hitBoxData[i * 2] = stream.readShort();
                    hitBoxData[i * 2 + 1] = stream.readShort();
                }
            } catch (Exception ex)
            {
                throw ex;
            } finally
            {
                // The stream is closed whether or not parsing succeeds. The fields are assigned
                // only after a full read, so a failed load never returns a partly filled sheet.
                stream.close();
            }

            sheet.pointAnchors = anchors;
            sheet.boxes = boxData;
            sheet.sequenceRanges = ranges;
            sheet.sequences = sequenceData;
            sheet.subSequences = subSequenceData;
            sheet.frameRects = rects;
            sheet.frameOffsets = offsets;
            sheet.frameIndexes = indexes;
            sheet.frameDurations = durations;
            sheet.hitBoxes = hitBoxData;
            return sheet;
        } catch (Throwable thrown)
        {
            // Any failure leaves this method as the original throwable, unwrapped.
            throw rethrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
