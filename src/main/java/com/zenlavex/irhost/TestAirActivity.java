/*
 * Drives an air-conditioner remote test screen from five integer state fields. Each control click
 * cycles one field and the arc bar sets the temperature; after every change the state is packed
 * into a digit string and sent through the inherited irControl. Icons are redrawn from index
 * arrays whose lengths also bound the cycling, so the arrays and the field ranges must stay in
 * step. A network check guards both the click handler and the send path, and the save button hands
 * off to the inherited confirmChoiceInfrared.
 */
package com.zenlavex.irhost;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;
import com.zenlavex.irhost.view.ArcProgressbar;
import com.zenlavex.irhost.view.MyDialog;

public class TestAirActivity extends BaseTestCloudInfraredActivity implements View.OnClickListener,
        ArcProgressbar.Tchangelistener {
    /**
     * Toggled between 1 and 2 by the power button; init starts it at 1.
     */
    private int power;// 电源  
    /**
     * Index into icons_mode, 0 to 4, and also the mode digit of the command.
     */
    private int mode;// 模式  
    private int windValue;// 风速  
    private int windDir;// 风向  
    /**
     * Degrees from 16 to 30: icons_temp is read at temp - 16, so 23 shows the eighth icon and any
     * value outside the range throws.
     */
    private int temp;// 温度  

    private int[] icons_temp = new int[] { R.drawable.icon_air_temp_16, R.drawable.icon_air_temp_17,
            R.drawable.icon_air_temp_18, R.drawable.icon_air_temp_19, R.drawable.icon_air_temp_20,
            R.drawable.icon_air_temp_21, R.drawable.icon_air_temp_22, R.drawable.icon_air_temp_23,
            R.drawable.icon_air_temp_24, R.drawable.icon_air_temp_25, R.drawable.icon_air_temp_26,
            R.drawable.icon_air_temp_27, R.drawable.icon_air_temp_28, R.drawable.icon_air_temp_29,
            R.drawable.icon_air_temp_30 };
    /**
     * Its length, 5, is the wrap point for mode cycling, so adding an icon adds a mode value.
     */
    private int[] icons_mode = new int[] { R.drawable.icon_air_wind_speed_auto,
            R.drawable.icon_air_zhileng, R.drawable.icon_air_choushi, R.drawable.icon_air_songfeng,
            R.drawable.icon_air_zhire };
    private int[] icons_windValue = new int[] { R.drawable.icon_air_wind_speed_auto,
            R.drawable.icon_air_wind_speed_low, R.drawable.icon_air_wind_speed_middle,
            R.drawable.icon_air_wind_speed_high };
    private int[] icons_windDir = new int[] { R.drawable.icon_air_wind_swing,
            R.drawable.icon_air_wind_swing_stop };

    private ImageView bt_power;
    private ImageView icon_temp;
    private ImageView icon_mode;
    private ImageView icon_windValue;
    private ImageView icon_windDir;
    private Button bt_mode;
    private Button bt_windValue;
    private Button bt_windDir;
    private LinearLayout bt_temp;
    private Button right;
    private Context context;
    private TextView devicename;
    private Device device;
    private InfraredDao infraredDao;
    private String command;
    private ArcProgressbar bar;
    private AnimationDrawable anim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aircode_layout);
        context = this;
        // The device extra must be present, because init reads its name without a null check.
        device = (Device) getIntent().getSerializableExtra("device");
        loadIr = getIntent().getIntExtra("LoadIr", 0);
        infraredDao = new InfraredDao(this);
        // init must run before refush: the fields default to 0, and refush with temp 0 would read
        // icons_temp[-16].
        init();
        refush();

    }

    private void init() {
        devicename = (TextView) findViewById(R.id.device_name);
        icon_temp = (ImageView) findViewById(R.id.air_icon_temp);
        icon_mode = (ImageView) findViewById(R.id.air_icon_mode);
        icon_windValue = (ImageView) findViewById(R.id.air_icon_windValue);
        icon_windDir = (ImageView) findViewById(R.id.air_icon_windDir);

        bar = (ArcProgressbar) findViewById(R.id.air_bar);
        bt_temp = (LinearLayout) findViewById(R.id.bt_temp);
        bt_power = (ImageView) findViewById(R.id.bt_power);
        bt_mode = (Button) findViewById(R.id.bt_mode);
        bt_windValue = (Button) findViewById(R.id.bt_windValue);
        bt_windDir = (Button) findViewById(R.id.bt_windDir);
        if (device.getName() != null && !device.getName().equals("")) {// 设备命名
            devicename.setText(device.getName());
        } else {
            devicename.setText(context.getString(R.string.newOutlet));
        }
        // The background of air_anim must be an AnimationDrawable, or this cast throws.
        anim = (AnimationDrawable) findViewById(R.id.air_anim).getBackground();
        anim.start();
        right = (Button) findViewById(R.id.device_right);
        right.setText(context.getString(R.string.save));
        right.setBackgroundDrawable(null);
        right.setOnClickListener(this);
        bt_temp.setOnClickListener(this);
        bt_power.setOnClickListener(this);
        bt_mode.setOnClickListener(this);
        bt_windValue.setOnClickListener(this);
        bt_windDir.setOnClickListener(this);
        bar.setOnTchangelistener(this);
        power = 1;
        mode = 0;
        windValue = 0;
        windDir = 0;
        temp = 23;
    }

    private void refush() {
        icon_temp.setBackgroundResource(icons_temp[temp - 16]);
        icon_mode.setBackgroundResource(icons_mode[mode]);
        icon_windValue.setBackgroundResource(icons_windValue[windValue]);
        icon_windDir.setBackgroundResource(icons_windDir[windDir]);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // When offline nothing changes and even the save button does nothing; the toast is the
        // only effect.
        if (NetUtil.checkNet(context) == -1) {
            ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
        } else if (v == right) {
            confirmChoiceInfrared();
        } else {
            // Any power value other than 2 becomes 2, so the toggle settles on 1 and 2 even from
            // an unexpected value.
            if (v == bt_power) {
                if (power == 2)
                    power = 1;
                else
                    power = 2;
            } else if (v == bt_mode) {
                // Wraps at the icon count: mode 4 becomes 5, which is >= 5, so it resets to 0.
                mode++;
                if (mode >= icons_mode.length)
                    mode = 0;
            } else if (v == bt_windValue) {
                windValue++;
                if (windValue >= icons_windValue.length)
                    windValue = 0;
            } else if (v == bt_windDir) {
                windDir++;
                if (windDir >= icons_windDir.length)
                    windDir = 0;
            }
            // Runs for every non-save click, including bt_temp, which changes no field, so it
            // resends the current state; refush then redraws all four icons.
            ircontrol();
            refush();
        }
    }

    /**
     * Called by the arc bar. Only the temperature icon is redrawn, and t must be 16 to 30 for the
     * icon index.
     */
    @Override
    public void onTchange(int t) {
        temp = t;
        icon_temp.setBackgroundResource(icons_temp[t - 16]);
        ircontrol();
    }

    /**
     * Joins a fixed 2 and the five fields with no separators: power 1, mode 0, wind 0, direction 0
     * and temp 23 give 2100023. The fixed length relies on every field but temp being one digit
     * and temp having two.
     */
    private String getCommand() {
        StringBuilder sb = new StringBuilder();
        sb.append("2");
        sb.append(power);
        sb.append(mode);
        sb.append(windValue);
        sb.append(windDir);
        sb.append(temp);
        return sb.toString();
    }

    /**
     * Checks the network again, since onTchange reaches here without onClick's check. It then
     * keeps the command in a field, logs it, vibrates, shows progDialog and sends it through the
     * inherited irControl.
     */
    private void ircontrol() {
        if (NetUtil.checkNet(context) == -1) {
            ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
        } else {
            command = getCommand();
            LogUtil.i("youga_air", "command = " + command);
            VibratorUtil.setVirbrator(context);
            MyDialog.show(context, progDialog);
            irControl(command);
        }
    }
}
