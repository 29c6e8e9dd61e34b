package com.velnovel.android.da.service.engine.stats;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads space- or newline-delimited ASCII tokens through a fixed 4096-byte buffer. A token and its
 * delimiter must fit in the buffer, otherwise fill throws "Buffer already full!".
 */
public final class StatsFileReader {
    /**
     * The input stream we're reading from.
     */
    private final InputStream stream;

    /**
     * A buffer that contains data from the input stream.
     */
    private final byte[] buffer;

    /**
     * The current position in the buffer.
     */
    private int position;

    /**
     * Is an End-of-line pending? We set this when we hit a new-line and clear it when the caller
     * asks for a new line.
     */
    private boolean eolPending;

    public StatsFileReader(final InputStream is) throws IOException {
        this.stream = is;
        buffer = new byte[4096];
        // Filling here lets hasData report whether the stream had any bytes at all.
        fill();
    }

    /**
     * Close the internal stream. If a close() exception occurs, we will catch and swallow the
     * exception as this is a "Best effort" anyway.
     */
    public final void close() {
        try {
            stream.close();
        } catch (final IOException ignored) {
            Logger.error("StatsFileReader", Logger.format("Failed to close. Error [%s]",
                    ignored.getMessage()));
        }
    }

    public final boolean hasData() {
        // False once every byte has been consumed and the stream is exhausted.
        return position > 0;
    }

    /**
     * Skip input until we hit and pass the next End-of-line marker.
     */
    public final void skipLine() throws IOException {
        // readToken stops on the newline and the read then discards it with the token, so the line
        // end is already consumed and only the flag needs clearing.
        if (!eolPending) {
            int i = 0;
            while (true) {
                if (i >= position) {
                    // At end of stream with no newline, this returns and leaves the partial line
                    // in the buffer.
                    if (fill() <= 0) {
                        return;
                    } else {
                        continue;
                    }
                }

                if (buffer[i++] == '\n') {
                    discard(i); // Consume the newline we just found.
                    return;
                }
            }
        } else {
            // We've mapped an end of line in readToken(). Clear
            // it and continue.
            eolPending = false;
            return;
        }
    }

    /**
     * Read a string.
     */
    public final String readString() throws IOException {
        final int tokenLen = readToken();
        // Bytes are decoded as US-ASCII. An empty token, from two delimiters in a row, gives "".
        final String result = new String(buffer, 0, tokenLen, "US-ASCII");
        discard(tokenLen + 1); // Consume the text and trailing delimiter
        return result;
    }

    /**
     * Read a long. We have an optimize version of this since we won't support unsigned values.
     */
    public final long readLong() throws IOException {
        final int tokenLen = readToken();
        long value = 0;
        // Digits are accumulated as a negative value so that Long.MIN_VALUE, whose magnitude has
        // no positive long, still parses. For "123": 0, -1, -12, -123, then negated to 123. An
        // empty token or a lone "-" yields 0.
        final boolean positive = buffer[0] != '-';
        int i = positive ? 0 : 1;
        while (i < tokenLen) {
            final int digit = buffer[i++] - '0';
            if (digit < 0 || digit > 9) {
                throw new NumberFormatException(describeInvalid(tokenLen));
            }

            // Test that we won't exceed the range of a signed long before we
            // update.
            // We're assuming a delta of 1 and/or sign bit change isn't
            // possible. Also we
            // need to be tricky so I can parse to the largest negative number
            // ... Yikes
            final long newValue = value * 10 - digit;

            // Range test!
            if (value < Long.MIN_VALUE / 10 || newValue > value) {
                // While parsing from zero, the first step that would go below Long.MIN_VALUE wraps
                // to a value greater than the previous one, and this check catches that.
                throw new NumberFormatException(describeInvalid(tokenLen));
            }
            value = newValue;
        }
        if (positive && value == Long.MIN_VALUE) {
            throw new NumberFormatException(describeInvalid(tokenLen));
        }
        discard(tokenLen + 1); // Consume the text and trailing delimiter
        return positive ? -value : value;
    }

    public final int readInt() throws IOException {
        final long value = readLong();
        // Parses as a long first, then rejects anything outside the int range.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new NumberFormatException(StringFormatUtil.format(
                    "Value [%d] too large for an integer", value));
        }
        return (int) value;
    }

    // Fill the buffer if we can.
    private int fill() throws IOException {
        // Appends after position and returns the number of bytes read. At end of stream it returns
        // -1 and leaves position unchanged.
        final int remaining = buffer.length - position;
        if (remaining > 0) {
            final int bytesRead = stream.read(buffer, position, remaining);
            if (bytesRead != -1) {
                position += bytesRead;
            }
            return bytesRead;
        } else {
            throw new IOException("Buffer already full!");
        }
    }

    /**
     * Discard a fixed number of bytes from our buffer and refill it if it is empty.
     */
    private void discard(final int tokenLength) throws IOException {
        // Shifts the unread tail to index 0. readToken, readString and readLong all assume the
        // next token starts at buffer[0].
        System.arraycopy(buffer, tokenLength, buffer, 0, position - tokenLength);
        position -= tokenLength;
        if (position <= 0) {
            fill();
        }
    }

    /**
     * Search for the next delimiter (space or newline) starting at position and return the index.
     */
    private int readToken() throws IOException {
        if (eolPending) {
            throw new IOException("No tokens on the current line!");
        }
        int i = 0;
        while (true) {
            // End of stream before a delimiter is an error, so the last token of the input needs a
            // trailing space or newline.
            if (i >= position) {
                if (fill() <= 0) {
                    throw new IOException("End of stream while searching for next token");
                }
            } else {
                final byte theByte = buffer[i];
                if (theByte == '\n') {
                    // The flag stays set until skipLine is called, and any further token read on
                    // this line throws.
                    eolPending = true;
                }
                if (theByte == ' ' || theByte == '\n') {
                    return i;
                }
                i++;
            }
        }
    }

    private String describeInvalid(final int tokenLen) {
        String message = null;
        try {
            message = String.format("Invalid number [%s]", new String(buffer, 0, tokenLen,
                    "US-ASCII"));
        } catch (UnsupportedEncodingException ignored) {
        }
        return message;
    }
}
