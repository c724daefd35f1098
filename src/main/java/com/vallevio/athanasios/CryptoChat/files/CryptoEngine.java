/*
 * Maps file names to drawable icons by extension, and copies one file into another in 32000-byte
 * chunks, either writing a header string at the front or skipping it. The copy runs through the
 * shared input and output stream fields, so calls must come in order: open, then writeOrSkip, then
 * copyChunk repeatedly, then close. matchesHeader checks whether a file begins with a given header
 * string. It reuses the same input field, so calling it between open and close replaces the stream
 * being copied.
 */
package com.vallevio.athanasios.CryptoChat.files;

import com.vallevio.athanasios.CryptoChat.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class CryptoEngine {

    /**
     * Extensions are stored in lowercase because getFileIcon lowercases the name before lookup,
     * and a duplicate entry changes nothing for contains.
     */
    private final ArrayList<String> textExtensions = new ArrayList<>(Arrays.asList("txt"));
    private final ArrayList<String> pdfExtensions = new ArrayList<>(Arrays.asList("pdf"));
    private final ArrayList<String> officeExtensions = new ArrayList<>(Arrays.asList("docx", "xlsx", "pptx", "doc", "xls", "ppt"));
    private final ArrayList<String> databaseExtensions = new ArrayList<>(Arrays.asList("db", "dbf", "sdf", "sqlite", "accdb", "accde", "ldb", "odb"));
    private final ArrayList<String> imageExtensions = new ArrayList<>(Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "exif", "tiff", "webp" ));
    private final ArrayList<String> audioExtensions = new ArrayList<>(Arrays.asList("aa", "aac", "aax", "act", "aiff", "amr", "ape", "au", "awb", "dct", "dss", "dvf", "flac", "gsm", "iklax", "ivs", "m4a", "m4b", "m4p", "mmf", "mp3", "mpc", "msv", "sln", "tta", "vox", "wav", "wma", "wv", "wav" ));
    private final ArrayList<String> videoExtensions = new ArrayList<>(Arrays.asList("avi", "webm", "mkv", "vob", "ogv", "ogg", "mng" , "avi", "mov", "qt", "wmv", "yuv", "rm", "rmvb", "asf", "amv", "mp4", "m4p" , "m4v", "mpg", "mp2", "mpeg", "mpe", "mpv",  "mpg", "mpeg", "m2v", "m4v", "svi", "3gp", "3gp", "3gp" , "3gp", "3g2", "mxf", "roq", "nsv", "flv", "f4v", "f4p", "f4a", "f4b" ));
    private final ArrayList<String> compressedExtensions = new ArrayList<>(Arrays.asList("rar", "zip", "7zip" ));
    private final ArrayList<String> executableExtensions = new ArrayList<>(Arrays.asList("exe", "jar", "apk" ));

    /**
     * Shared by matchesHeader, open, writeOrSkip, copyChunk and close, and null until
     * matchesHeader or open assigns it.
     */
    FileInputStream input;
    FileOutputStream output;
    private byte[] buffer = new byte[32000];

    public CryptoEngine() { }

    /**
     * Matches the length of buffer, which is the most bytes a single copyChunk call can move.
     */
    public int getBufferSize() {
        return 32000;
    }

    public int getFileIcon(String fileName) {

        // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
        // is used: "README" becomes "readme" and falls through to unknown_file.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

        if(textExtensions.contains(extension))
            return R.drawable.text_file;

        if(pdfExtensions.contains(extension))
            return R.drawable.pdf_file;

        if(officeExtensions.contains(extension))
            if(extension.contentEquals("docx") || extension.contentEquals("doc"))
                return R.drawable.word_file;
            else if(extension.contentEquals("xlsx") || extension.contentEquals("xls"))
                 return R.drawable.excel_file;
            else
                return R.drawable.powerpoint_file;

        if(this.databaseExtensions.contains(extension))
            return R.drawable.database_file;

        if(this.imageExtensions.contains(extension))
            return R.drawable.image_file;

        // Audio is checked before video, so an extension in both lists, such as "m4p", gets the
        // audio icon.
        if(this.audioExtensions.contains(extension))
            return R.drawable.audio_file;

        if(this.videoExtensions.contains(extension))
            return R.drawable.video_file;

        if(this.compressedExtensions.contains(extension))
            return R.drawable.compressed_file;

        if(this.executableExtensions.contains(extension))
            return R.drawable.executable_file;

        return R.drawable.unknown_file;
    }

    public boolean matchesHeader(String path, String expectedHeader) {

        try {
            this.input = new FileInputStream(path);

            // The header length is the byte count of the string in the platform default charset,
            // which is the same encoding writeOrSkip uses to write or skip it.
            byte[] header = new byte[expectedHeader.getBytes().length];

            this.input.read(header, 0, header.length);
            this.input.close();

            return Arrays.equals(header, expectedHeader.getBytes());

        } catch (Exception e) {
            // Any failure, such as a missing path, counts as no match.
            return false;
        }
    }

    public void open(String fromPath, String toPath) throws IOException {
        this.input = new FileInputStream(fromPath);  //read file
        try {
            this.output = new FileOutputStream(toPath); //write to file
        } catch (FileNotFoundException e) {
            // The input is already open, so it is closed before the failure goes to the caller.
            this.input.close();
            throw e;
        }
    }

    // Writes the header when encrypting, skips it in the input otherwise
    public void writeOrSkip(boolean encrypt, String header) throws IOException {
        if(encrypt)
            this.output.write(header.getBytes());
        else
            this.input.skip(header.getBytes().length);
    }

    public void copyChunk() throws IOException {
        // read may return fewer bytes than the buffer holds, so only that many are written. A
        // restore counts its chunks with the skipped header, so at the end it may get -1 and
        // write nothing.
        int read = this.input.read(this.buffer);
        if (read > 0)
            this.output.write(this.buffer, 0, read);
    }

    public void close() throws IOException {
        this.input.close();
        this.output.close();
    }
}
