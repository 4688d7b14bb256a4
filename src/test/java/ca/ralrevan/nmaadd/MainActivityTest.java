/*
 * Robolectric tests that drive MainActivity by typing into and clicking its views, against one
 * ApiServer started for the whole class on a free port whose address goes into the nma.api.base
 * property. Set-up data such as sign-in, lots and pallets goes straight to that server through
 * ApiClient, and results are checked both on screen and through the by-upc route. Work that
 * finishes later is awaited with waitFor, which polls a condition while idling the main looper. A
 * chosen pallet is seeded by writing the nma_add preferences before start(). Camera scans are
 * driven by the nma.camera.picture property, which ProcessCameraProvider turns into frames.
 */
package ca.ralrevan.nmaadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.ApiServer;

// Each job runs through MainActivity against the server stand-in, which lives for the whole class:
// every test uses barcodes and pallet names of its own.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Given to ApiServer at start-up, so only this string signs in and any other gets the 401
   * message "Wrong password.".
   */
  private static final String PASSWORD = "right-password";
  /**
   * Both are reassigned by every start(), so click, type, text and visible always look up views in
   * the activity that start() built last.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Port 0 asks the system for any free port, and port() reports the one taken. The server object
   * is not kept, so its in-memory lots, pallets and sessions last for the whole run.
   */
  @BeforeClass public static void startServer() throws Exception {
    System.setProperty("nma.api.base", "http://localhost:" + new ApiServer(0, PASSWORD).port());
  }

  /**
   * Expects the login box and none of the four work boxes when start() is not preceded by
   * signIn().
   */
  @Test public void notSignedInLandsOnLoginOnly() throws Exception {
    start();
    waitFor(() -> visible(R.id.loginBox));
    for (int box : new int[] {R.id.scanBox, R.id.newBox, R.id.photoBox, R.id.palletBox}) assertFalse(visible(box));
  }

  /**
   * The session comes from signIn through a separate ApiClient, and the test expects the
   * activity's own requests to be signed in by it.
   */
  @Test public void signedInAdminLandsOnScanScreen() throws Exception {
    signIn();
    start();
    // Polled rather than asserted, as the screen may change after start() returns.
    waitFor(() -> visible(R.id.scanBox) && text(R.id.palletNow).startsWith("No pallet selected"));
    assertTrue(visible(R.id.palletBox));
    assertFalse(visible(R.id.loginBox));
  }

  /**
   * The error text checked is the message of the server's 401 answer, so the activity is expected
   * to show it as sent.
   */
  @Test public void signInShowsServerErrorThenScanScreen() throws Exception {
    start();
    waitFor(() -> visible(R.id.loginBox));
    type(R.id.pwInput, "wrong");
    click(R.id.loginBtn);
    waitFor(() -> text(R.id.loginMsg).equals("Wrong password."));
    type(R.id.pwInput, PASSWORD);
    click(R.id.loginBtn);
    waitFor(() -> visible(R.id.scanBox) && visible(R.id.palletBox));
    start();   // the session cookie was kept, so the next start skips the login
    waitFor(() -> visible(R.id.scanBox));
  }

  /**
   * Three outcomes of typing a code: an existing lot opens its photo screen, a code known only to
   * the product table opens a pre-filled new-lot form, and a code without digits is refused.
   */
  @Test public void typedCodeFindsLotOrStartsOneOrIsRefused() throws Exception {
    JSONObject lot = createLot("Blue Kettle", "111000111");
    signedInScanScreen();
    // Spaces and the dash must be dropped: " 111-000 111 " has to match the lot made with
    // 111000111.
    type(R.id.codeInput, " 111-000 111 ");
    click(R.id.typeBtn);
    waitFor(() -> visible(R.id.photoBox));
    assertEquals("Blue Kettle", text(R.id.lotTitle));
    assertEquals("Found it — snap the photos.", text(R.id.photoMsg));
    // lotNo comes from the server's createLot answer, so the meta line must carry the server's
    // number.
    assertTrue(text(R.id.lotMeta).startsWith("LOT #" + lot.getInt("lotNo") + " — "));

    click(R.id.nextBtn);
    type(R.id.codeInput, "012345678905");   // in the stand-in's product table, no lot yet
    click(R.id.typeBtn);
    // Waiting on lookupNote rather than newBox makes sure the name lookup has filled nameInput
    // before it is read.
    waitFor(() -> text(R.id.lookupNote).startsWith("Name found"));
    assertTrue(visible(R.id.newBox));
    assertEquals("Acme Cordless Drill 18V", text(R.id.nameInput));

    click(R.id.newCancelBtn);
    // Asserted straight after the click with no waitFor, so a code without digits must be refused
    // before any request is made.
    type(R.id.codeInput, "no digits");
    click(R.id.typeBtn);
    assertEquals("No barcode read — try again.", text(R.id.scanMsg));
    assertTrue(visible(R.id.scanMsg) && visible(R.id.scanBox));
  }

  /**
   * 222000222 is not in the product table, so the lookup finds no name and the form is created
   * with the name left blank.
   */
  @Test public void createLotWithBlankNameOrCancel() throws Exception {
    signedInScanScreen();
    openNewLotForm("222000222");
    waitFor(() -> text(R.id.lookupNote).startsWith("No name found"));
    click(R.id.newCancelBtn);
    assertTrue(visible(R.id.scanBox));
    assertFalse(visible(R.id.newBox));

    openNewLotForm("222000222");
    click(R.id.createBtn);
    waitFor(() -> visible(R.id.photoBox));
    // No other test uses this barcode, so index 0 is the lot just created.
    JSONObject lot = lotsFor("222000222").getJSONObject(0);
    int n = lot.getInt("lotNo");
    assertEquals("Product 222000222", text(R.id.lotTitle));
    // For a lotNo of 7 this reads "LOT #7 — put sticker #7 on it now · Barcode 222000222 · 0
    // photo(s) so far".
    assertEquals("LOT #" + n + " — put sticker #" + n + " on it now · Barcode 222000222 · 0 photo(s) so far", text(R.id.lotMeta));
    assertEquals("Created — now snap the photos.", text(R.id.photoMsg));
    // No pallet is selected, so the lot must go live rather than be filed as a draft.
    assertEquals("live", lot.getString("status"));
  }

  /**
   * The shot is 2000×1000 with an EXIF rotation of 90°, so turned upright it is 1000×2000; scaled
   * until its longest side is 1600, it becomes 800×1600, which is what the upload must decode to.
   */
  @Test public void takenPhotoIsUploadedUprightAndScaled() throws Exception {
    createLot("Camera Lot", "333000333");
    openLot("333000333");
    click(R.id.takePhotoBtn);
    ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The intent names only a URI, so the file is written in cache/camera under that URI's last
    // path segment, where the activity is expected to read the shot from.
    File photo = writeJpeg(new File(new File(activity.getCacheDir(), "camera"), target.getLastPathSegment()), 2000, 1000);
    ExifInterface exif = new ExifInterface(photo.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    // A null data intent, as a camera app returns when it was given EXTRA_OUTPUT; the result goes
    // back under the request code the click used.
    shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
    waitFor(() -> text(R.id.lotMeta).endsWith(" 1 photo(s) so far"));

    // The photo URL points back at ApiServer, which serves the stored bytes, so this decodes what
    // was actually uploaded.
    try (InputStream in = new URL(lotsFor("333000333").getJSONObject(0).getJSONArray("photos").getString(0)).openStream()) {
      Bitmap uploaded = BitmapFactory.decodeStream(in);
      assertEquals(800, uploaded.getWidth());
      assertEquals(1600, uploaded.getHeight());
    }
    LinearLayout thumbs = activity.findViewById(R.id.thumbsRow);
    assertEquals(1, thumbs.getChildCount());
  }

  @Test public void pickedPhotosAreUploadedInTurn() throws Exception {
    createLot("Gallery Lot", "444000444");
    openLot("444000444");
    click(R.id.galleryBtn);
    File one = writeJpeg(new File(activity.getCacheDir(), "one.jpg"), 300, 200);
    File two = writeJpeg(new File(activity.getCacheDir(), "two.jpg"), 200, 300);
    File junk = new File(activity.getCacheDir(), "junk.jpg");
    // Bytes that are no image: the activity must show "Could not read that photo." and still
    // upload the other two picks.
    try (FileOutputStream out = new FileOutputStream(junk)) { out.write("not a picture".getBytes()); }
    ClipData picked = ClipData.newRawUri("photos", Uri.fromFile(one));
    picked.addItem(new ClipData.Item(Uri.fromFile(two)));
    picked.addItem(new ClipData.Item(Uri.fromFile(junk)));
    Intent result = new Intent();
    result.setClipData(picked);
    // The gallery request the click started is answered, so the result reaches the handler for its
    // request code.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    waitFor(() -> text(R.id.photoMsg).equals("Could not read that photo."));
    assertTrue(text(R.id.lotMeta).endsWith(" 2 photo(s) so far"));
    assertEquals(2, lotsFor("444000444").getJSONObject(0).getJSONArray("photos").length());

    click(R.id.galleryBtn);   // Next Product while a picked photo still waits in the queue
    picked = ClipData.newRawUri("photos", Uri.fromFile(one));
    result.setClipData(picked);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    // Next is clicked before the queued upload can have finished; the wait below still requires
    // the third photo, so leaving a lot must not drop queued photos.
    click(R.id.nextBtn);
    waitFor(() -> {
      // BooleanSupplier cannot throw checked exceptions, so any failure just counts as not yet.
      try { return lotsFor("444000444").getJSONObject(0).getJSONArray("photos").length() == 3; } catch (Exception e) { return false; }
    });
    assertTrue(visible(R.id.scanBox));
  }

  /**
   * Next Product must reset the scan screen: empty code input, no photo box and no leftover scan
   * message.
   */
  @Test public void nextProductGivesEmptyScanScreen() throws Exception {
    createLot("Next Lot", "555000555");
    openLot("555000555");
    click(R.id.nextBtn);
    assertTrue(visible(R.id.scanBox));
    assertFalse(visible(R.id.photoBox) || visible(R.id.scanMsg));
    assertEquals("", text(R.id.codeInput));
  }

  @Test public void newPalletNeedsNameAndCost() throws Exception {
    signedInScanScreen();
    click(R.id.newPalletBtn);
    assertTrue(visible(R.id.newPalletForm));
    // Asserted with no wait, so both the name and the cost checks must run in the activity before
    // any request.
    click(R.id.palCreateBtn);
    assertEquals("Give the pallet a name first.", text(R.id.palletMsg));
    type(R.id.palNameInput, "Pallet Nine");
    // A name is given but the cost is 0, which must still be refused: the cost has to be above 0.
    type(R.id.palCostInput, "0");
    click(R.id.palCreateBtn);
    assertEquals("Enter the landed cost of the whole pallet (price + freight).", text(R.id.palletMsg));
    type(R.id.palSupplierInput, "Liquidators Inc");
    type(R.id.palCostInput, "250.5");
    click(R.id.palCreateBtn);
    waitFor(() -> text(R.id.palletNow).startsWith("Scanning pallet: Pallet Nine"));
    assertTrue(text(R.id.palletMsg).startsWith("Pallet started: Pallet Nine."));
    assertFalse(visible(R.id.newPalletForm));
    assertTrue(visible(R.id.finishPalletBtn) && visible(R.id.noPalletBtn));
  }

  @Test public void continuePalletFromList() throws Exception {
    JSONObject pallet = createPallet("Pallet Ten", 99.5);
    createLot("Ten Item", "100010001", pallet.getString("id"));
    signedInScanScreen();
    click(R.id.continuePalletBtn);
    // 99.5 is shown with two decimals as $99.50, and the one lot created with this palletId gives
    // "1 item(s)".
    Button pick = waitForButton("Pallet Ten — $99.50 · 1 item(s) so far");
    // Rows are found by their label, so the click goes to the button found, not to a view id.
    pick.performClick();
    // Asserted at once, so choosing a pallet from the list needs no further server round trip.
    assertTrue(text(R.id.palletNow).startsWith("Scanning pallet: Pallet Ten"));
    assertEquals("Continuing pallet: Pallet Ten. Scan away.", text(R.id.palletMsg));
    assertFalse(visible(R.id.palletList));
  }

  @Test public void palletScansFileADraftEachTime() throws Exception {
    JSONObject pallet = createPallet("Pallet Eleven", 10);
    // Written to the preferences before start(), so the activity begins with this pallet chosen.
    selectPallet(pallet);
    signedInScanScreen();
    waitFor(() -> text(R.id.palletNow).startsWith("Scanning pallet: Pallet Eleven"));
    // Run twice with the same barcode: the second scan must open the new-lot form again rather
    // than the first draft, so each scan under a pallet adds its own lot.
    for (int i = 0; i < 2; i++) {
      openNewLotForm("666000666");
      click(R.id.createBtn);
      waitFor(() -> visible(R.id.photoBox));
      assertEquals("Filed under Pallet Eleven as a draft — now snap the photos.", text(R.id.photoMsg));
      click(R.id.nextBtn);
    }
    JSONArray lots = lotsFor("666000666");
    assertEquals(2, lots.length());
    for (int i = 0; i < 2; i++) {
      assertEquals("draft", lots.getJSONObject(i).getString("status"));
      assertEquals(pallet.getString("id"), lots.getJSONObject(i).getString("palletId"));
    }
  }

  /**
   * Finishing sets the pallet's server status to ready and clears the selection; the same pallet
   * can still be chosen again from the list and then cleared with the no-pallet button.
   */
  @Test public void finishOrClearPallet() throws Exception {
    JSONObject pallet = createPallet("Pallet Twelve", 12);
    selectPallet(pallet);
    signedInScanScreen();
    waitFor(() -> visible(R.id.finishPalletBtn));
    click(R.id.finishPalletBtn);
    waitFor(() -> text(R.id.palletNow).startsWith("No pallet selected"));
    assertTrue(text(R.id.palletMsg).startsWith("Pallet \"Pallet Twelve\" marked DONE."));
    assertFalse(visible(R.id.finishPalletBtn));

    click(R.id.continuePalletBtn);
    waitForButton("Pallet Twelve — $12.00 · 0 item(s) so far").performClick();   // ready pallets are listed too
    click(R.id.noPalletBtn);
    assertEquals("Pallet cleared — scans are single live items again.", text(R.id.palletMsg));
    assertTrue(text(R.id.palletNow).startsWith("No pallet selected"));
  }

  @Test public void selectedPalletIsRestoredUnlessGone() throws Exception {
    JSONObject pallet = createPallet("Pallet Thirteen", 13);
    signedInScanScreen();
    click(R.id.continuePalletBtn);
    waitForButton("Pallet Thirteen — $13.00 · 0 item(s) so far").performClick();
    // Destroying and rebuilding the activity shows the selection must outlive the activity
    // instance.
    controller.pause().stop().destroy();
    start();
    waitFor(() -> text(R.id.palletNow).startsWith("Scanning pallet: Pallet Thirteen"));

    // An id ApiServer never issued: on the next start the activity must drop it and show no
    // pallet.
    selectPallet(new JSONObject().put("id", "no-such-pallet").put("name", "Gone"));
    controller.pause().stop().destroy();
    start();
    waitFor(() -> text(R.id.palletNow).startsWith("No pallet selected"));
  }

  @Test public void scanReadsBarcodeFromCameraAndSecondTapStops() throws Exception {
    createLot("Scanned Lot", "5901234123457");
    // Granted here, unlike in the denial test, so the click opens the camera rather than asking
    // for permission.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    signedInScanScreen();
    // A picture with no barcode keeps frames coming that read nothing, so the preview stays up
    // until the second tap stops it.
    System.setProperty("nma.camera.picture", writeJpeg(new File(activity.getCacheDir(), "blank.jpg"), 300, 200).getPath());
    click(R.id.scanBtn);
    assertTrue(visible(R.id.previewView));
    assertEquals("STOP SCANNING", text(R.id.scanBtn));
    click(R.id.scanBtn);
    assertFalse(visible(R.id.previewView));
    assertEquals("SCAN THE BARCODE", text(R.id.scanBtn));

    // Thirteen digits whose last one is the correct check digit, which EAN13Writer checks before
    // it encodes.
    BitMatrix code = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 400, 160);
    Bitmap picture = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);
    // Black bars on white; ProcessCameraProvider turns this picture into YUV frames and
    // BarcodeScanner reads their Y plane.
    for (int x = 0; x < 400; x++) for (int y = 0; y < 160; y++) picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
    File file = new File(activity.getCacheDir(), "barcode.png");
    try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    // ProcessCameraProvider reads the property on every bindToLifecycle, so changing it before the
    // next tap is enough.
    System.setProperty("nma.camera.picture", file.getPath());
    click(R.id.scanBtn);
    waitFor(() -> visible(R.id.photoBox));
    assertEquals("Scanned Lot", text(R.id.lotTitle));
    assertFalse(visible(R.id.previewView));
    // System properties last for the JVM, so clearing it keeps later tests from getting frames.
    System.clearProperty("nma.camera.picture");
  }

  @Test public void scanWithoutCameraPermissionAsksToType() throws Exception {
    signedInScanScreen();
    click(R.id.scanBtn);
    // With no CAMERA grant the click must ask for the permission; the denial is fed back under the
    // same request code and permission list.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Camera permission denied — type the barcode below instead.", text(R.id.scanMsg));
    assertFalse(visible(R.id.previewView));
  }

  // ── helpers ──────────────────────────────────────────────────────────────
  private void start() {
    // setup() runs create, start, resume and visible, so the views exist once this returns; every
    // call builds a new activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /**
   * A new client per call; the tests expect the session cookie from signIn to carry over to later
   * clients and to the activity.
   */
  private static ApiClient api() { return new ApiClient(RuntimeEnvironment.getApplication()); }

  /**
   * Called before each server-side set-up, since ApiServer refuses every route but login without a
   * session cookie.
   */
  private static void signIn() throws Exception { api().post("/api/admin/login", new JSONObject().put("password", PASSWORD)); }

  private void signedInScanScreen() throws Exception {
    signIn();
    start();
    waitFor(() -> visible(R.id.scanBox));
  }

  /**
   * The lot must already exist, so the typed code opens its photo screen rather than the new-lot
   * form.
   */
  private void openLot(String code) throws Exception {
    signedInScanScreen();
    type(R.id.codeInput, code);
    click(R.id.typeBtn);
    waitFor(() -> visible(R.id.photoBox));
  }

  /**
   * Expects the scan screen to be showing, and waits until lookupNote has left its "Looking up"
   * state so the form is settled before a test clicks create or cancel.
   */
  private void openNewLotForm(String code) throws Exception {
    type(R.id.codeInput, code);
    click(R.id.typeBtn);
    waitFor(() -> visible(R.id.newBox) && !text(R.id.lookupNote).startsWith("Looking up"));
  }

  /**
   * The optional pallet id: when given, the lot is filed under it as a draft; without it,
   * ApiServer makes the lot live.
   */
  private static JSONObject createLot(String title, String upc, String... palletId) throws Exception {
    signIn();
    JSONObject body = new JSONObject().put("title", title).put("upc", upc).put("needsLabel", true);
    if (palletId.length > 0) body.put("palletId", palletId[0]).put("status", "draft");
    return api().post("/api/admin/lots", body).getJSONObject("lot");
  }

  /**
   * The cost must be above 0 and the name not blank, or ApiServer refuses the pallet.
   */
  private static JSONObject createPallet(String name, double cost) throws Exception {
    signIn();
    return api().post("/api/admin/pallets", new JSONObject().put("name", name).put("landedCost", cost)).getJSONObject("pallet");
  }

  /**
   * Writes the keys the activity is expected to read its chosen pallet from; commit() finishes the
   * write before it returns, so it is in place for the next start().
   */
  private static void selectPallet(JSONObject pallet) throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("nma_add", Context.MODE_PRIVATE).edit()
        .putString("palletId", pallet.getString("id")).putString("palletName", pallet.getString("name")).commit();
  }

  /**
   * All lots with this barcode in creation order, as ApiServer keeps them in insertion order.
   */
  private static JSONArray lotsFor(String upc) throws Exception { return api().get("/api/admin/lots/by-upc/" + upc).getJSONArray("lots"); }

  /**
   * A plain filled picture is enough, since the tests check only size, orientation, count and
   * whether it decodes.
   */
  private static File writeJpeg(File file, int width, int height) throws Exception {
    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bmp.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    return file;
  }

  /**
   * Checks palletList's children on every poll, since rows can arrive after the click; the
   * one-element array carries the match out of the lambda, whose captured locals must be
   * effectively final.
   */
  private Button waitForButton(String label) throws Exception {
    LinearLayout list = activity.findViewById(R.id.palletList);
    Button[] found = new Button[1];
    waitFor(() -> {
      for (int i = 0; i < list.getChildCount(); i++) {
        if (list.getChildAt(i) instanceof Button && ((Button) list.getChildAt(i)).getText().toString().equals(label)) found[0] = (Button) list.getChildAt(i);
      }
      return found[0] != null;
    });
    return found[0];
  }

  private void click(int id) { activity.findViewById(id).performClick(); }

  private void type(int id, String text) { ((EditText) activity.findViewById(id)).setText(text); }

  private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

  /**
   * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
   */
  private boolean visible(int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE; }

  /**
   * Up to 1000 checks 10 ms apart, so about 10 s plus looper time; a final assert fails the test
   * if the condition never held.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      // Runs tasks posted to the main looper, which Robolectric holds until idled, so results from
      // background work reach the views.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
