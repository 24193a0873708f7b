/*
 * Parses the ID3v2.3 or v2.4 tag at the start of an audio stream into title, artist, album and
 * year. read takes the 10-byte header, then the whole tag body, skips any extended header and
 * walks the frames, decoding only text frames. syncsafe and bigEndian decode the 4-byte sizes the
 * two versions use. A stream too short for the header or the body makes readFully throw
 * EOFException.
 */
package com.BelbeLor.PandaRadioApp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** An audio file's own tags (ID3v2.3 or v2.4); a tag the file lacks is "". */
public final class TrackInfo {
    // ID3v2 text encodings 0..3.
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Reads the ID3v2 tag at the start of in; a file without one gives empty tags. */
    static TrackInfo read(InputStream in) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        // Byte 3 is the major version.
        int version = header[3];
        // Anything other than "ID3" with major version 3 or 4 gives all-empty tags, and nothing
        // more is read.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return info;
        }
        // The size in bytes 6 to 9 is syncsafe and excludes the 10-byte header: 00 00 02 01 is
        // 2*128+1 = 257 bytes.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0) { // extended header: skip it
            // A v2.4 extended-header size is syncsafe and counts its own 4 bytes; a v2.3 size is
            // plain big-endian and leaves them out, hence the added 4.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
        }
        // Each frame needs a 10-byte header (4-byte id, 4-byte size, 2 flag bytes); a zero byte
        // where an id would start is padding and ends the frames.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // Bytes 00 00 01 00 mean 128 in v2.4 (syncsafe) but 256 in v2.3.
            int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            int start = pos + 10;
            pos = start + size;
            // A negative size (a v2.3 size with its top bit set) or a frame running past the tag
            // ends parsing, keeping what has been read so far.
            if (size < 0 || pos > tag.length) {
                break;
            }
            // Skips non-text frames, frames too short for an encoding byte plus text, and
            // encodings above 3; pos already points at the next frame.
            if (size < 2 || id.charAt(0) != 'T' || (tag[start] & 0xff) > 3) {
                continue;
            }
            // The first byte picks the charset from ENCODINGS, and the rest of the frame is the
            // text.
            String text = new String(tag, start + 1, size - 1, ENCODINGS[tag[start]]);
            // Cuts at the first NUL, which ends the text or separates further values of a v2.4
            // frame; a later frame with the same id overwrites an earlier one.
            int end = text.indexOf('\0');
            text = (end >= 0 ? text.substring(0, end) : text).trim();
            switch (id) {
                case "TIT2": info.title = text; break;
                case "TPE1": info.artist = text; break;
                case "TALB": info.album = text; break;
                // TDRC (v2.4) is a timestamp such as 1959-08-17: its year is the first four.
                case "TYER": case "TDRC": info.year = text.length() > 4 ? text.substring(0, 4) : text; break;
                default: break;
            }
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        // Seven bits per byte with the top bit ignored: 7F 7F 7F 7F gives 2^28-1.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int at) {
        // The four bytes as one big-endian value; a first byte of 0x80 or more makes it negative.
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
