/*
 * Builds a landscape screen in code for setting up a vehicle cloud account, starting and stopping
 * recorder tests, running a recorder setup check, showing live status and playing back saved
 * clips. Slow work runs on the single-thread `worker`, and results are posted back through the
 * main-thread `main` handler. The `accountGeneration` and `actionGeneration` counters let late
 * results from an older request be dropped, and `busy` gates the buttons through `updateControls`.
 * Account details are kept through `Vault` as UTF-8 JSON, and the byte and char buffers that hold
 * them are zeroed after use. While the screen is resumed, status is polled once a second.
 */
package com.mivevia.sharkeye.sentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivevia.sharkeye.sentry.cloud.CloudClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/*
 * Experimental Parked Sentry UI: account setup, cloud and Camping recorder
 * tests, and diagnostics.
 */
public final class SentryActivity extends Activity {

    /**
     * This returns false here, so every launch of the screen ends in the early exit in onCreate.
     */
    private static boolean supported() {
        return false;
    }
    private static final int BG = Color.rgb(11, 19, 25);
    private static final int FG = Color.rgb(235, 244, 248);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Being single-threaded, this runs connect, setup check and controller actions one at a time
     * in submit order, so a new task waits behind whatever is still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A separate executor, so that a stop request can reach the controller while `worker` is still
     * busy with a long start or connect.
     */
    private final ExecutorService stopWorker = Executors.newSingleThreadExecutor();
    private SentryController controller;
    private Button setup, connect, forget, start, stop, trigger, campStart, openScenes;
    private EditText emailInput, passwordInput;
    private AlertDialog accountDialog;
    private Spinner camera, capture, frameRate;
    private CheckBox parked;
    private TextView accountLabel, actionMessage, status;
    /**
     * `busy` is true while a worker task this screen started is pending. `accountReady` is set
     * only by reloadAccount.
     */
    private boolean resumed, busy, accountReady;
    /**
     * This is volatile because the worker thread reads it between connect steps. Every connect and
     * every cancelConnection raises it, so an older connect sees a mismatch and stops.
     */
    private volatile int accountGeneration;
    private volatile boolean destroyed;
    /**
     * This is read and written only on the main thread. Only the newest runAction or checkSetup
     * result clears `busy` and updates the message.
     */
    private int actionGeneration;
    private AlertDialog vehicleDialog, playerDialog;
    private VideoView player;
    /**
     * The client that is mid-connect, published so that cancelConnection on the main thread can
     * close it while the worker is still using it.
     */
    private volatile CloudClient connectingClient;
    /**
     * This marks that `busy` came from a connect, so cancelConnection releases `busy` only in that
     * case and leaves a running action alone.
     */
    private boolean connecting;

    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Parked Sentry is disabled in this build; leave the page before any
        // recording or cloud access can start.
        if (!supported()) {
            Toast.makeText(this, "Sentry is coming soon. It is not active in this build.",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while account
        // details are on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        controller = new SentryController(getApplicationContext());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG); scroll.setSaveEnabled(false);
        // Save state and autofill are turned off for the whole tree, so typed details are not kept
        // in saved state or offered to an autofill service.
        scroll.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        LinearLayout root = column(); root.setPadding(dp(24), dp(16), dp(24), dp(28));
        scroll.addView(root);

        LinearLayout top = row();
        top.addView(text("Parked Sentry", 27),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button back = button("Back"); back.setOnClickListener(v -> finish());
        top.addView(back); root.addView(top);

        root.addView(text("EXPERIMENTAL · Off-state recording is unverified", 19));
        root.addView(text("A test runs for up to 10 minutes and may keep the vehicle awake. Start only while safely parked. A cloud connection does not prove the cameras are recording.", 16));
        setup = button("Check recorder setup"); setup.setOnClickListener(v -> checkSetup());
        root.addView(setup);

        root.addView(text("BYD account", 20));
        accountLabel = text("No account connected", 16); root.addView(accountLabel);
        LinearLayout accountRow = row();
        connect = button("Connect account"); connect.setOnClickListener(v -> openAccount());
        accountRow.addView(connect);
        forget = button("Forget account"); forget.setOnClickListener(v -> forgetAccount());
        accountRow.addView(forget); root.addView(accountRow);

        root.addView(text("Test capture", 20));
        LinearLayout options = row();
        // The spinner position is mapped later to camera ids {8, 9, 5, 4}, so FRONT becomes 8 and
        // RIGHT becomes 4.
        camera = choice(options, "Camera", new String[]{"FRONT", "REAR", "LEFT", "RIGHT"});
        capture = choice(options, "Capture width", new String[]{"1920", "1440", "960"});
        frameRate = choice(options, "Target FPS", new String[]{"15", "30"});
        root.addView(options);
        root.addView(text("DiLink5 Shark profile · cameras use 8,9,5,4. Parked Sentry writes to /storage/emulated/0/SharkSight so the shell recorder and app can both access it.", 16));
        root.addView(text("On first start, the head unit may ask to allow SharkEye's debugging connection. Allow it on this screen, then retry if the test times out.", 15));

        parked = new CheckBox(this); parked.setText("The Shark is safely parked");
        parked.setTextColor(FG); parked.setSaveEnabled(false);
        // Ticking or clearing the box re-evaluates which buttons are enabled, because most actions
        // require it.
        parked.setOnCheckedChangeListener((b,c) -> updateControls());
        root.addView(parked);

        LinearLayout actions = row();
        start = button("Start cloud test"); start.setOnClickListener(v -> startTest());
        actions.addView(start);
        stop = button("Stop test"); stop.setOnClickListener(v -> stopTest());
        actions.addView(stop);
        trigger = button("Test recording");
        trigger.setOnClickListener(v -> runAction("Requesting a test recording…", () -> controller.trigger(),
                "Test clip requested. Check diagnostics and History to confirm it was saved."));
        actions.addView(trigger); root.addView(actions);

        root.addView(text("Camping test · no BYD account needed", 20));
        root.addView(text("Leave factory Camping off before starting this test. Then open BYD Scenes, enable Camping yourself and lock the ute. This checks recording after locking with Camping enabled. A dark screen or an OFF reading does not prove the cameras are recording. Review BYD's engine and low-battery options before enabling Camping.", 16));
        LinearLayout cTools = row();
        campStart = button("Start Camping test"); campStart.setOnClickListener(v -> startCampingTest());
        cTools.addView(campStart);
        openScenes = button("Open BYD Scenes"); openScenes.setOnClickListener(v -> {
            // This launches an explicit component by package and class name. Any failure to start
            // it, such as the app being absent, falls back to a hint in the message line.
            try { startActivity(new Intent().setClassName("com.byd.scenemode","com.byd.scenemode.MainActivity")); }
            catch (Exception e) { actionMessage.setText("Open Scenes from the BYD home screen."); }
        });
        cTools.addView(openScenes); root.addView(cTools);
        actionMessage = text("", 16); root.addView(actionMessage);

        root.addView(text("Test diagnostics · protection not yet verified", 20));
        status = text("Reading current status…", 16); root.addView(status);
        Button history = button("History / playback"); history.setOnClickListener(v -> showHistory());
        root.addView(history);
        root.addView(text("To prove parked recording, a completed clip must show events after switch-off. A saved status or a connection indicator is not evidence of active monitoring.", 15));

        setContentView(scroll);
        // accountReady must be loaded before updateControls, because the start button depends on
        // it.
        reloadAccount();
        updateControls();
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // `status` is null when onCreate left early. The callback is removed before posting so
        // that only one tick loop ever runs.
        if (status != null) {
            status.setText("Reading current status…");
            main.removeCallbacks(statusTick); main.post(statusTick);
        }
    }
    @Override protected void onPause() {
        resumed = false; main.removeCallbacks(statusTick);
        if (status != null) status.setText("Status refresh paused. Recording is not confirmed.");
        // Leaving the screen closes any open account form, which clears the typed details. It also
        // cancels a connect, whose result would otherwise arrive while the screen is not shown.
        dismissAccountEntry();
        cancelConnection();
        if (player != null) player.pause();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // `destroyed` is set first so that callbacks already posted return without touching views.
        // shutdownNow interrupts running tasks and drops queued ones.
        destroyed = true; main.removeCallbacks(statusTick); cancelConnection(); dismissAccountEntry();
        if (vehicleDialog != null) vehicleDialog.dismiss();
        if (playerDialog != null) playerDialog.dismiss();
        if (player != null) player.stopPlayback();
        worker.shutdownNow(); stopWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * super is not called, so the framework's view state is not written to the bundle either.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Intentionally saves nothing.
    }

    /**
     * This runs on the main thread and reschedules itself every 1000 ms. A status read that throws
     * shows a fallback line, and polling continues.
     */
    private final Runnable statusTick = new Runnable() { public void run() {
        if (!resumed || destroyed) return;
        try { status.setText(controller.status()); }
        catch (Exception e) { status.setText("Current status unavailable. Recording is not confirmed."); }
        main.postDelayed(this, 1000);
    }};

    /**
     * Rules: start needs an idle screen, a ready account and the parked box. The camping test
     * needs no account. Forget needs a stored account file. Stop stays enabled even while busy, so
     * a running test can always be halted.
     */
    private void updateControls() {
        if (start == null) return;
        start.setEnabled(!busy && accountReady && parked.isChecked());
        setup.setEnabled(!busy);
        if (campStart != null) campStart.setEnabled(!busy && parked.isChecked());
        if (openScenes != null) openScenes.setEnabled(!busy);
        connect.setEnabled(!busy); forget.setEnabled(!busy && Vault.file(this).exists());
        trigger.setEnabled(!busy && parked.isChecked()); stop.setEnabled(true);
    }

    /**
     * This rebuilds `accountReady` and the label from the stored record. The decrypted bytes are
     * zeroed in the finally block, whether or not parsing succeeded.
     */
    private void reloadAccount() {
        accountReady = false;
        byte[] stored = null;
        try {
            if (!Vault.file(this).exists()) { accountLabel.setText("No account connected"); return; }
            stored = Vault.load(this);
            JSONObject record = new JSONObject(new String(stored, StandardCharsets.UTF_8));
            String vin = record.optString("vin", "");
            // Control characters in the stored name are replaced with spaces, so they cannot break
            // the one-line label.
            String name = record.optString("displayName", "BYD").replaceAll("[\\p{Cntrl}]", " ");
            // The empty check matters because replacing an empty target would insert text between
            // every character. With VIN "ABCDEFGHJKLMN1234", each copy of it in the name becomes
            // "…1234".
            if (!vin.isEmpty()) name = name.replace(vin, "…" + vin.substring(Math.max(0, vin.length() - 4)));
            // A record counts as ready only with a 17-character alphanumeric VIN, a vehicle energy
            // type, a username, a password and country NZ or AU. A record saved right after login
            // has no VIN yet, so it is not ready.
            accountReady = vin.matches("[A-Za-z0-9]{17}") && !record.optString("energyType").isEmpty() &&
                    !record.optString("username").isEmpty() && !record.optString("password").isEmpty() &&
                    ("NZ".equals(record.optString("country")) || "AU".equals(record.optString("country")));
            // substring(13) is reached only when the VIN is exactly 17 characters, which leaves
            // the last four, for example " · VIN …1234". The name is cut to 80 characters.
            accountLabel.setText(accountReady ? name.substring(0, Math.min(80, name.length())) + " · VIN …" + vin.substring(13)
                    : "Account saved; connect again to select a vehicle.");
        } catch (Exception e) { accountLabel.setText("Saved account cannot be read. Connect again or forget it."); }
        finally { if (stored != null) Arrays.fill(stored, (byte) 0); }
    }

    private void openAccount() {
        // The form is refused while another task holds `busy`, so two connects cannot overlap.
        if (busy || destroyed) return;
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.setSaveEnabled(false); form.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        form.addView(text("Connect sends your login directly to BYD to list your vehicles. Account details are encrypted in this app's private storage. Connecting stops an existing test.", 16));
        emailInput = input("BYD account email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = input("BYD account password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(emailInput); form.addView(passwordInput);
        Spinner region = choice(form, "Account country", new String[]{"New Zealand", "Australia"});
        accountDialog = new AlertDialog.Builder(this).setTitle("Connect BYD account")
                .setView(form).setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
        // Every way the dialog closes, whether Connect, Cancel, back or dismissAccountEntry, wipes
        // both fields.
        accountDialog.setOnDismissListener(d -> clearAccountFields());
        accountDialog.setOnShowListener(d -> {
            // A dialog has its own window, so it needs FLAG_SECURE separately from the activity's
            // window.
            accountDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The listener is replaced after show, so a failed check leaves the dialog open
            // instead of the default dismiss on click.
            accountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String username = emailInput.getText().toString().trim();
                int passwordLength = passwordInput.length();
                // Accepted lengths: trimmed username of 1 to 320 characters and password of 1 to
                // 512 characters.
                if (username.isEmpty() || username.length() > 320 || passwordLength == 0 || passwordLength > 512) {
                    passwordInput.setError("Enter a valid account email and password"); return;
                }
                char[] password = new char[passwordLength];
                // The password is copied straight from the editable into a char array that the
                // worker zeroes after use.
                passwordInput.getText().getChars(0, passwordLength, password, 0);
                // Spinner position 1 is Australia; anything else maps to NZ.
                String country = region.getSelectedItemPosition() == 1 ? "AU" : "NZ";
                accountDialog.dismiss(); connectAccount(username, password, country);
            });
        });
        accountDialog.show();
    }

    /**
     * The references are dropped after clearing, so a second call, such as from onPause after a
     * dismiss, does nothing.
     */
    private void clearAccountFields() {
        if (emailInput != null) emailInput.getText().clear();
        if (passwordInput != null) passwordInput.getText().clear();
        emailInput = null; passwordInput = null;
    }

    private void dismissAccountEntry() {
        if (accountDialog != null) { accountDialog.dismiss(); accountDialog = null; }
        clearAccountFields();
    }

    /**
     * Order on the worker: stop any test, build the client, publish it for cancellation, log in,
     * list vehicles, then save username, password and country without a vehicle. The generation is
     * checked after each slow step, so a cancel between steps ends the task quietly.
     */
    private void connectAccount(String username, char[] accountPassword, String country) {
        int generation = ++accountGeneration;
        busy = true; connecting = true; updateControls();
        actionMessage.setText("Connecting directly to BYD…");
        worker.execute(() -> {
            byte[] material = null; CloudClient.Credentials credentials = null; CloudClient client = null;
            try {
                controller.stop();
                credentials = new CloudClient.Credentials(username, accountPassword, country);
                // The asset stream is handed to the client constructor, and the client is closed
                // in the finally block. The cloud's address is the "vehicle_cloud_url" setting.
                client = new CloudClient(credentials, getAssets().open("byd/bangcle_tables.bin"),
                        getSharedPreferences("sharksight", MODE_PRIVATE).getString("vehicle_cloud_url", null));
                connectingClient = client;
                if (generation != accountGeneration || destroyed) return;
                client.login();
                List<CloudClient.Vehicle> vehicles = client.listVehicles();
                if (generation != accountGeneration || destroyed) return;
                JSONObject record = new JSONObject();
                record.put("username", username); record.put("password", new String(accountPassword));
                record.put("country", country);
                material = record.toString().getBytes(StandardCharsets.UTF_8);
                Vault.save(getApplicationContext(), material);
                main.post(() -> {
                    // A screen that is no longer resumed drops the result. onPause has already
                    // released `busy` through cancelConnection, which also changed the generation.
                    if (generation != accountGeneration || destroyed || !resumed) return;
                    busy = false; connecting = false; reloadAccount(); updateControls();
                    actionMessage.setText("Connected to BYD. Select your Shark to finish setup.");
                    chooseVehicle(vehicles, generation);
                });
            } catch (Exception e) {
                main.post(() -> {
                    // A failure caused by cancelConnection closing the client mid-request is
                    // dropped here, because the generation has already moved on.
                    if (generation != accountGeneration || destroyed) return;
                    busy = false; connecting = false; updateControls();
                    actionMessage.setText("Could not connect. Check your BYD account, country and internet, then try again.");
                });
            } finally {
                if (client != null) client.close();
                // This is cleared only if it still points at this client, so a newer connect's
                // client is not lost.
                if (connectingClient == client) connectingClient = null;
                if (credentials != null) credentials.close();
                // These run on success, failure and early return alike, so the password array and
                // the serialized record never outlive the task.
                Arrays.fill(accountPassword, '\0'); if (material != null) Arrays.fill(material, (byte)0);
            }
        });
    }

    /**
     * Raising the generation is harmless when no connect is running. Closing the client from the
     * main thread cuts off a login or vehicle list still in progress.
     */
    private void cancelConnection() {
        accountGeneration++;
        CloudClient client = connectingClient;
        if (client != null) client.close();
        connectingClient = null;
        if (connecting) { connecting = false; busy = false; updateControls(); }
    }

    /**
     * The list shows masked VINs only. An empty list gives a dialog with only Cancel.
     */
    private void chooseVehicle(List<CloudClient.Vehicle> vehicles, int generation) {
        String[] names = new String[vehicles.size()];
        for (int i = 0; i < names.length; i++) names[i] = vehicles.get(i).displayName + " · VIN " + vehicles.get(i).maskedVin();
        vehicleDialog = new AlertDialog.Builder(this).setTitle("Select the Shark for this test")
                .setItems(names, (d,which) -> {
                    // A cancel after the list appeared changes the generation, so a late pick
                    // saves nothing.
                    if (generation != accountGeneration) return;
                    byte[] current = null, updated = null;
                    try {
                        current = Vault.load(this);
                        JSONObject record = new JSONObject(new String(current, StandardCharsets.UTF_8));
                        CloudClient.Vehicle vehicle = vehicles.get(which);
                        // This merges the chosen vehicle into the stored login record. With a
                        // valid VIN and energy type, reloadAccount then marks the account ready.
                        record.put("vin", vehicle.vin); record.put("energyType", vehicle.energyType); record.put("displayName", vehicle.displayName);
                        updated = record.toString().getBytes(StandardCharsets.UTF_8);
                        Vault.save(this, updated);
                        actionMessage.setText("Vehicle selected. Confirm the Shark is parked before starting a test.");
                    } catch (Exception e) { actionMessage.setText("Could not save the selected vehicle. Connect again."); }
                    finally { if (current != null) Arrays.fill(current,(byte)0); if (updated != null) Arrays.fill(updated,(byte)0); reloadAccount(); updateControls(); }
                }).setNegativeButton("Cancel", null).create();
        vehicleDialog.show();
        vehicleDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * A pending connect is cancelled first, so it cannot save a record after the account has been
     * removed.
     */
    private void forgetAccount() {
        cancelConnection();
        runAction("Stopping and forgetting account…", () -> { controller.stop(); Vault.forget(getApplicationContext()); },
                "Account removed and test stopped.");
    }

    private void stopTest() {
        cancelConnection();
        // Two stops are sent on purpose. This one runs at once on `stopWorker`, while the
        // runAction one waits its turn on `worker` and reports the result.
        stopWorker.execute(() -> { try { controller.stop(); } catch (Exception ignored) { } });
        runAction("Stopping test…", () -> controller.stop(),
                "Stop requested. Check diagnostics for recorder shutdown.");
    }

    private void startTest() {
        if (busy || !parked.isChecked() || !accountReady) return;
        // Positions index the arrays, for example REAR and 1440 give camera 9 and width 1440. FPS
        // position 1 gives 30, and any other gives 15.
        int[] cameras = {8, 9, 5, 4}; int camId = cameras[camera.getSelectedItemPosition()];
        int width = new int[]{1920, 1440, 960}[capture.getSelectedItemPosition()];
        int fps = frameRate.getSelectedItemPosition() == 1 ? 30 : 15;
        runAction("Starting the 10-minute test…", () -> controller.start(camId, width, fps),
                "Test requested for up to 10 minutes. Check diagnostics; recording after switch-off must still be proved.");
    }

    private void startCampingTest() {
        if (busy || !parked.isChecked()) return;
        int[] cameras = {8, 9, 5, 4}; int camId = cameras[camera.getSelectedItemPosition()];
        int width = new int[]{1920, 1440, 960}[capture.getSelectedItemPosition()];
        int fps = frameRate.getSelectedItemPosition() == 1 ? 30 : 15;
        // Same mapping as startTest, but with the extra `true` argument and without needing an
        // account.
        runAction("Preparing the Camping test…", () -> controller.start(camId, width, fps, true),
                "Test ready for up to 10 minutes. Open BYD Scenes, enable Camping, then lock the ute. Check playback afterwards; recording is not yet verified.");
    }

    /**
     * This is kept apart from runAction because the preflight message itself, not a fixed success
     * text, is shown. An IOException's message is shown as is.
     */
    private void checkSetup() {
        if (busy || destroyed) return;
        final int generation = ++actionGeneration;
        busy = true; updateControls();
        actionMessage.setText("Checking SharkEye recorder setup…");
        worker.execute(() -> {
            String message;
            try {
                message = Preflight.check(getApplicationContext());
            } catch (IOException e) {
                message = e.getMessage();
            } catch (Exception e) {
                message = "Recorder setup could not complete.";
            }
            try {
                // The outcome is also written to preflight-result.json under FilesIO.ROOT, with a
                // timestamp. Write errors are ignored so the message still reaches the screen.
                File result = new File(FilesIO.ROOT, "preflight-result.json");
                String payload = new org.json.JSONObject()
                        .put("updated_ms", System.currentTimeMillis())
                        .put("result", message)
                        .toString();
                FilesIO.write(result, payload);
            } catch (Exception ignored) { }
            final String finalMessage = message;
            main.post(() -> {
                if (destroyed || generation != actionGeneration) return;
                busy = false; updateControls();
                actionMessage.setText(finalMessage);
            });
        });
    }

    /**
     * The action may throw checked exceptions. Any exception counts as failure in runAction.
     */
    private interface Action { void run() throws Exception; }
    /**
     * On failure, the current controller status is shown in place of the success text. If Stop is
     * pressed during a start, the start's later result is ignored, and the stop's result clears
     * `busy`.
     */
    private void runAction(String progress, Action action, String success) {
        if (destroyed) return;
        final int generation = ++actionGeneration;
        busy = true; updateControls(); actionMessage.setText(progress);
        worker.execute(() -> {
            boolean ok = false;
            try { action.run(); ok = true; } catch (Exception ignored) { }
            final boolean finalOk = ok;
            main.post(() -> {
                if (destroyed || generation != actionGeneration) return;
                busy = false; reloadAccount(); updateControls();
                actionMessage.setText(finalOk ? success : controller.status());
            });
        });
    }

    private void showHistory() {
        // Only non-empty files named sentry-….mp4 directly in ROOT are listed. listFiles returns
        // null when the directory is missing or unreadable, which is handled like an empty list.
        File[] found = FilesIO.ROOT.listFiles(file -> file.isFile() && file.getName().matches("sentry-[A-Za-z0-9._-]+\\.mp4") &&
                file.length() > 0);
        if (found == null || found.length == 0) {
            new AlertDialog.Builder(this).setTitle("Sentry history").setMessage("No completed Sentry clips found yet.").setPositiveButton("OK", null).show();
            return;
        }
        // Newest first by modification time, with at most 200 entries. Sizes use decimal
        // megabytes, so 2,500,000 bytes shows as "2.5 MB".
        Arrays.sort(found, (a,b) -> Long.compare(b.lastModified(), a.lastModified()));
        int count = Math.min(found.length, 200);
        String[] labels = new String[count]; SimpleDateFormat format = new SimpleDateFormat("d MMM, HH:mm:ss", Locale.getDefault());
        for (int i=0;i<count;i++) labels[i] = "SENTRY · " + format.format(new Date(found[i].lastModified())) + " · " +
                String.format(Locale.US, "%.1f MB", found[i].length()/1_000_000.0);
        new AlertDialog.Builder(this).setTitle("Sentry history · newest first")
                .setItems(labels, (d,which) -> play(found[which])).setNegativeButton("Close", null).show();
    }

    private void play(File video) {
        try {
            // The clip's real parent directory, after resolving links, must be ROOT itself. Any
            // resolution error refuses playback without a message.
            if (!FilesIO.ROOT.getCanonicalFile().equals(video.getCanonicalFile().getParentFile())) return;
        } catch (Exception e) { return; }
        player = new VideoView(this); LinearLayout body = column();
        body.addView(player, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(340)));
        MediaController controls = new MediaController(this); controls.setAnchorView(player); player.setMediaController(controls);
        playerDialog = new AlertDialog.Builder(this).setTitle("SENTRY recording").setView(body).setNegativeButton("Close", null).create();
        // Closing the dialog stops playback and clears `player`, so onPause and onDestroy skip it.
        playerDialog.setOnDismissListener(d -> { if (player != null) { player.stopPlayback(); player = null; } });
        // Returning true suppresses the platform's own error dialog in favour of the message line.
        player.setOnErrorListener((x,what,extra) -> { actionMessage.setText("This clip could not be played. A listed file alone does not prove a valid recording."); if (playerDialog != null) playerDialog.dismiss(); return true; });
        // Playback starts on its own only while the screen is resumed.
        player.setOnPreparedListener(x -> { if (player != null && resumed) player.start(); });
        playerDialog.show(); playerDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The path is set last, after the listeners are attached and the dialog is shown.
        player.setVideoPath(video.getAbsolutePath());
    }

    /**
     * Scales by display density and rounds, so with density 2.0, dp(24) is 48 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setBackgroundColor(BG); l.setSaveEnabled(false); return l; }
    private LinearLayout row() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); l.setPadding(0,dp(4),0,dp(4)); return l; }
    private TextView text(String s,int sp) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(FG); t.setPadding(0,dp(7),0,dp(7)); return t; }
    private Button button(String s) { Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(FG); b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.rgb(26,79,87))); return b; }
    private EditText input(String hint,int type) { EditText e=new EditText(this); e.setHint(hint); e.setTextColor(FG); e.setHintTextColor(Color.LTGRAY); e.setInputType(type); e.setSingleLine(true); e.setSaveEnabled(false); e.setFreezesText(false); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); return e; }
    /**
     * Wraps a label and spinner in a padded column, adds it to `parent` and returns the spinner.
     * getView recolours only the closed spinner's text, and the drop-down keeps the default style.
     */
    private Spinner choice(LinearLayout parent,String label,String[] items) { LinearLayout box=column(); box.setPadding(0,0,dp(20),0); box.addView(text(label,15)); Spinner spinner=new Spinner(this); spinner.setSaveEnabled(false); ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items) { public View getView(int position, View convertView, ViewGroup parent) { TextView view=(TextView) super.getView(position, convertView, parent); view.setTextColor(FG); view.setTextSize(18); return view; } }; adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); box.addView(spinner); parent.addView(box,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return spinner; }
}
