package com.capacitorjs.plugins.splashscreen;

import activity.ActivityHost;

/**
 * Runnable, вызывающий один из обработчиков SplashScreen в зависимости от {@code a}.
 */
public final class a_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    /**
     * The selector is the middle argument, not the first.
     */
    public a_2(Object b, int a, Object c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        // Values 0, 1 and 2 select SplashScreen handlers, and any other value takes the
        // SplashScreen$2 path. The casts throw ClassCastException if b and c do not match that
        // path.
        switch (a) {
            case 0:
                SplashScreen.j((SplashScreen) b, (ActivityHost) c);
                break;
            case 1:
                SplashScreen.a((SplashScreen) b, (ActivityHost) c);
                break;
            case 2:
                SplashScreen.e((SplashScreen) b, (ActivityHost) c);
                break;
            default:
                SplashScreen$2.a((SplashScreen$2) b, (SplashScreenSettings) c);
                break;
        }
    }
}
