/*
 * Builds MainActivity through Robolectric, then idles the main looper and sleeps until a guide
 * card inside the main fragment shows a drawn cover, for at most about 30 s. It checks the guide
 * list's post ids and the hidden loading layout. It then draws the decor view into a bitmap with
 * native graphics, saves it as a PNG, and prints a text tree of the visible views and what the
 * servers logged since the mark.
 */
package video.like.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import app.guide3.GuideFragment;
import video.like.wallpaper.data.GuideItemModel;

/**
 * Starts the app from its manifest against the stand-in servers and waits for the guide page to show
 * the stand-in's cards; writes target/app-start.png and prints the screen and what the stand-ins got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainScreenShowsTheGuideCardsOfTheServersList() throws Exception {
        // Taken before the activity starts, so the printed log holds only this run's requests.
        long receivedBefore = ApmStandIns.mark();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuideFragment guide = null;
        // 300 rounds of 100 ms. The guide fragment is looked up again each round, and the loop
        // ends once it exists and shows a cover.
        for (int i = 0; i < 300 && (guide == null || coverShown(guide) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Fragment main = activity.getFragmentManager().findFragmentById(R.id.main_container);
            Fragment child = main.getChildFragmentManager().findFragmentById(R.id.guide_container);
            guide = child instanceof GuideFragment ? (GuideFragment) child : null;
        }
        assertNotNull("guide page shown", guide);
        // A TreeSet sorts and drops duplicates, so the string is the same whatever order the list
        // holds.
        TreeSet<String> postIds = new TreeSet<>();
        for (Object item : guide.videoList) {
            postIds.add(((GuideItemModel) item).getPostId());
        }
        assertEquals("[1, 2, 3, 4, 5]", postIds.toString());
        assertNotNull("a card shows its cover", coverShown(guide));
        assertEquals(View.GONE, guide.loadingLayout.getVisibility());

        View screen = activity.getWindow().getDecorView();
        // The size follows the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> lines = new ArrayList<>();
        describe(screen, "", lines);
        System.out.println("== screen (" + png + ")\n" + String.join("\n", lines));
        // Two seconds for requests sent after the screen showed to reach the log before it is
        // printed.
        Thread.sleep(2000);
        System.out.println("== stand-ins received\n" + ApmStandIns.receivedSince(receivedBefore));
    }

    /**
     * Null until the pager is visible and some view with the guide module's img id has a drawable,
     * that is, a cover has loaded; the id comes from the guide package's R, not the app's.
     */
    private static ImageView coverShown(GuideFragment guide) {
        if (guide.viewPager == null || guide.viewPager.getVisibility() != View.VISIBLE) {
            return null;
        }
        List<View> views = new ArrayList<>();
        collect(guide.viewPager, views);
        for (View view : views) {
            if (view.getId() == video.like.wallpaper.guide.R.id.img && ((ImageView) view).getDrawable() != null) {
                return (ImageView) view;
            }
        }
        return null;
    }

    /**
     * Depth first, parent before children, the starting view included.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Skips views that are not visible, along with their whole subtree. Each line gives the class,
     * resource entry name, text, whether an image is set, and the size, indented two spaces per
     * level.
     */
    private static void describe(View view, String indent, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // Ids that have no resource entry throw NotFoundException and stay unnamed.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException generatedId) {
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String image = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " image" : "";
        lines.add(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + image
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", lines);
            }
        }
    }
}
