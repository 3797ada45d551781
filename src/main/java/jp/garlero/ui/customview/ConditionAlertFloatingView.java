/*
 * Floating alert banner whose content and visibility come from an alert condition chosen by an
 * integer layout attribute. Each constructor inflates the banner layout into this view, looks up
 * its parts and calls bindAlert. bindAlert resolves the condition, fills the title and body, wires
 * the action and close clicks, and shows the banner only if the condition says it should display.
 * After that, updateVisibility repeats just the display check; it runs from refresh and whenever
 * this view or an ancestor becomes VISIBLE or INVISIBLE. Every show or hide is reported to each
 * registered listener through onShown or onHidden.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;

import model.AlertCondition;

import resources.RowViewStyleable;

public final class ConditionAlertFloatingView extends RelativeLayout
{
    public interface ConditionAlertListener
    {
        void onShown();

        void onHidden();
    }

    /**
     * Because inflate is given this view as root, it returns this view itself, so hiding rootView
     * hides the whole banner.
     */
    private final View rootView;
    private final View textContainer;
    private final View closeView;
    private final TextView titleView;
    private final TextView bodyView;
    private final List<ConditionAlertListener> listeners = new ArrayList<>();

    private AlertCondition alertCondition;
    private Context context;
    private AttributeSet attributes;

    public ConditionAlertFloatingView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attributes = attrs;
        rootView = inflate(getContext(), R.layout.view_condition_alert_floating, this);
        textContainer = rootView.findViewById(R.id.alert_text_container);
        titleView = rootView.findViewById(R.id.alert_title);
        bodyView = rootView.findViewById(R.id.alert_body);
        closeView = rootView.findViewById(R.id.alert_close);
        bindAlert();
    }

    public ConditionAlertFloatingView(@NonNull Context context, AttributeSet attrs, int defHyle) {
        super(context, attrs, defHyle);
        this.context = context;
        this.attributes = attrs;
        rootView = inflate(getContext(), R.layout.view_condition_alert_floating, this);
        textContainer = rootView.findViewById(R.id.alert_text_container);
        titleView = rootView.findViewById(R.id.alert_title);
        bodyView = rootView.findViewById(R.id.alert_body);
        closeView = rootView.findViewById(R.id.alert_close);
        bindAlert();
    }

    private void bindAlert() {
        // Without layout attributes there is no condition to read, so the banner is hidden with
        // nothing wired, and later checks keep it hidden.
        if (attributes == null) {
            rootView.setVisibility(GONE);
            for (ConditionAlertListener listener : listeners) {
                listener.onHidden();
            }
            return;
        }

        // Index 0 of the styleable holds the condition type, and an unset value reads as 0. The
        // array is recycled in finally, so it is released even if reading throws.
        TypedArray a = getContext().obtainStyledAttributes(attributes, RowViewStyleable.FadeEdgeTextView, 0, 0);
        int type;
        try {
            type = a.getInt(0, 0);
        } finally {
            a.recycle();
        }
        alertCondition = AlertCondition.Companion.getAlertCondition(type);
        // An unknown type leaves the banner hidden with no click handlers set.
        if (alertCondition == null) {
            rootView.setVisibility(GONE);
            for (ConditionAlertListener listener : listeners) {
                listener.onHidden();
            }
            return;
        }

        titleView.setText(alertCondition != null ? alertCondition.getTitle() : null); 
        bodyView.setText(alertCondition != null ? alertCondition.getBody() : null);

        textContainer.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View it) {
                // The condition is read when the click happens, not captured at bind time.
                AlertCondition actionCondition = ConditionAlertFloatingView.this.alertCondition;
                if (actionCondition != null) {
                    actionCondition.onClickActionButton(ConditionAlertFloatingView.this.context);
                }
            }
        });
        closeView.setOnClickListener(new OnClickListener()
        {
            public final void onClick(View it) {
                // Closing hides the banner only until the next check. A later refresh or
                // visibility change shows it again if the condition still wants display.
                View it1 = ConditionAlertFloatingView.this.rootView;
                it1.setVisibility(View.GONE);
                for (ConditionAlertListener listener : ConditionAlertFloatingView.this.listeners) {
                    listener.onHidden();
                }
            }
        });

        if (alertCondition != null && alertCondition.checkShouldDisplay()) {
            rootView.setVisibility(VISIBLE);
            for (ConditionAlertListener listener : listeners) {
                listener.onShown();
            }

        } else {
            rootView.setVisibility(GONE);
            for (ConditionAlertListener listener : listeners) {
                listener.onHidden();
            }
        }

        // Taps on the banner's empty area stop here instead of falling through to the content it
        // floats over.
        rootView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
    }

    private void updateVisibility() {
        // Only the display decision is repeated; the title, body and click handlers stay as
        // bindAlert set them.
        if (attributes == null || alertCondition == null) {
            rootView.setVisibility(GONE);
            for (ConditionAlertListener listener : listeners) {
                listener.onHidden();
            }
            return;
        }

        if (alertCondition != null && alertCondition.checkShouldDisplay()) {
            rootView.setVisibility(VISIBLE);
            for (ConditionAlertListener listener : listeners) {
                listener.onShown();
            }

        } else {
            rootView.setVisibility(GONE);
            for (ConditionAlertListener listener : listeners) {
                listener.onHidden();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // GONE is skipped, so the GONE this view sets on itself does not start another check.
        // Becoming VISIBLE or INVISIBLE, including through an ancestor, re-evaluates whether the
        // banner should display.
        if (visibility == VISIBLE || visibility == INVISIBLE) {
            updateVisibility();
        }
    }

    /**
     * Public hook to re-run the display check, for example after the state that checkShouldDisplay
     * depends on has changed.
     */
    public final void refresh() {
        this.updateVisibility();
    }
}
