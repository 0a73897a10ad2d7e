/*
 * Runs a TV remote test screen where each key view carries its command string as its tag, which is
 * sent through the inherited irControl(String). A toggle image slides tv_down_layout by the keypad
 * height to reveal or cover the number keypad. The view is animated with a TranslateAnimation and
 * then moved for real with layout() once the animation ends. ACTION_FINISH blocks new toggles
 * while a slide runs, and NUMBER_IS_SHOW decides which way the next slide goes. A Handler also
 * resizes the keypad to fixed dp heights on message codes and flips the shown state on a finish
 * code.
 */
package com.zenlavex.irhost;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.util.PhoneUtil;

public class TestTvActivity extends BaseTestCloudInfraredActivity implements View.OnClickListener {

    private LinearLayout number_layout;
    /**
     * Message codes read by mHandler: the first five set the keypad height to 0, 50, 100, 150 and
     * 190 dp, and CHANG_FINISH flips the shown state.
     */
    public static final int CHANG_NUMBER1 = 100;
    public static final int CHANG_NUMBER2 = 200;
    public static final int CHANG_NUMBER3 = 300;
    public static final int CHANG_NUMBER4 = 400;
    public static final int CHANG_NUMBER5 = 500;
    public static final int CHANG_FINISH = 600;

    private Button right;
    private Context context;
    private Device device;
    private InfraredDao infraredDao;
    private String command;
    private AnimationDrawable anim;
    private TextView devicename;
    private LinearLayout tv_down_layout;
    private ImageView shounumber_bt;
    private View bottomView;
    /**
     * Keypad height plus 20 pixels. It stays 0 until the runnable posted in init runs after
     * layout, so an earlier toggle would slide by 0.
     */
    private int numberViewHeight;
    /**
     * Cleared when a slide starts and set again in onAnimationEnd or on CHANG_FINISH; toggle
     * clicks are ignored while it is false.
     */
    private boolean ACTION_FINISH = true;// 动画执行完毕

