/*
 * Static helpers for an Android app, covering time formatting, toasts, device identifiers,
 * preference reads, connectivity checks, HTTP requests, external-storage file handling and
 * drawable conversion. init(Activity) must run before the layout helpers are used. It records the
 * AssetManager and storage paths, and it derives a design resolution, a scale ratio and centering
 * margins from the display. getDrawableFromAssets and the cWH/cX/cY family read that shared static
 * state to map design coordinates onto the real screen. saveImg2SD turns a drawable into PNG bytes
 * through drawableToBitmap and then writes them with saveFile2SDCard, which checks getSDPath()
 * first.
 */
package com.drabedex.android.songsfifty.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.mzba.peng.ConfigHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;

public class Tools {

	public static int standardWidth = 0;
	public static int standardHeight = 0;
	public static boolean isBigResolution = false;
	public static float displayRatio = 0;
	public static int displayWidth = 0;
	public static int displayHeight = 0;
	public static int lrMargin = 0;
	public static int tbMargin = 0;

	/**
	 * Takes milliseconds and returns minutes:seconds with the seconds zero-padded, so 125000 gives
	 * 125 s, which is 2 minutes and 5 left over, shown as "2:05". Minutes are neither padded nor
	 * capped, and any sub-second remainder is dropped.
	 */
	public static String secondsToString(int ms) {
		int second = ms / 1000;
		String duration = second / 60 + ":";
		second = second % 60;
		duration = duration + (second < 10 ? ("0" + second) : second);
		return duration;
	}

	public static void showToast(Context mContext, String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

		public static String getImsi(Context context) {	
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		return telephonyManager.getSubscriberId();
		}

		public static  String getImei(Context context)
		 {
		 TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		return telephonyManager.getDeviceId();
		 }

	/**
	 * Applies a zero-saturation color filter so the drawable renders in gray. mutate() comes first
	 * so the filter does not spread to other drawables that share the same constant state. A null
	 * drawable is returned unchanged.
	 */
	public static Drawable imgToGray(Drawable drawable) {
		if (drawable != null) {
			drawable.mutate();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
			drawable.setColorFilter(cf);
		}
		return drawable;
	}

	/**
	 * Applies a saturation-1 matrix, which leaves colors as they are and so replaces a gray filter
	 * set by imgToGray. The same drawable is mutated in place and returned.
	 */
	public static Drawable imgToColor(Drawable drawable) {
		if (drawable != null) {
			drawable.mutate();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(1);
			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
			drawable.setColorFilter(cf);
		}
		return drawable;
	}

	public static boolean getIS3G(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns true when the preference has never been set.
		return sp.getBoolean("IS3G", true);
	}

	public static int distanctSleep(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string with a default of "1800", so a non-numeric stored
		// value makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(sp.getString("DISTANCT_SLEEP", "1800"));
	}

	public static boolean checkConnection(Context contxt) {
		ConnectivityManager cm = (ConnectivityManager) contxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case is reported
		// as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			return info.isAvailable();
		}
		return false;
	}

