/*
 * Runs a Bluetooth LE session with a camera. Scan results whose names pass isDjiDevice are posted
 * to the main-thread handler as ScanHitTask. connectFirstDevice sorts the collected devices, stops
 * the scan and opens GATT. GattStateTask then finds the fff4 notify and fff5 write characteristics
 * and enables notifications. Each notification goes through onFrameReceived, which parses it,
 * advances the handshake in step and answers with writeFrame. Every state change is mirrored into
 * the activity's cameraState and followed by a UI refresh. writeFrame sends nothing until service
 * discovery has set writeChar.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import cn.drasano.videooverlay.BleGattCallback;
import cn.drasano.videooverlay.LiveDashboardActivity;
import cn.drasano.videooverlay.BleScanCallback;

import app.overlay.GattUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class DjiBleClient {
    /**
     * The service and characteristic UUIDs use the Bluetooth base form. 0x2902 is the standard
     * Client Characteristic Configuration descriptor, which GattStateTask writes to turn on
     * notifications from fff4.
     */
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyCharUuid = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharUuid = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] keyBytes = {56, 52, 86, 120, -102, -68};
    public BluetoothLeScanner scanner;
    public BleScanCallback scanCallback;
    public boolean scanning;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeChar;
    public boolean notifying;
    public final Context context;
    public final BluetoothAdapter adapter;
    public final LiveDashboardActivity activity;
    /**
     * Handler on the main looper, so work that handleScanResult posts runs on the UI thread, not
     * on the scanner's callback thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raw map whose values connectFirstDevice casts to TaggedPayload and whose payload it expects
     * to be a BluetoothDevice. Because the map is raw, the compiler does not check these types.
     */
    public final LinkedHashMap devicesByAddress = new LinkedHashMap();
    /**
     * add returns true only the first time an address appears, so the detailed scan log is written
     * once per address. Matching devices are still posted on every result.
     */
    public final HashSet seenAddresses = new HashSet();
    public final BleGattCallback gattCallback = new BleGattCallback(1, this);
    public final int clientId;
    /**
     * State codes set in this class and GattStateTask: 4 after a SecurityException, 6 while
     * connecting, 8 after the handshake reply or on unlink, 9 when linked, 10 on disconnect and 11
     * on failure. connectFirstDevice proceeds only when cameraState is 5.
     */
    public int state = 1;
    /**
     * Handshake progress. connectFirstDevice resets it to 0. A command-25 response moves it from 1
     * to 2. A command-25 request at step 2 sends the reply and moves it to 3.
     */
    public int step;
    public int cameraId;
    public int sequence = 1;
    /**
     * Link state requested before a record command. The 7427 response applies it only when the
     * return code is 0, and clears it in every case.
     */
    public Boolean pendingState;
    public long lastSeen;

    /**
     * The application context comes from the first activity, while state mirroring and UI
     * refreshes go to the second. clientId is a fixed fallback id used in the connect reply while
     * cameraId is still 0. adapter is null when the system returns no BluetoothManager.
     */
    public DjiBleClient(LiveDashboardActivity activity, LiveDashboardActivity liveDashboard) {
        Context appContext = activity.getApplicationContext();
        this.context = appContext;
        this.activity = liveDashboard;
        this.clientId = 65331;
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Parses one notification and dispatches on the 16-bit command (cmdSet << 8 | cmdId). A frame
     * that fails the marker, minimum-length or length check is logged and dropped. A CRC mismatch
     * does not drop it; it only sets crcValid false.
     */
    public static void onFrameReceived(DjiBleClient client, byte[] data) {
        Frame parseFrame;
        Log.d("DjiBleClient", "← recv " + (data == null ? 0 : data.length) + "B " + toHex(data));
        // Layout: 0xAA marker, 10-bit total length, flags at 3, 16-bit CRC at 10-11,
        // command at 12-13, payload from 14, 4-byte CRC trailer
        if (data != null && data.length >= 16 && (data[0] & 255) == 170) {
            // The length is the low 10 bits of the little-endian word in bytes 1-2, and it must
            // equal the array length. For example, bytes 0x20 0x00 give 32, so a 32-byte array is
            // accepted and a 33-byte one is rejected.
            int lengthField = (data[1] & 255) | ((data[2] & 255) << 8);
            int length = lengthField & 1023;
            if (length != data.length) {
                parseFrame = null;
            } else {
                // Byte 3 is the flags byte, stored as Frame.flags. Bit 0x20 marks a response.
                int cmdType = data[3] & 255;
                int u10 = data[10] & 255;
                int u11 = data[11] & 255;
                int u10u11 = u10 | (u11 << 8);
                int u12 = data[12] & 255;
                int u13 = data[13] & 255;
                // The payload is everything between the 14-byte header and the 4-byte trailer. For
                // a 32-byte frame that is 14 bytes copied from index 14, with the CRC at 28-31.
                // For 16 or 17 bytes, max clamps -2 or -1 to an empty payload.
                int payLen = Math.max(0, length - 18);
                byte[] payload = new byte[payLen];
                System.arraycopy(data, 14, payload, 0, payLen);
                int idx = length - 4;
                // Reads the 4-byte trailer little-endian into a long, so the unsigned value
                // compares correctly with crc32 computed over the bytes before it.
                long crcBody = (data[idx] & 255L) | ((data[length - 3] & 255L) << 8) | ((data[length - 2] & 255L) << 16) | ((data[length - 1] & 255L) << 24);
                long headerCrc = CameraCommand.crc16(data);
                long bodyCrc = CameraCommand.crc32(data, idx);
                // Both checks must pass for crcValid. The header check compares crc16 with the
                // little-endian value in bytes 10-11.
                boolean valid = (u10u11 == headerCrc) && (crcBody == bodyCrc);
                // The argument order follows Frame's constructor: flags, then cmdSet from byte 12,
                // then cmdId from byte 13.
                parseFrame = new Frame(payload, cmdType, u12, u13, valid);
            }
        } else {
            parseFrame = null;
        }
        if (parseFrame == null) {
            Log.w("DjiBleClient", "bad frame (parse fail): " + toHex(data));
            return;
        }
        int flags = parseFrame.flags;
        byte[] payload = parseFrame.payload;
        // Example: cmdSet 0x00 with cmdId 0x19 gives 25, 0x1D 0x02 gives 7426 and 0x1D 0x03 gives
        // 7427.
        int command = parseFrame.cmdSet << 8 | parseFrame.cmdId;
        Log.d("DjiBleClient", "  parsed cmd=" + String.format("%04X", command)
                + " isResp=" + ((flags & 32) != 0)
                + " crcValid=" + parseFrame.crcValid
                + " step=" + client.step
                + " payloadLen=" + payload.length);
        switch (command) {
            case 25:
                // Command 25: a response at step 1 advances to step 2. Any other response is
                // ignored. A request is handled only at step 2, so a repeat after the reply (step
                // 3) does nothing.
                if ((flags & 32) != 0 && client.step == 1) {
                    client.step = 2;
                    return;
                }
                if ((flags & 32) != 0) {
                    return;
                }
                if (client.step != 2) {
                    return;
                }
                if (payload.length >= 4) {
                    // Camera id built little-endian from payload bytes 0-3. Bytes 01 02 03 04 give
                    // 0x04030201.
                    client.cameraId = (payload[3] & 255) << 24 | (payload[0] & 255) | ((payload[1] & 255) << 8) | ((payload[2] & 255) << 16);
                }
                // If the payload is too short, mode defaults to 2 and id to 0. That pair does not
                // match the abort case below, so a short request still gets a reply.
                int mode = payload.length > 26 ? payload[26] & 255 : 2;
                int id = payload.length > 28 ? (payload[27] & 255) | ((payload[28] & 255) << 8) : 0;
                Log.d("DjiBleClient", "camera active-connect: verifyMode=" + mode + " verifyData=" + id + " camId=" + client.cameraId);
                // Mode 2 with data 1 ends the attempt: state 11, GATT closed, no reply sent.
                if (mode == 2 && id == 1) {
                    client.setState(11);
                    client.closeGatt();
                    return;
                }
                // The 11-byte reply starts with 0x00 0x19, echoing command 25, and holds the id
                // little-endian in bytes 2-5. It is sent with flag 32, the response bit. If
                // cameraId is 0, clientId 65331 is written as 33 FF 00 00.
                byte[] connExtend = new byte[11];
                connExtend[0] = 0;
                connExtend[1] = 25;
                int cam = client.cameraId != 0 ? client.cameraId : client.clientId;
                connExtend[2] = (byte) cam;
                connExtend[3] = (byte) (cam >> 8);
                connExtend[4] = (byte) (cam >> 16);
                connExtend[5] = (byte) (cam >> 24);
                connExtend[6] = 0;
                client.writeFrame(CameraCommand.buildFrame(connExtend, client.nextSequence(), 32));
                client.step = 3;
                client.setState(8);
                // Second frame, an 8-byte request starting 0x1D 0x05 and sent with flags 1. Its
                // sequence number follows the reply's because nextSequence is called in order.
                byte[] connExtend2 = new byte[8];
                connExtend2[0] = 29;
                connExtend2[1] = 5;
                connExtend2[2] = 2;
                connExtend2[3] = 20;
                client.writeFrame(CameraCommand.buildFrame(connExtend2, client.nextSequence(), 1));
                return;
            case 7426:
                // Command 7426: payload byte 1 equal to 3 means linked, and any other value means
                // unlinked. Payloads shorter than 2 bytes leave the link state unchanged.
                if (payload.length >= 2) {
                    client.setLinked((payload[1] & 255) == 3);
                    return;
                }
                return;
            case 7427:
                // An empty payload yields -1, so the pending state is discarded without being
                // applied.
                int retCode = payload.length > 0 ? payload[0] & 255 : -1;
                Log.d("DjiBleClient", "record resp ret_code=" + retCode + " pending=" + client.pendingState);
                if (retCode == 0) {
                    Boolean pending = client.pendingState;
                    if (pending != null) {
                        client.setLinked(pending);
                    }
                }
                client.pendingState = null;
                return;
            default:
                return;
        }
    }

    /**
     * The name is taken from the scan record first. When that is null or empty it falls back to
     * BluetoothDevice.getName, and a SecurityException there leaves it null, which isDjiDevice
     * rejects.
     */
    public static void handleScanResult(DjiBleClient client, ScanResult scanResult) {
        if (scanResult != null && scanResult.getDevice() != null) {
            BluetoothDevice device = scanResult.getDevice();
            String address = device.getAddress();
            if (address == null)
                return;
            int rssi = scanResult.getRssi();
            ScanRecord scanRecord = scanResult.getScanRecord();
            String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
            String devName = null;
            try {
                devName = device.getName();
            } catch (SecurityException ignored) {
            }
            if (deviceName == null || deviceName.isEmpty())
                deviceName = devName;

            boolean first = client.seenAddresses.add(address);
            if (first) {
                StringBuilder uuids = new StringBuilder();
                if (scanRecord != null && scanRecord.getServiceUuids() != null) {
                    for (ParcelUuid u : scanRecord.getServiceUuids())
                        uuids.append(u).append(' ');
                }
                // Logs name, address, RSSI and advertised service UUIDs once per address. For
                // matching names it also logs the raw advertisement and each manufacturer-data
                // entry.
                Log.d("DjiBleClient", "scan name=" + deviceName + " mac=" + address + " rssi=" + rssi + " uuids=[" + uuids.toString().trim() + "]");
                if (isDjiDevice(deviceName) && scanRecord != null) {
                    Log.d("DjiBleClient", "  DJI raw adv: " + toHex(scanRecord.getBytes()));
                    SparseArray<byte[]> mfg = scanRecord.getManufacturerSpecificData();
                    if (mfg != null) {
                        for (int i = 0; i < mfg.size(); i++)
                            Log.d("DjiBleClient", "  DJI mfg companyId=0x" + Integer.toHexString(mfg.keyAt(i)) + " data=" + toHex(mfg.valueAt(i)));
                    }
                }
            }
            if (!isDjiDevice(deviceName))
                return;

            // Posts a ScanHitTask for every matching result, not just the first per address, so
            // repeated results reach the handler again.
            client.handler.post(new ScanHitTask(client, deviceName, address, rssi, device));
        }
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by spaces, for example {1, -1} gives "01
     * FF". null gives "null" and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Case-insensitive substring match on "osmo", "dji" or "action", using the default locale for
     * toLowerCase. A null name never matches.
     */
    public static boolean isDjiDevice(String name) {
        if (name == null) {
            return false;
        }
        String ls = name.toLowerCase();
        return ls.contains("osmo") || ls.contains("dji") || ls.contains("action");
    }

    /**
     * disconnect and close sit in separate try blocks, so close still runs if disconnect throws.
     * writeChar is cleared even when gatt is already null, so writeFrame skips from then on.
     */
    public final void closeGatt() {
        if (this.gatt != null) {
            try {
                this.gatt.disconnect();
            } catch (Throwable ignored) {
            }
            try {
                this.gatt.close();
            } catch (Throwable ignored) {
            }
            this.gatt = null;
        }
        this.writeChar = null;
    }

    /**
     * Copies the device map, sorts it with SignalStrengthComparator and takes the first entry. It
     * returns early if the map is empty or the activity's cameraState is not 5. The scan, reset
     * and connect act on the activity's cameraClient.
     */
    public final void connectFirstDevice() {
        ArrayList list = new ArrayList(this.devicesByAddress.values());
        list.sort(new SignalStrengthComparator());
        LiveDashboardActivity activity = this.activity;
        if (list.isEmpty() || activity.cameraState != 5) {
            return;
        }
        DjiBleClient dji = activity.cameraClient;
        TaggedPayload f = (TaggedPayload) list.get(0);
        if (f != null) {
            Object obj = f.payload;
            if (obj instanceof BluetoothDevice) {
                BluetoothLeScanner scanner = dji.scanner;
                if (scanner != null) {
                    BleScanCallback cb = dji.scanCallback;
                    if (cb != null) {
                        if (dji.scanning) {
                            try {
                                scanner.stopScan(cb);
                            } catch (SecurityException ignored) {
                            }
                        }
                    }
                }
                // Clears scanning, step and notifying before connecting, so the handshake starts
                // from step 0 with the link marked down. Then it sets state 6.
                dji.scanning = false;
                dji.step = 0;
                dji.notifying = false;
                dji.setState(6);
                try {
                    // A SecurityException sets state 4, and any other Throwable sets state 11. In
                    // both cases gatt is left unchanged.
                    dji.gatt = GattUtils.connect((BluetoothDevice) obj, dji.context, dji.gattCallback);
                } catch (SecurityException ignored) {
                    dji.setState(4);
                } catch (Throwable ex) {
                    String cn = ex.getClass().getSimpleName();
                    new StringBuilder("连接异常: ").append(cn);
                    dji.setState(11);
                }
            }
        }
    }

    /**
     * Post-increment: returns the current value, then advances. The result is masked to 16 bits,
     * so after 65535 the next value is 0, even after the int field wraps.
     */
    public final int nextSequence() {
        return this.sequence++ & 65535;
    }

    /**
     * The link state is stored in notifying. An unchanged value returns early without refreshing.
     * A change sets state 9 when linked or 8 when not.
     */
    public final void setLinked(boolean linked) {
        if (linked == this.notifying) {
            return;
        }
        this.notifying = linked;
        this.activity.refreshUi();
        setState(linked ? 9 : 8);
    }

    /**
     * Writes the state both here and in the activity's cameraState, which connectFirstDevice tests
     * against 5.
     */
    public final void setState(int newState) {
        this.state = newState;
        this.activity.cameraState = newState;
        this.activity.refreshUi();
    }

    /**
     * Every frame is sent as a write without response. API 33 and up pass the bytes directly,
     * while older versions set the characteristic's value first. The boolean or status that
     * writeCharacteristic returns is not checked.
     */
    public final void writeFrame(byte[] frame) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        if (this.gatt == null || (bluetoothGattCharacteristic = this.writeChar) == null) {
            Log.w("DjiBleClient", "writeFrame skip: gatt/char null");
            return;
        }
        Log.d("DjiBleClient", "→ write " + frame.length + "B " + toHex(frame));
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                this.gatt.writeCharacteristic(bluetoothGattCharacteristic, frame, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGattCharacteristic.setValue(frame);
                this.gatt.writeCharacteristic(bluetoothGattCharacteristic);
            }
        } catch (SecurityException e) {
            Log.w("DjiBleClient", "writeFrame perm fail");
        }
    }
}
