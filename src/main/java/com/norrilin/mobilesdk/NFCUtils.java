/*
 * Turns picture bytes read from a stream into Android bitmaps, choosing the decoder from the MIME
 * type: BitmapFactory for JPEG, JNBIS for WSQ and ImageIO for the two JPEG 2000 types. It also
 * reorders six-digit MRZ dates into a month/day/four-digit-year form, with strict parsing.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.norrilin.mobilesdk.task.NdefReaderTask;

import org.jnbis.api.Jnbis;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Decodes the chip's face and signature pictures and formats its MRZ dates.
 */
public class NFCUtils {

    /**
     * Reads length bytes of a JPEG, JPEG 2000 or WSQ picture into a Bitmap; null for other types.
     */
    public static Bitmap read(InputStream inputStream, int length, String mimeType) throws IOException {
        // readFully blocks until exactly length bytes have arrived and throws EOFException if the
        // stream ends first. Bytes after that point stay unread in the stream.
        byte[] bytes = new byte[length];
        new DataInputStream(inputStream).readFully(bytes);
        // The MIME checks ignore case. BitmapFactory returns null instead of throwing when the
        // bytes do not decode.
        if (NdefReaderTask.JPEG_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            return BitmapFactory.decodeByteArray(bytes, 0, length);
        }
        if (NdefReaderTask.WSQ_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            // JNBIS yields one unsigned grey byte per pixel, row by row. Masking with 0xff undoes
            // Java's signed bytes (byte -1 becomes 255), and each grey value is copied into R, G
            // and B with full alpha.
            org.jnbis.api.model.Bitmap wsq = Jnbis.wsq().decode(bytes).asBitmap();
            int[] argb = new int[wsq.getWidth() * wsq.getHeight()];
            byte[] gray = wsq.getPixels();
            for (int i = 0; i < argb.length; i++) {
                int g = gray[i] & 0xff;
                argb[i] = Color.argb(255, g, g, g);
            }
            return Bitmap.createBitmap(argb, wsq.getWidth(), wsq.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (NdefReaderTask.JPEG2000_MIME_TYPE.equalsIgnoreCase(mimeType)
                || NdefReaderTask.JPEG2000_ALT_MIME_TYPE.equalsIgnoreCase(mimeType)) {
            // ImageIO.read returns null when no installed reader recognises the bytes, and that
            // null is passed on to the caller.
            BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            // getRGB with scansize equal to the width yields packed ARGB ints in row-major order,
            // the same layout createBitmap takes.
            int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            return Bitmap.createBitmap(argb, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Any other MIME type, including null, gives null. The bytes have still been consumed from
        // the stream.
        return null;
    }

    /**
     * MRZ date (yyMMdd) to MM/dd/yyyy; the text is returned as it is when it is no such date.
     */
    public static String changeMrZDateFormat(String mrzDate) {
        try {
            SimpleDateFormat mrzFormat = new SimpleDateFormat("yyMMdd", Locale.US);
            // Non-lenient parsing rejects impossible fields such as month 13 instead of rolling
            // them into the next year. With the two-digit yy pattern, SimpleDateFormat places the
            // century within 80 years before and 20 years after the current time.
            mrzFormat.setLenient(false);
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(mrzFormat.parse(mrzDate));
        } catch (ParseException e) {
            // Text that does not parse is handed back unchanged, so callers get either the
            // reformatted date or their own input.
            return mrzDate;
        }
    }
}
