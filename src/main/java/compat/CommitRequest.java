package compat;

import input.ContentInfo;

/** Content that an input method commits, with the kind of request it came from. */
public final class CommitRequest {
    public final int kind;
    public final ContentInfo info;

    public CommitRequest(int kind, ContentInfo info) {
        this.kind = kind;
        this.info = info;
    }
}
