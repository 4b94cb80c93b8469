package com.garlaro.android.ease.utils;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of CSV: every field is quoted with '"', quotes inside a field are doubled and each row
 * ends with a new line.
 */
public class CSVWriter {

    private static final char QUOTE_CHARACTER = '"';
    /**
     * Always \n, whatever the platform's line separator.
     */
    private static final String LINE_END = "\n";

    private final Writer mWriter;
    private final char mSeparator;

    public CSVWriter(Writer writer, char separator) {
        mWriter = writer;
        mSeparator = separator;
    }

    /** Writes one row; null fields are written as empty. */
    public void writeNext(String[] nextLine) throws IOException {
        // A null row writes nothing, not even a line end.
        if (nextLine == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(mSeparator);
            }
            String field = nextLine[i];
            // The separator is already written, so a null field is left empty and unquoted: {"a",
            // null, "b"} with ',' gives "a",,"b".
            if (field == null) {
                continue;
            }
            sb.append(QUOTE_CHARACTER);
            for (int j = 0; j < field.length(); j++) {
                char c = field.charAt(j);
                // Each quote is doubled: the field x"y is written as "x""y".
                if (c == QUOTE_CHARACTER) {
                    sb.append(QUOTE_CHARACTER);
                }
                sb.append(c);
            }
            sb.append(QUOTE_CHARACTER);
        }
        sb.append(LINE_END);
        mWriter.write(sb.toString());
    }

    public void close() throws IOException {
        mWriter.flush();
        mWriter.close();
    }
}
