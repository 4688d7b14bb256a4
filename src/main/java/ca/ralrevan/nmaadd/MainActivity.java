/*
 * Runs an admin tool for adding lots. After an admin check or a password login, a barcode from the
 * camera scanner or the text box is either matched to an existing lot or turned into a new one,
 * and then photos from the camera or the gallery are uploaded to that lot. show() swaps four boxes
 * (login, scan, new-lot and photo), and the pallet panel stays visible on every box except login.
 * All network calls, image decodes and uploads run on one single-thread executor and post their
 * results back with runOnUiThread, so requests run one at a time in the order they were queued.
 * The shared state is the current lot, the pendingCode waiting for a name, and the pallet id and
 * name, which are kept in preferences and decide whether a scan looks up an existing lot or always
 * files a new draft.
 */
package ca.ralrevan.nmaadd;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Fast add: scan a barcode with the phone camera or type it in → it's matched to an existing
// lot or starts a new one → take or pick photos for it.
public class MainActivity extends AppCompatActivity {

  private ApiClient api;
  /**
   * A single worker thread, so lookups, lot creation, uploads and thumbnail fetches run strictly
   * in the order queued. A slow upload therefore delays any lookup queued after it.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  /**
   * Top-level panels; show() keeps exactly one of loginBox, scanBox, newBox and photoBox visible
   * at a time.
   */
  private View loginBox, scanBox, newBox, photoBox, palletBox, newPalletForm;
  private EditText pwInput, codeInput, nameInput, palNameInput, palSupplierInput, palCostInput;
  private TextView loginMsg, scanMsg, lookupNote, lotTitle, lotMeta, photoMsg, palletNow, palletMsg;
  private Button finishPalletBtn, noPalletBtn;
  private PreviewView previewView;
  private LinearLayout palletList, thumbsRow;

  private String pendingCode = "";        // barcode waiting for a name before it becomes a lot
  private JSONObject lot;                 // the lot currently being photographed
  private File pendingPhotoFile;          // where the camera is writing
  private Uri pendingPhotoUri;            // its FileProvider handle

  // PALLET MODE — when a pallet is in progress, every scan files its item UNDER that pallet as a
  // DRAFT (not live). Each scan = one item even on the same barcode; the barcode is just a
  // lookup shortcut.
  private String palletId = "";
  /**
   * Empty string means no pallet; renderPalletBar, useCode and doCreate all test
   * palletId.isEmpty().
   */
  private String palletName = "";

  // CameraX drives the live preview the barcode scanner reads from.
  private ProcessCameraProvider cameraProvider;
  /**
   * Latches on the first barcode decoded after startScanner resets it. Frames already being
   * analysed then cannot open a second lot.
   */
  private final AtomicBoolean scanHandled = new AtomicBoolean(false);
  /**
   * Decides whether a tap on the scan button starts or stops the camera.
   */
  private boolean scanning = false;

