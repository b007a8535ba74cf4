package com.capacitorjs.plugins.splashscreen;

import splash.ReadyCheck;

/**
 * Передаёт проверку готовности в SplashScreen.h.
 */
public final class b_2 implements ReadyCheck {
    public final SplashScreen a;

    public b_2(SplashScreen a) {
        this.a = a;
    }

    @Override
    public boolean a() {
        // Each readiness check calls through to SplashScreen.h with the stored instance.
        return SplashScreen.h(a);
    }
}
