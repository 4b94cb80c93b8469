/*
 * Byte-level file helpers: read a whole file into an array sized from its length, drain any input
 * stream into memory, and copy one file to another through NIO channels.
 */
package com.garlaro.android.ease.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public final class FileUtils {

    private FileUtils() {}

    public static byte[] fullyReadFileToBytes(File f) throws IOException {
        // The array size comes from the file length at call time, cast to int.
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];

        FileInputStream fis = new FileInputStream(f);

        try {

            int readBytes = fis.read(bytes, 0, size);

            if (readBytes < size) {

                // Remaining bytes go through a temporary buffer and are copied at offset size -
                // leftSize; with size 10 and 6 bytes from the first read, leftSize is 4 and the
                // next chunk lands at index 6.
                int leftSize = size - readBytes;

                while (leftSize > 0) {

                    readBytes = fis.read(tmpBuff, 0, leftSize);

                    System.arraycopy(tmpBuff, 0, bytes, size - leftSize, readBytes);

                    leftSize = leftSize - readBytes;
                }

            }

        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    public static byte[] streamToByteArray(InputStream is) throws IOException {
        byte buff[] = new byte[1024];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int readBytes;

        while ((readBytes = is.read(buff)) != -1) {
            bos.write(buff, 0, readBytes);
        }

        // Closes the stream it was given, so callers must not reuse it after this call.
        is.close();

        bos.flush();
        bos.close();

        return bos.toByteArray();
    }

    public static void copyFiles(File sourceFile, File destinationFile) throws IOException {
        FileInputStream sourceStream = new FileInputStream(sourceFile);
        // FileOutputStream creates the destination or truncates an existing one before the copy.
        FileOutputStream destinationStream = new FileOutputStream(destinationFile);

        FileChannel source = sourceStream.getChannel();
        FileChannel destination = destinationStream.getChannel();

        source.transferTo(0, source.size(), destination);

        sourceStream.close();
        destinationStream.close();
    }

}