  // Photos already saved on this phone — the system picker returns one or more of them,
  // and each one is uploaded to the current lot.
  private final ActivityResultLauncher<String> galleryLauncher =
      registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
        // The picker hands back null or an empty list when the user backs out, so nothing is
        // queued.
        if (uris == null || uris.isEmpty()) return;
        final JSONObject target = lot;   // kept, as Next Product clears lot before queued uploads run
        io.execute(() -> {
          // Each picked photo is uploaded one after another on the io thread, and each upload ends
          // by redrawing the photo screen.
          for (Uri uri : uris) uploadPhotoUri(uri, target);
        });
      });

  private final ActivityResultLauncher<String> cameraPermLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // Denial leaves the typed-code path as the only way in.
        if (granted) startScanner();
        else setMsg(scanMsg, "Camera permission denied — type the barcode below instead.");
      });

  private final ActivityResultLauncher<Uri> takePictureLauncher =
      registerForActivityResult(new ActivityResultContracts.TakePicture(), saved -> {
        // pendingPhotoFile was set by launchCamera just before launch. It is copied because a
        // second launch would overwrite the field before the queued upload runs.
        if (saved && pendingPhotoFile != null) {
          final File f = pendingPhotoFile;
          final JSONObject target = lot;
          io.execute(() -> uploadPhotoFile(f, target));
        }
        // if not saved (user backed out), nothing to do — they're still on the photo screen
      });

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    api = new ApiClient(this);

    loginBox = findViewById(R.id.loginBox);
    scanBox = findViewById(R.id.scanBox);
    newBox = findViewById(R.id.newBox);
    photoBox = findViewById(R.id.photoBox);
    palletBox = findViewById(R.id.palletBox);
    newPalletForm = findViewById(R.id.newPalletForm);
    palletList = findViewById(R.id.palletList);
    pwInput = findViewById(R.id.pwInput);
    codeInput = findViewById(R.id.codeInput);
    nameInput = findViewById(R.id.nameInput);
    palNameInput = findViewById(R.id.palNameInput);
    palSupplierInput = findViewById(R.id.palSupplierInput);
    palCostInput = findViewById(R.id.palCostInput);
    loginMsg = findViewById(R.id.loginMsg);
    scanMsg = findViewById(R.id.scanMsg);
    lookupNote = findViewById(R.id.lookupNote);
    lotTitle = findViewById(R.id.lotTitle);
    lotMeta = findViewById(R.id.lotMeta);
    photoMsg = findViewById(R.id.photoMsg);
    palletNow = findViewById(R.id.palletNow);
    palletMsg = findViewById(R.id.palletMsg);
    finishPalletBtn = findViewById(R.id.finishPalletBtn);
    noPalletBtn = findViewById(R.id.noPalletBtn);
    previewView = findViewById(R.id.previewView);
    thumbsRow = findViewById(R.id.thumbsRow);
    // restore an in-progress pallet across app restarts
    palletId = getSharedPreferences("nma_add", MODE_PRIVATE).getString("palletId", "");
    palletName = getSharedPreferences("nma_add", MODE_PRIVATE).getString("palletName", "");

    // pallet controls
    findViewById(R.id.newPalletBtn).setOnClickListener(v -> {
      palletList.setVisibility(View.GONE);
      // The new-pallet form and the pallet list share space, so opening one closes the other. A
      // second tap on the same button hides it again.
      newPalletForm.setVisibility(newPalletForm.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    });
    findViewById(R.id.continuePalletBtn).setOnClickListener(v -> {
      newPalletForm.setVisibility(View.GONE);
      // loadPallets fills the list asynchronously, so the list is shown first and its buttons
      // appear when the request returns.
      loadPallets();
      palletList.setVisibility(palletList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    });
    findViewById(R.id.palCreateBtn).setOnClickListener(v -> createPallet());
    // Clears the pallet only on this phone; no server call is made, unlike finishPallet.
    noPalletBtn.setOnClickListener(v -> { setPallet("", ""); setMsg(palletMsg, "Pallet cleared — scans are single live items again."); });
    finishPalletBtn.setOnClickListener(v -> finishPallet());

    findViewById(R.id.loginBtn).setOnClickListener(v -> doLogin());
    findViewById(R.id.scanBtn).setOnClickListener(v -> {
      // While the camera runs, the same button reads STOP SCANNING.
      if (scanning) {          // second tap stops the camera again
        stopScanner();
      } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED) {
        startScanner();
      } else {
        cameraPermLauncher.launch(Manifest.permission.CAMERA);   // starts the scanner once granted
      }
    });
    findViewById(R.id.typeBtn).setOnClickListener(v -> useCode(codeInput.getText().toString()));
    findViewById(R.id.createBtn).setOnClickListener(v -> doCreate());
    findViewById(R.id.newCancelBtn).setOnClickListener(v -> { pendingCode = ""; show(scanBox); });
    findViewById(R.id.takePhotoBtn).setOnClickListener(v -> launchCamera());
    // photos that are already saved on this phone
    findViewById(R.id.galleryBtn).setOnClickListener(v -> galleryLauncher.launch("image/*"));
    // Drops the current lot and code so the next scan starts fresh. Uploads already queued keep
    // their own target reference.
    findViewById(R.id.nextBtn).setOnClickListener(v -> {
      lot = null; pendingCode = ""; codeInput.setText(""); scanMsg.setVisibility(View.GONE);
      show(scanBox);
    });

    boot();
  }

  /**
   * Shows the requested box, hides the other three, and shows the pallet panel for every box
   * except login.
   */
  private void show(View which) {
    loginBox.setVisibility(which == loginBox ? View.VISIBLE : View.GONE);
    scanBox.setVisibility(which == scanBox ? View.VISIBLE : View.GONE);
    newBox.setVisibility(which == newBox ? View.VISIBLE : View.GONE);
    photoBox.setVisibility(which == photoBox ? View.VISIBLE : View.GONE);
    // the pallet panel shows whenever we're past the login screen
    palletBox.setVisibility(which == loginBox ? View.GONE : View.VISIBLE);
    // stopScanner is safe to call when no camera is bound, because it checks cameraProvider for
    // null first.
    if (which != scanBox) stopScanner();     // leaving the scan screen turns the camera off
  }

  // ── pallet mode ──────────────────────────────────────────────────────────
  private void setPallet(String id, String name) {
    // A null id or name is stored as "", so later isEmpty() checks never meet null.
    palletId = (id == null) ? "" : id;
    palletName = (name == null) ? "" : name;
    // Persisted with apply() (asynchronous write) so onCreate can restore the pallet after a
    // restart.
    getSharedPreferences("nma_add", MODE_PRIVATE).edit()
        .putString("palletId", palletId).putString("palletName", palletName).apply();
    newPalletForm.setVisibility(View.GONE); palletList.setVisibility(View.GONE);
    renderPalletBar();
  }
  private void renderPalletBar() {
    // The bar has two states. With a pallet, it shows the warning text plus the finish and clear
    // buttons; without one, both buttons are hidden.
    if (!palletId.isEmpty()) {
      palletNow.setText("Scanning pallet: " + palletName + " — every scan files under it as a DRAFT (not live). Each scan = one item, even the same barcode twice.");
      finishPalletBtn.setVisibility(View.VISIBLE);
      noPalletBtn.setVisibility(View.VISIBLE);
    } else {
      palletNow.setText("No pallet selected — scans add single items that go live right away. For a pallet, tap NEW PALLET or CONTINUE A PALLET.");
      finishPalletBtn.setVisibility(View.GONE);
      noPalletBtn.setVisibility(View.GONE);
    }
  }
  /**
   * Fetches all pallets, keeps those with status open or ready as continue buttons, and checks
   * that the current pallet still appears in the full list.
   */
  private void loadPallets() {
    io.execute(() -> {
      try {
        JSONArray arr = api.get("/api/admin/pallets").optJSONArray("pallets");
        final List<JSONObject> open = new ArrayList<>();
        final boolean stillOpen;
        {
          // With no pallet selected there is nothing to lose, so the check starts as satisfied.
          boolean found = palletId.isEmpty();
          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              JSONObject p = arr.getJSONObject(i);
              // Matches against every listed pallet, whatever its status, so a finished pallet
              // still counts as found here.
              if (p.optString("id").equals(palletId)) found = true;
              String st = p.optString("status");
              if ("open".equals(st) || "ready".equals(st)) open.add(p);
            }
          }
          stillOpen = found;
        }
        runOnUiThread(() -> {
          // Clears the stored pallet when the server no longer lists its id.
          if (!stillOpen) setPallet("", "");      // the pallet we were on is no longer listed
          renderPalletBar();
          palletList.removeAllViews();
          if (open.isEmpty()) { TextView t = new TextView(this); t.setText("No pallets started yet — tap NEW PALLET."); t.setTextSize(16); palletList.addView(t); }
          for (JSONObject p : open) {
            Button b = new Button(this);
            // Example: a pallet named "A", landed cost 250 and 3 items shows as "A — $250.00 · 3
            // item(s) so far".
            b.setText(p.optString("name") + " — $" + String.format("%.2f", p.optDouble("landedCost")) + " · " + p.optInt("itemCount") + " item(s) so far");
            b.setTextSize(18);
            b.setOnClickListener(v -> { setPallet(p.optString("id"), p.optString("name")); setMsg(palletMsg, "Continuing pallet: " + p.optString("name") + ". Scan away."); });
            palletList.addView(b);
          }
        });
      } catch (Exception e) {
        // On any failure the list is left as it was and only the bar is redrawn.
        runOnUiThread(this::renderPalletBar);
      }
    });
  }
  private void createPallet() {
    final String name = palNameInput.getText().toString().trim();
    final String supplier = palSupplierInput.getText().toString().trim();
    // Unparseable text leaves landed at 0, which the check below rejects, so "abc" gets the
    // landed-cost message.
    double landed = 0; try { landed = Double.parseDouble(palCostInput.getText().toString().trim()); } catch (Exception e) { }
    // The name is checked before the cost, so an empty form reports the missing name first.
    if (name.isEmpty()) { setMsg(palletMsg, "Give the pallet a name first."); return; }
    if (landed <= 0) { setMsg(palletMsg, "Enter the landed cost of the whole pallet (price + freight)."); return; }
    final double cost = landed;
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject(); body.put("name", name); body.put("supplier", supplier); body.put("landedCost", cost);
        JSONObject p = api.post("/api/admin/pallets", body).optJSONObject("pallet");
        // The server's returned id and name become the running pallet, so later scans file under
        // it.
        runOnUiThread(() -> { setPallet(p.optString("id"), p.optString("name")); setMsg(palletMsg, "Pallet started: " + p.optString("name") + ". Now scan its items — each one files under this pallet as a draft."); });
      } catch (Exception e) { runOnUiThread(() -> setMsg(palletMsg, e.getMessage())); }
    });
  }
  private void finishPallet() {
    if (palletId.isEmpty()) return;
    // Copied before the async call, because setPallet("", "") on success clears the fields that
    // the message still needs.
    final String id = palletId, name = palletName;
    io.execute(() -> {
      try {
        api.post("/api/admin/pallets/" + id + "/finish", new JSONObject());
        // The pallet is cleared locally only after the finish request succeeds; on failure it
        // stays selected.
        runOnUiThread(() -> { setMsg(palletMsg, "Pallet \"" + name + "\" marked DONE. Tell Sam it is ready for the labelling run."); setPallet("", ""); });
      } catch (Exception e) { runOnUiThread(() -> setMsg(palletMsg, e.getMessage())); }
    });
  }
  /**
   * Setting text alone would not show messages whose view starts hidden, so visibility is forced
   * on as well.
   */
  private void setMsg(TextView tv, String s) { tv.setText(s); tv.setVisibility(View.VISIBLE); }

  private void boot() {
    // already logged in as admin? go straight to scanning; otherwise show the login.
    io.execute(() -> {
      boolean loggedIn = false;
      // Only a user object whose role is admin counts. Any error or other role falls back to the
      // login box.
      try { JSONObject me = api.get("/api/me").optJSONObject("user"); loggedIn = me != null && "admin".equals(me.optString("role")); }
      catch (Exception ignored) {}
      final boolean ok = loggedIn;
      runOnUiThread(() -> {
        show(ok ? scanBox : loginBox);
        // Pallets load only once the admin is confirmed, because the pallet endpoint is under
        // /api/admin.
        if (ok) loadPallets();
      });
    });
  }

  private void doLogin() {
    final String pw = pwInput.getText().toString();
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject(); body.put("password", pw);
        // Any reply without an exception counts as a successful login; the response body is not
        // read.
        api.post("/api/admin/login", body);
        runOnUiThread(() -> { show(scanBox); loadPallets(); });
      } catch (Exception e) {
        // The exception message is shown as is, so the wording comes from ApiClient.
        runOnUiThread(() -> setMsg(loginMsg, e.getMessage()));
      }
    });
  }

  // Live CameraX preview; ML Kit reads the barcode off the preview frames, no photo is taken.
  private void startScanner() {
    // Reset here so each new scanning session can accept one barcode.
    scanHandled.set(false);
    scanning = true;
    previewView.setVisibility(View.VISIBLE);
    setMsg(scanMsg, "Point the camera at the barcode…");
    ((Button) findViewById(R.id.scanBtn)).setText("STOP SCANNING");

    final ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
    providerFuture.addListener(() -> {
      try {
        // Runs on the main executor passed below, so the views can be touched directly inside this
        // listener.
        cameraProvider = providerFuture.get();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // only the retail product barcode formats
        BarcodeScannerOptions opts = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_CODE_128)
            .build();
        BarcodeScanner scanner = BarcodeScanning.getClient(opts);

        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), proxy -> analyzeImage(proxy, scanner));

        // Unbinding first avoids binding the same use cases twice when scanning restarts.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
      } catch (Exception e) {
        setMsg(scanMsg, "Camera unavailable — type the barcode below instead.");
        // Puts the button text and preview back into the idle state after a failure.
        stopScanner();
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private void analyzeImage(ImageProxy proxy, BarcodeScanner scanner) {
    // A frame with no image is closed at once, because an unclosed proxy stalls further analysis.
    if (proxy.getImage() == null) { proxy.close(); return; }
    InputImage image = InputImage.fromMediaImage(proxy.getImage(), proxy.getImageInfo().getRotationDegrees());
    scanner.process(image)
        .addOnSuccessListener(barcodes -> {
          for (Barcode barcode : barcodes) {
            final String raw = barcode.getRawValue();
            // Only the first barcode with a raw value wins across all frames; later successes see
            // the flag already set and do nothing.
            if (raw != null && scanHandled.compareAndSet(false, true)) {
              // The camera is stopped before useCode so that no further frames arrive while the
              // next screen opens.
              stopScanner();
              useCode(raw);
              break;
            }
          }
        })
        .addOnCompleteListener(task -> proxy.close());   // must close or we never get another frame
  }

  private void stopScanner() {
    scanning = false;
    // cameraProvider is null until the first bind completes, so stopping before any scan only
    // resets the views.
    if (cameraProvider != null) cameraProvider.unbindAll();
    previewView.setVisibility(View.GONE);
    Button b = findViewById(R.id.scanBtn);
    if (b != null) b.setText("SCAN THE BARCODE");
  }

  // Ask the server for a product name for this barcode and prefill it if the name box is
  // still empty.
  private void lookupName(final String upc) {
    io.execute(() -> {
      try {
        // The barcode is URL-encoded into the path, although useCode has already reduced it to
        // digits and X.
        JSONObject res = api.get("/api/admin/upc-lookup/" + URLEncoder.encode(upc, "UTF-8"));
        runOnUiThread(() -> {
          if (res.optBoolean("found")) {
            String brand = res.optString("brand", ""), title = res.optString("title", "");
            // A name already typed is never overwritten, even if the lookup finishes later.
            if (nameInput.getText().toString().trim().isEmpty()) {
              // Example: brand "Acme" and title "Kettle" give "Acme Kettle"; an empty brand gives
              // just "Kettle".
              nameInput.setText((brand.isEmpty() ? "" : brand + " ") + title);
            }
            lookupNote.setText("Name found: " + title + " — change it if it is wrong.");
          } else {
            lookupNote.setText("No name found for this barcode — type one, or leave it blank and let the photos speak.");
          }
        });
      } catch (Exception e) {
        runOnUiThread(() -> lookupNote.setText("Name lookup did not answer — type a name or leave it blank."));
      }
    });
  }

  // A barcode arrived — from the camera scanner or typed in.
  private void useCode(String code) {
    // Keeps only digits and X or x, so a typed "0 12345-6789X" becomes "0123456789X". Input made
    // only of other characters becomes empty.
    final String clean = code == null ? "" : code.replaceAll("[^0-9Xx]", "");
    if (clean.isEmpty()) { setMsg(scanMsg, "No barcode read — try again."); return; }

    // PALLET MODE: every scan is a NEW item filed under the running pallet. The barcode just
    // prefills a name.
    if (!palletId.isEmpty()) {
      // In pallet mode there is no lookup for an existing lot; each scan goes to the new-lot form,
      // even for a barcode scanned before.
      pendingCode = clean;
      nameInput.setText("");
      lookupNote.setText("Looking up the name for barcode " + clean + "…");
      show(newBox);
      lookupName(clean);
      return;
    }

    io.execute(() -> {
      try {
        // a barcode can match more than one lot — take the first one returned
        JSONArray found = api.get("/api/admin/lots/by-upc/" + URLEncoder.encode(clean, "UTF-8")).optJSONArray("lots");
        // Assigned on the io thread before openPhotos reads it on the UI thread through the posted
        // runnable.
        lot = (found != null && found.length() > 0) ? found.getJSONObject(0) : null;
        // Throwing sends control to the catch below, where anything other than an IOException
        // starts a new lot.
        if (lot == null) throw new ApiClient.ApiError(404, "not found");   // no match → new lot below
        runOnUiThread(() -> openPhotos("Found it — snap the photos."));
      } catch (Exception e) {
        // A failed request is not an unknown barcode: no second lot is made for it.
        if (e instanceof IOException) { runOnUiThread(() -> setMsg(scanMsg, "Barcode lookup did not answer — try again.")); return; }
        // unknown barcode → a new lot is born from it
        pendingCode = clean;
        // The form is shown first so the user can start typing while the name lookup below is
        // still waiting on the network.
        runOnUiThread(() -> { nameInput.setText(""); lookupNote.setText("Looking up the name for barcode " + clean + "…"); show(newBox); });
        // then look up a name for it
        try {
          // Runs on the same io thread straight after the failed lot lookup, not as a separately
          // queued task.
          JSONObject res = api.get("/api/admin/upc-lookup/" + URLEncoder.encode(clean, "UTF-8"));
          runOnUiThread(() -> {
            if (res.optBoolean("found")) {
              String brand = res.optString("brand", ""), title = res.optString("title", "");
              if (nameInput.getText().toString().trim().isEmpty()) {
                nameInput.setText((brand.isEmpty() ? "" : brand + " ") + title);
              }
              lookupNote.setText("Name found: " + title + " — change it if it is wrong.");
            } else {
              lookupNote.setText("No name found for this barcode — type one, or leave it blank and let the photos speak.");
            }
          });
        } catch (Exception noLookup) {
          // A failed lookup only changes the note; the form stays open and creating the lot still
          // works.
          runOnUiThread(() -> lookupNote.setText("Name lookup did not answer — type a name or leave it blank."));
        }
      }
    });
  }

  private void doCreate() {
    // The name is read on the UI thread before the background task, because EditText must not be
    // touched from io.
    final String name = nameInput.getText().toString().trim();
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        // A blank name falls back to the barcode, so pendingCode "012345678905" gives the title
        // "Product 012345678905".
        body.put("title", name.isEmpty() ? ("Product " + pendingCode) : name);
        body.put("upc", pendingCode);
        body.put("needsLabel", true);   // flags the lot as still needing its label
        // The pallet is read when the task runs, so a pallet chosen or cleared before this point
        // decides the filing.
        final boolean inPallet = !palletId.isEmpty();
        if (inPallet) {
          body.put("palletId", palletId);   // files under the running pallet…
          body.put("status", "draft");      // …as a DRAFT, not live
        }
        // The created lot becomes the current lot; if the reply has no lot object, it is null and
        // openPhotos below does nothing.
        lot = api.post("/api/admin/lots", body).optJSONObject("lot");
        runOnUiThread(() -> openPhotos(inPallet
            ? "Filed under " + palletName + " as a draft — now snap the photos."
            : "Created — now snap the photos."));
      } catch (Exception e) {
        // Errors appear in the lookup note on the still-visible new-lot form.
        runOnUiThread(() -> lookupNote.setText(e.getMessage()));
      }
    });
  }

  private void openPhotos(String msg) {
    // Returns when the current lot is null, for example after Next Product cleared it during a
    // queued upload.
    if (lot == null) return;
    lotTitle.setText(lot.optString("title", ""));
    JSONArray photos = lot.optJSONArray("photos");
    int n = photos == null ? 0 : photos.length();
    int lotNo = lot.optInt("lotNo", -1);   // -1 when the lot has no number
    // A lot number counts only when above zero, so the default of -1 and 0 both skip the sticker
    // text. Example: lotNo 42 with 3 photos gives "LOT #42 — put sticker #42 on it now · Barcode …
    // · 3 photo(s) so far".
    lotMeta.setText((lotNo > 0 ? ("LOT #" + lotNo + " — put sticker #" + lotNo + " on it now · ") : "") + "Barcode " + lot.optString("upc", "") + " · " + n + " photo(s) so far"
        + (palletId.isEmpty() ? "" : " · Pallet: " + palletName + " (draft — not live yet)"));
    renderThumbs(photos);
    show(photoBox);
    if (msg != null) setMsg(photoMsg, msg);
  }

  private void renderThumbs(JSONArray photos) {
    // Thumbnails are rebuilt from scratch on every redraw, so the photo list from the server is
    // the only source.
    thumbsRow.removeAllViews();
    if (photos == null) return;
    // 96dp converted to pixels; at density 2.0 each square thumbnail is 192px.
    int size = (int) (96 * getResources().getDisplayMetrics().density);
    for (int i = 0; i < photos.length(); i++) {
      String url = photos.optString(i, "");
      if (url.isEmpty()) continue;
      final ImageView iv = new ImageView(this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
      lp.setMarginEnd(10);
      iv.setLayoutParams(lp);
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // The empty view is added at once, keeping the order of the list; its bitmap arrives later
      // or never.
      thumbsRow.addView(iv);
      final String full = url.startsWith("http") ? url : "https://auctions.example" + url;   // relative paths live on the site host
      // Each fetch waits on the shared io thread behind any uploads already queued.
      io.execute(() -> {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(full).openConnection();
          c.setConnectTimeout(15000);
          try (InputStream in = c.getInputStream()) {
            final Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null) runOnUiThread(() -> iv.setImageBitmap(bmp));
          }
        } catch (Exception ignored) {}
      });
    }
  }

  // Hand the takePicture contract a file in our cache and a FileProvider URI; the camera
  // writes it there. No storage permission needed — the cache folder is ours.
  private void launchCamera() {
    try {
      File dir = new File(getCacheDir(), "camera");
      if (!dir.exists()) dir.mkdirs();
      // The millisecond timestamp gives each shot its own file, so a photo still waiting to upload
      // is not overwritten.
      pendingPhotoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
      // The authority must match the FileProvider declared for this package, or getUriForFile
      // throws and the catch below reports it.
      pendingPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingPhotoFile);
      takePictureLauncher.launch(pendingPhotoUri);
    } catch (Exception e) {
      setMsg(photoMsg, "Camera unavailable: " + e.getMessage());
    }
  }

  // A camera file: decode (upright, downscaled) → JPEG upload.
  private void uploadPhotoFile(File file, JSONObject target) {
    try {
      // Returns null when the file cannot be decoded, for example if the camera saved nothing
      // usable.
      Bitmap bmp = decodeDownscaled(file.getAbsolutePath());
      if (bmp == null) { runOnUiThread(() -> setMsg(photoMsg, "Could not read that photo.")); return; }
      uploadBitmap(bmp, target);
    } catch (Exception e) {
      runOnUiThread(() -> setMsg(photoMsg, e.getMessage()));
    }
  }

  // A photo already saved on the phone — decode from the content URI the gallery picker
  // hands back. downscale() handles oversized files; EXIF rotation isn't applied here.
  private void uploadPhotoUri(Uri uri, JSONObject target) {
    try {
      Bitmap bmp;
      // Decoded at full size straight from the stream; downscale then caps the longest side at
      // 1600px.
      try (InputStream in = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in); }
      if (bmp == null) { runOnUiThread(() -> setMsg(photoMsg, "Could not read that photo.")); return; }
      uploadBitmap(downscale(bmp), target);
    } catch (Exception e) {
      runOnUiThread(() -> setMsg(photoMsg, e.getMessage()));
    }
  }

  // one encode/POST path for both the camera and the gallery picker
  private void uploadBitmap(Bitmap bmp, JSONObject target) throws Exception {
    // Posted before the slow encode and upload, so the user sees progress for each photo in turn.
    runOnUiThread(() -> setMsg(photoMsg, "Adding photo…"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // JPEG quality 82, sent inside a data URL with unwrapped base64 so the string has no line
    // breaks.
    bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
    String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    JSONObject body = new JSONObject(); body.put("dataUrl", dataUrl);
    // The upload targets the lot captured when the photo was chosen, not whatever lot is current
    // now.
    JSONArray photos = api.post("/api/admin/lots/" + target.optString("id") + "/photos", body).optJSONArray("photos");
    // The server's updated photo list is stored on the target lot. When that lot is still the
    // current one, the redraw below shows the new thumbnail.
    if (photos != null) target.put("photos", photos);
    runOnUiThread(() -> openPhotos("Photo added. Take more, or tap Next Product."));
  }

  private Bitmap decodeDownscaled(String path) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    // The first pass reads only the dimensions into opts; no pixels are allocated.
    BitmapFactory.decodeFile(path, opts);
    int longest = Math.max(opts.outWidth, opts.outHeight), sample = 1;
    while (longest / sample > 3200) sample *= 2;     // keep decoded size well above the 1600px target
    opts.inJustDecodeBounds = false;
    opts.inSampleSize = sample;
    Bitmap bmp = BitmapFactory.decodeFile(path, opts);
    if (bmp == null) return null;
    // honour the camera's EXIF rotation so the photo uploads upright
    try {
      ExifInterface ex = new ExifInterface(path);
      int orient = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      Matrix m = new Matrix();
      if (orient == ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
      else if (orient == ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
      else if (orient == ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
      // Rotating with a matrix swaps width and height for 90 and 270, so downscale afterwards
      // measures the upright image.
      if (!m.isIdentity()) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    } catch (Exception ignored) {}
    return downscale(bmp);
  }

  private Bitmap downscale(Bitmap bmp) {
    int longest = Math.max(bmp.getWidth(), bmp.getHeight());
    // At 1600px or less the same bitmap is returned untouched; above that, both sides are scaled
    // by one factor.
    if (longest <= 1600) return bmp;
    float f = 1600f / longest;
    // Example: 2000x1500 gives f = 0.8, so the result is 1600x1200 with the aspect ratio kept.
    return Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * f), Math.round(bmp.getHeight() * f), true);
  }

  /**
   * shutdownNow interrupts the running task and drops queued ones, so uploads and fetches not yet
   * finished are abandoned with the activity.
   */
  @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
