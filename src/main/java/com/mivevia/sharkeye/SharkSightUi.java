/*
 * Builds MainActivity's screen on an EyeLayout and keeps SharkSightUi's own parts up to date.
 * build creates every view MainActivity reads, places the controls in EyeLayout's slots, wires
 * each to its MainActivity handler, and lays four camera tiles over the live feed and the artwork;
 * a tapped tile shows its camera full screen. The settings icon opens a menu that reaches the clip
 * library, the recording choices, the video overlay and impact switches, the camera checks, screen
 * recording and help. refresh updates the tiles and the camera-check entry, and handleBack takes
 * a full-screen camera back to the grid. The state of one screen is an instance kept as its
 * layout's tag.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Builds the main screen on an EyeLayout and keeps the parts it owns up to date. The constructor
 * creates the views MainActivity keeps in its fields, places each at a position in the layout's
 * coordinates, wires it to a MainActivity handler, and lays a 2×2 grid of camera tiles above the
 * live feed. Each screen's instance is stored as its layout's tag, and the static refresh and
 * handleBack find it there through a.design, so build must run before either is called. The
 * settings menu dispatches by item index, so its label array and the chain of index tests must
 * stay in the same order.
 */
final class SharkSightUi {
    static final int BG=0xFF0B1119;
    static final int BLUE=0xFF55D2FF;
    static final int LINE=0xFF22354A;
    static final int MUTED=0xFF99ADC4;
    static final int TEXT=0xFFEDF5FF;

    /** Camera ids with the names cameraName() gives them, in the order of the camera row. */
    private static final int[] IDS={8,5,4,9,0};
    /**
     * Parallel to IDS: button i shows NAMES[i] and carries IDS[i], so the two arrays must keep the
     * same length and order.
     */
    private static final String[] NAMES={"FRONT","REAR","LEFT","RIGHT","CABIN"};
    /** Impact sensitivity names by DriveImpactDetector's level: 17.65, 9.81 and 4.9 m/s². */
    private static final String[] SENSITIVITY={"Low","Medium","High"};

    /**
     * A vertical holder of two tile rows. It is hidden while one camera is full screen and shown
     * again by handleBack.
     */
    private final LinearLayout grid;
    /** One tile per grid slot, in LiveSurfaceView's slot order (RecordingCameras.IDS). */
    private final SharkSightDesign.CameraTile[] tiles=new SharkSightDesign.CameraTile[4];
    /**
     * Its text and selected state follow CameraFaultGate.paused on every refresh.
     */
    private final Button check;

    /**
     * The layout is assigned to a.design before the constructor runs. applyCameraViewMode is
     * called only after the constructor has filled MainActivity's view fields, and before the
     * layout becomes the content view.
     */
    static void build(MainActivity a){
        EyeLayout design=a.design=new EyeLayout(a);
        design.setTag(new SharkSightUi(a,design));
        a.applyCameraViewMode();
        a.setContentView(design);
    }