	/**
	 * Performs a blocking GET and decodes the whole body as UTF-8 without checking the status
	 * code, so it must not run on the main thread. A new client is created on every call.
	 */
	public static String requestServerData(String url) throws IOException {
		HttpGet request = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public static final String getSDPath() {
		File sdDir = null;
		// Returns the external storage root only while it is mounted and the empty string
		// otherwise, which Contast's folder constants then concatenate directly.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir == null ? "" : sdDir.toString();
	}

		public static final boolean checkSDCardExist() {
		// getSDPath never returns null, so this check comes down to whether the path is non-blank.
		return getSDPath() != null && !getSDPath().trim().equals(""); // 检查SDCard是否存在
		}

		// 返回图片文件名
		public static String fileName(String url) {
		String fileName = "";
		if (url == null || url.equals("")) {
		return fileName;
		}
		// Keeps everything after the last slash, so "a/b.png" gives "b.png". With no slash,
		// lastIndexOf gives -1 and start becomes 0, so the whole string is returned. A trailing
		// slash yields the empty string.
		int start = url.lastIndexOf("/") + 1;
		int end = url.length();
		fileName = url.substring(start, end);
		return fileName;
		}

		/**
		 * Creates the path and any missing parents as directories, not as a regular file, and the
		 * mkdirs() result is not checked.
		 */
		public static void createFile(String targetFileFullName) {
		File f = new File(targetFileFullName);
		if (!f.exists()) {
		f.mkdirs();
		}
		}

		public static boolean isFileExist(String targetFileFullName) {
			File f = new File(targetFileFullName);
			System.out.println(targetFileFullName);
			if (!f.exists()) {
				System.out.println("false");
				return false;
			} else {
				System.out.println("true");
				return true;
			}
		}

		/**
		 * Returns true whenever the path existed before the call; the result of delete() itself is
		 * not used.
		 */
		public static boolean delFile(String targetFileFullName) {
		File f = new File(targetFileFullName);
		if (f.exists()) {
		f.delete();
		return true;
		}
		return false;
		}

		
		/**
		 * Copies the stream into the file in 512 KB chunks and closes both streams on success.
		 * Returns false for a null stream, for unmounted storage or on any exception. The parent
		 * folder must already exist, because FileOutputStream does not create it.
		 */
		public static boolean saveFile2SDCard(InputStream inStream, String filePathName) {
			boolean s = false;
			if (null != inStream) {
				try {
					// 判断sdcard是否存在
					if (checkSDCardExist()) {
						OutputStream outStream = new FileOutputStream(filePathName);

						byte[] buffer = new byte[512 * 1024];
						int hasRead = 0;
						while ((hasRead = inStream.read(buffer)) != -1) { // 读取内容形成byte
							outStream.write(buffer, 0, hasRead);
						}
						outStream.flush();
						outStream.close();
						inStream.close();
						s = true;
						return s;
					} else {
						s = false;
						return s;
					}
				} catch (Exception e) {
					s = false;
					Log.e("error", e.getMessage().toString());
				}
			}
			return s;
		}

		/**
		 * Encodes the drawable as PNG in memory and writes the bytes through saveFile2SDCard. PNG
		 * is lossless, so the quality value of 100 has no effect. The success flag from the save
		 * is discarded.
		 */
		public static void saveImg2SD(Drawable img, String filePathName) {
			if (img != null) {
				System.out.println("开始图片转换");
				Bitmap bmp = drawableToBitmap(img);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				InputStream inStream = new ByteArrayInputStream(out.toByteArray());
				saveFile2SDCard(inStream, filePathName);
			} else {
				System.out.println("没有图片转换");
			}
		}

		public static Bitmap drawableToBitmap(Drawable drawable) {
			// Draws the drawable at its intrinsic size into a new bitmap. It uses ARGB_8888 when
			// the drawable may be transparent and the smaller RGB_565 when it is opaque. The call
			// also resets the drawable's bounds, and a drawable with no intrinsic size reports -1,
			// which createBitmap rejects.
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
					.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
					.getIntrinsicHeight());
			drawable.draw(canvas);
			return bitmap;
		}

	public static HashMap<String, Node> contentNodes;

	public static String dataPath;
	public static String downloadDatasPath;

	public static AssetManager assetManager;

	public static void init(Activity activity) {
		assetManager = activity.getResources().getAssets();
		dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/kebikids/";
		downloadDatasPath = dataPath + "datas/";

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A width of at least 1280 px selects the 1280x720 design, and anything narrower selects
		// 800x480. isBigResolution also decides between the @Big and @Small assets and which of
		// the two coordinates cX, cY and cWH use.
		if (dm.widthPixels >= 1280) {
			standardWidth = 1280;
			standardHeight = 720;
			isBigResolution = true;
		} else {
			standardWidth = 800;
			standardHeight = 480;
			isBigResolution = false;
		}

		// The smaller ratio is kept so the whole design fits on screen. For example, a 1920x1200
		// display gives 1.5 and about 1.667, so displayRatio becomes 1.5.
		float ratioW = dm.widthPixels / (float)standardWidth;
		float ratioH = dm.heightPixels / (float)standardHeight;
		if (ratioW >= ratioH) {
			displayRatio = ratioH;
		} else {
			displayRatio = ratioW;
		}

		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		// The leftover space is split evenly to center the scaled design. In the same example,
		// lrMargin is (1920-1920)/2 = 0 and tbMargin is (1200-1080)/2 = 60.
		lrMargin = (int)((displayWidth - displayRatio * standardWidth) / 2);
		tbMargin = (int)((displayHeight - displayRatio * standardHeight) / 2);
	}

