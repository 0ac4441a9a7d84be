/*
 * Lets the user edit a registered car's licence plate and car type, then submits the change to the
 * server. The CarDeviceInfo passed in the launching intent fills both rows on creation. A popup
 * plate keyboard writes each edit into the plate row. A CarTypeEvent received over EventBus
 * replaces the type text. commit() reads both rows back, checks them and sends a ModifyCarPost
 * through a CarInfoLoader. The delete row reuses that same loader for the delete dialog.
 */
package com.ixberen.hud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.ToastUtils;
import com.parkingwang.keyboard.OnInputChangedListener;
import com.parkingwang.keyboard.PopupKeyboard;
import com.parkingwang.keyboard.view.InputView;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.Base;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.bean.ModifyCarPost;
import com.ixberen.hud.event.CarTypeEvent;
import com.ixberen.hud.http.CarInfoLoader;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.util.Common;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers on the default EventBus in onCreate and unregisters in onDestroy, so type events are
 * only received while the activity exists.
 */
public class ModifyCarActivity extends BaseActivity {

    @BindView(R.id.input_view)
    InputView inputView;
    @BindView(R.id.tv_carnum_title)
    TextView tvCarnumTitle;
    @BindView(R.id.iv_arrow)
    ImageView ivArrow;
    @BindView(R.id.tv_carnum)
    TextView tvCarnum;
    @BindView(R.id.rl_carnum)
    RelativeLayout rlCarnum;
    @BindView(R.id.iv_line1)
    ImageView ivLine1;
    @BindView(R.id.tv_cartype_title)
    TextView tvCartypeTitle;
    @BindView(R.id.iv_arrow2)
    ImageView ivArrow2;
    @BindView(R.id.tv_cartype)
    TextView tvCartype;
    @BindView(R.id.rl_cartype)
    RelativeLayout rlCartype;
    @BindView(R.id.iv_line2)
    ImageView ivLine2;
    @BindView(R.id.btn_commit)
    Button btnCommit;

    /**
     * Popup plate keyboard attached to inputView; its input listener is the only code in this
     * class that writes typed plates into tvCarnum.
     */
    private PopupKeyboard mPopupKeyboard;
    /**
     * Last type picked through EventBus; stays null until an event arrives, and is passed to
     * Common.getModifyCarPost either way.
     */
    private CarTypeEvent carTypeEvent;
    /**
     * Car being edited, read from the "CarDeviceInfo" intent extra; supplies the initial plate,
     * the type name and the car id used by the delete dialog.
     */
    private CarDeviceInfo carDeviceInfo;

    /**
     * Created on first use by either commit() or the delete click, then shared by both.
     */
    private CarInfoLoader carInfoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_car);
        ButterKnife.bind(this);
        // Registration must happen before any CarTypeEvent is posted, or that pick is lost.
        EventBus.getDefault().register(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extra is required: the next line dereferences it at once to build the plate text.
        carDeviceInfo = (CarDeviceInfo) getIntent().getSerializableExtra("CarDeviceInfo");
        // The full plate is header plus end concatenated; for example, a header "X" and an end
        // "123456" give "X123456".
        String carnum = carDeviceInfo.getCarInfo().getTypeInfo().getLicensePlateHeader()+carDeviceInfo.getCarInfo().getTypeInfo().getLicensePlateEnd();

        mPopupKeyboard = new PopupKeyboard(this);
        // Binds the keyboard to inputView so key presses fill its fields.
        mPopupKeyboard.attach(inputView, this);

        mPopupKeyboard.getController()
                .addOnInputChangedListener(new OnInputChangedListener() {
                    @Override
                    public void onChanged(String number, boolean isCompleted) {
                        // Mirrors every change into tvCarnum, which is the text commit() validates
                        // and sends, not inputView itself.
                        tvCarnum.setText(number);
                    }

                    @Override
                    public void onCompleted(String number, boolean isAutoCompleted) {
                        // Closes the keyboard as soon as the plate is reported complete.
                        mPopupKeyboard.dismiss(ModifyCarActivity.this);
                    }
                });


        // Keeps the keyboard's OK key visible.
        mPopupKeyboard.getKeyboardEngine()
                .setHideOKKey(false);
        mPopupKeyboard.getController()
                .setSwitchVerify(false);

        // Hands the existing plate to the keyboard controller, so editing starts from the current
        // value.
        mPopupKeyboard.getController()
                .updateNumberLockType(carnum, true);

        tvCarnum.setText(carnum);
        // Initial type text comes from name2 of the stored type; an event later overwrites it with
        // a three-part path.
        tvCartype.setText(carDeviceInfo.getCarInfo().getTypeInfo().getName2());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CarTypeEvent event) {
        // Joins the three levels with slashes; parent "A", child "B" and child2 "C" display as
        // "A/B/C".
        tvCartype.setText(event.getParent().getName()+"/"+event.getChild().getName()+"/"+event.getChild2().getName());
        carTypeEvent = event;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @OnClick({R.id.btn_commit, R.id.rl_carnum, R.id.rl_cartype, R.id.tv_delete})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commit:
                commit();
                break;
            case R.id.rl_carnum:
                // Tapping the plate row toggles the keyboard. When reopening, an empty plate
                // starts at the first field; otherwise the input view moves to its next field.
                if (mPopupKeyboard.isShown()) {
                    mPopupKeyboard.dismiss(this);
                } else {
                    if (TextUtils.isEmpty(tvCarnum.getText().toString()))
                        inputView.performFirstFieldView();
                    else inputView.performNextFieldView();
                }
                break;
            case R.id.rl_cartype:
                startActivity(new Intent(ModifyCarActivity.this, CarList1Activity.class));
                break;
            case R.id.tv_delete:
                // Opens the delete confirmation for this car's id.
                if (carInfoLoader == null)carInfoLoader = new CarInfoLoader(getLifeSubject());
                Common.showDeleteCarDialog(ModifyCarActivity.this,carInfoLoader,carDeviceInfo.getCarInfo().getCarid());

                break;
        }

    }

    /**
     * Checks are ordered empty plate, short plate, then empty type; the first failure shows a
     * toast and returns without a request.
     */
    private void commit() {
        if (TextUtils.isEmpty(tvCarnum.getText().toString())) {
            ToastUtils.showShort("车牌号不能为空！");
            return;
        }else  if (tvCarnum.getText().length() < 7){
            ToastUtils.showShort("车牌号输入不全！");
            return;
        }

        if (TextUtils.isEmpty(tvCartype.getText().toString())) {
            ToastUtils.showShort("未选择车辆类型！");
            return;
        }

        // Built from the displayed texts rather than the stored car data, so unsaved edits in
        // either row are what gets sent.
        ModifyCarPost post = Common.getModifyCarPost(carTypeEvent,carDeviceInfo,tvCarnum.getText().toString(),tvCartype.getText().toString());

        if (carInfoLoader == null) carInfoLoader = new CarInfoLoader(getLifeSubject());

        carInfoLoader.modifyCar(post)
                .subscribe(new RxSubscriber<Base<String>>(ModifyCarActivity.this, "修改车辆中") {
                    @Override
                    public void onNext(Base<String> base) {
                        // Only a response code of 0 shows success and closes the screen; any other
                        // code leaves it open with nothing shown here.
                        if (base.code == 0) {
                            ToastUtils.showShort("修改车辆成功");
                            ModifyCarActivity.this.finish();
                        }
                    }
                });
    }

}
