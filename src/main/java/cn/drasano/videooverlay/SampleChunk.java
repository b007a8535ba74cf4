/*
 * A mutable holder for one chunk: start and end times, a length and its bytes.
 */
package cn.drasano.videooverlay;

public final class SampleChunk {
    public long startTime;
    public long endTime;
    public int length;
    public byte[] bytes;
}
