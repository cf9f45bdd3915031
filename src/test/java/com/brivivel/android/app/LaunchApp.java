/*
 * Drives the screen headless with native graphics, so the drawn bitmap has real pixels. The only
 * output is the printed view tree and the PNG file.
 */
package com.brivivel.android.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.activities.AttendeeProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would here (README): the hub stand-in, then the Application and the
 * attendee profile screen for -Dattendee (none: the user's own profile). Prints the screen's views
 * and saves a picture of it to target/attendee-profile.png. Not a test: it asserts nothing, and
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends HubTestSupport {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendeeProfileActivity.class)
                .putExtra(AttendeeProfileActivity.EXTRA_ATTENDEE_ID, System.getProperty("attendee"));
        AttendeeProfileActivity activity = Robolectric.buildActivity(AttendeeProfileActivity.class, intent)
                .setup().get();
        // A hundred rounds of 20 ms, 2 s or more in all, give the hub replies time to bind before
        // the views are printed.
        for (int i = 0; i < 100; i++) {
            idle(20);
        }
        View root = activity.getWindow().getDecorView();
        print(root.findViewById(android.R.id.content), "");
        // The decor view is measured and laid out by hand at exactly 480 by 800 px, the bitmap's
        // size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // exist there or the open fails.
        try (FileOutputStream out = new FileOutputStream("target/attendee-profile.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/attendee-profile.png");
    }

    private static void print(View view, String indent) {
        // Views without an id print an empty name, since getResourceEntryName would throw for
        // NO_ID.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                + (view.isShown() ? " shown" : " hidden"));
        // Recurses depth-first, adding two spaces of indent per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
