package com.lanlevio.acticall.ui;

import static com.lanlevio.acticall.AppTestSupport.day;
import static com.lanlevio.acticall.AppTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ui.activities.HomeActivity;
import com.lanlevio.acticall.ui.activities.YoutubeActivity;
import com.novoda.imageloader.core.model.ImageTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Videos tab of mmartin (sites MARSEILLE, LYON), logged in through the stub, and the player screen. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void gridsHoldTheirVideosAndATapCuesTheVideo() throws Exception {
        HomeActivity home = AppTestSupport.openHome("mmartin", "motdepasse");
        home.findViewById(R.id.tab_home_videos).performClick();
        AppTestSupport.waitFor("the videos tab", () -> true);
        Fragment videos = AppTestSupport.homePage(home, 2);

        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Les vœux de la direction", "Le groupe en 3 minutes"),
                Arrays.asList("Acticall Sud en images"),
                Arrays.asList("Bienvenue à Lyon", "Le site de Marseille"));
        // Indexed by each fragment's "Mode" argument (0, 1 or 2) rather than by the order
        // getFragments returns them in, so grids[m] is the grid of mode m.
        GridView[] grids = new GridView[3];
        for (Fragment page : videos.getChildFragmentManager().getFragments()) {
            grids[page.getArguments().getInt("Mode")] = (GridView) page.getView().findViewById(R.id.videos_grid);
        }
        for (int mode = 0; mode < 3; mode++) {
            GridView grid = grids[mode];
            // Waits until every adapter item has a laid-out cell, since only the grid's children
            // are read below.
            AppTestSupport.waitFor("the grid's cells", () -> grid.getChildCount() == grid.getCount());
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                titles.add(text(grid.getChildAt(i), R.id.cell_videos_title));
            }
            assertEquals(expected.get(mode), titles);
        }
        View cell = grids[0].getChildAt(0);
        assertEquals(day(-3, "dd MMM"), text(cell, R.id.cell_videos_date_mois));
        assertEquals(day(-3, "yyyy"), text(cell, R.id.cell_videos_date_annee));
        // The stub server's videos answer builds the thumbnail field from the video id the same
        // way, so this ties the cell to the first video of grid 0.
        assertEquals("https://portal.example/videos/thumbnails/Xq3tB7uKp2w.png",
                ((ImageTag) cell.findViewById(R.id.cell_videos_img).getTag()).getUrl());
        AppTestSupport.render(videos.getView(), "videos");

        // Second cell of grid 2, "Le site de Marseille" in the expected titles; the id argument 0
        // is passed as given.
        grids[2].performItemClick(grids[2].getChildAt(1), 1, 0);
        YoutubeActivity player = AppTestSupport.openStarted(home, YoutubeActivity.class).get();
        View screen = player.getWindow().getDecorView();
        assertEquals("Le site de Marseille", text(screen, R.id.youtube_title));
        assertEquals("Mise en ligne le " + day(-5, "dd MMM yyyy"), text(screen, R.id.youtube_date));
        assertEquals("Une journée sur le site de Marseille.", text(screen, R.id.youtube_description));
        View shownByPlayer = ((ViewGroup) screen.findViewById(R.id.youtube_fragment)).getChildAt(0);
        assertEquals("Vidéo : Zb2mL8nVe7t", ((TextView) shownByPlayer).getText().toString());
        AppTestSupport.render(screen, "youtube");
    }
}
