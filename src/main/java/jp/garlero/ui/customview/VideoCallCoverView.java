package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.garlero.R;

/**
 * Layer over the video call's pictures that shows the call's id once the server has given one.
 */
public class VideoCallCoverView extends FrameLayout {

    private final TextView callPhoneIdText;

    /**
     * Only the layout constructors exist, so the view is made from XML.
     */
    public VideoCallCoverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCallCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = inflate(context, R.layout.view_video_call_cover, this);
        callPhoneIdText = v.findViewById(R.id.callPhoneIdTv);
    }

    public void setCallPhoneIdText(long callPhoneId) {
        // The id is shown in plain decimal, e.g. 1024 as "1024".
        callPhoneIdText.setText(String.valueOf(callPhoneId));
    }
}
