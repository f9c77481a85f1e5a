/*
 * Shows the signed-in user's profile, links to the edit, points and banner screens, and offers
 * logout. On start it finishes any registered activity whose title is a login-related name, the
 * app name or WelcomeActivity, so going back cannot return to them. The "type" extra decides what
 * back does: with 1, both the back button and the back key open WelcomeActivity before this screen
 * finishes. onResume reloads the stored user every time, so changes made on screens opened from
 * here show on return.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;

/**
 * 个人资料
 */

public class UserActivity extends BaseActivity implements View.OnClickListener {
    Context context;
    ImageView backImg, headerImg, sexImg;
    TextView nameText, ageText, starText, coreCountText, rightText;
    RelativeLayout coreRel, bannerRel, outRel;
    /**
     * Set from the "type" extra in initData; 0 when the extra is absent.
     */
    int type = 0;

    @Override
    protected void initViews() {
        backImg = (ImageView) findViewById(R.id.back_img);
        rightText = (TextView) findViewById(R.id.right_tv);
        coreRel = (RelativeLayout) findViewById(R.id.core_rel);
        bannerRel = (RelativeLayout) findViewById(R.id.banner_rel);
        outRel = (RelativeLayout) findViewById(R.id.out_rel);
        headerImg = (ImageView) findViewById(R.id.user_header_img);
        sexImg = (ImageView) findViewById(R.id.user_sex_iv);
        nameText = (TextView) findViewById(R.id.user_name_text);
        ageText = (TextView) findViewById(R.id.user_age_text);
        starText = (TextView) findViewById(R.id.user_star_text);
        coreCountText = (TextView) findViewById(R.id.user_core_count_num);
    }

    @Override
    protected void initData() {
        type = getIntent().getIntExtra("type", 0);
        //销毁
        for (Activity ac : ActivityRegistry.activities) {
            // Matches each activity by its title text, not its class, including the title equal to
            // the app name.
            String title = ac.getTitle().toString();
            System.out.println("=====" + title);
            if (title.equals("LoginActivity")
                    || title.equals("MobileActivity")
                    || title.equals("RegisterActivity")
                    || title.equals(getResources().getString(R.string.app_name))
                    || title.equals("WelcomeActivity")) {
                ac.finish();
            }
        }
        backImg.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        backImg.setOnClickListener(this);
        rightText.setOnClickListener(this);
        coreRel.setOnClickListener(this);
        bannerRel.setOnClickListener(this);
        outRel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // When type is 1 this opens WelcomeActivity first, because that screen may have just been
        // finished by initData.
        if (v.getId() == R.id.back_img) {
            if (type == 1){
                intent = new Intent(context, WelcomeActivity.class);
                startActivity(intent);
            }
            finish();
        } else if (v.getId() == R.id.right_tv) {
            intent = new Intent(context,UserUpdateActivity.class);
            context.startActivity(intent);
        } else if (v.getId() == R.id.core_rel) {
            intent = new Intent(context,UserCoreListActivity.class);
            context.startActivity(intent);
        } else if (v.getId() == R.id.banner_rel) {
            intent = new Intent(context,BannerActivity.class);
            context.startActivity(intent);
        } else if (v.getId() == R.id.out_rel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否退出当前帐号");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // Logout stores isLogin as 0 and clears the saved user before closing this screen.
            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppUtils.saveInt(context,0,"isLogin");
                    AppUtils.clearUser(context);
                    finish();
                }
            });
            builder.create();
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_user);
        context = this;
        initViews();
        initData();
        initListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of the back key counts, so a held key does not repeat. Returning
        // true stops the default back handling, so the type check runs instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (type == 1){
                Intent intent = new Intent(context, WelcomeActivity.class);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserEntity entity = AppUtils.getUser(context);
        if (entity != null) {
            // Age and star sign are only set when a birth string is present; otherwise the layout
            // text stays.
            if (entity.getBaby_birth() != null && entity.getBaby_birth().length() > 0) {
                String birthStr = entity.getBaby_birth();
                ageText.setText(AppUtils.getAgeText(birthStr));
                starText.setText(AppUtils.getStarText(birthStr));
            }
            if (entity.getBaby_nikename() != null && entity.getBaby_nikename().length() > 0) {
                nameText.setText(entity.getBaby_nikename());
            }
            if (entity.getAvater() != null && entity.getAvater().length() > 0) {
                // The "?t=" suffix adds the stored head_time value, so the image URL changes
                // whenever that value changes. The default head drawable is used both while
                // loading and on error.
                String timeStr = "?t=" + AppUtils.getString(context, "head_time");
                ImageLoader.loadImage(context, headerImg, entity.getAvater() + timeStr,
                        R.drawable.ic_default_head, R.drawable.ic_default_head);
            }
            if (entity.getPoint() != null && entity.getPoint().length() > 0) {
                coreCountText.setText(entity.getPoint());
            } else {
                // A missing or empty point value shows as 0.
                coreCountText.setText("0");
            }
            if (entity.getBaby_sex() != null && entity.getBaby_sex().length() > 0) {
                // A sex value of 0 shows the male icon. Any other number shows the female icon.
                int sex = Integer.parseInt(entity.getBaby_sex());
                if (sex == 0) {
                    sexImg.setImageResource(R.drawable.ic_alive_male);
                } else {
                    sexImg.setImageResource(R.drawable.ic_alive_female);
                }
            }

        }
    }
}
