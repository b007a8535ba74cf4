/*
 * Handles clicks on the live dashboard by kind. Kinds 0 to 5 cast target to LiveDashboardActivity
 * and act on its camera client, GPS link flag, lap tracker and root frame; any other kind casts
 * target to a Runnable and runs it. Kind 1 steps the camera's BLE connection by its current state,
 * kind 3 sends a record command to the camera, and kind 5 either stops lap timing and overlays an
 * import prompt or sets a start line from the latest GPS fix. Each branch reads and writes
 * activity and client fields, then returns.
 */
package cn.drasano.videooverlay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ble.CameraCommand;
import ble.DjiBleClient;
import app.overlay.BleScanner;
import app.overlay.ConvexHullBuilder;
import app.overlay.GpsFix;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import state.ConnectionState;

public final class LiveDashboardClickListener implements android.view.View.OnClickListener {
    public final int kind;
    /**
     * Holds a LiveDashboardActivity for kinds 0 to 5 and a Runnable for any other kind; a mismatch
     * throws ClassCastException on click.
     */
    public final Object target;

    public LiveDashboardClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                activity.disconnectDevice();
                return;
            }
            case 1: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                if (activity.cameraClient != null) {
                    // Without a camera client the click does nothing. Ordinal 3 requests the
                    // scanner's permissions with request code 1001, 4 to 6 ignore the click, 7 and
                    // 8 close the GATT and set client state 10, and every other ordinal tries a
                    // fresh scan below.
                    switch (ConnectionState.ordinalOf(activity.cameraState)) {
                        case 3:
                            ActivityCompat.requestPermissions(activity, BleScanner.requiredPermissions(), 1001);
                            return;
                        case 4:
                        case 5:
                        case 6:
                            return;
                        case 7:
                        case 8:
                            DjiBleClient djiBleClient = activity.cameraClient;
                            djiBleClient.closeGatt();
                            djiBleClient.setState(10);
                            return;
                        default:
                            DjiBleClient client = activity.cameraClient;
                            BluetoothAdapter bluetoothAdapter = client.adapter;
                            Context context = client.context;
                            // The checks run in order and the first failure sets a state and
                            // stops: no adapter gives 2, a missing permission 4, a disabled
                            // adapter 3, no LE scanner 2; only when all pass does scanning start
                            // with state 5.
                            if (bluetoothAdapter == null) {
                                client.setState(2);
                                return;
                            } else if (Build.VERSION.SDK_INT >= 31 ? ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") != 0 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != 0 : ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                                client.setState(4);
                                return;
                            } else if (!bluetoothAdapter.isEnabled()) {
                                client.setState(3);
                                return;
                            } else {
                                client.scanner = bluetoothAdapter.getBluetoothLeScanner();
                                if (client.scanner == null) {
                                    client.setState(2);
                                    return;
                                }
                                // Both address collections are emptied so devices seen in an
                                // earlier scan do not carry into this one.
                                client.devicesByAddress.clear();
                                client.seenAddresses.clear();
                                client.connectFirstDevice();
                                client.scanCallback = new BleScanCallback(1, client);
                                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                                try {
                                    // A null filter list reports every advertiser. scanning and
                                    // state 5 are set only after startScan returns, so a
                                    // SecurityException leaves scanning unset and sets state 4.
                                    client.scanner.startScan(null, settings, client.scanCallback);
                                    client.scanning = true;
                                    client.setState(5);
                                    return;
                                } catch (SecurityException e2) {
                                    client.setState(4);
                                    return;
                                }
                            }
                    }
                } else {
                    return;
                }
            }
            case 2: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                // Marking the GPS link as connected needs an active BLE state; otherwise a short
                // toast asks the user to connect the GPS device first and nothing changes.
                if (!LiveDashboardActivity.isActiveState(activity.bleState)) {
                    Toast.makeText(activity, "请先连接 GPS 测速设备", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    activity.gpsConnected = true;
                    activity.refreshUi();
                    return;
                }
            }
            case 3: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                DjiBleClient client = activity.cameraClient;
                if (client != null) {
                    int state = activity.cameraState;
                    // Both the activity's copy of the camera state and the client's own state must
                    // be 8 or 9: if the activity's is not, a toast asks to connect the camera on
                    // the access page first, and if only the client's is not, nothing is sent.
                    if (state == 8 || state == 9) {
                        int mac = client.clientId;
                        // While the client is notifying, the record command goes out with the flag
                        // false and pendingState becomes FALSE; otherwise it goes out with true
                        // and pendingState TRUE. Each write takes the next sequence number.
                        if (client.notifying) {
                            if (client.state == 9 || client.state == 8) {
                                // A camera id of 0 falls back to the client id: with cameraId 0
                                // and clientId 0x1234 the frame is addressed to 0x1234.
                                int target = client.cameraId;
                                if (target == 0) {
                                    target = mac;
                                }
                                client.writeFrame(CameraCommand.recordCommand(target, client.nextSequence(), false));
                                client.pendingState = Boolean.FALSE;
                                return;
                            }
                            return;
                        } else if (client.state == 8 || client.state == 9) {
                            int target = client.cameraId;
                            if (target == 0) {
                                target = mac;
                            }
                            client.writeFrame(CameraCommand.recordCommand(target, client.nextSequence(), true));
                            client.pendingState = Boolean.TRUE;
                            return;
                        } else {
                            return;
                        }
                    }
                    Toast.makeText(activity, "先在接入页连接 Action 相机", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null camera client returns without a toast.
                return;
            }
            case 4: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                // A press while the GPS link flag is set only clears it and redraws; a press with
                // it clear closes the activity.
                if (activity.gpsConnected) {
                    activity.gpsConnected = false;
                    activity.refreshUi();
                    return;
                }
                activity.finish();
                return;
            }
            case 5: {
                LiveDashboardActivity activity = (LiveDashboardActivity) this.target;
                ArrayList fixes = activity.gpsFixes;
                ConvexHullBuilder convexHullBuilder = activity.lapTracker;
                // The ready flag picks the action: set means a start line exists, so this press
                // stops lap timing and resets lastLapTime to -1; clear means this press tries to
                // set a new line.
                if (convexHullBuilder.ready) {
                    convexHullBuilder.ready = false;
                    convexHullBuilder.reset();
                    activity.lastLapTime = -1L;
                    activity.refreshUi();
                    // With recorded fixes the prompt is shown and the method returns before the
                    // toast; with none only the stop toast appears.
                    if (!fixes.isEmpty()) {
                        // The full-screen frame is clickable so it takes touches meant for the
                        // dashboard beneath while the prompt is up.
                        FrameLayout frameLayout = new FrameLayout(activity);
                        frameLayout.setBackgroundColor(-872020470);
                        frameLayout.setClickable(true);
                        LinearLayout linearLayout = new LinearLayout(activity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setPadding(activity.dpToPx(26), activity.dpToPx(22), activity.dpToPx(26), activity.dpToPx(18));
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(-15461350);
                        gradientDrawable.setStroke(activity.dpToPx(1), -14013899);
                        gradientDrawable.setCornerRadius(activity.dpToPx(16));
                        linearLayout.setBackground(gradientDrawable);
                        TextView title = new TextView(activity);
                        title.setText("本次记录完成");
                        title.setTextColor(-657929);
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
                        title.setTypeface(title.getTypeface(), Typeface.BOLD);
                        linearLayout.addView(title);
                        TextView message = new TextView(activity);
                        // The message asks whether to upload the run for an analysis report and
                        // shows how many fixes were recorded, such as 120 sampling points.
                        message.setText("是否将本次 GPS 数据上传圈速本, 生成分析报告?  (" + fixes.size() + " 个采样点)");
                        message.setTextColor(-5592406);
                        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                        message.setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(12));
                        linearLayout.addView(message);
                        TextView imuNote = new TextView(activity);
                        // The note warns that these samples carry no IMU data and suggests
                        // exporting a VBO file from the device's own app for G-force and attitude
                        // analysis.
                        imuNote.setText("⚠ 本设备通过 RaceChrono 协议获取数据, 不含 IMU 信息。\n设备可能支持 IMU —— 建议用设备自带 APP 导入后导出 VBO 文件, 再给圈速本分析, 可获得 G 力 / 姿态等更多维度。");
                        imuNote.setTextColor(-10496);
                        imuNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                        imuNote.setLineSpacing(0.0f, 1.35f);
                        imuNote.setPadding(activity.dpToPx(12), activity.dpToPx(10), activity.dpToPx(12), activity.dpToPx(10));
                        GradientDrawable noteBackground = new GradientDrawable();
                        noteBackground.setColor(452974336);
                        noteBackground.setStroke(activity.dpToPx(1), 1728042752);
                        noteBackground.setCornerRadius(activity.dpToPx(8));
                        imuNote.setBackground(noteBackground);
                        linearLayout.addView(imuNote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout buttonRow = new LinearLayout(activity);
                        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                        buttonRow.setPadding(0, activity.dpToPx(18), 0, 0);
                        android.view.View skipButton = activity.createStatusButton(-14013899, -657929, "不导入分析");
                        // Both buttons receive the overlay frame and a kind, 0 for skipping the
                        // import and 1 for importing anyway, so their listener can act on this
                        // prompt.
                        skipButton.setOnClickListener(new ImportPromptClickListener(activity, frameLayout, 0));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.rightMargin = activity.dpToPx(10);
                        buttonRow.addView(skipButton, layoutParams);
                        android.view.View importButton = activity.createStatusButton(-2030080, -1, "仍然导入分析");
                        importButton.setOnClickListener(new ImportPromptClickListener(activity, frameLayout, 1));
                        buttonRow.addView(importButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        linearLayout.addView(buttonRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // The card is 460 dp wide.
                        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(activity.dpToPx(460), FrameLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.gravity = Gravity.CENTER;
                        frameLayout.addView(linearLayout, cardParams);
                        // Added over the root frame at full size, on top of its existing children.
                        activity.rootFrame.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        return;
                    }
                    Toast.makeText(activity, "已停止计圈", Toast.LENGTH_SHORT).show();
                    return;
                }
                GpsFix fix = activity.lastFix;
                // A start line needs a valid latest fix; without one a long toast asks the user to
                // wait for a GPS position.
                if (fix == null || !fix.isValid()) {
                    Toast.makeText(activity, "等 GPS 定位后再设起跑线", Toast.LENGTH_LONG).show();
                    return;
                }
                // Fixes from any earlier run are cleared; startedAt takes the wall clock, while
                // the tracker is started from the fix's own timestamp.
                fixes.clear();
                activity.startedAt = System.currentTimeMillis();
                double latOri = activity.lastFix.lat;
                double longOri = activity.lastFix.lon;
                double az = activity.lastFix.heading;
                long lastT = activity.lastFix.timeMs;
                double azRad = Math.toRadians(az);
                convexHullBuilder.originLat = latOri;
                convexHullBuilder.originLon = longOri;
                // minX and maxX take the heading's sine and cosine, a unit vector along travel.
                // Heading 0 gives minX 0 and maxX 1, and the four fields below then hold 20, 0,
                // -20 and 0, endpoints on either side across the heading.
                convexHullBuilder.minX = Math.sin(azRad);
                convexHullBuilder.maxX = Math.cos(azRad);
                // 起跑线两端：沿航向的法线方向左右各 20
                convexHullBuilder.minY = Math.cos(azRad) * 20.0d;
                convexHullBuilder.maxY = (-Math.sin(azRad)) * 20.0d;
                convexHullBuilder.area = Math.cos(azRad) * (-20.0d);
                convexHullBuilder.perimeter = Math.sin(azRad) * 20.0d;
                convexHullBuilder.ready = true;
                // reset runs only after ready and every line field are set, and start then gets
                // lastT, the fix's timeMs.
                convexHullBuilder.reset();
                convexHullBuilder.start(lastT);
                activity.lastLapTime = -1L;
                Toast.makeText(activity, "起跑线已设 — 已开始跑基准圈, 冲过线即完成一圈", Toast.LENGTH_SHORT).show();
                activity.refreshUi();
                return;
            }
            default: {
                // Any kind other than 0 to 5 runs the Runnable passed as target.
                Runnable runnable = (Runnable) this.target;
                runnable.run();
                return;
            }
        }
    }
}
