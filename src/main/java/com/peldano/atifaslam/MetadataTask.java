package com.peldano.atifaslam;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track info fetches. They run off the UI thread and report on it; the screens cancel
 * them with cancel(true), after which nothing is reported. The file tasks share the ID3 reader
 * here.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    // The progress dialog waits for the fetch, so a silent server must not hold it for long.
    static final int TIMEOUT_MILLIS = 10000;

    // Pictures may follow the text frames; what lies past this is not read.
    private static final int MAX_TAG_BYTES = 256 * 1024;

    static HttpURLConnection open(URL url, String range) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (range != null)
        {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /**
     * Reads the tags of a file from its start: its ID3v2 tag, else, when its length is known
     * (not -1), the ID3v1 tag in its last 128 bytes. Null when it has neither.
     */
    static TrackInfo readTags(InputStream in, long length) throws IOException
    {
        byte[] header = new byte[10];
        int read = readFully(in, header);
        if (read == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
        {
            return readId3v2(in, header);
        }
        if (length < 128 + read)
        {
            return null;
        }

        long skip = length - 128 - read;
        while (skip > 0)
        {
            long skipped = in.skip(skip);
            if (skipped <= 0)
            {
                return null;
            }
            skip -= skipped;
        }
        byte[] tail = new byte[128];
        return (readFully(in, tail) == 128) ? readId3v1(tail) : null;
    }

    /**
     * An ID3v1 tag: "TAG", then title, artist and album in 30 bytes each and the year in 4.
     */
    static TrackInfo readId3v1(byte[] tail)
    {
        if (tail.length < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
        {
            return null;
        }
        return new TrackInfo(text(tail, 33, 30, 0), text(tail, 63, 30, 0), text(tail, 93, 4, 0));
    }

    private static TrackInfo readId3v2(InputStream in, byte[] header) throws IOException
    {
        int version = header[3];
        int flags = header[5];
        int size = synchsafe(header, 6);
        if (version < 2 || version > 4 || size <= 0)
        {
            return null;
        }

        byte[] tag = new byte[Math.min(size, MAX_TAG_BYTES)];
        int length = readFully(in, tag);
        // Version 2.2 and 2.3 unsynchronise the whole tag, 2.4 each frame.
        if ((flags & 0x80) != 0 && version < 4)
        {
            length = resync(tag, length);
        }

        int pos = 0;
        if ((flags & 0x40) != 0 && version > 2)
        {
            // Extended header: its size excludes itself in 2.3 and includes itself in 2.4.
            pos = (version == 3) ? 4 + int32(tag, 0) : synchsafe(tag, 0);
        }

        int idLength = (version == 2) ? 3 : 4;
        int headerLength = (version == 2) ? 6 : 10;
        String artist = "";
        String album = "";
        String year = "";
        while (pos >= 0 && pos + headerLength <= length && tag[pos] != 0)
        {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            int frameSize;
            int frameFlags = 0;
            if (version == 2)
            {
                frameSize = ((tag[pos + 3] & 0xFF) << 16) | ((tag[pos + 4] & 0xFF) << 8) |
                            (tag[pos + 5] & 0xFF);
            }
            else
            {
                frameSize = (version == 3) ? int32(tag, pos + 4) : synchsafe(tag, pos + 4);
                frameFlags = ((tag[pos + 8] & 0xFF) << 8) | (tag[pos + 9] & 0xFF);
            }
            int start = pos + headerLength;
            if (frameSize <= 0 || start + frameSize > length)
            {
                break;
            }
            pos = start + frameSize;

            // Compressed or encrypted frames are not read.
            if ((version == 3 && (frameFlags & 0xC0) != 0) ||
                (version == 4 && (frameFlags & 0x0C) != 0))
            {
                continue;
            }
            int dataLength = frameSize;
            if (version == 4 && (frameFlags & 0x01) != 0)
            {
                // A data length indicator comes first.
                start += 4;
                dataLength -= 4;
            }
            if (dataLength < 1)
            {
                continue;
            }
            byte[] data = tag;
            if (version == 4 && (frameFlags & 0x02) != 0)
            {
                data = new byte[dataLength];
                System.arraycopy(tag, start, data, 0, dataLength);
                dataLength = resync(data, dataLength);
                start = 0;
            }

            if (id.equals("TPE1") || id.equals("TP1"))
            {
                artist = textFrame(data, start, dataLength);
            }
            else if (id.equals("TALB") || id.equals("TAL"))
            {
                album = textFrame(data, start, dataLength);
            }
            else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC"))
            {
                year = yearOf(textFrame(data, start, dataLength));
            }
        }
        return new TrackInfo(artist, album, year);
    }

    // A 2.4 recording time is a timestamp such as 2019-05-01; the dialog shows its year.
    private static String yearOf(String time)
    {
        return (time.length() > 4 && time.charAt(4) == '-') ? time.substring(0, 4) : time;
    }

    /**
     * A text frame: an encoding byte, then the text; only its first value is kept.
     */
    private static String textFrame(byte[] data, int start, int length)
    {
        if (length < 1)
        {
            return "";
        }
        int encoding = data[start];
        return text(data, start + 1, length - 1, (encoding >= 1 && encoding <= 3) ? encoding : 0);
    }

    private static String text(byte[] data, int start, int length, int encoding)
    {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        String value;
        try
        {
            value = new String(data, start, length, charsets[encoding]);
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
        int end = value.indexOf('\u0000');
        return ((end >= 0) ? value.substring(0, end) : value).trim();
    }

    // Undoes unsynchronisation (each 0xFF 0x00 was written for 0xFF) in place; returns the length.
    private static int resync(byte[] data, int length)
    {
        int out = 0;
        for (int i = 0; i < length; i++)
        {
            data[out++] = data[i];
            if ((data[i] & 0xFF) == 0xFF && i + 1 < length && data[i + 1] == 0)
            {
                i++;
            }
        }
        return out;
    }

    private static int synchsafe(byte[] data, int pos)
    {
        return ((data[pos] & 0x7F) << 21) | ((data[pos + 1] & 0x7F) << 14) |
               ((data[pos + 2] & 0x7F) << 7) | (data[pos + 3] & 0x7F);
    }

    private static int int32(byte[] data, int pos)
    {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) |
               ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    static int readFully(InputStream in, byte[] buffer) throws IOException
    {
        int total = 0;
        while (total < buffer.length)
        {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0)
            {
                break;
            }
            total += n;
        }
        return total;
    }

    static String readText(InputStream in, int maxBytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (out.size() < maxBytes && (n = in.read(buffer)) >= 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }
}
