package media.source;

import android.net.Uri;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import i4.e_2;

import j1.l1_2;
import j1.m3_2;
import j1.t1_2;

import j4.s_2;

import k2.f0_2;
import k2.k_2;
import k2.m0_2;
import k2.o_2;
import k2.w_2;

import media.source.a0_2;
import media.source.x0_2;
import media.source.x_2;
import media.source.y0_2;

/** Media source that plays a single item. */
public final class SingleItemSource extends w1.a_2 {
    private final k_2.a_2 dataSourceFactory;
    private final t1_2 mediaItem;
    private final l1_2 format;
    private final o_2 loadSpec;
    private final long durationUs;
    private final f0_2 loadErrorPolicy;
    private final boolean allowSeeking;
    private final m3_2 timeline;
    /**
     * Null until x() runs; i() passes whatever is stored here to each period it creates.
     */
    private m0_2 caller;

    private SingleItemSource(
            String customKey,
            t1_2.l_2 songSpec,
            k_2.a_2 dataSourceFactory,
            long durationUs,
            f0_2 loadErrorPolicy,
            boolean allowSeeking,
            Object tag) {
        this.dataSourceFactory = dataSourceFactory;
        this.durationUs = durationUs;
        this.loadErrorPolicy = loadErrorPolicy;
        this.allowSeeking = allowSeeking;
        // The same item object is returned by a() and given to the timeline, so all three stay
        // consistent.
        mediaItem = new t1_2.c_2()
                .h(Uri.EMPTY)
                .e(songSpec.a.toString())
                .f(s_2.r(songSpec))
                .g(tag)
                .a();
        // Built once, so every period created by i() shares this format.
        format =
                new l1_2.b_2()
                        .d0(e_2.a(songSpec.b, "text/x-unknown"))
                        .U(songSpec.c)
                        .f0(songSpec.d)
                        .b0(songSpec.e)
                        .T(songSpec.f)
                        // falls back to the factory's key when the spec has none
                        .R((songSpec.g != null) ? songSpec.g : customKey)
                        .E();
        // Built once from songSpec.a and reused by every period created by i().
        loadSpec =
                new o_2.b_2()
                        .h(songSpec.a)
                        .b(1)
                        .a();
        // a() reads mediaItem, so mediaItem must be assigned before this line or the timeline
        // would get null.
        timeline =
                new x0_2(
                        durationUs,
                        true,
                        false,
                        false,
                        null,
                        a());
    }

    @Override
    public t1_2 a() {
        return mediaItem;
    }

    @Override
    public void e() {
    }

    @Override
    protected void x(m0_2 caller) {
        // Stored before the timeline is published so that periods created afterwards by i()
        // receive it.
        this.caller = caller;
        y(timeline);
    }

    @Override
    public x_2 i(a0_2.b_2 id, k2.b_2 allocator, long startPositionUs) {
        return new y0_2(
                loadSpec,
                dataSourceFactory,
                caller,
                format,
                durationUs,
                loadErrorPolicy,
                s(id),
                allowSeeking);
    }

    /**
     * Only periods created by i() may be released here; any other x_2 fails the cast with
     * ClassCastException.
     */
    @Override
    public void k(x_2 mediaPeriod) {
        ((y0_2) mediaPeriod).q();
    }

    @Override
    protected void z() {
        // Do nothing.
    }

    /** Builder for {@link SingleItemSource}. */
    public static final class Factory {
        private final k_2.a_2 dataSourceFactory;
        private f0_2 loadErrorPolicy;
        private boolean allowSeeking;
        private String customKey;
        private Object tag;

        /**
         * Creates a new factory for {@link SingleItemSource}s.
         *
         * @param dataSourceFactory The data source factory used by the created sources; must not be null.
         */
        public Factory(k_2.a_2 dataSourceFactory) {
            this.dataSourceFactory = l2.a_2.e(dataSourceFactory);
            // Defaults: a w_2 policy and seeking allowed. customKey and tag start null, so a spec
            // without its own key ends up with a null key.
            loadErrorPolicy = new w_2();
            allowSeeking = true;
        }

        /**
         * Sets the load error policy; {@code null} restores the default one.
         */
        @CanIgnoreReturnValue
        public Factory setLoadErrorPolicy(f0_2 loadErrorPolicy) {
            this.loadErrorPolicy =
                    loadErrorPolicy == null ? new w_2() : loadErrorPolicy;
            return this;
        }

        /**
         * Returns a new {@link SingleItemSource} using the configured options.
         *
         * @param songSpec The specification of the item.
         * @param durationUs The duration of the item.
         */
        public SingleItemSource build(t1_2.l_2 songSpec, long durationUs) {
            // Each call captures the options current at that moment; changing the factory later
            // does not affect sources already built.
            return new SingleItemSource(
                    customKey, songSpec, dataSourceFactory, durationUs, loadErrorPolicy, allowSeeking, tag);
        }
    }
}