    private boolean NUMBER_IS_SHOW = false;// 隐藏/显示数字键盘

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_layout);
        context = this;
        device = (Device) getIntent().getSerializableExtra("device");
        infraredDao = new InfraredDao(this);
        init();
    }

    private void init() {
        bottomView = findViewById(R.id.bottomView);
        // Hidden at start to match NUMBER_IS_SHOW being false.
        bottomView.setVisibility(View.GONE);
        tv_down_layout = (LinearLayout) findViewById(R.id.tv_down_layout);
        number_layout = (LinearLayout) findViewById(R.id.number_layout);
        // Posted so the height is read after the first layout pass; read directly here it would
        // still be 0.
        number_layout.post(new Runnable() {

            @Override
            public void run() {
                numberViewHeight = number_layout.getHeight() + 20;

            }
        });
        devicename = (TextView) findViewById(R.id.device_name);
        if (device.getName() != null && !device.getName().equals("")) {// 设备命名
            devicename.setText(device.getName());
        } else {
            devicename.setText(context.getString(R.string.newOutlet));
        }
        findViewById(R.id.tv_custon1).setClickable(false);
        findViewById(R.id.tv_custon2).setClickable(false);
        findViewById(R.id.tv_custon3).setClickable(false);
        shounumber_bt = (ImageView) findViewById(R.id.shounumber_iv);
        shounumber_bt.setImageResource(R.drawable.show_number_anim);
        // The show_number_anim drawable must be an AnimationDrawable for this cast; it is not
        // started here.
        anim = (AnimationDrawable) shounumber_bt.getDrawable();
        right = (Button) findViewById(R.id.device_right);
        right.setText(context.getString(R.string.save));
        right.setBackgroundDrawable(null);
        shounumber_bt.setOnClickListener(this);
        right.setOnClickListener(this);

    }

    public void back(View v) {
        finish();
    }

    public void openright(View v) {
    }

    /**
     * Reads the command from the view's tag. Untagged views send nothing, and a tag that is not a
     * String throws on the cast.
     */
    public void irControl(View v) {
        command = (String) v.getTag();
        if (command != null) {
            irControl(command);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == shounumber_bt) {
            // Each branch marks the toggle busy, sets bottomView, swaps in a fresh animation
            // drawable, starts the slide, flips NUMBER_IS_SHOW and then starts the icon animation.
            if (ACTION_FINISH) {
                ACTION_FINISH = false;
                if (NUMBER_IS_SHOW) {
                    bottomView.setVisibility(View.GONE);
                    shounumber_bt.setImageResource(R.drawable.close_number_anim);
                    anim = (AnimationDrawable) shounumber_bt.getDrawable();
                    hideNumberlayout();
                    NUMBER_IS_SHOW = false;
                    anim.start();

                } else {

                    bottomView.setVisibility(View.VISIBLE);
                    shounumber_bt.setImageResource(R.drawable.show_number_anim);
                    anim = (AnimationDrawable) shounumber_bt.getDrawable();
                    showNumberlayout();
                    NUMBER_IS_SHOW = true;
                    anim.start();

                }
            }
        } else if (v == right) {
            confirmChoiceInfrared();
        }

    }

    private void showNumberlayout() {
        // Positive Y moves down, so showing slides the layout from 0 down by the keypad height,
        // and hiding reverses it.
        numberViewAnimation(0, numberViewHeight);
    }

    private void hideNumberlayout() {
        numberViewAnimation(numberViewHeight, 0);
    }

    /**
     * 
     * @category动画
     * @param fromY
     *            动画初始位置
     * @param toY
     *            动画结束位置
     */
    public void numberViewAnimation(float fromY, final float toY) {

        // A TranslateAnimation only moves what is drawn, not the view's layout bounds, so
        // onAnimationEnd has to reposition the view itself.
        TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int left = tv_down_layout.getLeft();
                // The new top is the offset itself, not offset plus current top, clamped at 0.
                // Showing with a height of 320 gives top 320. Hiding gives offset -320, and from
                // top 320 the sum is 0, so top becomes 0.
                int offset = (int) (toY - fromY);
                int top = offset;
                if ((tv_down_layout.getTop() + offset) <= 0) {
                    top = 0;
                }
                int width = tv_down_layout.getWidth();
                int height = tv_down_layout.getHeight();
                // The animation is cleared before layout so its translation is not drawn on top of
                // the new position.
                tv_down_layout.clearAnimation();
                tv_down_layout.layout(left, top, left + width, top + height);
                // Only now can the toggle start another slide.
                ACTION_FINISH = true;
            }
        });

        tv_down_layout.startAnimation(animation);
    }

    /**
     * Built while the activity is constructed on the UI thread, so its messages run there and can
     * touch the views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == CHANG_NUMBER1) {
                chanagenumberlayout(0);
            } else if (msg.what == CHANG_NUMBER2) {
                chanagenumberlayout(50);
            } else if (msg.what == CHANG_NUMBER3) {
                chanagenumberlayout(100);
            } else if (msg.what == CHANG_NUMBER4) {
                chanagenumberlayout(150);
            } else if (msg.what == CHANG_NUMBER5) {
                chanagenumberlayout(190);
            } else if (msg.what == CHANG_FINISH) {
                // Flips the shown state and re-enables the toggle, then sets the icon for the next
                // action without starting its animation.
                NUMBER_IS_SHOW = (!NUMBER_IS_SHOW);
                ACTION_FINISH = true;
                if (NUMBER_IS_SHOW) {
                    shounumber_bt.setImageResource(R.drawable.close_number_anim);
                    anim = (AnimationDrawable) shounumber_bt.getDrawable();
                } else {
                    shounumber_bt.setImageResource(R.drawable.show_number_anim);
                    anim = (AnimationDrawable) shounumber_bt.getDrawable();
                }
            }
        }

        // Converts dp to pixels and replaces number_layout's params with a full-width height of
        // that size.
        private void chanagenumberlayout(int dp) {
            int height = PhoneUtil.dip2px(context, dp);
            // number_layout's parent must accept FrameLayout.LayoutParams, since these replace its
            // current params.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            number_layout.setLayoutParams(params);
        }

    };
}
