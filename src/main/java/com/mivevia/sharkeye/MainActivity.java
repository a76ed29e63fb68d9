/*
 * Runs the app's main screen, which records camera clips through a separate helper by exchanging
 * small files in the external "capture" folder. requestRecording and requestStop write request
 * files, the helper reports back in bridge-state.json, and refresh reads that report every 500 ms
 * to set online, busy and pending. refresh also updates the status texts, starts pending USB
 * exports and turns the live preview on or off. onResume starts the refresh tick and the AvmGuard
 * watcher, and onPause stops both. The AVM camera view can only be opened once the helper stops
 * reporting recording, and recording is refused while that view is open.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mivevia.sharkeye.sentry.BudgetMonitor;
import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {

    private static final int USB_FOLDER_REQUEST=481;
    static final int CAPTURE_REQUEST=482;
    private static final int LIVE_WIDTH=960;
    private static final int LIVE_HEIGHT=640;
    /**
     * RGB_565 uses two bytes per pixel, so one live frame is 960*640*2 = 1,228,800 bytes.
     */
    private static final int LIVE_BYTES=LIVE_WIDTH*LIVE_HEIGHT*2;

    private static final int BG=0xFF0B1119;
    private static final int PANEL=0xFF141F2C;
    private static final int BLUE=0xFF55D2FF;
    private static final int TEXT=0xFFEDF5FF;
    private static final int MUTED=0xFF99ADC4;

    private final Handler handler=new Handler(Looper.getMainLooper());
    private File folder;
    private File clipsFolder;
    TextView status;
    TextView description;
    TextView storageStatus;
    TextView avmStatus;
    Button record;
    Button stop;
    Button play;
    Button sentry;
    EyeLayout design;
    private Process localHelper;
    private AvmGuard guard;
    /**
     * AVM state reported by AvmGuard. -1 means not yet known; refresh treats 1 or 3 as ready, and
     * 2 as the external view being open.
     */
    private int avm=-1;
    private boolean online;
    private boolean visible;
    /**
     * Set when a record request is written and cleared by refresh once the helper reports
     * recording, or 3 s after requestAt, or by requestStop.
     */
    private boolean pending;
    /**
     * True only while the fresh helper state says "recording"; recomputed on every refresh.
     */
    private boolean busy;
    int camera=8;
    TextView previewLabel;
    Button flatButton;
    Button originalButton;
    Switch flat;
    private UsbClipStore usb;
    LiveSurfaceView liveView;
    private ImageView preview;
    private String lastClip="";
    private String lastPreview="";
    final ArrayList<Button> cameraButtons=new ArrayList<>();
    private int duration=180;
    private Process liveHelper;
    private int liveCamera=-1;
    private boolean liveFlat=false;
    /**
     * Latest complete live frame, shared between the pipe-reading thread and the UI thread; every
     * access is synchronized on this array.
     */
    private final byte[] liveBytes=new byte[LIVE_BYTES];
    private final Bitmap liveBitmap=Bitmap.createBitmap(
        LIVE_WIDTH,LIVE_HEIGHT,Bitmap.Config.RGB_565);
    private long helperAttemptAt;
    /**
     * Time of the last record request, used to expire the pending flag after 3 s.
     */
    private long requestAt;
    /**
     * Protocol reported by the helper: 0 when the state file can't be read, 1 when the field is
     * absent. Values below 2 block recording.
     */
    private int bridgeProtocol;
    private int activeDuration=180;
    /**
     * Seconds left in the helper's session; a recording is only requested when this covers the
     * chosen duration plus 10 s.
     */
    private int sessionRemaining;

    @Override
    public void onCreate(Bundle saved){
        super.onCreate(saved);
        // getExternalFilesDir can return null when storage is not mounted. Every request file, the
        // state file and the logs live here, so a null folder stops setup below.
        folder=getExternalFilesDir("capture");
        // Finished clips are kept in internal storage. The clip names stored in preferences and
        // reported by the helper are resolved against this folder.
        clipsFolder=new File(getFilesDir(),"clips");
        clipsFolder.mkdirs();
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(folder==null){
            setContentView(text(
                "Camera storage unavailable",24,TEXT));
            return;
        }
        // A launch carrying close_avm_only only sends action 6 to the AVM view and closes again,
        // without building the screen.
        if(getIntent().getBooleanExtra("close_avm_only",false)){
            controlAvm(6);
            finish();
            return;
        }
        usb=UsbExports.get(this);
        duration=getPreferences(Context.MODE_PRIVATE)
            .getInt("duration_seconds",180);
        // Only the four durations offered in the settings dialog are accepted; any other stored
        // value falls back to 180 seconds.
        if(duration!=60&&duration!=180&&duration!=300&&duration!=600)
            duration=180;
        buildDesign();
        lastClip=getPreferences(Context.MODE_PRIVATE)
            .getString("last_clip","");
        // A remembered clip is kept only if it is a bare file name that still exists in
        // clipsFolder, so playback never points outside that folder or at a deleted file.
        if(!lastClip.isEmpty()&&(lastClip.contains("/")
            ||!new File(clipsFolder,lastClip).isFile()))
            lastClip="";
        // The sentry_test_stop extra sends the disarm action to SentryService; any failure to
        // start the service is ignored.
        if(getIntent().getBooleanExtra("sentry_test_stop",false))
            try{
                startService(new Intent(this,SentryService.class)
                    .setAction("com.mivevia.sharkeye.SENTRY_DISARM"));
            }catch(Exception ignored){}
    }

    void onRecordingSettingsClick(View v){
        showRecordingSettings();
    }

    void onSentryClick(View v){
        toggleSentry();
    }

    void onFlattenedClick(View v){
        selectFormat(true);
    }

    void onOriginalClick(View v){
        selectFormat(false);
    }

    void onAvmClick(View v){controlAvm(5);}

    /**
     * Each camera button must carry its camera index as an Integer tag: the tag is unboxed for the
     * comparison, and it marks exactly one button selected.
     */
    void onCameraClick(int cameraIndex,View v){
        if(busy||pending){
            toast("Stop recording before changing cameras.");
            return;
        }
        camera=cameraIndex;
        for(Button item:cameraButtons)
            design.selected(item,(Integer)item.getTag()==camera);
        getPreferences(Context.MODE_PRIVATE)
            .edit().putInt("selected_camera",camera).apply();
        applyCameraViewMode();
        // The live preview is restarted so it reopens with the new camera and view mode.
        restartLive();
    }

    void onRecordClick(View v){
        // The same button stops a running or pending recording. Otherwise it pauses the live
        // preview and posts requestRecording 450 ms later instead of calling it at once.
        if(busy||pending)requestStop();
        else{
            stopLive();
            handler.postDelayed(this::requestRecording,450);
        }
    }

    void onHistoryClick(View v){showHistory();}
    void onReportClick(View v){showReport();}
    void onMiveviaClick(String page,View v){
        // The "eye" page is this screen, so only other pages launch the companion package.
        if(!page.equals("eye"))openMivevia(page);
    }

    private void openMivevia(String page){
        // Any recording is stopped before leaving for the other package.
        requestStop();
        try{
            Intent launch=getPackageManager()
                .getLaunchIntentForPackage("com.mivevia.sharkcontrols");
            if(launch==null){
                toast("Mivevia Controls is not installed.");
                return;
            }
            launch.putExtra("mivevia_page",page);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launched activity,
            // which then receives the page extra through onNewIntent.
            launch.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        }catch(Exception e){
            toast("Could not open Mivevia: "+e.getMessage());
        }
    }

    /**
     * Called every 500 ms by tick, and after settings or USB changes. It turns the helper's state
     * file into online, busy and pending, then updates every status view.
     */
    private void refresh(){
        InternalClipStore.maintain(this);
        // Store maintenance runs even before the views exist; everything below needs the views
        // built by buildDesign.
        if(status==null)return;
        online=false;
        String cameraState="offline";
        String message="";
        String clip="";
        long started=0;
        // The helper counts as online only while its state file is fresh
        try{
            JSONObject state=new JSONObject(read("bridge-state.json"));
            long age=System.currentTimeMillis()-state.getLong("updated_ms");
            // Example: updated_ms 2,500 ms ago with state "idle" counts as online; 3,000 ms ago or
            // more, or a timestamp in the future, does not.
            online=age>=0&&age<3000L&&!state.optString("state")
                .equals("offline");
            cameraState=state.optString("state");
            message=state.optString("message");
            clip=state.optString("clip");
            started=state.optLong("started_ms");
            bridgeProtocol=state.optInt("protocol",1);
            activeDuration=state.optInt("duration_seconds",10);
            sessionRemaining=
                state.optInt("session_remaining_seconds",0);
        }catch(Exception ignored){
            online=false;
            bridgeProtocol=0;
        }
        busy=online&&cameraState.equals("recording");
        // A request the helper never picks up stops blocking the buttons 3 s after it was written.
        if(busy||System.currentTimeMillis()-requestAt>3000)
            pending=false;
        // The helper's clip is adopted only if it is a bare .mp4 name that exists in clipsFolder,
        // and it is then remembered across launches.
        if(!clip.isEmpty()&&!clip.contains("/")&&clip.endsWith(".mp4")
            &&new File(clipsFolder,clip).isFile()){
                lastClip=clip;
                getPreferences(Context.MODE_PRIVATE).edit()
                    .putString("last_clip",clip).apply();
        }
        if(!online){
            status.setText("Starting camera helper…");
            description.setText(
                "Shark Eye is starting the vehicle camera connection.");
            ensureLocalHelper();
        }else if(busy){
            // Elapsed time is clamped at zero. Example: started 125 s ago with activeDuration 180
            // shows "Recording  2:05 / 3 min".
            long seconds=Math.max(0,
                (System.currentTimeMillis()-started)/1000);
            status.setText("Recording  "
                +String.format(Locale.US,"%d:%02d",
                    seconds/60,seconds%60)+" / "+(activeDuration/60)+" min");
            description.setText(
                "Recording to temporary storage; saves to USB when "+    "stopped. Leaving this screen stops recording.");
        }else if(bridgeProtocol<2){
            status.setText("Camera helper update needed");
            description.setText(
                "Restart the paired session with this build's helper "+        "to use longer recordings.");
        }else if(avm==2){
            status.setText("BYD camera view is open");
            description.setText("Close the BYD view below before recording.");
        }else if(avm==1||avm==3){
            status.setText(cameraState.equals("error")
                ?"Recording failed"
                :cameraState.equals("complete")
                ?"Clip finished"
                :"Ready · "+(duration/60)+" min");
            description.setText(cameraState.equals("error")?message:usb.status());
        }else{
            status.setText("Checking BYD camera status");
            description.setText("Recording waits for the stock camera service.");
        }
        // USB export is never started while a recording is running or being requested.
        if(!busy&&!pending)usb.exportPending(clipsFolder);
        storageStatus.setText((duration/60)+" min · "+usb.status());
        design.selected(record,busy);
        // Recording is disabled whenever SentryService reports armed, even when the helper is
        // idle.
        record.setEnabled(!SentryService.isArmed(this));
        stop.setEnabled(busy||pending);
        play.setEnabled(true);
        avmStatus.setText("BYD camera status: "+AvmProbe.stateName(avm));
        updateSentryButton();
        syncLive();
        SharkSightUi.refresh(this);
    }

    private String cameraName(){
        switch(camera){
            case 0:return "CABIN";
            case 4:return "LEFT";
            case 5:return "REAR";
            case 9:return "RIGHT";
            case 8:return "FRONT";
            default:return "CAMERA";
        }
    }

    /**
     * Appends each line the process writes to stderr to the log, prefixed with the current time in
     * ms and flushed per line. It blocks until the stream ends, so it has to run off the UI
     * thread.
     */
    private static void logErrorStream(final Process process,
        final File log){
        try(BufferedReader input=new BufferedReader(
            new InputStreamReader(process.getErrorStream()));
            FileWriter output=new FileWriter(log,true)){
            String line;
            while((line=input.readLine())!=null){
                output.write(
                    System.currentTimeMillis()+" "+line+"\n");
                output.flush();
            }
        }catch(Exception ignored){}
    }

    private void startLivePipe(final Process process){
        readLivePipe(process);
    }

    private void restartLive(){
        stopLive();
        // The 250 ms delay gives the paused preview time before syncLive decides whether to start
        // it again.
        handler.postDelayed(()->syncLive(),250);
    }

    // Reads whole RGB_565 frames from the helper and hands each to the UI thread
    private void readLivePipe(final Process process){
        try(InputStream input=process.getInputStream()){
            byte[] frame=new byte[LIVE_BYTES];
            while(true){
                int offset=0;
                // A read may return only part of a frame, so reads keep going until all LIVE_BYTES
                // bytes arrive. End of stream stops the loop early.
                while(offset<LIVE_BYTES){
                    int read=input.read(frame,offset,
                        LIVE_BYTES-offset);
                    if(read<=0)break;
                    offset+=read;
                }
                // A partial frame at end of stream is dropped and reading ends, so the shared
                // buffer only ever receives whole frames.
                if(offset!=LIVE_BYTES)break;
                synchronized(liveBytes){
                    System.arraycopy(frame,0,
                        liveBytes,0,LIVE_BYTES);
                }
                // One draw is posted per frame. If the UI thread falls behind, later draws show
                // whatever frame is newest by then.
                handler.post(()->drawLiveFrame(process));
            }
        }catch(Exception ignored){}
    }

    private void drawLiveFrame(Process process){
        // Frames from a helper process that is no longer liveHelper, or that arrive while the
        // screen is hidden, are discarded.
        if(!visible||process!=liveHelper)return;
        synchronized(liveBytes){
            ByteBuffer pixels=ByteBuffer.wrap(liveBytes);
            // copyPixelsFromBuffer reads from the buffer's position, so the position is reset to
            // zero before every copy.
            pixels.rewind();
            liveBitmap.copyPixelsFromBuffer(pixels);
        }
        preview.setImageBitmap(liveBitmap);
        preview.invalidate();
        previewLabel.setText("LIVE • "+cameraName()
            +(liveFlat?" • FLATTENED":" • ORIGINAL"));
    }

    private void showHistory(){
        if(busy||pending){
            toast("Stop recording before opening recordings.");
            return;
        }
        // The preview is paused while the list and player are shown. Every path out of the dialog,
        // including the empty case, calls syncLive to resume it.
        stopLive();
        File[] clips=clipsFolder.listFiles((dir,name)->
            name.endsWith(".mp4"));
        if(clips==null||clips.length==0){
            toast("No recordings saved yet.");
            syncLive();
            return;
        }
        // Newest clips first, by file modification time.
        Arrays.sort(clips,
            Comparator.comparingLong(File::lastModified)
                .reversed());
        String[] names=new String[clips.length];
        for(int index=0;index<clips.length;index++)
            names[index]=CaptureOptions.displayName(clips[index].getName());
        new AlertDialog.Builder(this)
            .setTitle("Recordings")
            .setItems(names,(dialog,index)->
                playFile(clips[index]))
            .setOnCancelListener(dialog->syncLive())
            .setNegativeButton("CLOSE",(dialog,index)->syncLive())
            .show();
    }

    void playFile(File clip){
        VideoView video=new VideoView(this);
        video.setVideoPath(clip.getAbsolutePath());
        MediaController controller=new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        AlertDialog dialog=new AlertDialog.Builder(this)
            .setTitle(CaptureOptions.displayName(clip.getName()))
            .setView(video)
            .setPositiveButton("CLOSE",null)
            .create();
        // Dismissing the player stops playback and brings the live preview back.
        dialog.setOnDismissListener(v->{
            video.stopPlayback();
            syncLive();
        });
        dialog.show();
        // The window is resized only after show(), once it exists.
        dialog.getWindow().setLayout(dp(800),dp(580));
        video.start();
    }

    /**
     * Copies the process's stdout line by line into self-helper.log with a millisecond timestamp;
     * it blocks until the stream closes.
     */
    private void logHelperOutput(Process process){
        try(BufferedReader input=new BufferedReader(
            new InputStreamReader(process.getInputStream()));
            FileWriter output=new FileWriter(
                new File(folder,"self-helper.log"),true)){
            String line;
            while((line=input.readLine())!=null){
                output.write(System.currentTimeMillis()+" "+line+"\n");
                output.flush();
            }
        }catch(Exception ignored){}
    }

    /**
     * Reads a helper file from the capture folder as UTF-8. A missing file throws, and callers
     * treat that as the helper being absent.
     */
    private String read(String name)throws Exception{
        return new String(
            Files.readAllBytes(new File(folder,name).toPath()),
            StandardCharsets.UTF_8);
    }

    // Writes to a temporary file first so the helper never sees a partial request
    private void write(String name,String data)throws Exception{
        if(folder==null)throw new IOException("Storage unavailable");
        File temporary=new File(folder,name+".app-tmp");
        Files.write(temporary.toPath(),
            data.getBytes(StandardCharsets.UTF_8));
        // Rename failure throws, so callers report the request as not saved instead of assuming
        // the helper saw it.
        if(!temporary.renameTo(new File(folder,name)))
            throw new IOException("Could not save request");
    }

    /**
     * Runs the checks below in order: license, sentry reservation, space budget, sentry arming,
     * helper readiness, session time, USB export, then free space. The first failing check shows a
     * message and returns without writing a request.
     */
    private void requestRecording(){
        if(!SharkSightLicense.active(this))return;
        if(CameraCoordinator.reserved()){
            toast("Stop the parked Sentry test before manual recording.");
            return;
        }
        if(!BudgetMonitor.allowed(this,1000000000L)){
            toast("Checking recording space. Try Record again in a moment; "
                +"the 15 GB limit may require removing old clips.");
            return;
        }
        if(SentryService.isArmed(this)){
            toast("Turn Sentry off before manual recording.");
            return;
        }
        // When the helper isn't ready, refresh is run first so the toast shows the current status
        // description as the reason.
        if(!online||busy||pending||bridgeProtocol<2
            ||(avm!=1&&avm!=3)){
                refresh();
                toast(description.getText().toString());
                return;
        }
        // Example: a 180 s recording needs at least 190 s left in the helper session; otherwise
        // the helper is asked to refresh instead.
        if(sessionRemaining<duration+10){
            toast("Camera helper is refreshing. Try recording again in a few seconds.");
            ensureLocalHelper();
            return;
        }
        if(usb.exporting()){
            toast("Wait for the previous clip to finish saving to USB.");
            return;
        }
        try{
            usb.requireAvailable();
            // Requires about 500,000 bytes per second plus 64 MiB in both folders. Example: 180 s
            // needs 90,000,000 + 67,108,864 = 157,108,864 bytes.
            long requiredFree=duration*500000L
                +64L*1024*1024;
            if(folder.getUsableSpace()<requiredFree
                ||clipsFolder.getUsableSpace()<requiredFree)
                throw new IOException(
                    "Not enough recording space. Save pending clips to USB first.");
            // A leftover stop-request is removed first so it can't end the new recording at once.
            new File(folder,"stop-request").delete();
            requestAt=System.currentTimeMillis();
            // Request line: time, camera, flattened flag, duration in seconds
            write("record-request",
                requestAt+" "+camera+" "+(flat.isChecked()?1:0)
                    +" "+duration+"\n");
            // pending stays set until refresh sees the recording start or 3 s have passed.
            pending=true;
            status.setText("Starting camera…");
        }catch(Exception error){
            toast("Could not start recording: "+error.getMessage());
        }
    }

    private void showRecordingSettings(){
        if(busy||pending){
            toast("Stop recording before changing settings.");
            return;
        }
        String[] labels={
            "Recording time: "+(duration/60)+" minutes",
            InternalClipStore.menuLabel(this),
            "Choose USB folder","Retry pending USB saves",
            "Test report / version",
            "Sentry capture settings \u00B7 Coming soon",
            "Parked Sentry test \u00B7 Coming soon"
        };
        new AlertDialog.Builder(this)
            .setTitle("Recording settings")
            .setItems(labels,(dialog,which)->{
                if(which==6){
                    Toast.makeText(this,
                        "Sentry is coming soon. It is not active in this build.",
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                if(which==5){
                    Toast.makeText(this,
                        "Sentry is coming soon. It is not active in this build.",
                        Toast.LENGTH_SHORT).show();
                    return;
                }
                if(which==1){
                    InternalClipStore.show(this);
                    return;
                }
                // Label index 1 is handled above, so indices past it shift down by one: 2 (choose
                // folder) becomes 1, 3 (retry) becomes 2, and 4 (report) becomes 3 and falls to
                // the final else.
                if(which>1)which--;
                if(which==0){
                    int[] values={60,180,300,600};
                    int selected=0;
                    // Preselects the current duration; a value that isn't in the list selects the
                    // first entry.
                    for(int i=0;i<values.length;i++)
                        if(values[i]==duration)selected=i;
                    new AlertDialog.Builder(this)
                        .setTitle("Recording time")
                        .setSingleChoiceItems(new String[]
                            {"1 minute","3 minutes","5 minutes","10 minutes"},
                            selected,(choice,item)->{
                                duration=values[item];
                                getPreferences(Context.MODE_PRIVATE)
                                    .edit().putInt("duration_seconds",duration).apply();
                                choice.dismiss();
                                refresh();
                            })
                        .setNegativeButton("Cancel",null).show();
                }else if(which==1){
                    if(usb.exporting()){
                        toast("Wait until the USB save finishes.");
                        return;
                    }
                    // The folder picker asks for persistable read and write access to a tree. If
                    // no activity handles the request, the app's own removable-folder list is
                    // shown instead.
                    Intent intent=new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                        |Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        |Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        |Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    try{
                        startActivityForResult(intent,USB_FOLDER_REQUEST);
                    }catch(ActivityNotFoundException missing){
                        chooseRemovableFolder();
                    }
                }else if(which==2){
                    usb.retry();
                    usb.exportPending(clipsFolder);
                }else showReport();
            })
            .setNegativeButton("Close",null).show();
    }

    @Override
    protected void onActivityResult(int request,int result,
        Intent intent){
        super.onActivityResult(request,result,intent);
        // Only a successful result for this request code that carries a folder URI is handled. The
        // result flags are passed on to usb.select.
        if(request==USB_FOLDER_REQUEST&&result==Activity.RESULT_OK
            &&intent!=null&&intent.getData()!=null){
            Uri selected=intent.getData();
            int flags=intent.getFlags();
            // Selecting the folder runs on its own thread. Both the success and failure messages
            // are posted back to the UI thread.
            new Thread(()->{
                try{
                    usb.select(selected,flags);
                    runOnUiThread(()->{
                        toast("USB folder selected.");
                        usb.exportPending(clipsFolder);
                        refresh();
                    });
                }catch(Exception failed){
                    runOnUiThread(()->toast("Could not select USB: "
                        +failed.getMessage()));
                }
            },"SharkEye-USB-select").start();
        }
        // Screen-capture consent goes on to CaptureService in the extras it reads.
        if(request==CAPTURE_REQUEST&&result==Activity.RESULT_OK&&intent!=null)
            startForegroundService(new Intent(this,CaptureService.class)
                .putExtra("consent",intent).putExtra("result",result));
    }

    private void chooseRemovableFolder(){
        // With no removable drive, the Retry button calls this method again, so the dialog
        // reappears until a drive shows up or the user closes it.
        File[] roots=usb.removableFolders();
        if(roots.length==0){
            new AlertDialog.Builder(this)
                .setTitle("USB storage not detected")
                .setMessage(
                    "The Shark has not mounted a removable drive. "
                    +"Reconnect a FAT32 USB drive, then try again.")
                .setPositiveButton("Retry",
                    (dialog,which)->chooseRemovableFolder())
                .setNegativeButton("Close",null).show();
            return;
        }
        String[] names=new String[roots.length];
        StorageManager manager=
            (StorageManager)getSystemService(
                STORAGE_SERVICE);
        for(int i=0;i<roots.length;i++){
            StorageVolume volume=
                manager.getStorageVolume(roots[i]);
            // Each entry shows the volume description, or "USB drive" when the system returns no
            // volume, plus free space in MiB. Example: 3,221,225,472 usable bytes shows "3072 MB
            // free".
            names[i]=(volume==null?"USB drive":
                volume.getDescription(this))
                +" · "+(roots[i].getUsableSpace()/1048576L)
                +" MB free";
        }
        new AlertDialog.Builder(this)
            .setTitle("USB recording storage")
            .setItems(names,(dialog,which)->{
                try{
                    usb.selectFolder(roots[which]);
                    toast("USB selected. Clips save in the drive's "
                        +"Android/data/com.mivevia.sharkeye/files/recordings folder.");
                    usb.exportPending(clipsFolder);
                    refresh();
                }catch(Exception failed){
                    toast("USB unavailable: "+failed.getMessage());
                }
            }).setNegativeButton("Close",null).show();
    }

    /**
     * The stop request is best effort: write errors are ignored and pending is cleared either way.
     */
    void requestStop(){
        try{write("stop-request","stop\n");}catch(Exception ignored){}
        pending=false;
    }

    // Waits up to six seconds for the helper to release the camera before opening the BYD view
    private void controlAvm(int action){
        stopLive();
        // The live preview, the drive loop and the guard are all released first, and avm goes back
        // to unknown until a new guard reports.
        DriveLoopService.yieldForAvm(this);
        if(guard!=null){guard.close();guard=null;}
        avm=-1;
        final long deadline=System.currentTimeMillis()+6000;
        final Runnable launch=new Runnable(){
            @Override public void run(){
                boolean active=false;
                try{
                    active=new JSONObject(read("bridge-state.json"))
                        .optString("state")
                        .equals("recording");
                }catch(Exception ignored){}
                if(active){
                    // Polls every 100 ms until the helper stops reporting recording, which is
                    // about 60 checks before the 6 s deadline.
                    if(System.currentTimeMillis()<deadline)
                        handler.postDelayed(this,100);
                    else{
                        toast("Camera is still closing. Try opening BYD view again.");
                        // On timeout or launch failure the guard is restarted only while the
                        // screen is visible, because onResume starts it otherwise.
                        if(visible)startGuard();
                    }
                    return;
                }
                try{
                    // The action number is passed to the AVM activity in a Bundle under
                    // window_key_param. NEW_TASK with SINGLE_TOP avoids stacking duplicate
                    // instances.
                    Intent intent=new Intent()
                        .setComponent(new ComponentName(
                            "com.byd.avm","com.byd.avm.MainActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            |Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle bundle=new Bundle();
                    bundle.putInt("bydavmmode",action);
                    intent.putExtra("window_key_param",bundle);
                    startActivity(intent);
                }catch(Exception error){
                    toast("Could not change BYD camera view: "
                        +error.getMessage());
                    if(visible)startGuard();
                }
            }
        };
        launch.run();
    }

    /**
     * At most one guard runs at a time. Each state it reports replaces avm and runs refresh
     * immediately instead of waiting for the next tick.
     */
    private void startGuard(){
        if(folder==null||guard!=null)return;
        guard=new AvmGuard(this,folder,state->{
            avm=state;refresh();
        });
        guard.start();
    }

    private void showPreview(String clip){
        new Thread(()->{
            Bitmap frame=null;
            MediaMetadataRetriever retriever=
                new MediaMetadataRetriever();
            try{
                retriever.setDataSource(
                    new File(clipsFolder,clip).getAbsolutePath());
                // getFrameAtTime takes microseconds, so the thumbnail comes from 0.5 s into the
                // clip; on any failure the frame stays null.
                frame=retriever.getFrameAtTime(500000);
            }catch(Exception ignored){
            }finally{
                try{retriever.release();}catch(Exception ignored){}
            }
            Bitmap result=frame;
            runOnUiThread(()->{
                // The result is dropped if the activity is gone or another clip was requested in
                // the meantime, so an older thumbnail can't overwrite a newer one.
                if(isDestroyed()||!clip.equals(lastPreview))return;
                preview.setImageBitmap(result);
                previewLabel.setText(
                    clip.startsWith("camera-0-")
                    ?"Cabin camera • Original view"
                    :clip.contains("-flat")
                    ?"Flattened trial view • Lens calibration pending"
                    :"Raw wide-angle view");
            });
        },"Eye-preview").start();
    }

    void playClip(){
        if(busy||pending){
            toast("Stop recording before playback.");return;
        }
        // Plays the clip remembered in lastClip, which refresh and onCreate keep valid.
        if(lastClip.isEmpty()){toast("No saved clip yet.");return;}
        VideoView video=new VideoView(this);
        video.setVideoPath(new File(clipsFolder,lastClip)
            .getAbsolutePath());
        MediaController controller=new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        AlertDialog dialog=new AlertDialog.Builder(this)
            .setTitle("Camera test recording").setView(video)
            .setPositiveButton("CLOSE",null).create();
        dialog.setOnDismissListener(v->video.stopPlayback());
        dialog.show();
        dialog.getWindow().setLayout(dp(800),dp(580));
        video.start();
    }

    /**
     * Shows the app version above the raw helper state JSON. Either falls back to its default text
     * if it can't be read.
     */
    private void showReport(){
        String version="";
        try{version=getPackageManager()
            .getPackageInfo(getPackageName(),0).versionName;}
        catch(Exception ignored){}
        String report="No camera helper report yet.";
        try{report=read("bridge-state.json");}
        catch(Exception ignored){}
        TextView content=text(version+"\n\n"+report,13,TEXT);
        content.setTextIsSelectable(true);
        content.setPadding(dp(18),dp(15),dp(18),dp(15));
        new AlertDialog.Builder(this)
            .setTitle("Camera test report").setView(content)
            .setPositiveButton("CLOSE",null).show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Without capture storage, onCreate built no screen, so only startup recovery runs.
        if(folder==null){
            ActivityStartupRecovery.await(this);
            return;
        }
        // A failed license gate leaves the screen without the tick, guard or helper.
        if(!SharkSightLicense.gate(this))return;
        SharkSightUpdater.onResume(this);
        SentryService.resumeIfArmed(this);
        // visible must be set before the first tick, since syncLive only starts the preview while
        // visible is true.
        visible=true;
        DriveLoopService.ensureRunning(this);
        ensureLocalHelper();
        startGuard();
        handler.post(tick);
    }

    @Override
    protected void onPause(){
        ActivityStartupRecovery.cancel(this);
        SharkSightUpdater.onPause(this);
        visible=false;
        // Stopping the tick, the preview and the guard here means nothing polls or holds the
        // camera while the screen is hidden.
        handler.removeCallbacks(tick);
        stopLive();
        if(guard!=null){guard.close();guard=null;}
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        ActivityStartupRecovery.cancel(this);
        // Removes every pending callback, including the tick, delayed recording requests and AVM
        // polling, so none runs after destroy.
        handler.removeCallbacksAndMessages(null);
        stopLive();
        if(guard!=null)guard.close();
        super.onDestroy();
    }

    /**
     * Reposts itself every 500 ms; only onPause and onDestroy stop the loop.
     */
    private final Runnable tick=new Runnable(){
        @Override public void run(){
            refresh();
            handler.postDelayed(this,500);
        }
    };

    void toast(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }
    /**
     * Converts dp to pixels with the screen density; for example, dp(44) is 66 px at density 1.5.
     */
    private int dp(int value){
        return Math.round(value
            *getResources().getDisplayMetrics().density);
    }
    private LinearLayout column(){
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout row(){
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    private GradientDrawable background(int color){
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(color);shape.setCornerRadius(dp(9));
        return shape;
    }
    private LinearLayout card(){
        LinearLayout panel=column();
        panel.setPadding(dp(18),dp(18),dp(18),dp(18));
        panel.setBackground(background(PANEL));
        return panel;
    }
    private TextView text(String value,int size,int color){
        TextView view=new TextView(this);
        view.setText(value);view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
    private Button button(String label,View.OnClickListener action){
        Button button=new Button(this);
        button.setText(label);button.setTextSize(12);
        button.setTextColor(TEXT);
        button.setBackground(background(0xFF22354A));
        button.setMinHeight(dp(44));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,dp(44));
        params.topMargin=dp(9);params.bottomMargin=dp(3);
        button.setLayoutParams(params);
        button.setOnClickListener(action);
        return button;
    }

    // The cabin camera has no flattened view
    void applyCameraViewMode(){
        boolean indoor=camera==0;
        flatButton.setEnabled(!indoor);
        originalButton.setEnabled(true);
        // Camera 0 is always shown in original mode and its flattened button is disabled. Other
        // cameras follow the stored "flattened" preference, which defaults to true.
        boolean flattened=!indoor&&getPreferences(Context.MODE_PRIVATE)
            .getBoolean("flattened",true);
        flat.setChecked(flattened);
        design.selected(flatButton,!indoor&&flattened);
        design.selected(originalButton,indoor||!flattened);
    }


    private void buildDesign(){SharkSightUi.build(this);}

    private void ensureLocalHelper(){
        // Starts the drive loop service only when it reports not alive.
        if(!DriveLoopService.serviceAlive())
            DriveLoopService.ensureRunning(this);
    }

    private void selectFormat(boolean flattened){
        if(busy||pending){
            toast("Stop recording before changing view mode.");
            return;
        }
        // The cabin camera has only the original view, so choosing a format does nothing and
        // stores nothing.
        if(camera==0)return;
        getPreferences(Context.MODE_PRIVATE).edit()
            .putBoolean("flattened",flattened).apply();
        applyCameraViewMode();
        restartLive();
    }


    /**
     * No live preview starts when the license check fails, the camera is reserved by
     * CameraCoordinator, or the live view hasn't been created.
     */
    private void startLive(){
        if(!SharkSightLicense.licensed(this))return;
        if(CameraCoordinator.reserved())return;
        if(liveView==null)return;
        // Flattening is requested only for cameras other than 0, and only while the flat switch is
        // checked.
        liveView.select(camera,camera!=0&&flat.isChecked());
        liveView.resumeLive();
        previewLabel.setText(liveView.describe());
    }

    private void stopLive(){
        if(liveView!=null)liveView.pauseLive();
    }

    private void syncLive(){
        // The preview stays paused while the drive loop is yielding to the AVM view or the screen
        // is hidden; otherwise syncLive starts it.
        if(DriveLoopService.yieldingForAvm()||!visible)
            stopLive();
        else startLive();
    }


    private void toggleSentry(){
        toast("Sentry is coming soon. It is not active in this build.");
    }

    private void updateSentryButton(){
        if(sentry==null)return;
        sentry.setText("Sentry · Coming soon");
        sentry.setSelected(false);
    }


    @Override
    public void onBackPressed(){
        // SharkSightUi gets the back press first and consumes it when it returns true; only then
        // does the activity handle it.
        if(SharkSightUi.handleBack(this))return;
        super.onBackPressed();
    }
}
