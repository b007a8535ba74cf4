/*
 * Runnable that forwards its string argument to one of three static VideoReviewActivity callbacks,
 * passing the activity and the argument. Kind 0 goes to showStatus, kind 1 to showProgress, and
 * any other kind to showResult.
 */
package cn.drasano.videooverlay;

/**
 * 按 kind 调用 VideoReviewActivity 的静态回调, 附带 argument 字符串.
 */
public final class VideoReviewRunnable implements Runnable {

    public final int kind;
    public final VideoReviewActivity activity;
    public final String argument;

    public VideoReviewRunnable(int kind, VideoReviewActivity activity, String argument) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VideoReviewActivity.showStatus(activity, argument);
                break;
            case 1:
                VideoReviewActivity.showProgress(activity, argument);
                break;
            default:
                VideoReviewActivity.showResult(activity, argument);
                break;
        }
    }
}