    /**
     * Runs once per layout from build. It assigns MainActivity's view fields as a side effect,
     * which refresh and MainActivity's handlers rely on afterwards.
     */
    private SharkSightUi(MainActivity a,EyeLayout d){
        a.liveView=new LiveSurfaceView(a);
        d.put(a.liveView,0,0,1920,1080,1);
        // Index 0 makes the artwork the first child, so it is drawn before every later child.
        d.addView(new SharkSightDesign.Artwork(a),0,new FrameLayout.LayoutParams(-1,-1));
        // The tiles lie over the feed's 2×2 grid, above the feed and below the controls.
        grid=new LinearLayout(a);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Slots run row by row: row 0 holds slots 0 and 1 and row 1 holds slots 2 and 3, matching
        // the order refresh uses when it reads the tiles.
        for(int row=0;row<2;row++){
            LinearLayout line=new LinearLayout(a);
            for(int slot=row*2;slot<row*2+2;slot++){
                // A fresh local for each slot, so each click listener keeps its own camera id.
                int id=RecordingCameras.IDS[slot];
                tiles[slot]=new SharkSightDesign.CameraTile(a,RecordingCameras.name(id),true);
                // Hiding the grid stops the tiles from covering the full-screen camera; handleBack
                // makes it visible again.
                tiles[slot].setOnClickListener(v->{
                    a.liveView.showFullscreen(id);
                    grid.setVisibility(View.GONE);
                });
                // Width 0 with weight 1 splits each row equally between its two tiles; the rows
                // split the height the same way below.
                line.addView(tiles[slot],new LinearLayout.LayoutParams(0,-1,1));
            }
            grid.addView(line,new LinearLayout.LayoutParams(-1,0,1));
        }
        d.addView(grid,2,new FrameLayout.LayoutParams(-1,-1));
        SharkSightDesign.IconView menu=new SharkSightDesign.IconView(a,"settings",TEXT);
        menu.setContentDescription("Menu");
        d.circle(menu);
        menu.setOnClickListener(v->menu(a,v));
        d.put(menu,38,27,56,56,1);
        // The recovery dialog receives a callback that refreshes this screen, so the button's
        // paused state updates once the check is done.
        check=d.button("Camera check",v->SharkSightRecovery.show(a,()->refresh(a)));
        d.put(check,1562,27,190,56,1);
        a.flatButton=d.button("Flattened",a::onFlattenedClick);
        d.put(a.flatButton,52,233,128,48,1);
        a.originalButton=d.button("Original",a::onOriginalClick);
        d.put(a.originalButton,52,313,128,48,1);
        // The camera chosen before comes back; a stored value that is no camera id gives 8.
        int saved=a.getPreferences(Context.MODE_PRIVATE).getInt("selected_camera",8);
        for(int id:IDS)if(id==saved)a.camera=id;
        // Each camera button carries its id as its tag and starts selected only when that id
        // equals a.camera. Every button is also added to a.cameraButtons for MainActivity to
        // update later.
        for(int i=0;i<IDS.length;i++){
            int id=IDS[i];
            Button button=d.button(NAMES[i],v->a.onCameraClick(id,v));
            button.setTag(id);
            d.selected(button,id==a.camera);
            a.cameraButtons.add(button);
            d.put(button,0,0,100,56,1);
        }
        a.record=d.button("Record",a::onRecordClick);
        d.put(a.record,1450,284,144,56,1);
        Button recordings=d.button("Recordings",a::onHistoryClick);
        recordings.setCompoundDrawablesWithIntrinsicBounds(
            new SharkSightDesign.Icon("play",TEXT),null,null,null);
        d.put(recordings,1450,378,144,56,1);
        a.status=d.label("Starting…",14,TEXT);
        d.put(a.status,396,718,360,38,1);
        a.previewLabel=d.label("",14,MUTED);
        d.put(a.previewLabel,1450,142,260,52,1);
        // The views below match no slot: they stay hidden children that MainActivity updates.
        a.description=d.label("",14,MUTED);
        a.storageStatus=d.label("",14,MUTED);
        a.avmStatus=d.label("",14,MUTED);
        a.stop=d.button("Stop",v->a.requestStop());
        a.play=d.button("Play",v->a.playClip());
        a.sentry=d.button("Sentry",a::onSentryClick);
        a.flat=new Switch(a);
        // These are placed with zero size, so they take part in the layout without showing.
        // MainActivity can still set their text and state.
        for(View hidden:new View[]{a.description,a.storageStatus,a.avmStatus,a.stop,a.play,
                a.sentry,a.flat})
            d.put(hidden,0,0,0,0,1);
    }

    /** Brings the tiles and the camera-check entry up to date; MainActivity calls it each tick. */
    static void refresh(Activity activity){
        // Assumes the activity is a MainActivity whose design was made by build. Any other
        // activity fails the cast, and a missing design fails at getTag.
        MainActivity a=(MainActivity)activity;
        SharkSightUi ui=(SharkSightUi)a.design.getTag();
        boolean paused=CameraFaultGate.paused(a);
        ui.check.setText(paused?"Cameras paused":"Camera check");
        a.design.selected(ui.check,paused);
        String state=DriveLoopService.statusText();
        // The tiles array was filled in RecordingCameras.IDS order, so slot i here reads the same
        // camera as tile i.
        for(int slot=0;slot<4;slot++){
            int id=RecordingCameras.IDS[slot];
            // The presented flag is passed twice to previewTile: as a count of 1 or 0, and as a
            // boolean.
            boolean presented=a.liveView.hasPresentedCamera(id);
            ui.tiles[slot].setState(SharkSightHomeStatus.previewTile(a.liveView.isShown(),
                a.liveView.isCameraLive(id),presented?1:0,DriveLoopService.yieldingForAvm(),
                state,presented),presented);
        }
    }

