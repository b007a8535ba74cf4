/*
 * Runnable that steps a command probe on BleProbeActivity. Kind 0 sends the next probe; any other
 * kind checks whether the data recorded under 0xFF01 grew since the current command was sent.
 */
package cn.drasano.videooverlay;

import android.util.Log;

/**
 * kind=0: 发送下一条探测命令.
 * 其他: 若 0xFF01 收到的数据比之前多, 记下当前命令为激活命令; 否则继续探测.
 */
public final class BleActivationTask implements Runnable {

    public final int kind;
    public final BleProbeActivity activity;

    public BleActivationTask(BleProbeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.sendNextProbe();
                break;
            default: {
                SampleChunk chr = activity.discovered.get("0xFF01");
                // A missing 0xFF01 entry counts as zero bytes.
                int curLen = (chr != null) ? chr.length : 0;
                // Growth beyond ff01BytesBefore marks the current command as the one that started
                // data, stops probing and records it in lastMessage and statusText; no growth
                // moves on to the next probe.
                if (curLen > activity.ff01BytesBefore) {
                    activity.stopped = true;
                    activity.lastMessage = BleProbeActivity.hexPreview(
                            activity.currentCmd, 16);
                    activity.statusText = "✓✓ 激活成功! 0xFF02 命令 = " + activity.lastMessage
                            + " — 0xFF01 开始推数据!";
                    Log.i("BleProbe", "ACTIVATION CMD = " + activity.lastMessage);
                } else {
                    activity.sendNextProbe();
                }
                break;
            }
        }
    }
}
