package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.DownListEntity;
import com.drabedex.android.songsfifty.domain.DownSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownSaveActivityTest {

    Intent intent() {
        List<DownSave> places = new ArrayList<DownSave>();
        for (String title : new String[]{"手机存储", "SD卡"}) {
            DownSave save = new DownSave();
            save.setTitle(title);
            save.setPath("/p/" + title);
            places.add(save);
        }
        DownListEntity entity = new DownListEntity();
        entity.setSavelist(places);
        return new Intent(RuntimeEnvironment.getApplication(), DownSaveActivity.class).putExtra("savelist", entity);
    }

    @Test
    public void theChosenPlaceIsStoredAndShownCheckedNextTime() {
        DownSaveActivity first = Robolectric.buildActivity(DownSaveActivity.class, intent()).setup().get();
        ListView list = (ListView) first.findViewById(R.id.listview);
        assertEquals(0, list.getCheckedItemPosition());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(first.isFinishing());
        assertEquals(1, AppUtils.getSaveType(first));

        DownSaveActivity again = Robolectric.buildActivity(DownSaveActivity.class, intent()).setup().get();
        assertEquals(1, ((ListView) again.findViewById(R.id.listview)).getCheckedItemPosition());
    }
}
