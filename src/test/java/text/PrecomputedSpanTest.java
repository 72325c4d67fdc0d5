/*
 * Checks that TextParams built from equal paint settings are equal and hash alike, that rebuilding
 * from params.params keeps them equal, and that a changed break strategy, text direction or text
 * size makes them differ. It also checks the start and end of their text form.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrecomputedSpanTest {
    private static TextPaint paint(float textSize) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        return paint;
    }

    @Test
    public void textParamsCompareHashAndPrintTheirSettings() {
        TextPaint paint = paint(12);
        PrecomputedSpan.TextParams params = new PrecomputedSpan.TextParams.TextParamsBuilder(paint).build();
        PrecomputedSpan.TextParams same = new PrecomputedSpan.TextParams.TextParamsBuilder(paint(12)).build();
        // The two TextPaint objects are distinct, so equality must come from their settings, not
        // from identity.
        assertEquals(params, same);
        assertEquals(params.hashCode(), same.hashCode());
        assertEquals(params, new PrecomputedSpan.TextParams(params.params));

        // A default build reports breakStrategy=1, so setting 0 is a real change.
        assertNotEquals(params, new PrecomputedSpan.TextParams.TextParamsBuilder(paint).setBreakStrategy(0).build());
        assertNotEquals(params, new PrecomputedSpan.TextParams.TextParamsBuilder(paint)
                .setTextDirection(TextDirectionHeuristics.RTL).build());
        assertNotEquals(params, new PrecomputedSpan.TextParams.TextParamsBuilder(paint(14)).build());

        String text = params.toString();
        // Only the ends are checked, so settings printed between textScaleX and breakStrategy may
        // vary.
        assertTrue(text, text.startsWith("{textSize=12.0, textScaleX=1.0") && text.endsWith("breakStrategy=1, hyphenationFrequency=1}"));
    }
}
