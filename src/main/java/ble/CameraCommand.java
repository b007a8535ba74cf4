package ble;

/**
 * Builds the camera's BLE frames, the inverse of DjiBleClient.onFrameReceived: 0xAA, 10-bit length,
 * command type at 3, sequence at 8-9, CRC-16 of bytes 0-9 at 10-11, command set and id at 12-13,
 * payload, CRC-32 of everything before it in the last 4 bytes (all little-endian).
 */
public final class CameraCommand {
    private static final int CRC_SEED = 0x3AA3;

    public static int crc16(byte[] frame) {
        int crc = CRC_SEED;
        for (int i = 0; i < 10; i++) {
            crc ^= frame[i] & 255;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    public static long crc32(byte[] frame, int length) {
        long crc = CRC_SEED;
        for (int i = 0; i < length; i++) {
            crc ^= frame[i] & 255L;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1L) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * data holds the command set, the command id and the payload. Bit 5 of cmdType marks a reply.
     */
    public static byte[] buildFrame(byte[] data, int seq, int cmdType) {
        int length = data.length + 16;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) length;
        frame[2] = (byte) ((length >> 8) & 3);
        frame[3] = (byte) cmdType;
        frame[8] = (byte) seq;
        frame[9] = (byte) (seq >> 8);
        int headerCrc = crc16(frame);
        frame[10] = (byte) headerCrc;
        frame[11] = (byte) (headerCrc >> 8);
        System.arraycopy(data, 0, frame, 12, data.length);
        long bodyCrc = crc32(frame, length - 4);
        for (int i = 0; i < 4; i++) {
            frame[length - 4 + i] = (byte) (bodyCrc >> (8 * i));
        }
        return frame;
    }

    /**
     * Record control 0x1D03 for the camera with this id: 0 starts and 1 stops recording. The
     * camera's reply carries the result code.
     */
    public static byte[] recordCommand(int deviceId, int seq, boolean start) {
        byte[] data = {0x1D, 0x03, (byte) deviceId, (byte) (deviceId >> 8), (byte) (deviceId >> 16),
                (byte) (deviceId >> 24), (byte) (start ? 0 : 1), 0, 0, 0, 0};
        return buildFrame(data, seq, 2);
    }
}
