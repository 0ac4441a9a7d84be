/*
 * Shows and changes the OBD box settings of one HUD device, chosen by the serial number in the
 * CarDeviceInfo extra. onCreate queues read commands through CommandUtil. Replies arrive as
 * BLEEvent on the main thread, where receive filters them by serial and calls bindData, which
 * rereads the cached setting from ACacheUtil and redraws the views. User actions (the priority
 * switch, the two pickers and the connect/close button) queue write commands and show a
 * TimeLoadingUtil dialog with a ten-second timeout, which a matching reply closes. isLoadSetting
 * separates replies to loads, which close the dialog after a delay with no toast, from replies to
 * writes, which show a success toast.
 */
package com.ixberen.hud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.R;
import com.ixberen.hud.bean.CarDeviceInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;
import com.ixberen.hud.deviceparse.Tool;
import com.ixberen.hud.event.BLEEvent;
import com.ixberen.hud.util.ACacheUtil;
import com.ixberen.hud.util.CommandUtil;
import com.ixberen.hud.util.Common;
import com.ixberen.hud.widget.TimeLoadingUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubSettingActivity extends BaseActivity
{
	/**
	 * Timeout of every loading dialog here: 1000 * 10 = 10000 ms.
	 */
	private static final long LOAD_TIME = 1000 * 10;
	@BindView(R.id.tv_scan_status)
	TextView tvScanStatus;
	@BindView(R.id.tv_scan_tips)
	TextView tvScanTips;
	@BindView(R.id.sw_priority)
	Switch swPriority;
	@BindView(R.id.tv_speed_value)
	TextView tvSpeedValue;
	@BindView(R.id.ll_speed)
	LinearLayout llSpeed;
	@BindView(R.id.tv_displacement_value)
	TextView tvDisplacementValue;
	@BindView(R.id.tv_gasoline_value)
	TextView tvGasolineValue;
	@BindView(R.id.ll_content)
	LinearLayout llContent;
	@BindView(R.id.btn_commit)
	Button btnCommit;
	@BindView(R.id.rl_check)
	RelativeLayout rlCheck;
	@BindView(R.id.tv_check)
	TextView tvCheck;
	/**
	 * Cached setting for this device. getOBDSetting and every bindData reassign it, and commit,
	 * open, close and both pickers read it.
	 */
	private ReceiveInfo.Status.Setting setting;
	private CarDeviceInfo carDeviceInfo;
	private OptionsPickerView<String> pickerView;
	private List<String> items;
	private List<Float> values;
	private List<Float> values2;
	private List<String> items2;
	private OptionsPickerView<String> pickerView2;
	/**
	 * Set by getOBDSetting and by both confirm actions in commit, so the next matching reply
	 * closes the dialog quietly after a delay instead of toasting success.
	 */
	private boolean isLoadSetting = false;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_setting);
		ButterKnife.bind(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setElevation(0);
		}
		// Every command and cache lookup below uses this serial, so the activity must be started
		// with this extra.
		carDeviceInfo = (CarDeviceInfo)getIntent().getSerializableExtra("CarDeviceInfo");
		swPriority.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// isPressed is true only for a user touch, so the setChecked calls in bindData do not
			// send the command again.
			if (buttonView.isPressed()) {
				TimeLoadingUtil.show(this, "设置速度优先级中", LOAD_TIME, () -> {
					ToastUtils.showShort("设置超时");
					// On timeout the switch is redrawn from the cache, which undoes the toggle
					// that was never confirmed.
					bindData();
				});
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.setPriorityCommand(carDeviceInfo.getDeviceInfo().getSn(), isChecked ? 30 : 27),
					carDeviceInfo.getDeviceInfo().getSn()));
			}
		});
		getOBDSetting();
	}
	
	/**
	 * Queues reads of priority, displacement and gasoline density. The speed offset is read only
	 * when the cache says the box is scanned and its data is valid, and the replies come back
	 * through onEventMainThread.
	 */
	private void getOBDSetting() {
		isLoadSetting = true;
		CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
			Tool.getPriorityCommand(carDeviceInfo.getDeviceInfo().getSn()), carDeviceInfo.getDeviceInfo().getSn()));
		CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
			Tool.getDisplacementCommand(carDeviceInfo.getDeviceInfo().getSn()),
			carDeviceInfo.getDeviceInfo().getSn()));
		CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
			Tool.getGasolineDensityCommand(carDeviceInfo.getDeviceInfo().getSn()),
			carDeviceInfo.getDeviceInfo().getSn()));
		setting = ACacheUtil.getSetting(carDeviceInfo.getDeviceInfo().getSn(), this);
		if (setting.getSubDeviceSetting() != null) {
			if (setting.getSubDeviceSetting().getScan() == 1 && setting.getSubDeviceSetting().getDataValid() == 1) {
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.getSubSpeedOffsetCommand(carDeviceInfo.getDeviceInfo().getSn()),
					carDeviceInfo.getDeviceInfo().getSn()));
			}
		}
		//等待一段时间加载OBD配置
		if (setting.getSubDeviceSetting() != null && setting.getSubDeviceSetting().getScan() == 1) {
			// A dialog is shown only when the cached scan flag is 1, and its timeout closes the
			// whole screen rather than leaving it open.
			TimeLoadingUtil.show(this, "获取OBD设置中", LOAD_TIME, () -> {
				ToastUtils.showShort("获取超时");
				finish();
			});
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so replies are handled only while the
		// screen is in the foreground. bindData redraws from the cache on each return.
		EventBus.getDefault().register(this);
		bindData();
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		TimeLoadingUtil.dismiss1();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(BLEEvent event) {
		int type = event.getType();
		// Types 8 and 15 both go to receive, and other event types are ignored.
		if (type == 8) {
			receive(event.getReceiveInfo(), event.getSn());
		} else if (type == 15) {
			receive(event.getReceiveInfo(), event.getSn());
		}
	}
	
	/**
	 * Reports whose valid flag differs from the cached one only trigger a redraw. Other type 1 or
	 * 2 replies with a status also redraw, and for status types 0x13, 0x20 or 0x31 they close a
	 * visible dialog.
	 */
	private void receive(ReceiveInfo data, int sn) {
		if (sn != carDeviceInfo.getDeviceInfo().getSn()) {
			return;
		}
		//data.getType() 1:设置状态 2:上报
		if (data.getType() == 1 || data.getType() == 2) {
			if (data.getType() == 2 && setting.getSubDeviceSetting() != null && setting.getSubDeviceSetting().getDataValid() !=
										 data.getReport().getDataValid()) {
				bindData();
			} else {
				if (data.getStatus() == null) {
					return;
				}
				bindData();
				int type = data.getStatus().getType();
				if (type == 0x13 || type == 0x20 || type == 0x31) {
					if (TimeLoadingUtil.isShown()) {
						if (isLoadSetting) {
							//延迟1秒后再dismiss
							btnCommit.postDelayed(() -> {
								isLoadSetting = false;
								TimeLoadingUtil.dismiss();
							}, 1000);
						} else {
							ToastUtils.showShort("设置成功");
							TimeLoadingUtil.dismiss();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Picks one of three layouts from the cached scan and valid flags. Scan 0 hides the content
	 * and offers connecting. Scan 1 with valid 1 shows the speed and check rows. Any other pair
	 * shows the content without them. With no sub-device entry it returns early and leaves every
	 * view as it was.
	 */
	private void bindData() {
		setting = ACacheUtil.getSetting(carDeviceInfo.getDeviceInfo().getSn(), this);
		
		ReceiveInfo.Status.SubDeviceSetting subDevice = setting.getSubDeviceSetting();
		if (subDevice == null) {
			return;
		}
		if (subDevice.getScan() == 0) {
			tvScanStatus.setText("未连接");
			llContent.setVisibility(View.GONE);
			btnCommit.setText("连接OBD数据盒功能");
			tvScanTips.setText(
				"连接星程OBD数据盒后，您的HUD设备上将可以显示转速、冷却液温度、电压、油耗等更多信息。请先将星程OBD数据盒安装到您车内的OBD接口上，然后点击下方“连接OBD数据盒”，等待设备连接，连接成功后“OBD数据盒状态”将显示“已就绪”。");
		} else if (subDevice.getScan() == 1 && subDevice.getDataValid() == 1) {
			tvScanStatus.setText("已就绪");
			llContent.setVisibility(View.VISIBLE);
			llSpeed.setVisibility(View.VISIBLE);
			rlCheck.setVisibility(View.VISIBLE);
			tvCheck.setVisibility(View.VISIBLE);
			btnCommit.setText("关闭OBD数据盒功能");
			tvScanTips.setText(
				"您已连接过星程OBD数据盒并打开了OBD数据盒功能，若您不再需要使用OBD数据盒功能，可以点击下方按钮关闭该功能。关闭该功能后，您的设备将不再接收任何OBD数据盒的信息。如需使用，需要再次进行“连接OBD数据盒”操作。");
			// Shows the stored offset divided by 10.
			tvSpeedValue.setText("" + subDevice.getSpeedOffset1() / 10);
		} else {
			tvScanStatus.setText("未就绪");
			llContent.setVisibility(View.VISIBLE);
			llSpeed.setVisibility(View.GONE);
			rlCheck.setVisibility(View.GONE);
			tvCheck.setVisibility(View.GONE);
			btnCommit.setText("关闭OBD数据盒功能");
			tvScanTips.setText(
				"您已连接过星程OBD数据盒并打开了OBD数据盒功能，若您不再需要使用OBD数据盒功能，可以点击下方按钮关闭该功能。关闭该功能后，您的设备将不再接收任何OBD数据盒的信息。如需使用，需要再次进行“连接OBD数据盒”操作。");
		}
		
		// A value of 30 checks the switch, the same value onCreate sends when the switch is turned
		// on (27 when it is turned off).
		if (setting.getPriority() == 30) {
			swPriority.setChecked(true);
		} else {
			swPriority.setChecked(false);
		}
		
		tvDisplacementValue.setText("" + subDevice.getDisplacement());
		// Exact float matches against the densities used in showActionSheet2. Any other value,
		// including 0.745 or an unset one, shows "98".
		if (subDevice.getGasolineDensity() == 0.720f) {
			tvGasolineValue.setText("89");
		} else if (subDevice.getGasolineDensity() == 0.725f) {
			tvGasolineValue.setText("92");
		} else if (subDevice.getGasolineDensity() == 0.737f) {
			tvGasolineValue.setText("95");
		} else {
			tvGasolineValue.setText("98");
		}
	}
	
	@OnClick({
		R.id.rl_displacement,
		R.id.rl_gasoline,
		R.id.btn_commit,
		R.id.rl_speed,
		R.id.rl_check
	})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rl_displacement:
				showActionSheet();
				break;
			case R.id.rl_gasoline:
				showActionSheet2();
				break;
			case R.id.btn_commit:
				commit();
				break;
			case R.id.rl_speed:
				Intent intent1 = new Intent(this, SubSpeedActivity.class);
				intent1.putExtra("CarDeviceInfo", carDeviceInfo);
				startActivity(intent1);
				break;
			case R.id.rl_check:
				Intent intent = new Intent(this, CheckActivity.class);
				intent.putExtra("CarDeviceInfo", carDeviceInfo);
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * A cached scan flag of 1 makes the button close the feature, and anything else makes it
	 * connect. Each path asks for confirmation, then sends the scan command and a models update.
	 */
	private void commit() {
		if (setting != null && setting.getSubDeviceSetting() != null
			&& setting.getSubDeviceSetting().getScan() == 1) {
			//关闭功能
			Common.showCancelDialog(this, (dialog, which) -> {
				isLoadSetting = true;
				TimeLoadingUtil.show(this, "关闭OBD数据盒中", LOAD_TIME, () -> ToastUtils.showShort("设置超时"));
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.setSubScanCommand(carDeviceInfo.getDeviceInfo().getSn(), 0),
					carDeviceInfo.getDeviceInfo().getSn()));
				close();
			}, (dialog, which) -> dialog.dismiss());
		} else {
			//打开功能
			Common.showSureDialog(this, (dialog, which) -> {
				isLoadSetting = true;
				TimeLoadingUtil.show(this, "连接OBD数据盒中", LOAD_TIME, () -> ToastUtils.showShort("设置超时"));
				
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.setSubScanCommand(carDeviceInfo.getDeviceInfo().getSn(), 1),
					carDeviceInfo.getDeviceInfo().getSn()));
				
				open();
			}, (dialog, which) -> dialog.dismiss());
		}
	}
	
	/**
	 * Builds a 16-character models string. Positions 0 and 2 to 5 copy the cached flag, 6 to 9 are
	 * forced to "1", and 1 and 10 to 15 stay "0". For example, a cached "1100000000…" gives
	 * "1000001111000000". The cached models string needs at least 10 characters.
	 */
	private void open() {
		String[] list = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		char[] chars = setting.getModels().toCharArray();
		for (int i = 0; i < 10; i++) {
			if (i == 1) {
				continue;
			}
			if ("1".equals(String.valueOf(chars[i]))) {
				list[i] = "1";
			} else if (i > 5) {
				list[i] = "1";
			}
		}
		String modelString = StringUtils.join(list);
		
		CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
			Tool.setModelsCommand(carDeviceInfo.getDeviceInfo().getSn(), modelString),
			carDeviceInfo.getDeviceInfo().getSn()));
	}
	
	/**
	 * Like open, but it keeps only positions 0 and 2 to 5 from the cache and clears 6 to 15. For
	 * example, a cached "1010001111…" gives "1010000000000000".
	 */
	private void close() {
		String[] list = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		char[] chars = setting.getModels().toCharArray();
		for (int i = 0; i < 6; i++) {
			if (i == 1) {
				continue;
			}
			if ("1".equals(String.valueOf(chars[i]))) {
				list[i] = "1";
			}
		}
		String modelString = StringUtils.join(list);
		
		CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
			Tool.setModelsCommand(carDeviceInfo.getDeviceInfo().getSn(), modelString),
			carDeviceInfo.getDeviceInfo().getSn()));
	}
	
	/**
	 * Offers 100 displacements from 0.1 to 10.0 in steps of 0.1. The lists are built once, and the
	 * cached value is preselected.
	 */
	private void showActionSheet() {
		if (items == null) {
			items = new ArrayList<>();
			values = new ArrayList<>();
			for (int i = 0; i < 100; i++) {
				// A product of 0.1f can land beside the float closest to the decimal value, so
				// rounding to one decimal lets indexOf match the cached displacement.
				Float val = roundToOneDecimal((i + 1) * 0.1f);
				values.add(val);
				items.add("" + val);
			}
		}
		int currentIndex = values.indexOf(setting.getSubDeviceSetting().getDisplacement());
		// A cached value that matches nothing starts the wheel at index 0, which is 0.1.
		if (currentIndex < 0 || currentIndex > 99) {
			currentIndex = 0;
		}
		if (pickerView == null) {
			// The picker and its callback are built once. The callback reads values by the chosen
			// index, so later opens only reset the selection.
			pickerView = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
				//返回的分别是三个级别的选中位置
				TimeLoadingUtil.show(this, "设置汽车排量中", LOAD_TIME, () -> ToastUtils.showShort("设置超时"));
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.setDisplacementCommand(carDeviceInfo.getDeviceInfo().getSn(), values.get(options1)),
					carDeviceInfo.getDeviceInfo().getSn()));
			}).setContentTextSize(18).setTitleText("汽车排量选择").setLineSpacingMultiplier(2.5f)
						   .setCyclic(true, false, false).build();
			pickerView.setPicker(items);
		}
		pickerView.setSelectOptions(currentIndex);
		pickerView.show();
	}
	
	private void showActionSheet2() {
		// Labels and densities share indexes: 89 goes with 0.720 and 98 with 0.745.
		if (items2 == null) {
			items2 = new ArrayList<>();
			values2 = new ArrayList<>();
			items2.add("89");
			items2.add("92");
			items2.add("95");
			items2.add("98");
			
			values2.add(0.720f);
			values2.add(0.725f);
			values2.add(0.737f);
			values2.add(0.745f);
		}
		int currentIndex = values2.indexOf(setting.getSubDeviceSetting().getGasolineDensity());
		// An unmatched density starts the wheel at "89".
		if (currentIndex < 0 || currentIndex > 3) {
			currentIndex = 0;
		}
		if (pickerView2 == null) {
			pickerView2 = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
				//返回的分别是三个级别的选中位置
				TimeLoadingUtil.show(this, "设置汽油标号中", LOAD_TIME, () -> ToastUtils.showShort("设置超时"));
				CommandUtil.putNaviCommand(new CommandUtil.CommandBean(8,
					Tool.setGasolineDensityCommand(carDeviceInfo.getDeviceInfo().getSn(), values2.get(options1)),
					carDeviceInfo.getDeviceInfo().getSn()));
			}).setContentTextSize(18).setTitleText("汽油标号选择").setLineSpacingMultiplier(2.5f)
							.setCyclic(true, false, false).build();
			pickerView2.setPicker(items2);
		}
		pickerView2.setSelectOptions(currentIndex);
		pickerView2.show();
	}
	
	/**
	 * new BigDecimal(float) takes the exact binary value, which is then rounded half-up to one
	 * decimal and converted back to a float.
	 */
	private Float roundToOneDecimal(Float num) {
		BigDecimal bd = new BigDecimal(num).setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}
	
}
