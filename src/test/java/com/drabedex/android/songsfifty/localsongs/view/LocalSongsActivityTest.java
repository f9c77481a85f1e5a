package com.drabedex.android.songsfifty.localsongs.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.VideoViewPlayer;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsActivityTest {

    @Test
    public void listsTheFinishedDownloadsNewestFirstAndATapPlaysThem() {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 3; i++) {
            FileModel m = new FileModel();
            m.setUrl("http://h/" + i + ".mp4");
            m.setName("s" + i);
            m.setProgress(i == 2 ? 50 : 100);
            AgeDao.insert(context, m);
        }
        LocalSongsActivity activity = Robolectric.buildActivity(LocalSongsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        PlayListEntity playList = (PlayListEntity) played.getSerializableExtra("playlist");
        assertEquals("s3", playList.getFilelist().get(0).getName());
        assertEquals("s1", playList.getFilelist().get(1).getName());
        assertEquals(1, played.getIntExtra("pos", -1));
    }
}
