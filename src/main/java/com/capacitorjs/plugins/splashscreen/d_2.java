package com.capacitorjs.plugins.splashscreen;

import activity.ActivityHost;

/**
 * Runnable, вызывающий обработчик скрытия в зависимости от {@code a}.
 */
public final class d_2 implements Runnable {
    public final int a;
    public final Object d;
    public final Object e;
    public final boolean b;
    public final SplashListener c;

    /**
     * The selector is the last argument.
     */
    public d_2(Object d, Object e, boolean b, SplashListener c, int a) {
        this.a = a;
        this.d = d;
        this.e = e;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        // Only 0 selects the SplashScreen$3 path. Every other value calls SplashScreen.f, and the
        // casts must match the chosen path.
        switch (a) {
            case 0:
                SplashScreen$3.a((SplashScreen$3) d, (SplashScreenSettings) e, b, c);
                break;
            default:
                SplashScreen.f((SplashScreen) d, (ActivityHost) e, b, c);
                break;
        }
    }
}