    /** Takes a full-screen camera back to the grid; false when no sub-view is open. */
    static boolean handleBack(Activity activity){
        MainActivity a=(MainActivity)activity;
        // Returns false both before build has created the live view and when the grid is already
        // showing, so the caller can handle back itself.
        if(a.liveView==null||!a.liveView.fullscreen())return false;
        a.liveView.showGrid();
        ((SharkSightUi)a.design.getTag()).grid.setVisibility(View.VISIBLE);
        return true;
    }

    private static void menu(MainActivity a,View v){
        // Labels read the settings when the menu opens. A change made from the menu shows only the
        // next time it is opened.
        String[] items={"Clip library","Events (locked clips)","Lock current clips",
            "Delete all videos","Recording settings",
            "Recording cameras · "+RecordingCameras.label(a),
            "Recording quality · "+RecordingQuality.label(a),
            "Drive recording · "+(DriveLoopService.shouldOwnCamera(a)?"On":"Off"),
            "Recording status overlay · "+(DriveLoopService.statusOverlayEnabled(a)?"On":"Off"),
            "Video GPS · "+(setting(a,"video_gps",false)?"On":"Off"),
            "Video time · "+(setting(a,"video_timestamp",true)?"On":"Off"),
            "Impact lock · "+(setting(a,"impact_lock",true)?"On":"Off"),
            "Impact sensitivity · "+SENSITIVITY[sensitivity(a)],
            "Record BYD view","Open BYD view","Stock camera check","Native camera check",
            "Test report","Help and version","Mivevia Controls"};
        // Each branch below keys on the item's position in items: 0 and 1 open the library, 3 asks
        // for confirmation before deleting, and the last, unlisted index falls through to the
        // controls handler.
        new AlertDialog.Builder(a)
            .setTitle("SharkSight")
            .setItems(items,(dialog,which)->{
                // Index 0 lists all clips and index 1 lists only the locked event clips.
                if(which<2)library(a,which==1);
                else if(which==2)ClipLibrary.requestProtect(a);
                else if(which==3)new AlertDialog.Builder(a)
                    .setTitle("Delete all videos")
                    .setMessage("Every saved and protected recording is deleted. This cannot be undone.")
                    .setPositiveButton("DELETE",(confirm,button)->deleteAll(a))
                    .setNegativeButton("Cancel",null).show();
                else if(which==4)a.onRecordingSettingsClick(v);
                else if(which==5)choose(a,"Recording cameras",RecordingCameras.MODE_NAMES,
                    RecordingCameras.mode(a),mode->RecordingCameras.saveMode(a,mode));
                else if(which==6)choose(a,"Recording quality",RecordingQuality.NAMES,
                    RecordingQuality.mode(a),mode->RecordingQuality.save(a,mode));
                else if(which==7)
                    DriveLoopService.setEnabled(a,!DriveLoopService.shouldOwnCamera(a));
                else if(which==8)DriveLoopService.setStatusOverlayEnabled(a,
                    !DriveLoopService.statusOverlayEnabled(a));
                else if(which==9)toggle(a,"video_gps",false);
                else if(which==10)toggle(a,"video_timestamp",true);
                else if(which==11)toggle(a,"impact_lock",true);
                else if(which==12)choose(a,"Impact sensitivity",SENSITIVITY,sensitivity(a),
                    level->settings(a).edit().putInt("impact_sensitivity",level).apply());
                // The consent's result reaches CaptureService through onActivityResult.
                else if(which==13)a.startActivityForResult(a.getSystemService(
                    MediaProjectionManager.class).createScreenCaptureIntent(),
                    MainActivity.CAPTURE_REQUEST);
                else if(which==14)a.onAvmClick(v);
                else if(which==15)new AvmProbe(a,(summary,details)->
                    message(a,summary,AvmProbe.savedReport(a))).start();
                else if(which==16)NativeProbe.start(a,evidence->
                    message(a,"Native camera check",evidence));
                else if(which==17)a.onReportClick(v);
                else if(which==18)message(a,"Help and version",SharkSightSupport.contact(a));
                else a.onMiveviaClick("controls",v);
            })
            .setNegativeButton("Close",null).show();
    }

