/*
 * Wraps text layout settings for spans: TextParams bundles a TextPaint, a text direction
 * heuristic, a break strategy and a hyphenation frequency, and on API 29 and above also a matching
 * platform PrecomputedText.Params, left null on older releases. TextParamsBuilder collects the
 * settings with API-dependent defaults, and build passes them to the four-argument constructor.
 * isSameParams compares the layout-affecting paint attributes and strategies, and equals adds the
 * text direction, so two params can match for layout yet be unequal objects. hashCode and toString
 * read the same paint attributes, choosing the locale list or the single locale by API level.
 */
package text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public abstract class PrecomputedSpan implements Spannable {
    /**
     * Every field is final and set in one of the two constructors, so an instance does not change
     * after construction apart from its paint object.
     */
    public static final class TextParams {
        /**
         * Null below API 29 in both constructors, so callers must check the API level or null
         * before using it.
         */
        public final PrecomputedText.Params params;
        public final TextPaint paint;
        public final TextDirectionHeuristic textDirection;
        public final int breakStrategy;
        public final int hyphenationFrequency;

        public static class TextParamsBuilder {
            public final TextPaint paint;
            public TextDirectionHeuristic textDirection;
            public int breakStrategy;
            public int hyphenationFrequency;

            public TextParamsBuilder(TextPaint textPaint) {
                this.paint = textPaint;
                // Both default to 0 below API 23 and to 1 from 23; text direction defaults to
                // FIRSTSTRONG_LTR on every release.
                if (Build.VERSION.SDK_INT < 23) {
                    this.breakStrategy = 0;
                    this.hyphenationFrequency = 0;
                } else {
                    this.breakStrategy = 1;
                    this.hyphenationFrequency = 1;
                }
                this.textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            /**
             * The builder's paint reference is stored as is, so later changes to that paint show
             * in the built params too.
             */
            public TextParams build() {
                return new TextParams(this.paint, this.textDirection, this.breakStrategy, this.hyphenationFrequency);
            }

            public TextParamsBuilder setBreakStrategy(int breakStrategy) {
                this.breakStrategy = breakStrategy;
                return this;
            }

            public TextParamsBuilder setHyphenationFrequency(int hyphenationFrequency) {
                this.hyphenationFrequency = hyphenationFrequency;
                return this;
            }

            public TextParamsBuilder setTextDirection(TextDirectionHeuristic textDirection) {
                this.textDirection = textDirection;
                return this;
            }
        }

        /**
         * Copies the four settings out of the platform params; the original object is kept only
         * from API 29, matching the other constructor.
         */
        public TextParams(PrecomputedText.Params params) {
            this.paint = params.getTextPaint();
            this.textDirection = params.getTextDirection();
            this.breakStrategy = params.getBreakStrategy();
            this.hyphenationFrequency = params.getHyphenationFrequency();
            int version = Build.VERSION.SDK_INT;
            this.params = version < 29 ? null : params;
        }

        public TextParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int strategy, int frequency) {
            PrecomputedText.Params params;
            // The platform params are built from the same four values, so both views of the
            // settings agree.
            if (Build.VERSION.SDK_INT >= 29) {
                params = new PrecomputedText.Params.Builder(textPaint)
                        .setBreakStrategy(strategy)
                        .setHyphenationFrequency(frequency)
                        .setTextDirection(textDirectionHeuristic)
                        .build();
            } else {
                params = null;
            }

            this.params = params;
            this.paint = textPaint;
            this.textDirection = textDirectionHeuristic;
            this.breakStrategy = strategy;
            this.hyphenationFrequency = frequency;
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public TextPaint getTextPaint() {
            return this.paint;
        }

        public boolean isSameParams(TextParams other) {
            // Below API 23 break strategy and hyphenation frequency are skipped; for example, on
            // API 22 strategies 0 and 1 with equal paints still count as the same.
            if (Build.VERSION.SDK_INT >= 23 && (this.breakStrategy != other.getBreakStrategy() || this.hyphenationFrequency != other.getHyphenationFrequency())) {
                return false;
            } else {
                // Float attributes are compared with !=, so any difference, however small, makes
                // the params differ.
                if (this.paint.getTextSize() != other.getTextPaint().getTextSize()) {
                    return false;
                } else if (this.paint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
                    return false;
                } else if (this.paint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
                    return false;
                } else if (this.paint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
                    return false;
                } else if (!TextUtils.equals(this.paint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
                    return false;
                } else if (this.paint.getFlags() != other.getTextPaint().getFlags()) {
                    return false;
                } else {
                    // From API 24 the whole locale list must match; before that only the single
                    // text locale is compared.
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (!this.paint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                            return false;
                        }
                    } else if (!this.paint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                        return false;
                    }

                    // Two null typefaces match; a null against a non-null one does not.
                    if (this.paint.getTypeface() == null) {
                        if (other.getTextPaint().getTypeface() != null) {
                            return false;
                        }
                    } else if (!this.paint.getTypeface().equals(other.getTextPaint().getTypeface())) {
                        return false;
                    }

                    return true;
                }
            }
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.textDirection;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof TextParams)) {
                return false;
            } else {
                TextParams otherTextParams = (TextParams) other;
                // Text direction is compared by reference; for example, params with equal paints
                // but FIRSTSTRONG_LTR and RTL pass isSameParams and still return false here.
                if (!this.isSameParams(otherTextParams)) {
                    return false;
                } else if (this.textDirection != otherTextParams.getTextDirection()) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        public int hashCode() {
            // The API 24 branch hashes the locale list and older releases the single locale, the
            // same choice isSameParams makes; direction and both strategies are hashed on every
            // release.
            return Build.VERSION.SDK_INT >= 24 ? Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocales(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency) : Objects.hash(this.paint.getTextSize(), this.paint.getTextScaleX(), this.paint.getTextSkewX(), this.paint.getLetterSpacing(), this.paint.getFlags(), this.paint.getTextLocale(), this.paint.getTypeface(), this.paint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=").append(this.paint.getTextSize());
            builder.append(", textScaleX=").append(this.paint.getTextScaleX());
            builder.append(", textSkewX=").append(this.paint.getTextSkewX());
            int androidVersion = Build.VERSION.SDK_INT;
            builder.append(", letterSpacing=").append(this.paint.getLetterSpacing());
            builder.append(", elegantTextHeight=").append(this.paint.isElegantTextHeight());

            if (androidVersion >= 24) {
                builder.append(", textLocale=").append(this.paint.getTextLocales());
            } else {
                builder.append(", textLocale=").append(this.paint.getTextLocale());
            }

            builder.append(", typeface=").append(this.paint.getTypeface());
            // Variation settings appear only from API 26, so the string form differs between
            // releases.
            if (androidVersion >= 26) {
                builder.append(", variationSettings=").append(this.paint.getFontVariationSettings());
            }

            builder.append(", textDir=").append(this.textDirection);
            builder.append(", breakStrategy=").append(this.breakStrategy);
            builder.append(", hyphenationFrequency=").append(this.hyphenationFrequency);

            builder.append("}");
            return builder.toString();
        }
    }
}
