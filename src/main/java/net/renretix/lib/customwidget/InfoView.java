/*
 * Shows a loading or error tip inside a LinearLayout that inflates its own child layout. Every
 * constructor runs init, which inflates the layout and looks up the two progress bars, the button
 * and the two text views, so show and the chained setters can use them at once. show decides which
 * children are visible for the mode. setStyle sets the text colours and which of the two progress
 * bars the loading mode uses. Both read the shared style and mode fields, so they can be called in
 * either order.
 */
package net.renretix.lib.customwidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renretix.lib.R;

/**
 * 加载中、加载失败等信息提示控件
 */
public class InfoView extends LinearLayout {
    /**
     * Plain int codes compared with ==; a style or mode value other than these leaves the children
     * as they were.
     */
    public static int Style_WhiteBg = 1;
    public static int Style_ColoredBg = 2;
    public static int Mode_Loading = 1;
    public static int Mode_Error = 2;

    private RelativeLayout rlcLoader;
    private ProgressBar pb, pbInverse;
    private ImageButton ibt;
    private TextView tvMain, tvSub;
    private int style = Style_WhiteBg;
    /**
     * Starts at 0, which matches neither mode, so calling setStyle before the first show only
     * changes the colours.
     */
    private int mode;
    private View.OnClickListener onButtonClick;

    public InfoView(Context context) {
        super(context);
        init();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ilib_item_info_view, this);
        rlcLoader = (RelativeLayout) findViewById(R.id.rlc_loader);
        ibt = (ImageButton) findViewById(R.id.ibt);
        pb = (ProgressBar) findViewById(R.id.loader);
        pbInverse = (ProgressBar) findViewById(R.id.loader_inverse);
        tvMain = (TextView) findViewById(R.id.tv_main_tip);
        tvSub = (TextView) findViewById(R.id.tv_sub_tip);
    }

    /**
     * Makes the whole view visible before arranging its children; for Mode_Loading it also
     * replaces the main tip with the loading string, so a custom loading text must be set after
     * this call.
     */
    public InfoView show(int mode) {
        this.setVisibility(VISIBLE);
        this.mode = mode;
        if (mode == Mode_Loading) {
            rlcLoader.setVisibility(View.VISIBLE);
            ibt.setVisibility(View.GONE);
            tvMain.setVisibility(View.VISIBLE);
            tvSub.setVisibility(View.GONE);
            tvMain.setText(R.string.ilib_tip_loading);

            if (style == Style_WhiteBg) {
                pb.setVisibility(View.VISIBLE);
                pbInverse.setVisibility(View.GONE);
            } else {
                pb.setVisibility(View.GONE);
                pbInverse.setVisibility(View.VISIBLE);
            }
        } else if (mode == Mode_Error) {
            rlcLoader.setVisibility(View.GONE);
            ibt.setVisibility(View.VISIBLE);
            tvMain.setVisibility(View.VISIBLE);
            tvSub.setVisibility(View.VISIBLE);
        }
        return this;
    }


    /**
     * GONE rather than INVISIBLE, so the view stops taking up layout space.
     */
    public void dismiss() {
        this.setVisibility(GONE);
    }

    public InfoView setMainTip(String tip) {
        tvMain.setText(tip);
        return this;
    }

    public InfoView setMainTip(int tipR) {
        return setMainTip(getContext().getString(tipR));
    }

    public InfoView setSubTip(String tip) {
        tvSub.setText(tip);
        return this;
    }

    public InfoView setSubTip(int tipR) {
        return setSubTip(getContext().getString(tipR));
    }

    /**
     * The button is visible only in Mode_Error, so the listener only fires in that mode.
     */
    public InfoView setActionListener(View.OnClickListener clickListener) {
        onButtonClick = clickListener;
        ibt.setOnClickListener(clickListener);
        return this;
    }

    public InfoView setMainTipColor(int color) {
        tvMain.setTextColor(color);
        return this;
    }

    public InfoView setSubTipColor(int color) {
        tvSub.setTextColor(color);
        return this;
    }

    public InfoView setStyle(int style) {
        this.style = style;
        if (style == Style_WhiteBg) {
            if (mode == Mode_Loading) {
                pb.setVisibility(View.VISIBLE);
                pbInverse.setVisibility(View.GONE);
            }

            // Colours are ARGB: 0xFF333333 is opaque dark grey; below, 0xDDFFFFFF is white at
            // alpha 221 of 255, about 87%.
            setMainTipColor(0xFF333333);
            setSubTipColor(0xFF666666);
        } else if (style == Style_ColoredBg) {
            if (mode == Mode_Loading) {
                pb.setVisibility(View.GONE);
                pbInverse.setVisibility(View.VISIBLE);
            }

            setMainTipColor(0xDDFFFFFF);
            setSubTipColor(0xCCFFFFFF);
        }
        return this;
    }
}
