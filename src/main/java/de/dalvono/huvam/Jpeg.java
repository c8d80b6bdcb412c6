package de.dalvono.huvam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// JPEG helpers of the chat camera: the EXIF orientation of a shot and the sample sizes for
// sending and for the review screen.
final class Jpeg {
    // Longest side of a picture that is sent.
    static final int SEND_SIDE = 2048;

    // EXIF orientation of a picture shown turned rot degrees clockwise, then mirrored.
    static int exif(int rot, boolean mirror) {
        switch (rot) {
            case 90: return mirror ? 5 : 6;
            case 180: return mirror ? 4 : 3;
            case 270: return mirror ? 7 : 8;
            default: return mirror ? 2 : 1;
        }
    }

    // The same JPEG with an Exif APP1 segment right after SOI that holds only the orientation;
    // an Exif segment already there is dropped.
    static byte[] orient(byte[] jpeg, int orientation) throws IOException {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8)
            throw new IOException("not a JPEG");
        ByteArrayOutputStream o = new ByteArrayOutputStream(jpeg.length + 64);
        o.write(0xFF); o.write(0xD8);
        // APP1, length 34: "Exif\0\0", a big-endian TIFF header, IFD0 with the one SHORT entry 0x0112.
        o.write(new byte[] {
            (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
            0, 0, 0, 0});
        int i = 2;
        // Segments up to the start of scan; a stand-alone marker has no length.
        while (i + 4 <= jpeg.length && (jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) != 0xDA) {
            int m = jpeg[i + 1] & 0xFF;
            int len = m >= 0xD0 && m <= 0xD7 || m == 0x01 ? 0 : ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            int end = i + 2 + len;
            if (end > jpeg.length) throw new IOException("truncated JPEG");
            boolean exif = m == 0xE1 && len >= 8 && jpeg[i + 4] == 'E' && jpeg[i + 5] == 'x'
                    && jpeg[i + 6] == 'i' && jpeg[i + 7] == 'f';
            if (!exif) o.write(jpeg, i, end - i);
            i = end;
        }
        o.write(jpeg, i, jpeg.length - i);
        return o.toByteArray();
    }

    // Power-of-two inSampleSize that brings the longer side to at most SEND_SIDE.
    static int sendSample(int w, int h) {
        int s = 1;
        while (Math.max(w, h) > (long) SEND_SIDE * s) s *= 2;
        return s;
    }

    // Largest power-of-two inSampleSize that leaves the turned picture at least as big as the view.
    static int sample(int w, int h, int rot, int viewW, int viewH) {
        if (viewW <= 0 || viewH <= 0) return 1;
        if (rot == 90 || rot == 270) { int t = w; w = h; h = t; }
        int s = 1;
        while (w / (s * 2) >= viewW && h / (s * 2) >= viewH) s *= 2;
        return s;
    }
}
