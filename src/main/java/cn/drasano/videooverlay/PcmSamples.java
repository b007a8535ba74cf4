/*
 * Holds a short array of PCM samples; the constructor stores the given array itself, without
 * copying.
 */
package cn.drasano.videooverlay;

public final class PcmSamples {

    public final short[] samples;

    public PcmSamples(short[] samples) {
        this.samples = samples;
    }
}