	public static Drawable getDrawableFromAssets(String filePath, boolean isBigResource) {
		if (isBigResource) {
			if (isBigResolution) {
				filePath = filePath.replace(".", "@Big.");
			} else {
				filePath = filePath.replace(".", "@Small.");
			}
		}
		InputStream is = null;
		BitmapDrawable result = null;
		try {
			is = assetManager.open(filePath, AssetManager.ACCESS_BUFFER);
			result = new BitmapDrawable(BitmapFactory.decodeStream(is));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static Drawable backgroundImg = null;


	/**
	 * Scales a design length to screen pixels, using dl for the 1280x720 design and ds for the
	 * 800x480 one. The int overload truncates the result.
	 */
	public static float cWH(float ds, float dl) {
		if (isBigResolution) {
			return displayRatio * dl;
		}
		return displayRatio * ds;
	}

	public static int cWH(int ds, int dl) {
		if (isBigResolution) {
			return (int)(displayRatio * dl);
		}
		return (int)(displayRatio * ds);
	}

	/**
	 * Scales a design x and adds the left margin, so with ratio 1.5 and margin 0 a big-layout lx
	 * of 100 maps to 150.
	 */
	public static float cX(float x, float lx) {
		if (isBigResolution) {
			return displayRatio * lx + lrMargin;
		}
		return displayRatio * x + lrMargin;
	}

	public static int cX(int x, int lx) {
		if (isBigResolution) {
			return (int)(displayRatio * lx + lrMargin);
		}
		return (int)(displayRatio * x + lrMargin);
	}

	/**
	 * Works like cX on the vertical axis, offset by tbMargin instead.
	 */
	public static float cY(float y, float ly) {
		if (isBigResolution) {
			return displayRatio * ly + tbMargin;
		}
		return displayRatio * y + tbMargin;
	}

	public static int cY(int y, int ly) {
		if (isBigResolution) {
			return (int)(displayRatio * ly + tbMargin);
		}
		return (int)(displayRatio * y + tbMargin);
	}

	/**
	 * Reads the stream line by line in the platform default charset and ends every line, the last
	 * one included, with "\n". On a read error the text read so far is returned. The stream is
	 * closed in every case.
	 */
	public static String Stream2String(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 16 * 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Posts a form containing the stored access token and a fixed status text. The body comes back
	 * as an in-memory stream only for HTTP 200, and null is returned for other statuses or I/O
	 * errors.
	 */
	public static InputStream postWeiboStatus(String url, Context c) {

		HttpURLConnection con = null;
		InputStream is = null;

		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", ConfigHelper.USERINFO_SINA.getToken()));
			params.add(new BasicNameValuePair("status", "发微博"));
			params.add(new BasicNameValuePair("lat", ""));
			params.add(new BasicNameValuePair("long", ""));
			params.add(new BasicNameValuePair("annotations", ""));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(post);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// The body is read into memory, so the stream returned stays readable after the close below.
				is = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					Log.w(":::", e.getMessage());
				}
			}
		}
		return is;
	}
	public static void installUpdateApkFile(Context context, String downloadPath) {
		Intent install = new Intent();
		install.setAction(Intent.ACTION_VIEW);
		// downloadPath is resolved relative to the storage root with a slash inserted, so it
		// should not start with one.
		install.setDataAndType(Uri.fromFile(new File(Tools.getSDPath() + "/" + downloadPath)), "application/vnd.android.package-archive");
		context.startActivity(install);

	}

	public static boolean isAppInstalled(Context mContext,String packageName) {
		PackageManager pManager = mContext.getPackageManager();
	    boolean isInstalled = false;
	    try {
	      // getPackageInfo throws NameNotFoundException for an unknown package, which is treated
	      // as not installed.
	      pManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	      isInstalled = true;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
	    return isInstalled;
	}
}
