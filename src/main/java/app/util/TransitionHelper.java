/*
 * Holds reusable view effects: a decaying horizontal shake, an endless alpha blink, a transition
 * that animates view scale, and a composite transition combining scale and fades around a bounds
 * change. Callers reach them through the single static effects instance. ScaleTransition records
 * scales under fixed string keys. The animator it creates uses those same keys as property names,
 * so ScaleUpdateListener can read them back on each frame.
 */
package app.util;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;

import java.util.Map;

public final class TransitionHelper {
    public static final Effects effects = new Effects();

    public static final class ShakeAnimation
            extends Animation {
        private final float amplitude;

        public ShakeAnimation(float amplitude) {
            this.amplitude = amplitude;
        }

        // Horizontal oscillation whose amplitude fades out linearly over the animation.
        @Override
        protected void applyTransformation(float f, Transformation transformation) {
            float x = amplitude * (1.0F - f);
            // y runs from 4 down to 0 as f goes from 0 to 1, so the sine makes four half-swings
            // and is zero at both ends, starting and finishing at rest. At f = 0.5, y is about
            // 1.74 and sin(1.74π) is about -0.73, giving x of about -0.36 times the amplitude.
            float y = (float) 4.0D * ((float) Math.pow(1.0F - f, (float) 1.2D));
            x = x * ((float) Math.sin(y * Math.PI));
            if (transformation != null) {
                Matrix matrix = transformation.getMatrix();
                if (matrix != null) {
                    matrix.postTranslate(x, 0.0F);
                }
            }
        }
    }

    public static final class ScaleTransition
            extends Transition {
        static {
            new ScaleTransitionCompanion();
        }

        /**
         * Start and end captures use identical keys so that createAnimator can compare the two
         * captures for the same view.
         */
        private final void captureValues(TransitionValues transitionValues) {
            Map<String, Object> values = transitionValues.values;
            View view = transitionValues.view;
            values.put("packageName:ScaleTransition:scaleX", view.getScaleX());
            values = transitionValues.values;
            view = transitionValues.view;
            values.put("packageName:ScaleTransition:scaleY", view.getScaleY());
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            this.captureValues(transitionValues);
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            this.captureValues(transitionValues);
        }

        /**
         * Returns null, meaning this view gets no animation, in these cases: either capture is
         * null, any of the four scales is missing or not a Float, both scales are unchanged, or
         * the end view is null. Otherwise it animates from the start scales to the end scales, for
         * example 1.0 to 0.5 on both axes.
         */
        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            ValueAnimator animator = null;
            if (startValues != null && endValues != null) {
                Object value = startValues.values.get("packageName:ScaleTransition:scaleX");
                if (!(value instanceof Float)) {
                    value = null;
                }
                if (value != null) {
                    float startScaleX = ((Number) value).floatValue();
                    value = startValues.values.get("packageName:ScaleTransition:scaleY");
                    if (!(value instanceof Float)) {
                        value = null;
                    }
                    if (value != null) {
                        float startScaleY = ((Number) value).floatValue();
                        value = endValues.values.get("packageName:ScaleTransition:scaleX");
                        if (!(value instanceof Float)) {
                            value = null;
                        }
                        if (value != null) {
                            float endScaleX = ((Number) value).floatValue();
                            value = endValues.values.get("packageName:ScaleTransition:scaleY");
                            if (!(value instanceof Float)) {
                                value = null;
                            }
                            if (value != null) {
                                float endScaleY = ((Number) value).floatValue();
                                if (startScaleX == endScaleX && startScaleY == endScaleY) {
                                    animator = null;
                                } else {
                                    View view = endValues.view;
                                    if (view != null) {
                                        // The holders change no view property themselves;
                                        // ScaleUpdateListener applies their values, so the holder
                                        // names must match the keys it reads.
                                        ValueAnimator scaleAnimator = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("packageName:ScaleTransition:scaleX", new float[]{startScaleX, endScaleX}), PropertyValuesHolder.ofFloat("packageName:ScaleTransition:scaleY", new float[]{startScaleY, endScaleY})});
                                        scaleAnimator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) new ScaleUpdateListener(view));
                                        animator = scaleAnimator;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return animator;
        }

        public static final class ScaleTransitionCompanion {
            private ScaleTransitionCompanion() {
            }
        }
    }

    public static final class Effects {
        private Effects() {
        }

        /**
         * Ordering 0 is ORDERING_TOGETHER and 1 is ORDERING_SEQUENTIAL, and Fade(2) is Fade.OUT
         * while Fade(1) is Fade.IN. The result runs in three steps. First, disappearing views are
         * scaled and faded out together. Then ChangeBounds moves and resizes views. Last,
         * appearing views are scaled and faded in.
         */
        public final Transition createTransitionSet() {
            TransitionSet fadeOutSet = new TransitionSet().addTransition(new ScaleTransition()).addTransition(new Fade(2)).setOrdering(0);
            TransitionSet fadeInSet = new TransitionSet().addTransition(new ScaleTransition()).addTransition(new Fade(1)).setOrdering(0);
            TransitionSet sequence = new TransitionSet().addTransition(fadeOutSet).addTransition(new ChangeBounds()).addTransition(fadeInSet).setOrdering(1);
            return sequence;
        }

        /**
         * Alpha goes from 1 to 0.5 over 550 ms and back again (-1 is INFINITE, 2 is REVERSE), so
         * one full pulse takes 1100 ms. It repeats until the view's animation is cleared or
         * replaced.
         */
        public final void startBlinking(View view) {
            Animation animation = (Animation) (new AlphaAnimation(1.0F, 0.5F));
            animation.setDuration(550L);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(-1);
            animation.setRepeatMode(2);
            view.startAnimation(animation);
        }

        /**
         * Runs the shake rather than a scale change. The amplitude is 6 dp converted to pixels, so
         * 12 px at density 2, and the shake starts after 350 ms and lasts 700 ms. The linear
         * interpolator makes f in applyTransformation equal to the elapsed fraction.
         */
        public final void startScaleAnimation(View view) {
            Context context = view.getContext();
            Resources resources = context.getResources();
            float amplitude = resources.getDisplayMetrics().density * 6.0F;
            Animation animation = (Animation) (new ShakeAnimation(amplitude));
            animation.setStartOffset(350L);
            animation.setDuration(700L);
            animation.setInterpolator(new LinearInterpolator());
            view.startAnimation(animation);
        }
    }
}
