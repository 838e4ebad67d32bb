package com.pelsavio.diamondring.devicescan.engine;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parse section in DNS packet
 */
class DnsByteArrayInputStream extends ByteArrayInputStream {

    /*
     * Label cache keyed by offset, kept across invocations
    */
    Map<Integer, String> labelCache = new TreeMap<Integer, String>();

    /**
     * The stream always starts at offset 0, so pos equals the offset in the packet, which
     * compression pointers refer to.
     */
    DnsByteArrayInputStream(byte[] byte_array, int size) {
        this(byte_array, size, (byte) 0);
    }

    private DnsByteArrayInputStream(byte[] byte_array, int size, byte dummy) {
        super(byte_array, 0, size);
    }

    /**
     * Read current short, by returning next 2 bytes integral value
     */
    final int readShort()
    {
        // Java evaluates operands left to right, so the first byte read becomes the high byte.
        return (read() << 8) | read();
    }

    /**
     * Read bytes
     */
    final byte[] readBytes(int size_)
    {
        if (size_ <= 0)
            return new byte[0];

        // If fewer than size_ bytes remain, the tail of the array stays zero.
        byte[] bytes = new byte[size_];
        read(bytes, 0, size_);

        return bytes;
    }

    /**
     * parsing section name in DNS record.
     */
    final String getSectionName()
    {
        // Reads labels until a zero length byte, the end of the stream (-1), or a compression
        // pointer. Each label's start offset is cached with the full name suffix from that point
        // on. For example, "a" at 12 and "b" at 14 cache 12→"a.b." and 14→"b.".
        int pointerRead = 0;
        Map<Integer, StringBuilder> positionLabelHash = new TreeMap<Integer, StringBuilder>();
        StringBuilder sectionLabel = new StringBuilder();

        while (true) {
            if (pointerRead != 0) {
                break;
            }

            int lengthByte = read();
            if (lengthByte <= 0) {
                break;
            }
            switch (NetworkUtil.DNSLabel.getDNSLabel(lengthByte))
            {
                case length:
                    // Start pos is the beginning of the label
                    int startPos = pos - 1;
                    // Parse the label
                    String label = readByString(lengthByte);
                    // Append the read label to the final position list
                    label += ".";
                    sectionLabel.append(label);
                    // Append the read label to the following position list
                    for (StringBuilder item : positionLabelHash.values())
                    {
                        item.append(label);
                    }
                    // now extend any further labels from here too
                    positionLabelHash.put(startPos, new StringBuilder(label));
                    break;
                case position:
                    // Get the offset of the cached label
                    int labelPos = (NetworkUtil.DNSLabel.getDNSLabelData(lengthByte) << 8) | read();
                    // Get the cached label

                    String positionLabel = labelCache.get(labelPos);
                    if (positionLabel == null) { positionLabel = ""; }
                    sectionLabel.append(positionLabel);
                    // Append the read label to the following position list
                    for (StringBuilder item : positionLabelHash.values())
                    {
                        item.append(positionLabel);
                    }

                    // A pointer always ends the name. No labels follow it.
                    pointerRead = 1;
                    break;
                default:
                    // other label types are skipped
                    break;
            }
        }

        // Fill in the positionLabelHash into the labelCache map
        for (Map.Entry<Integer, StringBuilder> entry: positionLabelHash.entrySet())
        {
            labelCache.put(entry.getKey(), entry.getValue().toString());
        }

        return sectionLabel.toString();
    }

    /**
     * read string.
     */
    final String readByString(int size_)
    {
        // Decodes UTF-8 by hand. i counts bytes consumed, so size_ is a byte count. For example,
        // 0xC3 0xA9 gives ((0x03)<<6)|0x29 = 0xE9, which is 'é'.
        StringBuilder buf = new StringBuilder(size_);

        for (int i = 0; i < size_; i++)
        {
            int c = read();
            switch (c >> 4)
            {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx = 1 byte sequence */
                    break;

                case 12: case 13:
                    /* 110x xxxx = 2 byte sequence*/
                    c = ((c & 0x1F) << 6) |
                            (read() & 0x3F);
                    i++;
                    break;

                case 14:
                    /* 1110 xxxx = 3 byte sequence*/
                    c = ((c & 0x0F) << 12) |
                            ((read() & 0x3F) << 6) |
                            (read() & 0x3F);
                    i++;
                    i++;
                    break;

                case 15:
                    /* 1111 0xxx = 4 byte sequence, a surrogate pair */
                    c = ((c & 0x07) << 18) |
                            ((read() & 0x3F) << 12) |
                            ((read() & 0x3F) << 6) |
                            (read() & 0x3F);
                    buf.append(Character.highSurrogate(c));
                    c = Character.lowSurrogate(c);
                    i += 3;
                    break;
                default:
                    /* 10xx xxxx = invalid state */
                    c = ((c & 0x3F) << 4) |
                            (read() & 0x0F);
                    i++;
                    break;

            }

            buf.append((char) c);
        }

        return buf.toString();
    }
}
