package com.lanlevio.acticall.manager.modelmanager;

import static org.junit.Assert.assertEquals;

import com.lanlevio.acticall.AppTestSupport;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.Videos;
import com.lanlevio.acticall.manager.modelmanager.VideosManager.VideosCategorie;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideosManagerTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Unread videos are counted per category, read ones left out. */
    @Test
    public void countsUnreadPerCategory() throws Exception {
        VideosManager manager = DataManager.getInstance(RuntimeEnvironment.getApplication()).getVideosManager();
        manager.saveVideos(Arrays.asList(video("g1", "groupe", false), video("g2", "groupe", true),
                video("f1", "filiales", false), video("f2", "filiales", false), video("f3", "filiales", true),
                video("s1", "sites Lyon", true), video("s2", "sites Paris", false),
                video("s3", "sites Marseille", false)));

        assertEquals(1, manager.countUnread(VideosCategorie.Groupe, null));
        assertEquals(2, manager.countUnread(VideosCategorie.Filiale, null));
        // Only the given sites' videos: Marseille's unread one is not counted for Paris.
        assertEquals(1, manager.countUnread(VideosCategorie.Site, Arrays.asList("Paris")));
    }

    /** Videos has no setter for read (the app never marks one), so it is set on the field. */
    private static Videos video(String id, String keywords, boolean read) throws Exception {
        Videos video = new Videos();
        video.setId(id);
        video.setKeywords(keywords);
        Field field = Videos.class.getDeclaredField("mRead");
        field.setAccessible(true);
        field.setBoolean(video, read);
        return video;
    }
}
