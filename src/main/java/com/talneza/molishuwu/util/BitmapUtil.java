package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
	/**
	 * 椭圆图片: the bitmap cut to the oval that fills it; outside the oval is transparent.
	 */
	public Bitmap toOvalBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * The image a picker returned: the one it wrote to output, or, when it ignored that extra and
	 * sent the picked image back as data, that image, which is then saved at filePath.
	 */
	public Bitmap readPicked(Context context, int resultCode, Intent data, Uri output, String filePath) throws IOException {
		Uri picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? data.getData() : output;
		InputStream is = context.getContentResolver().openInputStream(picked);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		if (!picked.equals(output)) {
			FileOutputStream fos = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		return bitmap;
	}

	/**
	 * 灰度图片: a grey copy of the bitmap (saturation 0), alpha kept.
	 */
	public Bitmap toGrayBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
