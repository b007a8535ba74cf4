/*
 * Immutable description of one video clip: its file, start and end in seconds, a label and a role.
 * A null label becomes an empty string.
 */
package cn.drasano.videooverlay;

import java.io.File;

public final class ClipInfo {
    public final File file;
    public final double startS;
    public final double endS;
    public final String label;
    public final String role;     // 为 null 时默认 "coach"

    public ClipInfo(File file, double startS, double endS, String label, String role) {
        this.file = file;
        this.startS = startS;
        this.endS = endS;
        this.label = label != null ? label : "";
        this.role = role != null ? role : "coach";
    }
}
