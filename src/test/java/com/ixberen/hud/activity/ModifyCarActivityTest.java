/*
 * End-to-end test of editing and then deleting a car across MainActivity, CarInfoActivity,
 * ModifyCarActivity and CarList1Activity, against the backend started by LoggedInCase. Helpers
 * press on-screen keyboard keys by their label, pick list rows once the screen title matches, and
 * read the car list back from the server, so the test checks what was stored and not only what is
 * shown.
 */
package com.ixberen.hud.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixberen.hud.MainActivity;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.util.ACacheUtil;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModifyCarActivityTest extends LoggedInCase {

    /**
     * Collects the views under the content root that match k and clicks the last one in traversal
     * order; it throws if nothing matches.
     */
    static void key(Activity a, String k) {
        ArrayList<View> v = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(v, k, View.FIND_VIEWS_WITH_TEXT);
        v.get(v.size() - 1).performClick();
    }

    static void pick(CarList1Activity t, String title, int pos) throws InterruptedException {
        // CarList1Activity shows brand, series and model in turn; waiting for the title makes sure
        // the expected level is on screen before row pos is clicked.
        until(() -> title.contentEquals(t.getTitle()));
        ((ListView) t.findViewById(R.id.lv_type)).performItemClick(null, pos, 0);
    }

    @SuppressWarnings("unchecked")
    List<CarDeviceInfo> cars() throws InterruptedException {
        // Current car list from the server; if the request errors, get returns the exception and
        // the cast throws.
        return (List<CarDeviceInfo>) get(new CarInfoLoader(PublishSubject.create()).carList());
    }

    // Plate by keyboard and its checks, type from CarList1Activity, commit; delete the car
    @Test
    public void modifyAndDeleteCar() throws Exception {
        MainActivity m = open(new Intent(app, MainActivity.class));
        ListView lv = m.findViewById(R.id.lv_car);
        until(() -> lv.getCount() > 0);
        lv.performItemClick(null, 0, 0);
        CarInfoActivity c = next();
        click(c, R.id.btn_modify);
        ModifyCarActivity a = next();
        assertEquals("粤B10001", text(a, R.id.tv_carnum));
        click(a, R.id.rl_carnum);
        // The plate has seven characters, so seven presses empty it and the commit then hits the
        // empty-plate check.
        for (int i = 0; i < 7; i++) key(a, "删除");
        click(a, R.id.btn_commit);
        assertEquals("车牌号不能为空！", toast());
        // split("") yields one string per character, which types six characters, one short of what
        // the commit accepts.
        for (String k : "京A1234".split("")) key(a, k);
        click(a, R.id.btn_commit);
        assertEquals("车牌号输入不全！", toast());
        key(a, "5");
        assertEquals("京A12345", text(a, R.id.tv_carnum));
        click(a, R.id.rl_cartype);
        CarList1Activity t = next();
        pick(t, "选择品牌", 1);
        pick(t, "选择车系", 0);
        pick(t, "选择车型", 1);
        // Picking the model closes the picker and hands the joined brand/series/model back to the
        // edit screen.
        assertTrue(t.isFinishing());
        assertEquals("丰田/卡罗拉/双擎", text(a, R.id.tv_cartype));
        click(a, R.id.btn_commit);
        until(a::isFinishing);
        assertTrue(a.isFinishing());
        // The server keeps the plate as header plus end, so joining them with the type name and id
        // checks every field that was sent.
        CarDeviceInfo.TypeInfo ti = cars().get(0).getCarInfo().getTypeInfo();
        assertEquals("京A12345 丰田/卡罗拉/双擎 20102", ti.getLicensePlateHeader() + ti.getLicensePlateEnd() + " " + ti.getName2() + " " + ti.getId());

        // Pausing and resuming the car screen makes it show the new data; the wait covers the
        // server round trip.
        resume(c);
        until(() -> text(c, R.id.tv_plate).equals("京A12345"));
        assertEquals("京A12345 丰田/卡罗拉/双擎", text(c, R.id.tv_plate) + " " + text(c, R.id.tv_type));
        click(c, R.id.btn_modify);
        ModifyCarActivity d = next();
        click(d, R.id.tv_delete);
        press("删除");
        until(d::isFinishing);
        // Deleting closes both the edit screen and the car screen under it, and the car disappears
        // from both the server and the local cache.
        assertTrue(d.isFinishing() && c.isFinishing());
        assertTrue(cars().isEmpty());
        assertTrue(ACacheUtil.getCarDeviceInfoList(app).isEmpty());
    }
}
