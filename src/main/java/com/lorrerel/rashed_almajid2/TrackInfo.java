/*
 * read() takes the first 10 bytes and chooses a branch by them. For ID3v2 it reads the whole tag,
 * undoes unsynchronisation, skips any extended header and walks the frames. For ID3v1 it collects
 * the file's tail and cuts fixed fields out of it. number() decodes every size, and text() and
 * trim() turn frame bytes into strings, with null for empty ones. The fields start null and are
 * filled from the tag; a tag that yields none of them makes read() return null.
 */
package com.lorrerel.rashed_almajid2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ID3 tag of an MP3: title, artist, album and year, each null when the tag lacks it. read()
 * takes an ID3v2 tag (v2.2, v2.3 or v2.4) at the start of the file, else an ID3v1 tag in its last
 * 128 bytes, and gives null for a file with neither.
 */
public class TrackInfo {
    /** The text encodings of an ID3v2 text frame, by the number in its first byte. */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tag of a file of the given length, from its start (a length of -1, unknown, has the
     * whole file read to find an ID3v1 tag).
     */
    static TrackInfo read(InputStream stream, long length) throws IOException, BadMp3Exception {
        // Buffered because the header, the tag and the skips are read in small pieces.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] header = new byte[10];
        int count = 0;
        // read may return fewer bytes than asked, so the loop keeps filling; a file shorter than
        // 10 bytes leaves count below 10.
        for (int n; count < header.length && (n = in.read(header, count, header.length - count)) > 0; ) {
            count += n;
        }
        TrackInfo info = new TrackInfo();
        if (count == header.length && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The major version: 2, 3 or 4.
            int version = header[3];
            // The tag size, without the 10 header bytes, is written in 7 bits a byte: bytes 00 00
            // 02 01 give 2<<7|1 = 257.
            byte[] tag = new byte[number(header, 6, 4, 7)];
            try {
                in.readFully(tag);
            } catch (EOFException e) {
                throw new BadMp3Exception(R.string.unable_to_get_track_info);
            }
            // Flag 0x80 marks unsynchronisation; only below version 4 is it undone here, for the
            // whole tag at once.
            if ((header[5] & 0x80) != 0 && version < 4) {
                tag = resynchronise(tag);
            }
            // An extended header, which v2.2 doesn't have, comes before the frames.
            int pos = (header[5] & 0x40) == 0 || version < 3 ? 0
                    : version == 3 ? 4 + number(tag, 0, 4, 8) : number(tag, 0, 4, 7);
            // A v2.2 frame has a 3-letter id and a 3-byte size; v2.3 and v2.4 have 4 of each, then 2
            // bytes of flags, and v2.4 writes the size in 7 bits a byte.
            int idLength = version == 2 ? 3 : 4;
            int headerLength = version == 2 ? 6 : 10;
            // pos starts after any extended header. In v2.3 its size field leaves out its own 4
            // bytes, hence the added 4; in v2.4 the size counts them and is written in 7 bits a
            // byte. The walk stops at padding, a 0 byte, or when no whole frame header is left.
            while (pos + headerLength <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
                // The same bytes 00 00 01 00 give 256 in v2.3 and 128 in v2.4.
                int size = number(tag, pos + idLength, idLength, version == 4 ? 7 : 8);
                pos += headerLength;
                // An 8-bit size with its top bit set comes out negative; either that or a size
                // past the tag's end stops the read.
                if (size < 0 || size > tag.length - pos) {
                    throw new BadMp3Exception(R.string.unable_to_get_track_info);
                }
                // A frame that appears again overwrites the value taken from the earlier one.
                if (id.equals("TIT2") || id.equals("TT2")) {
                    info.title = text(tag, pos, size);
                } else if (id.equals("TPE1") || id.equals("TP1")) {
                    info.artist = text(tag, pos, size);
                } else if (id.equals("TALB") || id.equals("TAL")) {
                    info.album = text(tag, pos, size);
                } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
                    info.year = text(tag, pos, size);
                }
                pos += size;
            }
        } else {
            // ID3v1: "TAG", then title, artist and album in 30 bytes each and the year in 4.
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            // Skips to the last 128 bytes, taking into account the bytes already read: a length of
            // 1000 with count 10 skips 862.
            long skip = length - count - 128;
            if (skip < 0) {
                // A negative skip (an unknown length or a short file) keeps the header bytes, so
                // the tail still includes them.
                rest.write(header, 0, count);
            }
            // skip may skip fewer bytes than asked, so it is repeated until done or until it makes
            // no progress.
            for (long n; skip > 0 && (n = in.skip(skip)) > 0; ) {
                skip -= n;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                rest.write(buffer, 0, n);
            }
            byte[] end = rest.toByteArray();
            // The last 128 bytes of what was collected; fewer than 128 in all means there is no
            // tag.
            int at = end.length - 128;
            if (at < 0 || end[at] != 'T' || end[at + 1] != 'A' || end[at + 2] != 'G') {
                return null;
            }
            // After "TAG", the fields start at offsets 3, 33, 63 and 93.
            info.title = trim(new String(end, at + 3, 30, StandardCharsets.ISO_8859_1));
            info.artist = trim(new String(end, at + 33, 30, StandardCharsets.ISO_8859_1));
            info.album = trim(new String(end, at + 63, 30, StandardCharsets.ISO_8859_1));
            info.year = trim(new String(end, at + 93, 4, StandardCharsets.ISO_8859_1));
        }
        // An ID3v2 tag with none of the four frames also gives null.
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /** A big-endian number of count bytes, each giving its low bits. */
    private static int number(byte[] bytes, int at, int count, int bits) {
        int value = 0;
        for (int i = at; i < at + count; i++) {
            // With bits 7, bytes 01 7F give 1<<7|0x7F = 255; the mask keeps each byte unsigned.
            value = value << bits | bytes[i] & 0xff;
        }
        return value;
    }

    /** Undoes the unsynchronisation of a tag: each 0xFF 0x00 was written for 0xFF. */
    private static byte[] resynchronise(byte[] tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(tag.length);
        for (int i = 0; i < tag.length; i++) {
            out.write(tag[i]);
            // Writes the 0xFF and skips the 0x00 after it; an 0xFF at the very end is kept.
            if (tag[i] == (byte) 0xff && i + 1 < tag.length && tag[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    /** The first value of a text frame: its encoding's number, then the text. */
    private static String text(byte[] tag, int at, int size) {
        // A size below 2 leaves no text after the encoding byte; & 3 keeps the index within the
        // four encodings.
        return size < 2 ? null : trim(new String(tag, at + 1, size - 1, ENCODINGS[tag[at] & 3]));
    }

    /** The text up to its first NUL, without surrounding blanks; null when nothing is left. */
    private static String trim(String text) {
        // For example "Song\0\0" gives "Song", and "  \0x" gives null.
        int end = text.indexOf(0);
        text = (end < 0 ? text : text.substring(0, end)).trim();
        return text.length() == 0 ? null : text;
    }
}