    /**
     * The same preferences file, "sharksight", that the licence and updater code use.
     */
    private static SharedPreferences settings(Context a){
        return a.getSharedPreferences("sharksight",Context.MODE_PRIVATE);
    }

    /** A switch in preferences "sharksight" that VideoOverlayMonitor or DriveImpactMonitor reads. */
    private static boolean setting(Context a,String key,boolean byDefault){
        return settings(a).getBoolean(key,byDefault);
    }

    /**
     * Writes the inverse of the current value read with the same default, so an unset key flips
     * away from its default. For example, an unset video_gps reads false and is stored as true.
     */
    private static void toggle(Context a,String key,boolean byDefault){
        settings(a).edit().putBoolean(key,!setting(a,key,byDefault)).apply();
    }

    /** DriveImpactDetector's sensitivity, 0 to 2; a stored value out of range shows as 1. */
    private static int sensitivity(Context a){
        // A stored 5 or -1 falls outside 0 to 2 and reads as 1, so indexing SENSITIVITY can never
        // go out of range.
        int level=settings(a).getInt("impact_sensitivity",1);
        return level>=0&&level<SENSITIVITY.length?level:1;
    }

    /**
     * Shows current as the checked item. A tap saves that item's index and closes the dialog at
     * once; Cancel saves nothing.
     */
    private static void choose(Activity a,String title,String[] names,int current,
            IntConsumer save){
        new AlertDialog.Builder(a)
            .setTitle(title)
            .setSingleChoiceItems(names,current,(choice,item)->{
                save.accept(item);
                choice.dismiss();
            })
            .setNegativeButton("Cancel",null).show();
    }

    /**
     * With no clips it only shows a toast. Otherwise names[i] is the display name of clips.get(i),
     * so a tapped index maps straight back to its file.
     */
    private static void library(MainActivity a,boolean events){
        List<File> clips=ClipLibrary.list(a,events);
        if(clips.isEmpty()){
            a.toast("No recordings saved yet.");
            return;
        }
        String[] names=new String[clips.size()];
        for(int index=0;index<names.length;index++)
            names[index]=CaptureOptions.displayName(clips.get(index).getName());
        new AlertDialog.Builder(a)
            .setTitle(events?"Events":"Clip library")
            .setItems(names,(dialog,index)->clip(a,clips.get(index)))
            .setNegativeButton("CLOSE",null).show();
    }

    /**
     * Acts by the tapped index into Play, Details, Lock, Export and Delete. Lock reports success
     * from isProtected applied to the result of protect.
     */
    private static void clip(MainActivity a,File clip){
        new AlertDialog.Builder(a)
            .setTitle(CaptureOptions.displayName(clip.getName()))
            .setItems(new String[]{"Play","Details","Lock","Export","Delete"},(dialog,which)->{
                if(which==0)a.playFile(clip);
                else if(which==1)message(a,"Details",ClipLibrary.metadata(clip));
                else if(which==2)a.toast(ClipLibrary.isProtected(ClipLibrary.protect(a,clip))
                    ?"Clip locked.":"Clip could not be locked.");
                else if(which==3)ClipExport.choose(a,clip);
                else a.toast(ClipLibrary.delete(clip)?"Clip deleted.":"Clip could not be deleted.");
            })
            .setNegativeButton("CLOSE",null).show();
    }

    /**
     * The failed count is added only when it is above zero. For example, removed 3 and failed 0
     * gives "3 videos deleted · <size> freed". An IOException shows only its message.
     */
    private static void deleteAll(MainActivity a){
        try{
            DeleteAllVideos.Result result=DeleteAllVideos.delete(a);
            a.toast(result.removed+" videos deleted · "+ClipLibrary.formatBytes(result.bytes)
                +" freed"+(result.failed>0?" · "+result.failed+" could not be deleted":""));
        }catch(IOException failed){
            a.toast(failed.getMessage());
        }
    }

    /**
     * A single-button dialog that the menu and the clip actions share for text results.
     */
    private static void message(Activity a,String title,String text){
        new AlertDialog.Builder(a).setTitle(title).setMessage(text)
            .setPositiveButton("CLOSE",null).show();
    }
}
