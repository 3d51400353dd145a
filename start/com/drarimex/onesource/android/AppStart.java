/*
 * Drives the app once under Robolectric and records what it shows. The test first runs the portal
 * server and writes its base URL into the "OneSource" preferences. It then resolves and starts the
 * launcher activity and runs the main looper until idle. Finally it chooses one view tree: a
 * showing dialog's window if there is one, otherwise the activity's window. That tree is walked
 * for text and drawn into a fixed 480x800 bitmap.
 */
package com.drarimex.onesource.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import portal.PortalServer;

/**
 * The start command (see README): starts the stand-in portal server on loopback, points the app's portal setting
 * at it, launches the manifest's launcher activity with the app's own Application under Robolectric, and leaves
 * target/start/screen.png and target/start/screen.txt (the visible text) of the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port comes from the system property portal.port and is 0 when that property is
        // unset.
        PortalServer server = PortalServer.start(Integer.getInteger("portal.port", 0));
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is stored before the activity below is created
        // and reads it.
        app.getSharedPreferences("OneSource", 0).edit().putString("portal_url", server.getBaseUrl()).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is taken; get(0) throws if the manifest declares no launcher activity
        // for this package.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks queued on the main looper during setup, so dialogs and posted UI changes
        // exist before the screen is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing; a dismissed latest dialog falls back to the
        // activity window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        File dir = new File("target/start");
        dir.mkdirs();
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collectText(activity.getWindow().getDecorView(), text);
        // The activity's text is always written first; dialog text follows under a separator only
        // when the dialog was chosen.
        if (root != activity.getWindow().getDecorView()) collectText(root, text.append("-- dialog --\n"));
        try (FileWriter out = new FileWriter(new File(dir, "screen.txt"))) {
            out.write(text.toString());
        }
        // The exact 480x800 specs force that size, and layout must follow measure before draw
        // renders anything.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(text);
        server.stop();
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped along with
     * its whole subtree. An empty TextView falls back to its hint, so an empty field hinted "Name"
     * adds the line "Name".
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (s != null && s.length() > 0) text.append(s).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }
}
