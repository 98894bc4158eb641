package util;

import com.melledex.lp.utils.HashUtil;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the HTTP response cache.
 */
public class CacheUtil {
    /** A file-name-safe key for a url. */
    public static String hashKey(String url) {
        return HashUtil.MD5.digest(url);
    }

    /** Reads exactly length bytes, failing when the stream ends first. */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** Counts in bytesRead what was read through it. */
    public static class CountingInputStream extends FilterInputStream {
        public long bytesRead;

        public CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) bytesRead++;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = super.read(buffer, offset, count);
            if (n > 0) bytesRead += n;
            return n;
        }
    }
}
