/*
 * Adapts a two-argument function reference so callers expecting a Kotlin Function2 can run the
 * static both helper with a fixed output directory. The typed invoke forwards to V7ScreenshotsKt,
 * and the erased invoke casts its arguments and returns Unit.
 */
package de.jalletix.app.screenshots;

import androidx.compose.runtime.Composer;

import de.jalletix.ui.theme.RdPlatform;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/** Function reference to the local {@code both} helper of renderV7SpecialScreenshots, bound to the output directory. */
final class V7SpecialBothCallback extends FunctionReferenceImpl implements Function2 {
    /**
     * Captured once at construction and passed as the first argument on every call.
     */
    final File outDir;

    V7SpecialBothCallback(File outDir) {
        // Arity 2 matches the two invoke parameters, and the name and signature string describe
        // the referenced helper.
        super(2, Intrinsics.Kotlin.class, "both",
                "renderV7SpecialScreenshots$both(Ljava/io/File;Ljava/lang/String;Lkotlin/jvm/functions/Function3;)V", 0);
        this.outDir = outDir;
    }

    public final void invoke(String name, Function3<? super RdPlatform, ? super Composer, ? super Integer, Unit> content) {
        V7ScreenshotsKt.renderV7SpecialScreenshots$both(outDir, name, content);
    }

    @Override
    public Object invoke(Object name, Object content) {
        // Arguments of the wrong type fail here with a ClassCastException before the helper runs.
        invoke((String) name, (Function3) content);
        return Unit.INSTANCE;
    }
}
