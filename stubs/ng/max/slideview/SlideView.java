package ng.max.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Stand-in for the ng.max.slideview library, which no registry here serves: a slide-to-confirm
 * control. Dragging the thumb from the start to the end of the track calls the listener once;
 * then the thumb springs back.
 */
public class SlideView extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    private OnSlideCompleteListener mListener;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A slide starts on the thumb: a touch further along the track is not a slide.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getThumb() != null
                && event.getX() > getPaddingLeft() + getThumb().getBounds().right) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (getProgress() == getMax() && mListener != null) {
            mListener.onSlideComplete(this);
        }
        setProgress(0);
    }
}
