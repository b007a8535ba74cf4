package androidx.fragment.app;

/** The activity an activity-result contract builds its intent for. */
public class h0_2 extends FragmentActivity {
}
