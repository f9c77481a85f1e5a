/*
 * Lets a signed-in user edit a profile (avatar, nickname, birthday, sex) and starts bonus point
 * tasks the first time some of these fields are filled. onCreate binds the views, runs initData
 * and attaches listeners. Each onResume calls refreshUserInfo, which fills the views from the user
 * stored through AppUtils and writes a 1/0 flag per field. The dialogs set birthDate or sexCode
 * and run UpdateUserTask (type 11). Avatar changes go through album or camera, cropping and an
 * optional downscale, then HeadUploadTask (type 10). onTaskResult reads the flags to decide
 * whether to start PointUpdateTask (type 15), and that task's success triggers another refresh.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsEnglish.proguard.UpdateUserTask;
import com.drabedex.android.songsEnglish.proguard.PointUpdateTask;
import com.drabedex.android.songsEnglish.proguard.HeadUploadTask;
import com.drabedex.android.songsEnglish.proguard.Permissions;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.PhotoHelper;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.response.UpdateUserPointResponse;
import com.drabedex.android.songsfifty.task.AsyncUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserUpdateActivity extends BaseActivity implements OnClickListener, TaskCallback {

    /**
     * Set to this in onCreate before initData runs; used for toasts, AppUtils storage, tasks and
     * intents.
     */
    Context context;

    ImageView backImage;
    TextView titleTv, rightTv;
    RelativeLayout headLayout, nameLayout, birthdayLayout, sexLayout;
    TextView nameEdit;
    TextView birthdayTv, sexTv, headerTv, nameTv, birthdayCodeTv, sexCodeTv;

    Button ruleButton;

    ImageView headerImage;

    /**
     * Kept as a field so the failure branch of onTaskResult can read the server message from the
     * last upload.
     */
    HeadUploadTask headUploadTask;

    /**
     * File named temp.png in the external storage root; initData puts it at index 0 of imageFiles
     * until a crop replaces it.
     */
    File tempFile;

    /**
     * Kept so onTaskResult can take the returned user or the error message from the last info
     * update.
     */
    UpdateUserTask infoUpdateTask;

    /**
     * Holds the most recently started point task; refreshUserInfo reads its response and then sets
     * it back to null.
     */
    PointUpdateTask pointUpdateTask;
    int counter = 0;

    int choiceOne = 1, choiceTwo = 2;

    /**
     * Sent in this order with every UpdateUserTask. nickname and extra are not assigned anywhere
     * in this class, so they stay empty. birthDate and sexCode keep their last picked values, so a
     * later update sends them again.
     */
    String nickname = "", birthDate = "", sexCode = "", extra = "";

    /**
     * Read from the "type" intent extra; the value 1 makes both back paths start WelcomeActivity
     * before finishing.
     */
    int entryType = 0;// 进入方式

    /**
     * uploadHeader sends only index 0; onCropFinished clears the list and adds one file before
     * each upload.
     */
    List<File> imageFiles = new ArrayList<File>();

    /**
     * Renders the drawable into a new bitmap of its intrinsic size. RGB_565 is used only when the
     * drawable reports itself fully opaque; otherwise ARGB_8888 keeps transparency.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;

        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);

        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        // draw paints inside the drawable's bounds, so the bounds are set to the full bitmap
        // first; otherwise the image would land wherever the old bounds were.
        drawable.setBounds(0, 0, w, h);

        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales each axis independently to w by h, so the aspect ratio is not kept. For example, a
     * 600x400 source scaled to 300x300 gets factors 0.5 and 0.75.
     */
    private Drawable scaleDrawable(Drawable drawable, int w, int h) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap oldbmp = drawableToBitmap(drawable);
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidth, scaleHeight);
        // With the scale matrix, the new bitmap's size is the source size times the factors; true
        // turns on filtering for smoother downscaling.
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(null, newbmp);
    }

    @Override
    protected void initViews() {
        // Runs after setContentView in onCreate, because findViewById needs the inflated
        // ac_user_update layout.
        titleTv = (TextView) findViewById(R.id.tv_title);
        backImage = (ImageView) findViewById(R.id.back_img);
        rightTv = (TextView) findViewById(R.id.right_tv);

        headLayout = (RelativeLayout) findViewById(R.id.rel_user_head);
        nameLayout = (RelativeLayout) findViewById(R.id.rel_user_name);
        birthdayLayout = (RelativeLayout) findViewById(R.id.rel_user_birthday);
        sexLayout = (RelativeLayout) findViewById(R.id.rel_user_sex);

        nameEdit = (TextView) findViewById(R.id.user_name_et);
        ruleButton = (Button) findViewById(R.id.rule_btn);
        headerImage = (ImageView) findViewById(R.id.user_header_img);

        birthdayTv = (TextView) findViewById(R.id.user_birthday_tv);
        sexTv = (TextView) findViewById(R.id.user_sex_tv);
        headerTv = (TextView) findViewById(R.id.user_header_tv);
        nameTv = (TextView) findViewById(R.id.user_name_tv);
        birthdayCodeTv = (TextView) findViewById(R.id.user_birthday_code_tv);
        sexCodeTv = (TextView) findViewById(R.id.user_sex_code_tv);
    }

    // taskType: 15 = point update, 10 = header upload, 11 = info update;
    // resultCode: 1 = success, 7 = no network
    @Override
    public void onTaskResult(int taskType, int resultCode) {
        // Any exception in handling, such as a null response or null data, is swallowed here, so a
        // malformed result shows nothing instead of crashing.
        try {
            if (taskType == 15) {
                if (resultCode == AsyncUpdate.SUCCESS) {
                    refreshUserInfo();
                }
            } else {
                String msg = "";

                if (taskType == 10) {
                    switch (resultCode) {
                        case AsyncUpdate.SUCCESS:
                            Toast.makeText(context, "上传头像成功", Toast.LENGTH_SHORT).show();
                            // The current time in millis is stored under "head_time";
                            // refreshUserInfo appends it to the avatar URL as ?t=, so the URL
                            // differs after each upload.
                            AppUtils.putString(context, "" + new Date().getTime(), "head_time");
                            // Read before refreshUserInfo rewrites header_data from the stored user,
                            // which the upload has just given the new avatar.
                            int headCounter = AppUtils.getInt(context, "header_data");
                            refreshUserInfo();
                            // A zero flag means the stored user had no avatar at the last refresh,
                            // so this is the first upload and earns a 200-point task.
                            if (headCounter == 0) {
                                updatePoint("第一次更新头像", "200");
                            }
                            break;
                        case AsyncUpdate.NO_NETWORK:
                            Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            // The response or its message may be absent; the empty catch then
                            // leaves msg empty and the generic failure text is shown.
                            try {
                                msg = headUploadTask.getResponse().getMsg();
                            } catch (Exception ex) {
                            }
                            if (msg == null || msg.length() == 0) {
                                msg = "上传失败";
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else if (taskType == 11) {
                    switch (resultCode) {
                        case AsyncUpdate.SUCCESS:
                            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                            // The server's returned user becomes the new stored user below. A
                            // missing response or data throws and is caught by the outer try.
                            UserEntity entity = infoUpdateTask.getResponse().getData().getUser();
                            if (entity != null) {
                                // sexCode is non-empty once a sex has been picked here, even in an
                                // earlier request. The flag being 0 means the stored user had no
                                // sex at the last refresh.
                                if (sexCode.length() > 0) {
                                    int sexCounter = AppUtils.getInt(context, "baby_sex_data");
                                    if (sexCounter == 0) {
                                        // The 100, 200 and 300 ms delays start the three possible
                                        // point tasks in order. Each one replaces pointUpdateTask,
                                        // so refreshUserInfo only sees the last task started.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println("===============baby_sex_data=");
                                                updatePoint("第一次更新用户性别", "100");
                                            }
                                        }, 100);
                                    }
                                }

                                if (birthDate.length() > 0) {
                                    int birthCounter = AppUtils.getInt(context, "baby_birth_data");
                                    if (birthCounter == 0) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println("===============baby_birth_data=");
                                                updatePoint("第一次更新用户生日", "100");
                                            }
                                        }, 200);
                                    }
                                }

                                if (nickname.length() > 0) {
                                    int niceNameCounter = AppUtils.getInt(context, "baby_nikename_data");
                                    if (niceNameCounter == 0) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.out.println("===============baby_nikename_data=");
                                                updatePoint("第一次更新用户昵称", "100");
                                            }
                                        }, 300);
                                    }
                                }
                                // Saving runs synchronously before any posted point task starts.
                                // The refresh after a point success therefore sees the new fields
                                // and sets their flags to 1, which prevents a second bonus.
                                Gson gson = new GsonBuilder().create();
                                AppUtils.saveUser(context, gson, entity);

                            }
                            break;
                        case AsyncUpdate.NO_NETWORK:
                            Toast.makeText(context, R.string.no_net_tip, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            try {
                                msg = infoUpdateTask.getResponse().getMsg();
                            } catch (Exception ex) {
                            }
                            if (msg == null || msg.length() == 0) {
                                msg = "修改失败";
                            }
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the bitmap to the external storage root under imgName at quality 100; the PNG format
     * ignores the quality value. FileOutputStream overwrites an existing file, and an IOException
     * is only printed.
     */
    public void saveBitmap(Bitmap bitmap, String imgName, CompressFormat format) {
        File file = new File(Environment.getExternalStorageDirectory(), imgName);
        try {
            if (!file.exists())
                file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(format, 100, out);
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Used by onCropFinished to write the downscaled avatar as p4.png.
     */
    public void saveDrawable(Drawable drawable, String imgName, CompressFormat format) {
        saveBitmap(drawableToBitmap(drawable), imgName, format);
    }

    /**
     * Sends the reason text and point amount to a type 15 task without a progress display. Its
     * result comes back through onTaskResult, which refreshes the user on success.
     */
    void updatePoint(String name, String point) {
        pointUpdateTask = new PointUpdateTask(this, context, 15);
        pointUpdateTask.setShowProgress(false);
        pointUpdateTask.execute(name, point);
    }

    @Override
    protected void initData() {
        // Defaults to 0 when the extra is absent, so back then just finishes.
        entryType = getIntent().getIntExtra("type", 0);

        sexCodeTv.setVisibility(View.GONE);
        birthdayCodeTv.setVisibility(View.GONE);
        nameTv.setVisibility(View.GONE);
        headerTv.setVisibility(View.GONE);

        // Finishes every registered activity whose title text is one of the three login-flow
        // names. Matching is on the title string, not on the class.
        for (Activity activity : ActivityRegistry.activities) {
            String activityTitle = activity.getTitle().toString();
            if (activityTitle.equals("LoginActivity")
                    || activityTitle.equals("MobileActivity")
                    || activityTitle.equals("RegisterActivity")) {
                activity.finish();
            }
        }

        backImage.setVisibility(View.VISIBLE);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText("编辑个人信息");
        rightTv.setVisibility(View.GONE);

        // The registration dialog shows when isLogin is 0, and again when isReg is 1; if both
        // hold, two dialogs are stacked.
        if (AppUtils.getInt(context, "isLogin") == 0) {
            showRegisterOkDialog();
        }

        tempFile = new File(Environment.getExternalStorageDirectory(), "temp.png");
        imageFiles.add(tempFile);

        // isReg is reset to 0 right after showing, so this dialog appears only once per
        // registration.
        if (AppUtils.getInt(context, "isReg") == 1) {
            showRegisterOkDialog();
            AppUtils.saveInt(context, 0, "isReg");
        }
    }

    /**
     * Called last in onCreate, after the views are bound, so every listener target exists.
     */
    @Override
    protected void initListeners() {
        backImage.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        headLayout.setOnClickListener(this);
    }

    /**
     * Copies the stored user into the views and records for each field a flag: 1 when it is
     * filled, 0 when it is empty. onTaskResult uses these flags to detect first-time updates. With
     * no stored user, only the birthday placeholder is set.
     */
    void refreshUserInfo() {
        try {
            UserEntity userEntity = AppUtils.getUser(context);
            if (userEntity != null) {
                String sex = userEntity.getBaby_sex();
                if (sex != null && sex.length() > 0) {
                    // "0" is shown as male, and any other non-empty code as female, matching the
                    // codes sent by showSexDialog.
                    sexTv.setText(userEntity.getBaby_sex().equals("0") ? "男" : "女");
                    AppUtils.saveInt(context, 1, "baby_sex_data");
                    sexCodeTv.setVisibility(View.GONE);
                } else {
                    AppUtils.saveInt(context, 0, "baby_sex_data");
                }

                String birth = userEntity.getBaby_birth();
                if (birth != null && birth.length() > 0) {
                    birthdayTv.setText(userEntity.getBaby_birth());
                    AppUtils.saveInt(context, 1, "baby_birth_data");
                    birthdayCodeTv.setVisibility(View.GONE);
                } else {
                    // An empty birthday shows today's date as a placeholder, while the flag stays
                    // 0 so a later save still counts as the first.
                    birthdayTv.setText(AppUtils.getCurrentDate());
                    AppUtils.saveInt(context, 0, "baby_birth_data");
                }

                String niceName = userEntity.getBaby_nikename();
                if (niceName != null && niceName.length() > 0) {
                    nameEdit.setText(userEntity.getBaby_nikename());
                    AppUtils.saveInt(context, 1, "baby_nikename_data");
                    nameTv.setVisibility(View.GONE);
                } else {
                    AppUtils.saveInt(context, 0, "baby_nikename_data");
                }

                String fileName = userEntity.getAvater();
                Log.e("====file000==", "" + fileName);
                if (fileName != null && fileName.length() > 0) {
                    AppUtils.saveInt(context, 1, "header_data");
                    headerTv.setVisibility(View.GONE);
                    // The ?t= suffix holds the last upload time from onTaskResult, which makes a
                    // new upload produce a new URL. The default head image covers both loading and
                    // error.
                    ImageLoader.loadImage(context, headerImage, fileName + "?t=" + AppUtils.getString(context, "head_time"),
                            R.drawable.ic_default_head, R.drawable.ic_default_head);
                } else {
                    AppUtils.saveInt(context, 0, "header_data");
                }


                if (pointUpdateTask != null) {
                    UpdateUserPointResponse response = pointUpdateTask.getResponse();
                    if (response != null) {
                        // A retcode of "0" copies the returned point total into the stored user
                        // once; the task is then dropped so a later refresh (onResume) keeps a
                        // newer total saved elsewhere.
                        if (response.getRetcode().equals("0")) {
                            String pointStr = response.getData().getPoint();
                            Gson gson = new GsonBuilder().create();
                            userEntity.setPoint(pointStr);
                            try {
                                AppUtils.saveUser(context, gson, userEntity);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            pointUpdateTask = null;
                        }
                    }
                }

            } else {
                birthdayTv.setText(AppUtils.getCurrentDate());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bottom sheet with two choices. The first button opens the album after the storage
     * permission. The second asks for storage, then for the camera inside that grant, so the
     * camera opens only with both permissions. Results arrive in onActivityResult.
     */
    void showHeadDialog() {
        final AlertDialog headDialog = new AlertDialog.Builder(this).create();
        headDialog.show();
        final Window window = headDialog.getWindow();
        window.setContentView(R.layout.dialog_head);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.date_picker_Animation);

        Button head0Button = (Button) window.findViewById(R.id.head_0_btn);
        head0Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headDialog != null) {
                    headDialog.dismiss();
                }
                requestPermission(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        PhotoHelper.getInstance().openAlbum(UserUpdateActivity.this);

                    }
                }, Permissions.Group.STORAGE);
            }
        });

        Button head1Button = (Button) window.findViewById(R.id.head_1_btn);
        head1Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headDialog != null) {
                    headDialog.dismiss();
                }
                requestPermission(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        requestPermission(new BaseActivity.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                PhotoHelper.getInstance().takePhoto(UserUpdateActivity.this);
                            }
                        }, Permissions.Group.CAMERA);
                    }
                }, Permissions.Group.STORAGE);
            }
        });
    }

    /**
     * Bottom date picker. Pressing the finish text checks the date and saves it; the dialog stays
     * open while the date is rejected.
     */
    void showBirthdayDialog() {
        final AlertDialog birthdayDialog = new AlertDialog.Builder(this).create();
        birthdayDialog.show();
        final Window window = birthdayDialog.getWindow();
        window.setContentView(R.layout.dialog_date_pick_view);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.date_picker_Animation);

        TextView finishText = (TextView) window.findViewById(R.id.date_picker_finish_text);
        final DatePicker datePicker = (DatePicker) window.findViewById(R.id.date_picker);
        finishText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are 0-based, hence the +1; month index 2 and day 5 become
                // "-03-05" after zero padding.
                String dateTime = String.format("%d-%02d-%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                long birDay = AppUtils.dateToMillis(dateTime);
                long currentDate = AppUtils.dateToMillis(AppUtils.getCurrentDate());

                // Both sides are compared as millis from AppUtils.dateToMillis. Today itself is
                // accepted, and only later dates get the toast.
                if (birDay > currentDate) {
                    Toast.makeText(context, "选择时间不能大于当前时间", Toast.LENGTH_SHORT).show();
                } else {
                    birthdayTv.setText(dateTime);
                    if (birthdayDialog != null) {
                        birthdayDialog.dismiss();
                    }
                    // Taken back from the text view, which now holds the formatted date, and then
                    // sent with the other fields.
                    birthDate = birthdayTv.getText().toString();
                    updateUserInfo();
                }
            }
        });

    }

    /**
     * Bottom sheet whose two buttons set sexCode to "0" or "1", the codes refreshUserInfo maps
     * back to labels, and save at once.
     */
    void showSexDialog() {
        final AlertDialog sexDialog = new AlertDialog.Builder(this).create();
        sexDialog.show();
        final Window window = sexDialog.getWindow();
        window.setContentView(R.layout.dialog_sex);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.date_picker_Animation);

        Button sex0Button = (Button) window.findViewById(R.id.sex_0_btn);
        sex0Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sexTv.setText("男");
                sexCode = "0";
                if (sexDialog != null) {
                    sexDialog.dismiss();
                }
                updateUserInfo();
            }
        });
        Button sex1Button = (Button) window.findViewById(R.id.sex_1_btn);
        sex1Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sexTv.setText("女");
                sexCode = "1";
                if (sexDialog != null) {
                    sexDialog.dismiss();
                }
                updateUserInfo();
            }
        });
    }

    /**
     * Registration notice that a touch outside cannot cancel; the close icon and the OK button
     * both only dismiss it.
     */
    void showRegisterOkDialog() {
        final AlertDialog registerDialog = new AlertDialog.Builder(this).create();
        registerDialog.show();
        registerDialog.setCanceledOnTouchOutside(false);
        final Window window = registerDialog.getWindow();
        window.setContentView(R.layout.dialog_register_ok);

        ImageView delImageView = (ImageView) window.findViewById(R.id.item_del_img);
        delImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerDialog != null) {
                    registerDialog.dismiss();
                }
            }
        });

        Button okBtn = (Button) window.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerDialog != null) {
                    registerDialog.dismiss();
                }
            }
        });
    }

    /**
     * Uses task type 10, which onTaskResult routes to the avatar branch, and shows a progress
     * indicator while uploading.
     */
    void uploadHeader() {
        headUploadTask = new HeadUploadTask(this, context,
                10);
        headUploadTask.setShowProgress(true);
        // Uploads whatever is at index 0 of imageFiles. Completion arrives in onTaskResult with
        // task type 10.
        headUploadTask.execute(imageFiles.get(0));
    }

    /**
     * Sends all four fields on every call, so a birthday change also resends the last picked sex
     * code.
     */
    void updateUserInfo() {
        infoUpdateTask = new UpdateUserTask(this, context, 11);
        infoUpdateTask.setShowProgress(true);
        infoUpdateTask.execute(nickname, birthDate, sexCode, extra);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        PhotoHelper.getInstance().handleActivityResult(this, requestCode, resultCode, data, new PhotoHelper.Listener() {
            @Override
            public void onPhotoSaved(String photoPath) {
                Toast.makeText(context, "照片存放在：" + photoPath, Toast.LENGTH_SHORT).show();
                PhotoHelper.getInstance().startCrop(UserUpdateActivity.this, photoPath);
            }

            @Override
            public void onPhotoChosen(String photoPath) {
                PhotoHelper.getInstance().startCrop(UserUpdateActivity.this, photoPath);
            }

            @Override
            public void onCropFinished(String croppedPath) {
                Log.e("======path==", "==cropPictureFinish=======" + croppedPath);
                File oldFile = new File(croppedPath);
                File updatedFile = null;
                try {
                    if (oldFile.exists()) {
                        Bitmap bmp = BitmapFactory.decodeFile(croppedPath);
                        BitmapDrawable bd = new BitmapDrawable(bmp);

                        // Only crops wider than 300 px are scaled, and they go to exactly 300x300
                        // whatever the height. A 600x400 crop becomes 300x300; a 250-wide crop is
                        // uploaded unchanged.
                        int newW = 300, newH = 300;
                        int fw = bmp.getWidth();
                        Log.e("file=====w==", "=========" + fw);
                        if (fw > 300) {
                            Drawable drawable = scaleDrawable(bd, newW, newH);
                            saveDrawable(drawable, "p4.png", CompressFormat.PNG);
                            // Points at the p4.png that saveDrawable just wrote; the same name is
                            // overwritten on every upload.
                            updatedFile = new File(Environment.getExternalStorageDirectory(), "p4.png");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                imageFiles.clear();

                // Falls back to the cropped file itself when no scaling happened or scaling threw,
                // so something is always uploaded.
                if (updatedFile != null && updatedFile.exists()) {
                    imageFiles.add(updatedFile);
                } else {
                    Log.e("=========file====", "=======file000==" + oldFile.getPath());
                    imageFiles.add(oldFile);
                }

                uploadHeader();
            }
        });
    }

    /**
     * Dispatches by view id. Name and rule open other activities through the shared startActivity
     * at the end. Head, birthday and sex open dialogs and return early. Back works the same way as
     * the hardware back key.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.back_img) {
            if (entryType == 1) {
                intent = new Intent(context, WelcomeActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        } else if (v.getId() == R.id.rel_user_name) {
            intent = new Intent(this, UserUpdateNiceNameActivity.class);
        } else if (v.getId() == R.id.rel_user_head) {
            showHeadDialog();
            return;
        } else if (v.getId() == R.id.rel_user_birthday) {
            showBirthdayDialog();
            return;
        } else if (v.getId() == R.id.rel_user_sex) {
            showSexDialog();
            return;
        } else if (v.getId() == R.id.rule_btn) {
            intent = new Intent(this, RuleActivity.class);
        }

        if (intent != null) {
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_user_update);
        context = this;
        initViews();
        initData();
        initListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = null;
            if (entryType == 1) {
                intent = new Intent(context, WelcomeActivity.class);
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
        refreshUserInfo();
    }
}
