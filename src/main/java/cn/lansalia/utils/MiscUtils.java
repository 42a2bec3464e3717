package cn.lansalia.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MiscUtils {

    /** Copies the bytes from the buffer's position to its limit; the position stays. */
    public static byte[] getByteArrayFromBuffer(ByteBuffer buffer) {
        if (buffer == null) return null;
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    /** Writes the bitmap to path as a JPEG file. */
    public static void saveCapture(String path, Bitmap bitmap) {
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("MiscUtils", "cannot save " + path, e);
        }
    }
}
