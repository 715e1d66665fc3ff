/*
 * Builds a full-screen customer-service dialog with an HTML message in a JavaScript-enabled
 * WebView, a QR image loaded by Glide, the working hours, and buttons that open the WeChat or QQ
 * URL through an ACTION_VIEW intent. The constructor stores its arguments, sets the content view
 * and then calls init, which finds the views and wires the listeners. Subclasses supply onDismiss,
 * which runs when the close button is tapped or the dialog is cancelled. It does not run when a
 * jump button dismisses the dialog. A save button writes the QR image view's drawing to a PNG
 * under DCIM/Camera.
 */
package com.fenrotec.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.utils.QGSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class CustDialog extends Dialog {
    public interface onClick {
        void onLeftClick();
        void onRightClick();
    }

    private Button jumpqq;
    private Button jumpwx;
    private LinearLayout closeButton;
    private Context mContext;
    private WebView message;
    private ImageView iconImage;
    private TextView qg_cust_worktime;
    private Button qg_cust_save;
    /**
     * These defaults are replaced by the constructor arguments, which may be null. The jump
     * handlers check their URLs for null and empty values.
     */
    private String urlqq = "";
    private String urlwx = "";
    private String icon = "";
    private String text = "";
    private String workTime = "";

    private onClick mListener;

    public CustDialog(Context context, String msg, String jumpUrlqq, String jumpUrlwx, String iconUrl, String mWorkTime) {
        super(context, QGSdkUtils.getResId(context, "R.style.qg_fullscreen_style"));
        // Runs before setContentView; the window already exists once super has returned.
        setHideVirtualKey(getWindow());//隐藏虚拟按键
        setContentView(QGSdkUtils.getResId(context, "R.layout.qg_custdialog_layout"));
        mContext = context;
        urlqq = jumpUrlqq;
        urlwx = jumpUrlwx;
        icon = iconUrl;
        text = msg;
        workTime = mWorkTime;

        // Must come last, because init reads the content view and every field assigned above.
        init();
    }
    public void init() {
        closeButton = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_close"));

        jumpwx = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_button_wx"));
        jumpqq = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_button_qq"));
        message = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_text"));
        message.getSettings().setJavaScriptEnabled(true);
        iconImage = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_qrcode"));
        qg_cust_worktime = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_worktime"));
        qg_cust_save = findViewById(QGSdkUtils.getResId(mContext, "R.id.qg_cust_save"));

        qg_cust_worktime.setText("上班时间 " + workTime);
        // Makes inline images scale to the WebView width. Example: "<img src=a>" becomes "<img
        // style="max-width:100%;height:auto" src=a>".
        text = text.replace("<img", "<img style=\"max-width:100%;height:auto\"");
        message.loadDataWithBaseURL("", text, "text/html" , "utf-8", "");
        jumpwx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With a URL, this opens it as a new task and records the user's dialog count
                // under "qg_" plus the uid. For uid 42 and a dialog count of "3", it stores "3"
                // under "qg_42". Integer.valueOf throws if the count is not numeric. With no URL,
                // the dialog only closes.
                if (urlwx != null && !urlwx.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(urlwx));
                    mContext.startActivity(intent);

                    QGUserInfo userInfo = (QGUserInfo) DataManager.getInstance().getData("userInfo");
                    int times = Integer.valueOf(userInfo.getCustDialogService().getDialogNum());
                    QGSdkUtils.saveString(mContext,"qg_"+userInfo.getUserdata().getUid(),""+times);
                    CustDialog.this.dismiss();
                } else {
                    CustDialog.this.dismiss();
                }
            }
        });

        jumpqq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (urlqq != null && !urlqq.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(urlqq));
                    mContext.startActivity(intent);
                    // Records the dialog count under the same preference key as the WeChat branch.
                    QGUserInfo userInfo = (QGUserInfo) DataManager.getInstance().getData("userInfo");
                    int times = Integer.valueOf(userInfo.getCustDialogService().getDialogNum());
                    QGSdkUtils.saveString(mContext,"qg_"+userInfo.getUserdata().getUid(),""+times);
                    dismiss();
                } else {
                    dismiss();
                }

            }
        });

        qg_cust_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screenshot is taken only if the write-permission check passes; otherwise a
                // toast asks the user to enable storage permission.
                if(QGSdkUtils.checkWritePermission(mContext)) {
                    takeScreenShot(iconImage);
                }else{
                    Toast.makeText(v.getContext(), "请先在手机设置内打开游戏的读写内存权限哦！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Glide.with(mContext).load(icon).into(iconImage);

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // dismiss() alone does not fire the cancel listener, so the subclass hook is
                    // called directly here.
                    onDismiss();
                    dismiss();
                }
            });
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // Covers back-press and other cancel paths, which do not go through the close
                // button.
                onDismiss();
            }
        });
    }

    @Override
    public void show() {
        // The context must be an Activity or the cast throws. Showing is skipped while the
        // Activity is finishing so no window is attached to it.
        if (mContext != null && !((Activity)mContext).isFinishing()) {
            super.show();
        }
    }

    public void hideClose(){
        // Unlike init, this has no null check, so the layout must contain the close view.
        closeButton.setVisibility(View.GONE);
    }

    public abstract void onDismiss();

    public void setClickListener(onClick listener) {
        mListener = listener;
    }

    /**
     * 隐藏虚拟导航栏
     * @param window
     */
    public void setHideVirtualKey(Window window){
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Sticky immersive mode lets swiped-in bars hide again on their own.
        flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.getDecorView().setSystemUiVisibility(flag);
    }

    public void takeScreenShot(View v) {
        Bitmap bitmap;
        // Names are second-precision, so two saves within the same second write to the same file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);
        String fname = Environment.getExternalStorageDirectory() + File.separator + "DCIM/Camera";// 路径
        File f = new File(fname);
        if (!f.exists()) {
            // The result of mkdirs is ignored; a failed create surfaces later as a stream
            // exception and the failure toast.
            f.mkdirs();// 创建照片的存储目录
        }
        fname += File.separator + sdf.format(new Date()) + ".png"; // 文件名称
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        bitmap = v.getDrawingCache();

        // A null drawing cache saves nothing and shows no toast.
        if (null != bitmap) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fname);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                Toast.makeText(v.getContext(), "保存成功", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(v.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }
            // The stream is closed after both the success and the failure path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
