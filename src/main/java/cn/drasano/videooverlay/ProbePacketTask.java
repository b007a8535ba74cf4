package cn.drasano.videooverlay;

/**
 * Runnable posted to BleProbeActivity's main handler. kind 8: counts a notification packet into the
 * probe's per-characteristic totals (discovered, keyed by short UUID): length grows by the packet's
 * size, bytes holds the latest packet.
 */
public final class ProbePacketTask implements Runnable {
    public final BleProbeActivity activity;
    public final String key;
    public final byte[] bytes;
    public final int kind;

    public ProbePacketTask(BleProbeActivity activity, String key, byte[] bytes, int kind) {
        this.activity = activity;
        this.key = key;
        this.bytes = bytes;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8: {
                long now = System.currentTimeMillis();
                SampleChunk s = activity.discovered.get(key);
                if (s == null) {
                    s = new SampleChunk();
                    s.startTime = now;
                    activity.discovered.put(key, s);
                }
                s.length += bytes.length;
                s.bytes = bytes;
                s.endTime = now;
                return;
            }
        }
    }
}
