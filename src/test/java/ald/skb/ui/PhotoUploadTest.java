/*
 * Drives the page's photo uploads from start to end: picking from the album, with or without a
 * square crop, and shooting with the camera, each ending in an upload whose received parts come
 * back to the page as callback.uploadPic. up() writes four 120x80 JPEGs under DCIM, three in
 * Camera and one in Shots, registers Media as the MediaStore provider listing them, and starts the
 * main screen. Each step is played by hand: grant answers the permission request, drive builds a
 * started activity, lets a User act on it and returns its result, and camera writes the photo that
 * the capture intent asked for.
 */
package ald.skb.ui;

import static com.evvidor.boxe2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.evvidor.boxe2.R;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import org.json.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import app.common.UpdateHelperTest;
import cn.evtavik.frame.TyBaseFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private MainActivity main;
  private WebView web;
  private TyBaseFragment.H5Interface page;
  private String url;

  /** The phone's image store: three photos in folder Camera, one in Shots. */
  public static class Media extends ContentProvider {
    /**
     * Every query returns this one cursor, whatever the URI or selection; up() adds its rows.
     */
    final MatrixCursor rows = new MatrixCursor(new String[] {"_data", "bucket_id", "bucket_display_name"});
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * The user's part inside a driven activity; it may throw, so assertions can run inside it.
   */
  interface User<T> { void act(T t) throws Exception; }

  /**
   * Writes a blank w×h JPEG at quality 90 and closes the stream, so each call needs a stream of
   * its own.
   */
  static void jpeg(OutputStream out, int w, int h) throws IOException {
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
  }

  @Before public void up() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = backend(tmp.getRoot());
    // The upload endpoint on the local backend; cameraAndRequestCodes replaces upload with refused
    // in it to get a refused upload.
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/pic";
    Media media = new Media();
    for (int i = 0; i < 4; i++) {
      File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), (i < 3 ? "Camera/" : "Shots/") + i + ".jpg");
      photo.getParentFile().mkdirs();
      jpeg(new FileOutputStream(photo), 120, 80);
      // Each row gets its folder's bucket id and name, so the album shows two folders.
      media.rows.addRow(new Object[] {photo.getPath(), i < 3 ? "c" : "s", i < 3 ? "Camera" : "Shots"});
    }
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    main = startMain(true);
    web = shownWebView(main.getWindow().getDecorView());
    page = bridge(web);
    page.closeLdPageLoading(true);
  }

  @After public void down() { server.stop(0); }

  /** The system's permission dialog: asked for permission, granted. */
  private void grant(String permission, int requestCode) {
    // The request must ask for exactly this permission first.
    assertEquals(permission, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    // Removes the permission dialog's started-for-result entry, so the next read returns the app's
    // own activity.
    shadowOf(main).getNextStartedActivityForResult();
    shadowOf(main.getApplication()).grantPermissions(permission);
    // 0 is PERMISSION_GRANTED; the result is delivered by hand because nothing else calls back.
    main.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {0});
  }

  /** Runs the activity from started for result, does the user's part, hands its result back to from. */
  private <T extends Activity> void drive(Activity from, Class<T> type, IntentForResult started, User<T> user) throws Exception {
    assertEquals(type.getName(), started.intent.getComponent().getClassName());
    T activity = Robolectric.buildActivity(type, started.intent).setup().get();
    user.act(activity);
    // The activity must finish within 5 s before its result code and intent are read.
    assertTrue(runUntil(activity::isFinishing, 5000));
    // Hands the finished activity's code and intent back as the result of the original request.
    shadowOf(from).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
  }

  /** Album folders → the Camera folder's photo grid, where user picks. */
  private void pick(User<GridView> user) throws Exception {
    drive(main, LdAlbumActivity.class, shadowOf(main).getNextStartedActivityForResult(), album -> {
      ListView folders = album.findViewById(R.id.album_list);
      // The four rows make two folders; item 0 is the Camera folder.
      assertTrue(runUntil(() -> folders.getAdapter().getCount() == 2, 3000));
      shadowOf(folders).performItemClick(0);
      drive(album, LdPictureActivity.class, shadowOf(album).getNextStartedActivityForResult(),
          grid -> user.act(grid.findViewById(R.id.photoGird)));
    });
  }

  private static void tap(GridView grid, int position) {
    // Clicks the child at the position, with the position also used as the item id.
    grid.performItemClick(grid.getChildAt(position), position, position);
  }

  /** The parts the server received, from the page's callback.uploadPic. */
  private JSONArray uploaded() throws Exception {
    String prefix = "javascript:syncPageContent('callback.uploadPic',";
    assertTrue(runUntil(() -> lastLoaded(web).startsWith(prefix), 5000));
    // Strips the prefix and the closing parenthesis, leaving the JSON object whose parts array
    // describes what the server got.
    return new JSONObject(lastLoaded(web).substring(prefix.length()).replaceAll("\\)$", "")).getJSONArray("parts");
  }

  /** A personal photo: album permission → folders → one photo → square crop → upload → callback.uploadPic. */
  @Test public void personalPhotoIsCroppedAndUploaded() throws Exception {
    // Limit 5 with crop on: picking a single photo leads to the crop screen with request code 103.
    page.openLdAlbum(url, 5, true);
    grant(Manifest.permission.READ_EXTERNAL_STORAGE, BaseActivity.REQUEST_ALBUM);
    pick(grid -> tap(grid, 0));
    IntentForResult toClip = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(103, toClip.requestCode);
    String[] clipped = new String[1];
    drive(main, LdClipPicActivity.class, toClip, clip -> {
      ((ViewGroup) clip.findViewById(R.id.clip_bar)).getChildAt(1).performClick();
      clipped[0] = shadowOf(clip).getResultIntent().getStringExtra("filePath");
    });
    Bitmap square = BitmapFactory.decodeFile(clipped[0]);
    assertTrue(square.getWidth() > 0 && square.getWidth() == square.getHeight());
    JSONObject part = uploaded().getJSONObject(0);
    // Name, filename and content type are compared as one string, so a mismatch shows all three.
    assertEquals("img[] clip_pic.jpg image/jpeg", part.getString("name") + " " + part.getString("filename") + " " + part.getString("contentType"));
    assertEquals(new File(clipped[0]).length(), part.getLong("size"));
  }

  /** Up to n photos: a warning with none picked and past n; the picked ones are uploaded without a crop. */
  @Test public void severalPhotosUpToN() throws Exception {
    page.openLdAlbum(url, 2, false);
    grant(Manifest.permission.READ_EXTERNAL_STORAGE, BaseActivity.REQUEST_ALBUM);
    pick(grid -> {
      // Only the three Camera photos appear.
      assertEquals(3, grid.getAdapter().getCount());
      View done = grid.getRootView().findViewById(R.id.btn_right);
      done.performClick();
      assertEquals("请选择要上传的图片", UpdateHelperTest.toastText());
      // Picking 0 and 2 reaches the limit of 2; the tap on 1 is refused with the warning, leaving
      // two picks.
      tap(grid, 0);
      tap(grid, 2);
      tap(grid, 1);
      assertEquals("你最多只能选择2张图片", UpdateHelperTest.toastText());
      done.performClick();
    });
    assertEquals(2, uploaded().length());
  }

  /** The camera app's part: a 200x100 photo written to the content URI it was given, then OK. */
  private void camera(int requestCode) throws Exception {
    IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " " + requestCode, camera.intent.getAction() + " " + camera.requestCode);
    // Writes the photo through the content resolver to the EXTRA_OUTPUT URI, as a camera app
    // would.
    jpeg(main.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 200, 100);
    shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
  }

  /** The camera through the request codes, results that must change nothing, and a refused upload. */
  @Test public void cameraAndRequestCodes() throws Exception {
    // The top started-for-result entry is kept to prove that the results below start nothing.
    IntentForResult top = shadowOf(main).peekNextStartedActivityForResult();
    String before = lastLoaded(web);
    // Canceled results and unexpected request or result codes must neither load a page URL nor
    // start an activity.
    main.onActivityResult(101, Activity.RESULT_CANCELED, null);
    main.onActivityResult(101, 101, new Intent());
    main.onActivityResult(201, 201, null);
    main.onActivityResult(103, Activity.RESULT_CANCELED, null);
    run(300);
    assertEquals(before, lastLoaded(web));
    assertSame(top, shadowOf(main).peekNextStartedActivityForResult());
    page.openLdCamera(url, false);
    grant(Manifest.permission.CAMERA, BaseActivity.REQUEST_CAMERA);
    camera(202);
    // Without a crop, the uploaded file's name starts with cmp_.
    assertTrue(uploaded().getJSONObject(0).getString("filename").startsWith("cmp_"));
    page.openLdCamera(url, true);
    camera(102);
    IntentForResult toClip = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(103, toClip.requestCode);
    // The crop screen gets the temp photo path, and a width of 200 shows it is the camera's own
    // photo.
    assertEquals(200, BitmapFactory.decodeFile(toClip.intent.getStringExtra("photoTempPath")).getWidth());
    String none = "javascript:syncPageContent('callback.uploadPic','')";
    // A clipped result with no filePath gives the page the empty callback.
    main.onActivityResult(103, LdClipPicActivity.RESULT_CLIPPED, new Intent());
    assertEquals(none, lastLoaded(web));
    // Clears the last loaded URL so that the wait below can only match a new callback.
    web.loadUrl("about:blank");
    // The refused endpoint turns the upload down, and the page again gets the empty callback.
    page.openLdCamera(url.replace("upload", "refused"), false);
    camera(202);
    assertTrue(runUntil(() -> lastLoaded(web).equals(none), 5000));
  }
}
