/*
 * Checks PosterRenderer.renderPoster on a 200x200 white background with one text item, one QR code
 * item and one image item. Native graphics mode makes the drawn pixels real. The image is
 * downloaded from the local backend, so the server runs first and finally stops it. Each item is
 * found from the pixels: the bounds of the red text, a QR code that decodes from its own square,
 * and a source image pixel in the scaled box. Pixels just outside each box must still be white.
 */
package app.common;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evvidor.boxe2.TestSupport;
import com.evvidor.boxe2.TycApplication;
import com.evvidor.boxe2.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The share poster: each modelParam item lands where its x/y (top-left) and size say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterRendererTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void itemsArePlacedByTheirTopLeft() throws Exception {
    HttpServer server = TestSupport.backend(tmp.getRoot());
    try {
      // URL of a picture under the app's base_url, which the test backend serves.
      String icon = TycApplication.getInstance().getString(R.string.base_url) + "img/menu_plaza1.png";
      Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
      white.eraseColor(Color.WHITE);
      Bitmap poster = PosterRenderer.renderPoster(white, new JSONArray("[{\"type\":\"text\",\"text\":\"HH\",\"x\":50,\"y\":60,"
          + "\"size\":40,\"color\":\"#ff0000\"},{\"type\":\"qrcode\",\"text\":\"poster-qr\",\"x\":20,\"y\":120,\"width\":70},"
          + "{\"type\":\"image\",\"url\":\"" + icon + "\",\"x\":120,\"y\":10,\"width\":60,\"height\":60}]"));

      // text: red pixels start just below y and right of x, none above or left of them
      int top = 200, left = 200, bottom = -1;
      // Only the top-left 120x120 area is scanned: it holds the text at (50,60) but not the QR
      // code (from y 120) or the image (from x 120).
      for (int y = 0; y < 120; y++) {
        for (int x = 0; x < 120; x++) {
          int c = poster.getPixel(x, y);
          // Strong red with little green matches the red text and its edges, not white.
          if (Color.red(c) > 200 && Color.green(c) < 80) {
            top = Math.min(top, y);
            left = Math.min(left, x);
            bottom = Math.max(bottom, y);
          }
        }
      }
      // If y were the baseline, a 40 px glyph would put red well above 60; the top landing at
      // 60–69 shows y is the top edge.
      assertTrue("text top " + top, top >= 60 && top < 70);
      assertTrue("text left " + left, left >= 50 && left < 56);
      // Text of size 40 starting at 60 must end before 100.
      assertTrue("text bottom " + bottom, bottom < 100);

      // qrcode: exactly the square at (20,120) of width 70 holds the code
      int[] px = new int[70 * 70];
      // Copies the 70x70 square at (20,120) into px row by row, stride 70.
      poster.getPixels(px, 0, 70, 20, 120, 70, 70);
      // Only this square is decoded, so the whole code must lie inside it.
      assertEquals("poster-qr", new QRCodeReader().decode(
          new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(70, 70, px)))).getText());
      // Columns 19 and 91 lie just outside the square's columns 20..89 and must stay white.
      assertEquals(Color.WHITE, poster.getPixel(19, 150));
      assertEquals(Color.WHITE, poster.getPixel(91, 150));

      // image: the downloaded picture scaled into (120,10)-(180,70)
      Bitmap src = BitmapFactory.decodeFile(FileDownloader.downloadFile(icon));
      // (150,40) is the centre of the 60x60 box at (120,10); after scaling it must equal source
      // pixel (24,24).
      assertEquals(src.getPixel(24, 24), poster.getPixel(150, 40));
      // (118,40) lies left of the box and (150,72) below its bottom at 70; both stay white.
      assertEquals(Color.WHITE, poster.getPixel(118, 40));
      assertEquals(Color.WHITE, poster.getPixel(150, 72));
      // (60,70) lies inside the text area, yet the passed-in background is still white there, so
      // rendering leaves that bitmap unchanged.
      assertEquals(Color.WHITE, white.getPixel(60, 70));
    } finally {
      server.stop(0);
    }
  }
}
