/*
 * Reads up to length bytes of a file, starting at an offset, into a new array of exactly length
 * bytes. A negative length or a failed allocation gives null. A read error is printed, and the
 * bytes filled so far are returned, with the rest left as zeros.
 */
package app.ble;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class FileChunkReader {
    public static byte[] readFileChunk(String path, long offset, int length) {
        if (length < 0) {
            return null;
        }
        try {
            byte[] result = new byte[length];
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(path, "r");
                // offsets outside the file start reading from the beginning
                if (offset >= randomAccessFile.length() || offset <= 0) {
                    // Example: offset 500 in a 400-byte file, or offset 0 or below, all read from
                    // the first byte.
                    offset = 0;
                }
                randomAccessFile.seek(offset);
                byte[] buffer = new byte[1024];
                int copied = 0;
                int read;
                // Copies in steps of up to 1024 bytes until length bytes are filled or the file ends.
                while ((read = randomAccessFile.read(buffer)) != -1) {
                    // Math.min keeps the last copy inside result; copied still grows by the full
                    // read count, which only matters for the check below.
                    System.arraycopy(buffer, 0, result, copied, Math.min(length - copied, read));
                    copied += read;
                    // Stops once result is full; if the file ends first, the tail of result stays
                    // zero.
                    if (copied >= length) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException unused) {
                    }
                }
            }
            // Reached after an IOException as well, so callers get a partly filled array rather
            // than null.
            return result;
        } catch (OutOfMemoryError unused) {
            return null;
        }
    }
}
