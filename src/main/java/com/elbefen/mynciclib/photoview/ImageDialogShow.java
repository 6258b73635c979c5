/*
 * Works out the app's storage root and creates its folder tree, and shows a single picture in a
 * dialog. createFileDir sets the static savePath under external storage when it is mounted,
 * otherwise under the app's internal files directory, and then creates each subfolder. startShow
 * calls createFileDir first, so savePath is set before it is handed to ImageLoader, and then
 * builds a dialog holding the inflated picture view. Other classes read savePath, so they call
 * createFileDir before using it.
 */
package com.elbefen.mynciclib.photoview;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.io.File;

public class ImageDialogShow {
	private static String dirPath = "";
	/**
	 * Stays null until createFileDir runs and is then reassigned on every call, so readers call
	 * createFileDir before using it.
	 */
	public static String savePath = null;

	/**
	 * 用途:设置目录路径并创建所需目录
	 * @param app
	 */
	public static void createFileDir(Activity app){
		// On API 24 and up, the VM policy is replaced by one built with no detections enabled.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		String pckg=app.getPackageName();
		// The substring keeps the leading dot, so "com.elbefen.app" becomes ".app" and dirPath is
		// "/Elbefen/.app".
		pckg=pckg.substring(pckg.lastIndexOf("."));
		dirPath="/Elbefen/"+pckg;
		// A mounted external card wins, so savePath can move between external and internal storage
		// from one call to the next.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			savePath=Environment.getExternalStorageDirectory().getPath()+dirPath;
		}else{
			savePath=app.getFilesDir().getPath()+dirPath;
		}

		//必要的目录创建
		File rootDir = new File(ImageDialogShow.savePath);
		// mkdirs also creates missing parents, so each folder below would be created even if this
		// root were skipped, and the creation order does not matter.
		if(!rootDir.exists()){
			rootDir.mkdirs();
		}

		File imgdir = new File(ImageDialogShow.savePath + "/img/");
		if(!imgdir.exists()){
			imgdir.mkdirs();
		}

		File imgcachedir = new File(ImageDialogShow.savePath + "/img/imgcache/");
		if(!imgcachedir.exists()){
			imgcachedir.mkdirs();
		}

		//创建Web引擎缓存目录
		File webcachedir = new File(ImageDialogShow.savePath + "/webcache/");
		if(!webcachedir.exists()){
			webcachedir.mkdirs();
		}

		//创建写真存放下纸目录
		File writedir = new File(ImageDialogShow.savePath+"/img/write/");
		if (!writedir.exists()) {
			writedir.mkdirs();
		}

		//创建涂鸦图片存放下纸目录
		File tuyadir = new File(ImageDialogShow.savePath+"/img/style/tuya/");
		if (!tuyadir.exists()) {
			tuyadir.mkdirs();
		}

		//创建语音存放下纸目录
		File voicedir = new File(ImageDialogShow.savePath+"/voice/");
		if (!voicedir.exists()) {
			voicedir.mkdirs();
		}

		//创建视频存放下纸目录
		File videodir = new File(ImageDialogShow.savePath+"/video/");
		if (!videodir.exists()) {
			videodir.mkdirs();
		}

		//创建文件存放下纸目录
		File	filedir = new File(ImageDialogShow.savePath+"/files/");
		if (!filedir.exists()) {
			filedir.mkdirs();
		}

		//创建表情存放下纸目录
		File	facedir = new File(ImageDialogShow.savePath+"/style/face/");
		if (!facedir.exists()) {
			facedir.mkdirs();
		}

		//创建表情上传下纸目录
		File	faceuploaddir = new File(ImageDialogShow.savePath+"/style/face/upload/");
		if (!faceuploaddir.exists()) {
			faceuploaddir.mkdirs();
		}

		//创建其他存放下纸目录
		File	otherdir = new File(ImageDialogShow.savePath+"/other/");
		if (!otherdir.exists()) {
			otherdir.mkdirs();
		}


	}

	/**
	 * 开启头像展示窗口
	 * @param context
	 * @param urlOrPath
	 * @param drawableId
	 */
	public static void startShow(Activity context, String urlOrPath, int drawableId){
		//创建所需目录
		createFileDir(context);

		LayoutInflater factory = LayoutInflater.from(context);
		final BaseDialog ask;
		View s_u_f_view = factory.inflate(R.layout.show_user_face, null);
		//自定义布局中的控件引用
		ImageView user_face = (ImageView) s_u_f_view.findViewById(R.id.show_user_face_img);
		//显示图片
		if(urlOrPath.length()>0){
			// A non-empty urlOrPath goes to ImageLoader together with savePath, and an empty one
			// falls back to the drawableId resource; a null urlOrPath throws on length().
			ImageLoader.setRoundImageView( urlOrPath,
					user_face,
					savePath,
					null);
		}else{
			user_face.setImageResource(drawableId);
		}

		ask = new BaseDialog(context,"self_define",BaseDialog.STYLE_WHITE_COLOR_11ABE9,null);
		ask.setNoTitle();
		ask.setNoBackground();
		ask.setSelfDefineView(s_u_f_view);

		ask.setCancelable(true);
		// A tap anywhere on the dialog's own view closes it.
		ask.mDialogView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ask.dismiss();
			}
		});
		s_u_f_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
		ask.show();
	}
}
