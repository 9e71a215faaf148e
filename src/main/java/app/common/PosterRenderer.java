/*
 * Turns text into QR code bitmaps with zxing and builds share posters. renderPoster copies the
 * base image and draws each JSON item onto it in array order, so later items cover earlier ones.
 * QR items go through createQrCode. Image items go through FileDownloader and BitmapFactory, which
 * download on the calling thread. Temporary bitmaps are recycled after drawing, and the returned
 * poster belongs to the caller.
 */
package app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 二维码 (zxing) 与分享海报: 把 modelParam 里的文字, 二维码和图片画到底图上
 */
public class PosterRenderer {

    /**
     * @return 黑白二维码图片, 内容为空或生成失败时返回 null
     */
    public static Bitmap createQrCode(String content, int width, int height) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // UTF-8 lets non-ASCII content be encoded, and a margin of 1 keeps the quiet zone to one
        // module instead of zxing's default of 4.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // zxing scales the code to fill width by height, so the matrix matches the pixel array
            // exactly.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // Pixels are stored row by row at y*width+x: with width 200, the point (5, 2) is index
        // 405.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * 在底图的副本上按顺序画出 items (坐标为底图像素, x/y 为左上角):
     * {type:"text", text, x, y, size, color, bold}, {type:"qrcode", text, x, y, width, height},
     * {type:"image", url, x, y, width, height} (图片在当前线程下载).
     *
     * @return 新的图片 (底图不变), 底图为 null 时返回 null
     */
    public static Bitmap renderPoster(Bitmap source, JSONArray items) {
        if (source == null) {
            return null;
        }
        // Canvas needs a mutable bitmap, so drawing goes onto an ARGB_8888 copy and the source
        // stays unchanged.
        Bitmap poster = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(poster);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A null items array draws nothing and returns a plain copy of the base image.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String type = item.optString("type");
            // Missing x or y default to 0, the top-left corner.
            int x = item.optInt("x");
            int y = item.optInt("y");
            if ("text".equals(type)) {
                paint.setColor(parseColor(item.optString("color")));
                // The size defaults to 24 px; a missing or bad color makes parseColor fall back to
                // black.
                paint.setTextSize(item.optInt("size", 24));
                paint.setFakeBoldText(item.optBoolean("bold"));
                // drawText places the baseline, and ascent is negative, so y - ascent turns y into
                // the top of the text: y 100 with ascent -22 draws at baseline 122.
                canvas.drawText(item.optString("text"), x, y - paint.ascent(), paint);
            } else if ("qrcode".equals(type)) {
                int w = item.optInt("width");
                // The height defaults to the width for a square code; a missing width (0) makes
                // createQrCode return null and the item is skipped.
                Bitmap qr = createQrCode(item.optString("text"), w, item.optInt("height", w));
                if (qr != null) {
                    canvas.drawBitmap(qr, x, y, paint);
                    qr.recycle();
                }
            } else if ("image".equals(type)) {
                String path = FileDownloader.downloadFile(item.optString("url"));
                Bitmap img = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
                if (img != null) {
                    // A missing width or height uses the image's own size, and drawBitmap scales
                    // the image into the Rect.
                    int w = item.optInt("width", img.getWidth());
                    int h = item.optInt("height", img.getHeight());
                    canvas.drawBitmap(img, null, new Rect(x, y, x + w, y + h), paint);
                    img.recycle();
                }
            }
        }
        return poster;
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
}
